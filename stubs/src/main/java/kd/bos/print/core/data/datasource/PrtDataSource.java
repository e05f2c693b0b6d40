// Stand-in for the host platform's print data: a data source of a print template.
package kd.bos.print.core.data.datasource;

public abstract class PrtDataSource {

    private final String dsName;
    private final String pageId;

    protected PrtDataSource(String dsName, String pageId) {
        this.dsName = dsName;
        this.pageId = pageId;
    }

    /** The source's name in the template. */
    public String getDsName() {
        return dsName;
    }

    /** The open page being printed. */
    public String getPageId() {
        return pageId;
    }
}
