package kd.fi.cal.report.newreport.stockdetaildailyrpt.handler;

/**
 * Puts the result rows in the report's final order and tidies them, as the stock detail report
 * does.
 */
public class FinalDataOrderTansform extends kd.fi.cal.report.newreport.stockdetailrpt.handler.FinalDataOrderTansform {

    /**
     * @param order the sort fields, each optionally followed by "desc"
     */
    public FinalDataOrderTansform(String[] order) {
        // The order is handed unchanged to the stock detail report's transform.
        super(order);
    }
}
