package kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.BplatReportUtil;

/**
 * Gives the grouped rows the shape of the report's rows: the prices of the opening, receipts,
 * issues and closing (amount / quantity, 0 for no quantity), which the summary rows carry too, and,
 * where the rows carry no line type yet, the line type "0" of a detail row, by which the summary
 * step tells its own rows from them.
 */
public class ChangeFiledPriceDataxTransform implements IDataXTransform {

    private static final String[] PARTS = {"periodbegin", "periodin", "periodout", "periodend"};

    public ChangeFiledPriceDataxTransform() {
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        for (String part : PARTS) {
            // For example, periodendamount 150 over periodendqty 3 gives periodendprice 50; a
            // quantity of 0 gives 0.
            srcData = srcData.addField(BplatReportUtil.getPriceSelect(part + "amount", part + "qty"), part + "price");
        }
        // Rows that already carry a line type keep it; the field is never added twice.
        if (srcData.getRowMeta().getFieldIndex("linetype", false) < 0) {
            srcData = srcData.addField("'0'", "linetype");
        }
        return srcData;
    }
}
