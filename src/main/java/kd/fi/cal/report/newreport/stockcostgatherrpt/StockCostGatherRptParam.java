package kd.fi.cal.report.newreport.stockcostgatherrpt;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * The stock cost-by-type summary's parameter, kept in the query's custom params under this class's
 * name: the days the report covers and the user's column filters turned into balance filters.
 */
public class StockCostGatherRptParam implements Serializable {

    /**
     * The object travels in the query's custom params, so any field added must be serializable as
     * well.
     */
    private static final long serialVersionUID = 1L;

    /** The first day of the report. Bills booked before it make up the opening. */
    private Date startDate;
    /** The last day of the report. Bills booked after it count nowhere. */
    private Date endDate;
    /** The filters of the report list's column heads, on balance fields. */
    private List<QFilter> balanceHeadFilters;

    /**
     * The map functions treat a null start date as no opening cut: then nothing goes into the
     * opening.
     */
    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    /**
     * A null end date means no upper cut in the map functions: no row is dropped for being late.
     */
    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /**
     * Null when no column head filter was turned. The handle then adds no fixed filter.
     */
    public List<QFilter> getBalanceHeadFilters() {
        return balanceHeadFilters;
    }

    public void setBalanceHeadFilters(List<QFilter> balanceHeadFilters) {
        this.balanceHeadFilters = balanceHeadFilters;
    }
}
