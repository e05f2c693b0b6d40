/*
 * Query plugin for the detail report: export returns null when
 * NewReportDataHelper.checkExportQueryData reports false, and otherwise uses the inherited export.
 */
package kd.fi.cal.report.newreport.transdtlrpt.queryplugin;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;
import kd.bplat.scmc.report.core.tpl.AbstractReportQuery;
import kd.fi.cal.report.newreport.base.NewReportDataHelper;

/**
 * 明细表查询插件
 */
public class TransDtlRptQueryPlugin extends AbstractReportQuery {

    /**
     * 仅在允许导出查询数据时执行导出
     */
    @Override
    public DataSet export(ReportQueryParam queryParam, Object selectedObj) {
        boolean isExportQueryData = NewReportDataHelper.checkExportQueryData();
        if(!isExportQueryData){
            return null;
        }
        return super.export(queryParam, selectedObj);
    }





}
