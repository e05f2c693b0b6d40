// Stand-in for the host platform's report engine: group by the key columns, summing the quantity
// columns.
package kd.bplat.scmc.report.core.transform.plan;

import java.util.Set;

public class GroupPlan {

    private final Set<String> keyCols;
    private final Set<String> qtyCols;

    public GroupPlan(Set<String> keyCols, Set<String> qtyCols) {
        this.keyCols = keyCols;
        this.qtyCols = qtyCols;
    }

    public Set<String> getKeyCols() {
        return keyCols;
    }

    public Set<String> getQtyCols() {
        return qtyCols;
    }
}
