// Stand-in for the host platform's print data: a data source a print plug-in fills itself.
package kd.bos.print.core.data.datasource;

import java.util.List;

public class CustomDataSource extends PrtDataSource {

    private final List<String> queryField;

    public CustomDataSource(String dsName, String pageId, List<String> queryField) {
        super(dsName, pageId);
        this.queryField = queryField;
    }

    /** The fields the template prints from this source. */
    public List<String> getQueryField() {
        return queryField;
    }
}
