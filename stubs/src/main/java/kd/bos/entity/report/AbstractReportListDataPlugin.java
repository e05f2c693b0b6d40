// Stand-in for the host platform's report query plug-in: gives a plain report its rows and columns.
package kd.bos.entity.report;

import java.util.List;

import kd.bos.algo.DataSet;

/**
 * The query plug-in of a plain report. The host calls {@link #query} for the rows, then
 * {@link #getColumns} with the report list's designed columns.
 */
public abstract class AbstractReportListDataPlugin {

    /** The report's rows for the filter in the parameter. */
    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;

    /** The columns to show; by default the designed columns unchanged. */
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        return columns;
    }
}
