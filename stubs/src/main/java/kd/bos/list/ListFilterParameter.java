// Stand-in for the host platform's list opening: the conditions a list shows its rows by.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {

    private QFilter filter;
    private List<QFilter> qFilters = new ArrayList<>();

    public QFilter getFilter() {
        return filter;
    }

    /** Replaces the main condition. */
    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    /** Further conditions, all of which a row must pass too. */
    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /** Replaces the further conditions. */
    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters == null ? new ArrayList<>() : new ArrayList<>(qFilters);
    }
}
