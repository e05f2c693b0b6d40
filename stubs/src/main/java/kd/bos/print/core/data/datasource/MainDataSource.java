// Stand-in for the host platform's print data: the template's main data source, the printed form itself.
package kd.bos.print.core.data.datasource;

public class MainDataSource extends PrtDataSource {

    public MainDataSource(String dsName, String pageId) {
        super(dsName, pageId);
    }
}
