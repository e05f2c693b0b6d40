/*
 * Query plugin for the stock turnover summary report that only changes export: when
 * NewReportDataHelper.checkExportQueryData is false it returns null instead of the template's
 * export.
 */
package kd.fi.cal.report.newreport.stockturnoverlrpt.queryplugin;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;
import kd.bplat.scmc.report.core.tpl.AbstractReportQuery;
import kd.fi.cal.report.newreport.base.NewReportDataHelper;

public class StockTurnOvSummaryQuery extends AbstractReportQuery {

    @Override
    public DataSet export(ReportQueryParam queryParam, Object selectedObj) {
        boolean isExportQueryData = NewReportDataHelper.checkExportQueryData();
        if(!isExportQueryData){
            return null;
        }
        return super.export(queryParam, selectedObj);
    }

}
