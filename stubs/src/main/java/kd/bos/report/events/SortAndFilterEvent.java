// Stand-in for the host platform's report list events: whether a column may be sorted and filtered.
package kd.bos.report.events;

public class SortAndFilterEvent {

    private final String columnName;
    private boolean filter;

    public SortAndFilterEvent(String columnName) {
        this.columnName = columnName;
    }

    public String getColumnName() {
        return columnName;
    }

    /** Lets the user filter the list by this column's head. */
    public void setFilter(boolean filter) {
        this.filter = filter;
    }
}
