// Stand-in for the host platform's report list: the model behind a report list, per page.
package kd.bos.report;

import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;

public abstract class AbstractReportModel implements IReportListModel {

    private String pageId;
    private ReportQueryParam reportQueryParam;

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    /** The query the rows came from. */
    public ReportQueryParam getReportQueryParam() {
        return reportQueryParam;
    }

    public void setReportQueryParam(ReportQueryParam reportQueryParam) {
        this.reportQueryParam = reportQueryParam;
    }
}
