/*
 * Group reducer that reshapes cost adjustment rows for the stock detail report. It maps the bill
 * type code to IN or OUT. It then places the adjustment amount in the inbound or outbound amount
 * field only when the account type, difference type and creation type pass fixed checks, and
 * zeroes that field otherwise. Last it fills backup fields, tags and display fields.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.reducefunction;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils;

public class CostAdjustReduceFunc extends GroupReduceFunction {

    private RowMeta rowMeta;
    /**
     * Written unchanged into billtypename on every row.
     */
    private String billTypeName;

    public CostAdjustReduceFunc(RowMeta rowMeta, String billTypeName) {
        this.rowMeta = rowMeta;
        this.billTypeName = billTypeName;
    }

    @Override
    public void reduce(Iterable<RowX> it, Collector collector) {
        Iterator<RowX> inIt = it.iterator();
        while (inIt.hasNext()){
            RowX row = inIt.next();
            // These reads default null to "", so the equals checks below never see null.
            String biztype = StockDetailUtils.getRowValue(row, rowMeta, "calbilltype") == null ? "" :
                    (String)StockDetailUtils.getRowValue(row, rowMeta, "calbilltype");
            String accounttype = StockDetailUtils.getRowValue(row, rowMeta,"accounttype") == null ? "" : (String)
                    StockDetailUtils.getRowValue(row, rowMeta, "accounttype" );
            String difftype = StockDetailUtils.getRowValue(row, rowMeta, "difftype") == null ? "" : (String)
                    StockDetailUtils.getRowValue(row, rowMeta,"difftype");
            String createtype = StockDetailUtils.getRowValue(row, rowMeta, "createtype") == null ? "" : (String)
                    StockDetailUtils.getRowValue(row, rowMeta, "createtype");
            BigDecimal adjustamt =
                    StockDetailUtils.getBigDecimalDefaultOrValue(row, rowMeta, "adjustamt");
            Date auditdate = StockDetailUtils.getRowValue(row, rowMeta, "auditdate") == null ? null : (Date) StockDetailUtils.getRowValue(row, rowMeta, "auditdate" );
            // A null period gives month 0; a null year gives an empty yearshow below.
            Integer period = StockDetailUtils.getRowValue(row, rowMeta, "period") == null ? 0 : Integer.parseInt(StockDetailUtils.getRowValue(row, rowMeta, "period").toString());
            String year = StockDetailUtils.getRowValue(row, rowMeta, "year") == null ? "" : StockDetailUtils.getRowValue(row, rowMeta, "year").toString();
            //设置出入库类型
            if("A".equals(biztype)){
                // calbilltype is overwritten here, but biztype still holds the original code, so
                // the checks below test the original value. Only "A" becomes IN; "B", blank and
                // anything else become OUT.
                StockDetailUtils.setRowValue(row,rowMeta,"calbilltype", "IN");
            }else {
                StockDetailUtils.setRowValue(row,rowMeta,"calbilltype", "OUT");
            }
            //1.1成本调整入库，账类型为D、差异类型不为B且生成方式不为C1时，填入调整金额
            if( biztype.equals("A") && accounttype.equals("D") &&
                    !difftype.equals("B") && !createtype.equals("C1")){
                // For example, biztype A, accounttype D, blank difftype and blank createtype put
                // adjustamt here, and the outbound block below sets periodoutamount to 0.
                StockDetailUtils.setRowValue(row,rowMeta,"periodinamount", adjustamt);
            }
            //1.2成本调整入库，账类型不为D且差异类型为B时，填入调整金额
            else if( biztype.equals("A") && !accounttype.equals("D") && difftype.equals("B")){
                // For example, biztype A with accounttype other than D and difftype B also puts
                // adjustamt here, whatever createtype is.
                StockDetailUtils.setRowValue(row,rowMeta,"periodinamount", adjustamt);
            }
            //1.3不满足以上情况的，入库金额置为0
            else{
                StockDetailUtils.setRowValue(row,rowMeta,"periodinamount", BigDecimal.ZERO);
            }
            //2.1成本调整出库，账类型为D、差异类型不为B且生成方式不为C1时，填入调整金额
            if( biztype.equals("B") && accounttype.equals("D") &&
                    !difftype.equals("B") && !createtype.equals("C1")){
                // For example, biztype B with accounttype D but createtype C1 fails this check and
                // the next one, so periodoutamount becomes 0.
                StockDetailUtils.setRowValue(row,rowMeta,"periodoutamount", adjustamt);
            }
            //2.2成本调整出库，账类型不为D且差异类型为B时，填入调整金额
            else if( biztype.equals("B") && !accounttype.equals("D") && difftype.equals("B")){
                StockDetailUtils.setRowValue(row,rowMeta,"periodoutamount", adjustamt);
            }
            //2.3不满足以上情况的，出库金额置为0
            else{
                StockDetailUtils.setRowValue(row,rowMeta,"periodoutamount", BigDecimal.ZERO);
            }
            //3.成本调整入库信息，金额不受以上条件影响
            if(biztype.equals("A")){
                // Unlike periodinamount, this backup gets adjustamt for every A row; B and other
                // rows get zero.
                StockDetailUtils.setRowValue(row,rowMeta,"periodinamountbak", adjustamt);
            }else{
                StockDetailUtils.setRowValue(row,rowMeta,"periodinamountbak", BigDecimal.ZERO);
            }
            // The quantity backup is always zero on these rows.
            StockDetailUtils.setRowValue(row,rowMeta,"periodinqtybak", BigDecimal.ZERO);

            //设置成本调整单的标志
            StockDetailUtils.setRowValue(row,rowMeta,"bizentityobject", "cal_costadjust_subentity");

            // Every row gets the same subentity tag and source object marker.
            StockDetailUtils.setRowValue(row,rowMeta,"srcobject", "costadjustbill");

            StockDetailUtils.setRowValue(row,rowMeta,"billtypename", billTypeName);
            StockDetailUtils.setRowValue(row,rowMeta,"priorityorder_first","1");
            // audittime takes the row's auditdate and stays null when auditdate is null.
            StockDetailUtils.setRowValue(row,rowMeta,"audittime", auditdate);
            StockDetailUtils.setRowValue(row,rowMeta,"month", period);
            // yearshow is the year as text, or "" when year is null.
            StockDetailUtils.setRowValue(row,rowMeta,"yearshow", year);
            collector.collect(row);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

}
