// Stand-in for the host platform's report cache: report state kept per open page.
package kd.bos.entity.report;

public interface IReportCache {

    void setReportQueryParam(String pageId, ReportQueryParam queryParam);

    ReportQueryParam getReportQueryParam(String pageId);
}
