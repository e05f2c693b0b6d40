// Stand-in for the host platform's print plug-in events: a custom data source asks for its rows.
package kd.bos.print.core.plugin.event;

import java.util.List;

import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;

public class CustomDataLoadEvent {

    private final CustomDataSource dataSource;
    private final List<DataRowSet> customDataRows;

    public CustomDataLoadEvent(CustomDataSource dataSource, List<DataRowSet> customDataRows) {
        this.dataSource = dataSource;
        this.customDataRows = customDataRows;
    }

    public CustomDataSource getDataSource() {
        return dataSource;
    }

    /** The source's rows; the plug-in adds to it. */
    public List<DataRowSet> getCustomDataRows() {
        return customDataRows;
    }
}
