// Stand-in for the host platform's report engine: the query plugin of an engine report; query runs
// the report's settings and data handle through the engine.
package kd.bplat.scmc.report.core.tpl;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bplat.scmc.report.core.ReportEngine;

public abstract class AbstractReportQuery extends AbstractReportListDataPlugin {

    private ReportQueryParam queryParam;
    private ReportEngine engine;

    /** The report's settings, handed in by the host before the query. */
    public void setSettings(JSONObject settings) {
        this.engine = new ReportEngine(settings);
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    @Override
    public DataSet query(ReportQueryParam param, Object selectedObj) {
        this.queryParam = param;
        ReportQueryParam p = getQueryParam();
        FilterInfo filter = p.getFilter();
        return engine.run(p.getCustomParam(), filter.getString("showkeycols"), filter.getString("sumkeycols"),
            filter.getString("showqtycols"), filter.getCommonFilter());
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
        return engine.getColumns();
    }

    public DataSet export(ReportQueryParam param, Object selectedObj) {
        return query(param, selectedObj);
    }
}
