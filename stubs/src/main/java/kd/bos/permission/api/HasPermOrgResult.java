// Stand-in for the host platform's permission service: the organisations a user holds a permission in.
package kd.bos.permission.api;

import java.util.List;

public class HasPermOrgResult {

    private final boolean allOrgPerm;
    private final List<Long> hasPermOrgs;

    public HasPermOrgResult(boolean allOrgPerm, List<Long> hasPermOrgs) {
        this.allOrgPerm = allOrgPerm;
        this.hasPermOrgs = hasPermOrgs;
    }

    /** Whether the user holds the permission in every organisation. */
    public boolean hasAllOrgPerm() {
        return allOrgPerm;
    }

    /** The organisations the user holds the permission in; null when {@link #hasAllOrgPerm()}. */
    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }
}
