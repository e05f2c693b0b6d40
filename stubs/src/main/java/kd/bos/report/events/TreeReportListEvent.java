// Stand-in for the host platform's report list events: whether the list shows its rows as a tree.
package kd.bos.report.events;

public class TreeReportListEvent {

    private boolean treeReportList;

    public void setTreeReportList(boolean treeReportList) {
        this.treeReportList = treeReportList;
    }

    public boolean isTreeReportList() {
        return treeReportList;
    }
}
