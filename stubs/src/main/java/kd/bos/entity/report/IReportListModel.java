// Stand-in for the host platform's report list: the rows a report list shows.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.DynamicObject;

public interface IReportListModel {

    int getRowCount();

    /** A row as the list shows it: base data columns as objects, with their ids under {@code <key>_id}. */
    DynamicObject getRowData(int rowIndex);
}
