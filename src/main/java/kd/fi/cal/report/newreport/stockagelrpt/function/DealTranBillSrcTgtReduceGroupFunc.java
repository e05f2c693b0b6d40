/*
 * Pairs the IN and non-IN transfer rows of one group and emits flat rows that record both ends of
 * each transfer. reduce first indexes the group's rows into three maps, then walks the IN rows and
 * finds a partner by business bill entry id, falling back to the source entry id. The output
 * layout comes from buildResultMeta, which the constructor builds once. Field values are read by
 * name through the input RowMeta, which must contain calbilltype, bizbillentryid,
 * srcbizbillentryid, transtype, material, billno and the warehouse, location, owner, costaccount
 * and calrange fields. Rows with an empty transtype are dropped.
 */
package kd.fi.cal.report.newreport.stockagelrpt.function;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.utils.StringUtils;

public class DealTranBillSrcTgtReduceGroupFunc extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    private RowMeta rowMeta;
    private RowMeta resultMeta;

    public DealTranBillSrcTgtReduceGroupFunc(RowMeta rowMeta){
        this.rowMeta = rowMeta;
        this.resultMeta = buildResultMeta();
    }

    @Override
    public RowMeta getResultRowMeta() { return resultMeta; }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        // These indexes point into the output layout; fields of the input rows are looked up
        // separately through rowMeta.
        RowMeta resultRowMeta = getResultRowMeta();
        int transTypeIndex = resultRowMeta.getFieldIndex("transtype");
        int inGroupIndex = resultRowMeta.getFieldIndex("ingroup");
        int inWarehouseIndex = resultRowMeta.getFieldIndex("inwarehouse");
        int inLocationIndex = resultRowMeta.getFieldIndex("inlocation");
        int inOwnerIndex = resultRowMeta.getFieldIndex("inowner");
        int bizBillEntryidIndex = resultRowMeta.getFieldIndex("bizbillentryid");
        int materialIndex = resultRowMeta.getFieldIndex("material");
        int calBillTypeIndex = resultRowMeta.getFieldIndex("calbilltype");
        int billNoIndex = resultRowMeta.getFieldIndex("billno");

        int outGroupIndex = resultRowMeta.getFieldIndex("outgroup");
        int outWarehouseIndex = resultRowMeta.getFieldIndex("outwarehouse");
        int outLocationIndex = resultRowMeta.getFieldIndex("outlocation");
        int outOwnerIndex = resultRowMeta.getFieldIndex("outowner");
        int outCostAcctIndex = resultRowMeta.getFieldIndex("outcostaccount");
        int outcalrangeIndex = resultRowMeta.getFieldIndex("outcalrange");


        Iterator<RowX> iter = iterable.iterator();

        // 入库调拨记录, K = 业务单据分录Id，V = 行
        Map<Long, RowX> inBizBillEntryIdRowMap = new HashMap<>(16);

        // 出库调拨记录业务单据关联, K = 业务单据分录Id，V = 行
        Map<Long, RowX> outBizBillEntryIdSrcRowMap = new HashMap<>(16);

        // 出库调拨记录来源单据分录Id, K = 来源单据分录Id，V = 行
        Map<Long, RowX> outSrcBizBillEntryIdSrcRowMap = new HashMap<>(16);

        // Every row that is not "IN", including one with a null calbilltype, goes into both out
        // maps. When keys repeat, the later row replaces the earlier one, so only one row per
        // entry id takes part in matching.
        while (iter.hasNext()) {
            RowX srcRow = iter.next();

            String calBillType = srcRow.getString(rowMeta.getFieldIndex("calbilltype"));
            boolean isInCalBill = "IN".equals(calBillType);
            Long bizBillEntryId = srcRow.getLong(rowMeta.getFieldIndex("bizbillentryid"));
            Long srcBizBillEntryId = srcRow.getLong(rowMeta.getFieldIndex("srcbizbillentryid"));
            if (isInCalBill) {
                inBizBillEntryIdRowMap.put(bizBillEntryId, srcRow);
            } else {
                outBizBillEntryIdSrcRowMap.put(bizBillEntryId, srcRow);
                outSrcBizBillEntryIdSrcRowMap.put(srcBizBillEntryId, srcRow);
            }
        }
        // Only IN rows drive output; an out row that no IN row matches produces nothing.
        for (Map.Entry<Long, RowX> entry : inBizBillEntryIdRowMap.entrySet()) {
            Long inBizBillEntryId = entry.getKey();
            RowX tgtInRow = entry.getValue();

            // It first tries an out row with the same bizbillentryid. Only when there is none does
            // it match the IN row's srcbizbillentryid against the srcbizbillentryid of the out
            // rows.
            RowX srcOutRow = outBizBillEntryIdSrcRowMap.get(inBizBillEntryId);
            if (srcOutRow == null) {
                // 缺省匹配来源单据分录Id
                Long srcBizBillEntryId = tgtInRow.getLong(rowMeta.getFieldIndex("srcbizbillentryid"));
                srcOutRow = outSrcBizBillEntryIdSrcRowMap.get(srcBizBillEntryId);
            }else{
                // A direct id match first emits an extra row with the roles reversed: the out row
                // fills transtype and the in-side columns, and the IN row fills the out-side
                // columns. So a direct match yields up to two rows, while a source-id match yields
                // at most one.
                Object[] newRow = new Object[resultRowMeta.getFieldCount()];
                newRow[transTypeIndex] = srcOutRow.getString(rowMeta.getFieldIndex("transtype"));
                newRow[inGroupIndex] = srcOutRow.getLong(rowMeta.getFieldIndex("warehousegroup"));
                newRow[inWarehouseIndex] = srcOutRow.getLong(rowMeta.getFieldIndex("warehouse"));
                newRow[inLocationIndex] = srcOutRow.getLong(rowMeta.getFieldIndex("location"));
                newRow[inOwnerIndex] = srcOutRow.getLong(rowMeta.getFieldIndex("owner"));
                newRow[bizBillEntryidIndex] = srcOutRow.getLong(rowMeta.getFieldIndex("bizbillentryid"));
                newRow[materialIndex] = srcOutRow.getLong(rowMeta.getFieldIndex("material"));
                newRow[calBillTypeIndex] = srcOutRow.getString(rowMeta.getFieldIndex("calbilltype"));
                newRow[billNoIndex] = srcOutRow.getString(rowMeta.getFieldIndex("billno"));

                newRow[outGroupIndex] = tgtInRow.getLong(rowMeta.getFieldIndex("warehousegroup"));
                newRow[outWarehouseIndex] = tgtInRow.getLong(rowMeta.getFieldIndex("warehouse"));
                newRow[outLocationIndex] = tgtInRow.getLong(rowMeta.getFieldIndex("location"));
                newRow[outOwnerIndex] = tgtInRow.getLong(rowMeta.getFieldIndex("owner"));
                newRow[outCostAcctIndex] = tgtInRow.getLong(rowMeta.getFieldIndex("costaccount"));
                newRow[outcalrangeIndex] = tgtInRow.getLong(rowMeta.getFieldIndex("calrange"));

                String transType = (String) newRow[resultRowMeta.getFieldIndex("transtype")];
                if (StringUtils.isNotEmpty(transType)) {
                    collector.collect(new RowX(newRow));
                }
            }

            // This builds the row for the IN record itself. The IN row fills transtype and the
            // in-side columns, and the matched out row fills the out-side columns. With no match
            // every slot stays null, so nothing is collected. Example: IN entry 7 with
            // srcbizbillentryid 3, matched to an out row whose srcbizbillentryid is 3, gives one
            // row. IN entry 7 with an out row whose bizbillentryid is 7 gives two.
            Object[] newRow = new Object[resultRowMeta.getFieldCount()];
            if (srcOutRow != null) {
                newRow[transTypeIndex] = tgtInRow.getString(rowMeta.getFieldIndex("transtype"));
                newRow[inGroupIndex] = tgtInRow.getLong(rowMeta.getFieldIndex("warehousegroup"));
                newRow[inWarehouseIndex] = tgtInRow.getLong(rowMeta.getFieldIndex("warehouse"));
                newRow[inLocationIndex] = tgtInRow.getLong(rowMeta.getFieldIndex("location"));
                newRow[inOwnerIndex] = tgtInRow.getLong(rowMeta.getFieldIndex("owner"));
                newRow[bizBillEntryidIndex] = tgtInRow.getLong(rowMeta.getFieldIndex("bizbillentryid"));
                newRow[materialIndex] = tgtInRow.getLong(rowMeta.getFieldIndex("material"));
                newRow[calBillTypeIndex] = tgtInRow.getString(rowMeta.getFieldIndex("calbilltype"));
                newRow[billNoIndex] = tgtInRow.getString(rowMeta.getFieldIndex("billno"));

                newRow[outGroupIndex] = srcOutRow.getLong(rowMeta.getFieldIndex("warehousegroup"));
                newRow[outWarehouseIndex] = srcOutRow.getLong(rowMeta.getFieldIndex("warehouse"));
                newRow[outLocationIndex] = srcOutRow.getLong(rowMeta.getFieldIndex("location"));
                newRow[outOwnerIndex] = srcOutRow.getLong(rowMeta.getFieldIndex("owner"));
                newRow[outCostAcctIndex] = srcOutRow.getLong(rowMeta.getFieldIndex("costaccount"));
                newRow[outcalrangeIndex] = srcOutRow.getLong(rowMeta.getFieldIndex("calrange"));
            }
            // Rows with a null or empty transtype are skipped.
            String transType = (String) newRow[resultRowMeta.getFieldIndex("transtype")];
            if (StringUtils.isNotEmpty(transType)) {
                collector.collect(new RowX(newRow));
            }
        }
    }

    /**
     * Defines fifteen output columns: transtype; ingroup/outgroup, inwarehouse/outwarehouse,
     * inlocation/outlocation and inowner/outowner; outcostaccount and outcalrange, which exist
     * only for the out side; then bizbillentryid, material, calbilltype and billno. reduce fills
     * the columns by name, and this order sets their positions.
     */
    private RowMeta buildResultMeta() {
        Field field0 = new Field("transtype", DataType.StringType);
        Field field1 = new Field("ingroup", DataType.LongType);
        Field field2 = new Field("outgroup", DataType.LongType);
        Field field3 = new Field("inwarehouse", DataType.LongType);
        Field field4 = new Field("outwarehouse", DataType.LongType);
        Field field5 = new Field("inlocation", DataType.LongType);
        Field field6 = new Field("outlocation", DataType.LongType);
        Field field7 = new Field("inowner", DataType.LongType);
        Field field8 = new Field("outowner", DataType.LongType);
        Field field9 = new Field("outcostaccount", DataType.LongType);
        Field fieldae = new Field("outcalrange", DataType.LongType);
        Field field10 = new Field("bizbillentryid", DataType.LongType);
        Field field11 = new Field("material", DataType.LongType);
        Field field12 = new Field("calbilltype", DataType.StringType);
        Field field13 = new Field("billno", DataType.StringType);
        Field[] fields = {field0, field1, field2, field3, field4, field5, field6, field7, field8, field9, fieldae, field10, field11, field12, field13};
        return new RowMeta(fields);
    }
}
