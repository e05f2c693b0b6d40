/*
 * Builds the rows of a tree-shaped standard cost difference report for the report's material and
 * period. Five top nodes are built in turn: opening stock, period receipts, period accrual, period
 * issues and closing stock. Each branch queries cost records and standard cost difference bills,
 * and some also query balances, production orders or difference calculation results; it unions
 * them into Algo DataSets and registers its nodes through DiffAnalysisRptHelper in a map shared by
 * query. The accrual node reuses the opening and receipt results, and the closing node subtracts
 * the issue totals from the accrual rows, so the build order is fixed. The map is then flattened
 * into one DataSet, and difference group bill vouchers are joined in when that option is on.
 */
package kd.fi.cal.report.treereport.diffanalysisrpt.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.StringType;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CalDiffGroupBillHelper;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.report.treereport.diffanalysisrpt.DiffAnalysisRptHelper;
import kd.fi.cal.report.treereport.diffanalysisrpt.DiffAnalysisRptParam;
import kd.fi.cal.report.treereport.diffanalysisrpt.DiffAnalysisRptRowGroup;
import kd.fi.cal.report.treereport.diffanalysisrpt.MatTrackNumGrouoInfo;
import kd.fi.cal.report.treereport.diffanalysisrpt.enums.DiffAnalysisRptBillTypeEnum;
import kd.fi.cal.report.treereport.diffanalysisrpt.enums.DiffAnalysisRptNodeEnum;

/**
 * Report list data plugin whose fields hold state for one query call: init sets the parameters,
 * base filters and row layout, and the production-issue branch fills the order batches and
 * difference results that the work-in-process branch reads later.
 */
public class DiffAnalysisRptQueryPlugin extends AbstractReportListDataPlugin {

    private DiffAnalysisRptParam rptParam;
    /**
     * Column layout of the final report DataSet; buildData uses it both to fill the row arrays and
     * to create the DataSet, so every flattened row must follow this layout.
     */
    private RowMeta allFieldsRowMeta;
    /**
     * Metadata of the difference bill entity; its display name is the first part of the bill type
     * labels for the opening and purchase-receipt difference rows.
     */
    private MainEntityType diffEntity;

    /**
     * Shared base conditions for cost record and difference bill queries. Every getter copies them
     * before adding its own conditions, because QFilter.and changes the filter it is called on, as
     * the unassigned and() calls in this class rely on.
     */
    private QFilter recordBaseQfilter;
    private QFilter diffBaseQfilter;

    /**
     * Difference calculation rows joined to production orders, kept by the production-issue branch
     * and filtered and negated by the work-in-process branch; it stays null until the
     * production-issue branch has run.
     */
    private DataSet diffCalDSCopy;
    /**
     * Batches of distinct material and track number pairs from production orders, filled by the
     * production-issue branch and read again by the work-in-process branch so both branches split
     * their rows the same way.
     */
    private List<MatTrackNumGrouoInfo> matTrackInfoList = new ArrayList<>(16);
    /**
     * 每组物料跟踪号的数量
     */
    private static final int BATCH_SIZE = 400;

    /**
     * Builds every top node in order, with pid "0" marking the root, then flattens the map.
     * Accrual is given copies of the opening and receipt summaries, and closing is given copies of
     * the accrual and issue summaries. Issues must run before closing, because closing subtracts
     * the issue totals, and the production-issue step inside it must run before the
     * work-in-process step.
     */
    @Override
    public DataSet query(ReportQueryParam param, Object paramObject) throws Throwable {
        init(param);


        Map<String, DiffAnalysisRptRowGroup> rowGroup = new HashMap<>(16);

        //期初现存量
        DataSet periodBeginDS = addPeriodBeginRowGroup(rowGroup);

        //期间入库
        DataSet periodInDS = addPeriodInRowGroup(rowGroup);

        //期间累积
        DataSet periodAccrueDS = addPeriodAccrueRowGroup(periodBeginDS.copy(), periodInDS.copy(), rowGroup);

        //期间出库
        DataSet periodOutDS = addPeriodOutRowGroup(rowGroup);

        //期末现存量
        addPeriodEndRowGroup(periodAccrueDS.copy(), periodOutDS.copy(), rowGroup);

        DataSet dataSet = buildData(rowGroup);

        // When the group difference option is on, rows linked to a posted difference group bill
        // show that bill's voucher instead of their own.
        Boolean isgroupdiff = CalDiffGroupBillHelper.getIsgroupdiff();
        if (isgroupdiff) {
            dataSet = joinDiffGroupBillVoucher(dataSet);
        }

        return dataSet;
    }

    /**
     * Returns the column list it receives without changes.
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {

        return columns;
    }


    /**
     * DiffAnalysisRptHelper.buildGroupData turns the node map into row arrays laid out by
     * allFieldsRowMeta, and an Algo instance then wraps those arrays in the DataSet that query
     * returns.
     */
    private DataSet buildData(Map<String, DiffAnalysisRptRowGroup> rowGroup) {
        List<Object[]> rowList = new ArrayList<>(16);
        DiffAnalysisRptHelper.buildGroupData(rowList, rowGroup, allFieldsRowMeta);
        Algo algo = Algo.create("DiffAnalysisRptQueryPlugin-buildFinalDS");
        DataSet finalDS = algo.createDataSet(rowList, allFieldsRowMeta);
        return finalDS;
    }

    /**
     * Must run before any query: it reads the report parameters and builds both base filters, the
     * difference bill metadata and the row layout that every later step uses.
     */
    private void init(ReportQueryParam param) {
        rptParam = DiffAnalysisRptHelper.initQueryParam(param);

        diffBaseQfilter = DiffAnalysisRptHelper.buildCommonFilter("cal_stdcostdiffbill", rptParam);
        recordBaseQfilter = DiffAnalysisRptHelper.buildCommonFilter("cal_costrecord_subentity", rptParam);

        diffEntity = MetadataServiceHelper.getDataEntityType("cal_stdcostdiffbill");

        allFieldsRowMeta = DiffAnalysisRptHelper.getAllFieldsRowMeta();
    }


    /**
     * 添加 期初现存量的一级汇总层级
     */
    private DataSet addPeriodBeginRowGroup(Map<String, DiffAnalysisRptRowGroup> rowGroupMap) {

        //查询数据
        DataSet balanceBeginDS = getBalanceDS4PeriodBegin();

        DataSet diffBeginDS = getDiffDS4PeriodBegin();

        // Opening stock is the balance rows carried into the period plus the opening-adjustment
        // difference bills. Both selects must give the same columns in the same order for the
        // union to line up.
        DataSet dtlDs = balanceBeginDS.union(diffBeginDS);

        String pid = "0";
        String rowId = DiffAnalysisRptNodeEnum.PERIODBEGIN.getValue();
        String rowType = DiffAnalysisRptNodeEnum.PERIODBEGIN.getDesc();

        // Registers the opening node at the root with no child groups. The summary DataSet that
        // comes back is what query later copies into the accrual node.
        DataSet sumDS = DiffAnalysisRptHelper.putTopRowGroup(pid, rowId, rowType, dtlDs, rowGroupMap);

        return sumDS;
    }


    /**
     * 添加 期间入库的一级汇总层级
     *
     * @param rowGroupMap
     * @return
     */
    private DataSet addPeriodInRowGroup(Map<String, DiffAnalysisRptRowGroup> rowGroupMap) {

        List<DiffAnalysisRptRowGroup> sonGroups = new ArrayList<>(16);
        //采购入库
        DataSet purInDS = addPeriodIn4PurInRowGroup(sonGroups);

        //调拨入库
        DataSet transInDS = addPeriodIn4TransInRowGroup(sonGroups);

        //完工入库
        DataSet produceInDS = addPeriodIn4ProduceInRowGroup(sonGroups);

        //其他入库、组装拆卸入库、委外直接领料、库存调整
        DataSet otherInDS = addPeriodIn4OtherInRowGroup(sonGroups);

        //自制件退补
        DataSet specialInDS = addPeriodIn4SpecialInRowGroup(sonGroups);

        // The five receipt children have already added their nodes to sonGroups. This union of
        // their DataSets is the input for the receipts total node.
        DataSet purInSumDS = purInDS.union(transInDS).union(produceInDS).union(otherInDS).union(specialInDS);

        String pid = "0";
        String rowId = DiffAnalysisRptNodeEnum.PERIODIN.getValue();
        String rowType = DiffAnalysisRptNodeEnum.PERIODIN.getDesc();

        DataSet sumDS = DiffAnalysisRptHelper.putTopRowGroup(pid, rowId, rowType, purInSumDS, sonGroups, rowGroupMap);

        return sumDS;
    }

    /**
     * 添加 期间累计的根层级
     *
     * @param periodBeginDS 期初数据集
     * @param periodInDS    期间入库数据集
     * @param rowGroup      存储分组对象的map
     * @return
     */
    private DataSet addPeriodAccrueRowGroup(DataSet periodBeginDS, DataSet periodInDS, Map<String, DiffAnalysisRptRowGroup> rowGroup) {

        // Accrual is opening plus receipts. It is passed null child groups, so in the tree it
        // appears as a single summary node with no second level.
        DataSet periodAccrue = periodBeginDS.union(periodInDS);

        String pid = "0";
        String rowId = DiffAnalysisRptNodeEnum.PERIODACCRUE.getValue();
        String rowType = DiffAnalysisRptNodeEnum.PERIODACCRUE.getDesc();

        periodAccrue = DiffAnalysisRptHelper.putTopRowGroup(pid, rowId, rowType, periodAccrue, null, rowGroup);

        return periodAccrue;
    }


    /**
     * 添加 期末现存量的汇总层级
     *
     * @param periodAccureDS
     * @param rowGroup
     * @return
     */
    private DataSet addPeriodEndRowGroup(DataSet periodAccureDS, DataSet periodOutDS, Map<String, DiffAnalysisRptRowGroup> rowGroup) {

        BigDecimal standAmt = BigDecimal.ZERO;
        BigDecimal actualAmt = BigDecimal.ZERO;
        BigDecimal qty = BigDecimal.ZERO;

        // Only the first row of the issue summary supplies the totals to subtract. If that DataSet
        // has no rows, all three totals stay zero and the accrual rows pass through unchanged.
        if (periodOutDS.iterator().hasNext()) {
            Row periotOutSumRow = periodOutDS.next();
            BigDecimal rowStandardAmt = periotOutSumRow.getBigDecimal("standardamt");
            BigDecimal rowActualAmt = periotOutSumRow.getBigDecimal("actualamt");
            BigDecimal rowQty = periotOutSumRow.getBigDecimal("qty");
            // A null or zero total keeps the BigDecimal.ZERO default, so it never reaches the
            // expression text as "null".
            if (rowStandardAmt != null && rowStandardAmt.compareTo(BigDecimal.ZERO) != 0) {
                standAmt = rowStandardAmt;
            }
            if (rowActualAmt != null && rowActualAmt.compareTo(BigDecimal.ZERO) != 0) {
                actualAmt = rowActualAmt;
            }
            if (rowQty != null && rowQty.compareTo(BigDecimal.ZERO) != 0) {
                qty = rowQty;
            }
        }
        //期末数据=期间累计-期间出库
        if (qty.compareTo(BigDecimal.ZERO) != 0 || standAmt.compareTo(BigDecimal.ZERO) != 0
                || actualAmt.compareTo(BigDecimal.ZERO) != 0) {
            // Subtracts the issue totals from every accrual row as literal numbers in the
            // expressions. For example, with qty 100, standardamt 1000 and an issue qty of 30 and
            // standardamt of 300, the row becomes qty 70 and standardamt 700.
            Map<String, String> replaceMap = new HashMap<>(16);
            replaceMap.put("qty", "qty - " + qty + " as qty");
            replaceMap.put("standardamt", "standardamt - " + standAmt + " as standardamt");
            replaceMap.put("actualamt", "actualamt - " + actualAmt + " as actualamt");
            String billSelect = DiffAnalysisRptHelper.getSelectByRowMeta(replaceMap, periodAccureDS.getRowMeta());
            periodAccureDS = periodAccureDS.select(billSelect);

            // This second select must come after the first, because diff and the prices must use
            // the reduced amounts. In the example above, standprice is 700 / 70 = 10, and a zero
            // qty gives a price of 0 instead of a division error.
            replaceMap.clear();
            replaceMap.put("diff", "actualamt - standardamt as diff");
            replaceMap.put("standprice", "case when qty = 0 then 0 else standardamt /  qty end as standprice");
            replaceMap.put("actualprice", "case when qty = 0 then 0 else actualamt /  qty end as actualprice");
            billSelect = DiffAnalysisRptHelper.getSelectByRowMeta(replaceMap, periodAccureDS.getRowMeta());
            periodAccureDS = periodAccureDS.select(billSelect);
        }

        String pid = "0";
        String rowId = DiffAnalysisRptNodeEnum.PERIODEND.getValue();
        String rowType = DiffAnalysisRptNodeEnum.PERIODEND.getDesc();
        periodAccureDS = DiffAnalysisRptHelper.putTopRowGroup(pid, rowId, rowType, periodAccureDS, null, rowGroup);
        return periodAccureDS;
    }


    /**
     * 添加 期间出库的层级
     *
     * @param rowGroupMap
     * @return
     */
    private DataSet addPeriodOutRowGroup(Map<String, DiffAnalysisRptRowGroup> rowGroupMap) {
        //销售出库
        List<DiffAnalysisRptRowGroup> sonGroups = new ArrayList<>(16);
        DataSet saleOutDS = addPeriodOut4SaleOutRowGroup(sonGroups);

        //完工出库 和 委外领用
        DataSet produceOutDS = addPeriodOut4ProduceOutRowGroup(sonGroups);

        //成本中心领用
        DataSet costCenterDS = addPeriodOut4CostCenterRowGroup(sonGroups);

        //调拨出库
        DataSet transOutDS = addPeriodOut4TransOutRowGroup(sonGroups);

        //在制
        DataSet WIPDS = null;
        // The work-in-process node is built only when the production-issue step has filled the
        // order batches and the difference result copy. Without them there are no material and
        // track number pairs to split by.
        if (matTrackInfoList != null && !matTrackInfoList.isEmpty() && diffCalDSCopy != null) {
            WIPDS = addPeriodOut4WIPRowGroup(sonGroups);
        }

        //其他出库
        DataSet otherOutDS = addPeriodOut4OtherOutRowGroup(sonGroups);

        //汇总
        DataSet allOutSumDS = transOutDS.union(otherOutDS);

        // The sales, production and cost-centre branches return null when they have nothing to
        // split. Only non-null results are added to the issue total, while transfer-out and
        // other-out results are always present.
        if (saleOutDS != null) {
            allOutSumDS = allOutSumDS.union(saleOutDS);
        }
        //完工出库 和 委外领用
        if (produceOutDS != null) {
            // Production-issue and work-in-process rows carry extra order columns from their
            // joins. Selecting the current union's field names trims and orders their columns to
            // match before each union.
            produceOutDS = produceOutDS.select(allOutSumDS.getRowMeta().getFieldNames());
            allOutSumDS = allOutSumDS.union(produceOutDS);
        }
        if (costCenterDS != null) {
            allOutSumDS = allOutSumDS.union(costCenterDS);
        }

        if (WIPDS != null) {
            WIPDS = WIPDS.select(allOutSumDS.getRowMeta().getFieldNames());
            allOutSumDS = allOutSumDS.union(WIPDS);
        }

        String pid = "0";
        String rowId = DiffAnalysisRptNodeEnum.PERIODOUT.getValue();
        String rowType = DiffAnalysisRptNodeEnum.PERIODOUT.getDesc();
        // Registers the issue node at the root with all issue children. Its summary DataSet is the
        // source of the totals that the closing node subtracts.
        allOutSumDS = DiffAnalysisRptHelper.putTopRowGroup(pid, rowId, rowType, allOutSumDS, sonGroups, rowGroupMap);

        return allOutSumDS;
    }


    /**
     * 添加 期间入库--采购入库的二级层级
     *
     * @param sonGroups
     * @return
     */
    private DataSet addPeriodIn4PurInRowGroup(List<DiffAnalysisRptRowGroup> sonGroups) {

        DataSet diffDS = getDiffDS4PurIn();
        DataSet reocrdDS = getRecordDS4PurIn();

        // Purchase receipt is the union of its difference bill rows and cost record rows,
        // registered directly as a child of the receipt node.
        DataSet sumDS = diffDS.union(reocrdDS);

        String pid = DiffAnalysisRptNodeEnum.PERIODIN.getValue();
        String rowId = DiffAnalysisRptNodeEnum.PERIODIN_PURIN.getValue();
        String rowType = DiffAnalysisRptNodeEnum.PERIODIN_PURIN.getDesc();

        sumDS = DiffAnalysisRptHelper.collectRowGroup4DtlData(pid, rowId, rowType, sumDS, sonGroups);

        return sumDS;
    }

    /**
     * 添加 期间入库--调拨入库的二级层级
     *
     * @param sonGroups
     * @return
     */
    private DataSet addPeriodIn4TransInRowGroup(List<DiffAnalysisRptRowGroup> sonGroups) {

        DataSet transInDS = getDS4Trans(true);

        // Splits transfers by transtype: "A" rows go to the same-organisation node and "B" rows to
        // the cross-organisation node. The code reads index 0 and 1 in that order.
        DataSet[] splitDataSet = transInDS.splitByFilter(
                new String[]{
                        new QFilter("transtype", "=", "A").toString(),
                        new QFilter("transtype", "=", "B").toString()
                }, false
        );

        //同组织调拨
        DataSet sameOrgDS = splitDataSet[0];
        // The same-organisation and cross-organisation rows are ordered by business object and
        // bill number before they become detail rows.
        sameOrgDS = sameOrgDS.orderBy(new String[]{"bizobject", "billno"});

        //跨组织调拨
        DataSet crossOrgDS = splitDataSet[1];
        crossOrgDS = crossOrgDS.orderBy(new String[]{"bizobject", "billno"});


        List<DiffAnalysisRptRowGroup> sonRowGroups = new ArrayList<>(16);
        String pid = DiffAnalysisRptNodeEnum.PERIODIN_TRANSIN.getValue();
        String rowId = DiffAnalysisRptNodeEnum.PERIODIN_TRANSIN_SAMEORG.getValue();
        String rowType = DiffAnalysisRptNodeEnum.PERIODIN_TRANSIN_SAMEORG.getDesc();
        // Both transfer sub-nodes share the parent id of the transfer-in node and are collected in
        // sonRowGroups. collectRowGroup4SumData then attaches that node, with these children,
        // under the receipt node.
        sameOrgDS = DiffAnalysisRptHelper.collectRowGroup4DtlData(pid, rowId, rowType, sameOrgDS, sonRowGroups);

        rowId = DiffAnalysisRptNodeEnum.PERIODIN_TRANSIN_CROSSORG.getValue();
        rowType = DiffAnalysisRptNodeEnum.PERIODIN_TRANSIN_CROSSORG.getDesc();
        crossOrgDS = DiffAnalysisRptHelper.collectRowGroup4DtlData(pid, rowId, rowType, crossOrgDS, sonRowGroups);

        DataSet sumDS = sameOrgDS.union(crossOrgDS);

        pid = DiffAnalysisRptNodeEnum.PERIODIN.getValue();
        rowId = DiffAnalysisRptNodeEnum.PERIODIN_TRANSIN.getValue();
        rowType = DiffAnalysisRptNodeEnum.PERIODIN_TRANSIN.getDesc();
        transInDS = DiffAnalysisRptHelper.collectRowGroup4SumData(pid, rowId, rowType, sumDS, sonRowGroups, sonGroups);

        return transInDS;
    }


    /**
     * 添加 期间入库--完工入库的二级层级
     *
     * @param sonGroups
     * @return
     */
    private DataSet addPeriodIn4ProduceInRowGroup(List<DiffAnalysisRptRowGroup> sonGroups) {
        // Production receipts are a single child of the receipt node with no further split, built
        // from the record and difference union in getDS4ProduceIn.
        DataSet produceInDS = getDS4ProduceIn();

        String pid = DiffAnalysisRptNodeEnum.PERIODIN.getValue();
        String rowId = DiffAnalysisRptNodeEnum.PERIODIN_PRODUCE.getValue();
        String rowType = DiffAnalysisRptNodeEnum.PERIODIN_PRODUCE.getDesc();
        produceInDS = DiffAnalysisRptHelper.collectRowGroup4DtlData(pid, rowId, rowType, produceInDS, sonGroups);

        return produceInDS;
    }

    /**
     * 添加 期间入库--其他入库
     *
     * @param sonGroups
     * @return
     */
    private DataSet addPeriodIn4OtherInRowGroup(List<DiffAnalysisRptRowGroup> sonGroups) {
        // Passing true selects the receipt side of getDS4Other: other-in bills, calbilltype IN and
        // biztype A.
        DataSet otherInDS = getDS4Other(true);

        String pid = DiffAnalysisRptNodeEnum.PERIODIN.getValue();
        String rowId = DiffAnalysisRptNodeEnum.PERIODIN_OTHERIN.getValue();
        String rowType = DiffAnalysisRptNodeEnum.PERIODIN_OTHERIN.getDesc();

        otherInDS = DiffAnalysisRptHelper.collectRowGroup4DtlData(pid, rowId, rowType, otherInDS, sonGroups);

        return otherInDS;
    }

    /**
     * 添加 期间入库--自制件退补
     *
     * @param sonGroups
     * @return
     */
    private DataSet addPeriodIn4SpecialInRowGroup(List<DiffAnalysisRptRowGroup> sonGroups) {
        // The self-made return rows are the sales-out bills with queue type 0, registered directly
        // under the receipt node.
        DataSet specialInDS = getDS4SpecialIn();

        String pid = DiffAnalysisRptNodeEnum.PERIODIN.getValue();
        String rowId = DiffAnalysisRptNodeEnum.PERIODIN_SPECIALIN.getValue();
        String rowType = DiffAnalysisRptNodeEnum.PERIODIN_SPECIALIN.getDesc();

        specialInDS = DiffAnalysisRptHelper.collectRowGroup4DtlData(pid, rowId, rowType, specialInDS, sonGroups);

        return specialInDS;
    }

    /**
     * 添加 期间出库--销售出库的二级层级
     *
     * @param parentGroups
     * @return
     */
    private DataSet addPeriodOut4SaleOutRowGroup(List<DiffAnalysisRptRowGroup> parentGroups) {

        DataSet saleOutDS = getDS4SaleOut();

        //根据跟踪号进行分组
        DataSet trackNumDSCopy = saleOutDS.copy().groupBy(new String[]{"tracknumber", "tracknumberid"}).finish();

        // The three collections are filled in step, so the i-th split DataSet, the i-th id and the
        // i-th filter all refer to the same track number. The split loop below depends on this
        // order.
        List<Long> trackNumIdList = new ArrayList<>(16);
        List<String> filterStringList = new ArrayList<>(16);
        Map<Long, String> trackNumMap = new HashMap<>(16);
        boolean hasNullTracknum = false;
        for (Row row : trackNumDSCopy) {
            Long tracknumId = row.getLong("tracknumberid");

            // Rows with track number id 0 are held back here and added as one last group after all
            // the real track numbers.
            if (tracknumId.compareTo(0L) == 0) {
                hasNullTracknum = true;
                continue;
            }

            String tracknumber = row.getString("tracknumber");

            trackNumIdList.add(tracknumId);

            QFilter q = new QFilter("tracknumberid", "=", tracknumId);
            filterStringList.add(q.toString());

            trackNumMap.put(tracknumId, tracknumber);
        }

        // For example, distinct ids 11, 0 and 12 give the id list [11, 12, 0]. The zero group's
        // label is the localised empty-track text.
        if (hasNullTracknum) {
            trackNumIdList.add(0L);

            QFilter q = new QFilter("tracknumberid", "=", 0L);
            filterStringList.add(q.toString());

            trackNumMap.put(0L, ResManager.loadKDString("空", "DiffAnalysisRptQueryPlugin_0", "fi-cal-report", new Object[0]));
        }

        DataSet[] splitDataSet = saleOutDS.splitByFilter(filterStringList.toArray(new String[0]), false);

        // With no track numbers there are no splits, and the sales-issue node is left out of the
        // tree; addPeriodOutRowGroup checks for this null.
        if (splitDataSet.length == 0) {
            return null;
        }

        List<DiffAnalysisRptRowGroup> sonRowGroups = new ArrayList<>(16);

        DataSet sumDS = null;

        int i = 0;
        DataSet trackNumDS;
        for (DataSet dataSet : splitDataSet) {
            Long trackNumId = trackNumIdList.get(i);
            String trackNum = trackNumMap.get(trackNumId);
            trackNumDS = dataSet;


            String pid = DiffAnalysisRptNodeEnum.PERIODOUT_SALEOUT.getValue();
            // The split index is added in front of the enum value so each track number node gets
            // its own id. For example, index 2 gives "2" followed by the enum value.
            String rowId = i + DiffAnalysisRptNodeEnum.PERIODOUT_SALEOUT_TRACKNUM.getValue();
            String rowType = DiffAnalysisRptNodeEnum.PERIODOUT_SALEOUT_TRACKNUM.getDesc() + ": " + trackNum;

            trackNumDS = DiffAnalysisRptHelper.collectRowGroup4DtlData(pid, rowId, rowType, trackNumDS, sonRowGroups);

            if (sumDS == null) {
                sumDS = trackNumDS;
            } else {
                sumDS = sumDS.union(trackNumDS);
            }

            i++;
        }

        String pid = DiffAnalysisRptNodeEnum.PERIODOUT.getValue();
        String rowId = DiffAnalysisRptNodeEnum.PERIODOUT_SALEOUT.getValue();
        String rowType = DiffAnalysisRptNodeEnum.PERIODOUT_SALEOUT.getDesc();

        sumDS = DiffAnalysisRptHelper.collectRowGroup4SumData(pid, rowId, rowType, sumDS, sonRowGroups, parentGroups);

        return sumDS;
    }


    /**
     * 添加 期间出库--完工出库的二级层级
     *
     * @param parentGroups
     * @return
     */
    private DataSet addPeriodOut4ProduceOutRowGroup(List<DiffAnalysisRptRowGroup> parentGroups) {
        DataSet recoerdDS = getRecordDS4ProduceOut();

        Set<Long> orderEntryIdSet = new HashSet<>(16);
        // getProduceOrderDS fills orderEntryIdSet with the source entry ids of the records.
        // getDiffCalDS later uses that set to query the difference results, so this call must come
        // first.
        DataSet orderBillDS = getProduceOrderDS(orderEntryIdSet, recoerdDS.copy());

        // This left join keeps every record and adds the order's material and track columns where
        // a record matches an order entry on both the bill id and the entry id.
        recoerdDS = recoerdDS.leftJoin(orderBillDS).on("srcbillid", "orderid").on("srcbillentryid", "orderentryid")
                .select(recoerdDS.getRowMeta().getFieldNames(), orderBillDS.getRowMeta().getFieldNames()).finish();


        DataSet diffDS = getDiffDS4ProduceOut();
        // Difference bills get their order columns through the records they point to, matched by
        // source bill id and entry id. The select takes the order column names from orderBillDS
        // because the joined record DataSet now holds those columns.
        diffDS = diffDS.leftJoin(recoerdDS).on("srcbillid", "billid").on("srcbillentryid", "id")
                .select(diffDS.getRowMeta().getFieldNames(), orderBillDS.getRowMeta().getFieldNames()).finish();

        DataSet diffCalDS = getDiffCalDS(orderEntryIdSet);
        // An inner join: difference results without a matching order entry are dropped. This way
        // every row left carries the order's material and track number.
        diffCalDS = diffCalDS.join(orderBillDS).on("srcbillentryid", "orderentryid")
                .select(diffCalDS.getRowMeta().getFieldNames(), orderBillDS.getRowMeta().getFieldNames()).finish();
        // Difference result rows take the order id as billid and the order entity number as
        // bizobject, so their detail rows point at the production order.
        Map<String, String> replaceMap = new HashMap<>(16);
        replaceMap.put("billid", "orderid as billid");
        replaceMap.put("bizobject", "orderentitynum as bizobject");
        String billSelect = DiffAnalysisRptHelper.getSelectByRowMeta(replaceMap, diffCalDS.getRowMeta());
        diffCalDS = diffCalDS.select(billSelect);

        // A copy is kept because this DataSet is unioned below and the work-in-process branch
        // reads the same rows again later.
        diffCalDSCopy = diffCalDS.copy();

        // Grouping on the four columns gives distinct material and track number pairs, ordered by
        // their numbers so the nodes appear in number order.
        orderBillDS = orderBillDS.groupBy(new String[]{"ordermatnum", "ordermatid", "ordertracknum", "ordertracknumid"}).finish();
        orderBillDS = orderBillDS.orderBy(new String[]{"ordermatnum", "ordertracknum"});
        Map<Long, String> matIdAndNumMap = new HashMap<>(16);
        Map<Long, String> trackIdAndNumMap = new HashMap<>(16);

        List<Long> matIdList = new ArrayList<>(16);
        List<Long> trackIdList = new ArrayList<>(16);

        List<String> filterStringList = new ArrayList<>(16);

        int index = 0;
        for (Row row : orderBillDS) {
            // A new batch starts every BATCH_SIZE pairs. For example, 950 pairs give batches of
            // 400, 400 and 150. Each batch has its own id and filter lists, but all batches share
            // the two id-to-number maps.
            if (index % BATCH_SIZE == 0) {
                matIdList = new ArrayList<>(16);
                trackIdList = new ArrayList<>(16);
                filterStringList = new ArrayList<>(16);
                MatTrackNumGrouoInfo matTrackInfo = new MatTrackNumGrouoInfo();

                matTrackInfo.setMatIdList(matIdList);
                matTrackInfo.setTrackIdList(trackIdList);
                matTrackInfo.setMatIdAndNumMap(matIdAndNumMap);
                matTrackInfo.setTrackIdAndNumMap(trackIdAndNumMap);
                matTrackInfo.setFilterStringList(filterStringList);

                matTrackInfoList.add(matTrackInfo);
            }
            Long matId = row.getLong("ordermatid");
            Long trackId = row.getLong("ordertracknumid");
            String matNum = row.getString("ordermatnum");
            String trackNum = row.getString("ordertracknum");
            // A pair with no track number gets the localised no-track-number label instead of
            // "null" in its node text.
            if (trackNum == null) {
                trackNum = ResManager.loadKDString("无跟踪号", "DiffAnalysisRptQueryPlugin_1", "fi-cal-report", new Object[0]);
            }

            // Each pair's filter matches both the material id and the track number id. Its
            // position in the batch lines up with matIdList and trackIdList for the split loop
            // below.
            QFilter q = new QFilter("ordermatid", "=", matId);
            q.and("ordertracknumid", "=", trackId);
            filterStringList.add(q.toString());
            matIdList.add(matId);
            trackIdList.add(trackId);

            matIdAndNumMap.put(matId, matNum);
            trackIdAndNumMap.put(trackId, trackNum);
            index++;
        }

        // Records, difference bills and difference results are combined before splitting. Rows
        // that got no order columns in the joins have a null ordermatid.
        recoerdDS = recoerdDS.union(diffDS).union(diffCalDS);

        // Index 0 holds rows with an order material and index 1 holds rows without one. The rows
        // without one become the single no-order node further down.
        DataSet[] dSArray = recoerdDS.splitByFilter(
                new String[]{
                        new QFilter("ordermatid", "!=", null).toString(),
                        new QFilter("ordermatid", "=", null).toString()
                }, false);
        DataSet hasOrderDS = dSArray[0]; // 有生产订单的数据
        DataSet noOrderDS = dSArray[1]; // 无生产订单的数据

        if ((hasOrderDS == null && noOrderDS == null)) {
            return null;
        }

        DataSet sumDS = null;
        List<DataSet> sumDSList = new ArrayList<>(16);
        List<DiffAnalysisRptRowGroup> sonRowGroups = new ArrayList<>(16);

        int trackNumIndex = 0;

        if (hasOrderDS != null) {
            //有生产订单
            int batchseq = 0;
            // Each batch splits its own copy of the order rows. This keeps every filter array at
            // no more than BATCH_SIZE entries, and the rows stay available for the next batch.
            for (MatTrackNumGrouoInfo matTrackinfo : matTrackInfoList) {

                DataSet orderDS = null;
                if (batchseq == matTrackInfoList.size()) {
                    orderDS = hasOrderDS;
                } else {
                    orderDS = hasOrderDS.copy();
                }

                DataSet[] splitDataSet = orderDS.splitByFilter(matTrackinfo.getFilterStringList().toArray(new String[0]), false);

                if (splitDataSet.length == 0) {
                    batchseq++;
                    continue;
                }

                int i = 0;
                DataSet groupDS;
                for (DataSet dataSet : splitDataSet) {
                    Long matId = matTrackinfo.getMatIdList().get(i);
                    String matNum = matTrackinfo.getMatIdAndNumMap().get(matId);

                    Long trackId = matTrackinfo.getTrackIdList().get(i);
                    String trackNum = matTrackinfo.getTrackIdAndNumMap().get(trackId);

                    groupDS = dataSet;

                    String pid = DiffAnalysisRptNodeEnum.PERIODOUT_PRODUCEOUT.getValue();
                    // trackNumIndex is not reset between batches, so node ids stay unique across
                    // all batches. The label is the material number followed by the track number
                    // in parentheses.
                    String rowId = trackNumIndex + DiffAnalysisRptNodeEnum.PERIODOUT_PERIODOUT_MATTRACK.getValue();
                    String rowType = matNum + " (" + trackNum + ")";

                    groupDS = DiffAnalysisRptHelper.collectRowGroup4DtlData(pid, rowId, rowType, groupDS, sonRowGroups);

                    // The first group's DataSet becomes the base and the rest are collected. They
                    // are then unioned in one call instead of one union per group.
                    if (sumDS == null) {
                        sumDS = groupDS;
                    } else {
                       sumDSList.add(groupDS);
                    }

                    i++;
                    trackNumIndex++;
                }

                batchseq++;
            }
        }

        if(sumDS != null && !sumDSList.isEmpty()){
            sumDS=sumDS.union(sumDSList.toArray(new DataSet[0]));
        }

        // The no-order rows become one fixed node under production issue, after all the material
        // and track number nodes.
        if (noOrderDS != null) {
            //无生产订单
            String pid = DiffAnalysisRptNodeEnum.PERIODOUT_PRODUCEOUT.getValue();
            String rowId = DiffAnalysisRptNodeEnum.PERIODOUT_PERIODOUT_MATTRACK_NULL.getValue();
            String rowType = DiffAnalysisRptNodeEnum.PERIODOUT_PERIODOUT_MATTRACK_NULL.getDesc();

            noOrderDS = DiffAnalysisRptHelper.collectRowGroup4DtlData(pid, rowId, rowType, noOrderDS, sonRowGroups);

            if (sumDS == null) {
                sumDS = noOrderDS;
            } else {
                sumDS = sumDS.union(noOrderDS);
            }
        }

        String pid = DiffAnalysisRptNodeEnum.PERIODOUT.getValue();
        String rowId = DiffAnalysisRptNodeEnum.PERIODOUT_PRODUCEOUT.getValue();
        String rowType = DiffAnalysisRptNodeEnum.PERIODOUT_PRODUCEOUT.getDesc();

        // Attaches the production-issue node, with its material, track-number and no-order
        // children, under the issue node.
        sumDS = DiffAnalysisRptHelper.collectRowGroup4SumData(pid, rowId, rowType, sumDS, sonRowGroups, parentGroups);

        return sumDS;
    }

    /**
     * 添加 期间出库--成本中心领用的二级层级
     *
     * @param parentGroups
     * @return
     */
    private DataSet addPeriodOut4CostCenterRowGroup(List<DiffAnalysisRptRowGroup> parentGroups) {

        DataSet costCenterDS = getDS4CostCenter();

        //根据成本中心进行分组
        DataSet centerDSCopy = costCenterDS.copy().groupBy(new String[]{"costcenternum", "costcentername"}).finish();

        // As in the sales branch, the lists are filled in step, so the i-th split belongs to the
        // i-th cost centre number, whose name is looked up from the map.
        List<String> centerNumList = new ArrayList<>(16);
        List<String> filterStringList = new ArrayList<>(16);
        Map<String, String> centerNumNameMap = new HashMap<>(16);

        for (Row row : centerDSCopy) {
            String centerNum = row.getString("costcenternum");
            String centerName = row.getString("costcentername");

            centerNumList.add(centerNum);

            QFilter q = new QFilter("costcenternum", "=", centerNum);
            filterStringList.add(q.toString());
            centerNumNameMap.put(centerNum, centerName);
        }

        // Splits by cost centre number. The label fills the enum description's format placeholders
        // with the number and the name, in that order.
        DataSet[] splitDataSet = costCenterDS.splitByFilter(filterStringList.toArray(new String[0]), false);

        // With no cost centres found there is nothing to show, and the null return leaves the node
        // out of the issue total.
        if (splitDataSet.length == 0) {
            return null;
        }

        List<DiffAnalysisRptRowGroup> sonRowGroups = new ArrayList<>(16);

        DataSet sumDS = null;
        int i = 0;
        DataSet centerDS;
        for (DataSet dataSet : splitDataSet) {
            String centerNum = centerNumList.get(i);
            String centerName = centerNumNameMap.get(centerNum);
            centerDS = dataSet;

            String pid = DiffAnalysisRptNodeEnum.PERIODOUT_COSTCENTER.getValue();
            String rowId = i + DiffAnalysisRptNodeEnum.PERIODOUT_COSTCENTER_CENTERNUM.getValue();
            String rowType = String.format(DiffAnalysisRptNodeEnum.PERIODOUT_COSTCENTER_CENTERNUM.getDesc(), centerNum, centerName);

            centerDS = DiffAnalysisRptHelper.collectRowGroup4DtlData(pid, rowId, rowType, centerDS, sonRowGroups);

            if (sumDS == null) {
                sumDS = centerDS;
            } else {
                sumDS = sumDS.union(centerDS);
            }

            i++;
        }

        String pid = DiffAnalysisRptNodeEnum.PERIODOUT.getValue();
        String rowId = DiffAnalysisRptNodeEnum.PERIODOUT_COSTCENTER.getValue();
        String rowType = DiffAnalysisRptNodeEnum.PERIODOUT_COSTCENTER.getDesc();

        sumDS = DiffAnalysisRptHelper.collectRowGroup4SumData(pid, rowId, rowType, sumDS, sonRowGroups, parentGroups);

        return sumDS;
    }

    /**
     * 添加 期间出库--调拨出库的二级层级
     *
     * @param sonGroups
     * @return
     */
    private DataSet addPeriodOut4TransOutRowGroup(List<DiffAnalysisRptRowGroup> sonGroups) {


        // Same as the transfer-receipt branch but with the issue side selected: calbilltype OUT
        // and biztype B. The same-organisation and cross-organisation nodes go under the
        // transfer-out node.
        DataSet transOutDS = getDS4Trans(false);

        DataSet[] splitDataSet = transOutDS.splitByFilter(
                new String[]{
                        new QFilter("transtype", "=", "A").toString(),
                        new QFilter("transtype", "=", "B").toString()
                }, false
        );

        //同组织调拨
        DataSet sameOrgDS = splitDataSet[0];
        sameOrgDS = sameOrgDS.orderBy(new String[]{"bizobject", "billno"});

        //跨组织调拨
        DataSet crossOrgDS = splitDataSet[1];
        crossOrgDS = crossOrgDS.orderBy(new String[]{"bizobject", "billno"});


        List<DiffAnalysisRptRowGroup> sonRowGroups = new ArrayList<>(16);
        String pid = DiffAnalysisRptNodeEnum.PERIODOUT_TRANSOUT.getValue();
        String rowId = DiffAnalysisRptNodeEnum.PERIODOUT_TRANSOUT_SAMEORG.getValue();
        String rowType = DiffAnalysisRptNodeEnum.PERIODOUT_TRANSOUT_SAMEORG.getDesc();
        sameOrgDS = DiffAnalysisRptHelper.collectRowGroup4DtlData(pid, rowId, rowType, sameOrgDS, sonRowGroups);

        rowId = DiffAnalysisRptNodeEnum.PERIODOUT_TRANSOUT_CROSSORG.getValue();
        rowType = DiffAnalysisRptNodeEnum.PERIODOUT_TRANSOUT_CROSSORG.getDesc();
        crossOrgDS = DiffAnalysisRptHelper.collectRowGroup4DtlData(pid, rowId, rowType, crossOrgDS, sonRowGroups);

        DataSet sumDS = sameOrgDS.union(crossOrgDS);

        pid = DiffAnalysisRptNodeEnum.PERIODOUT.getValue();
        rowId = DiffAnalysisRptNodeEnum.PERIODOUT_TRANSOUT.getValue();
        rowType = DiffAnalysisRptNodeEnum.PERIODOUT_TRANSOUT.getDesc();
        transOutDS = DiffAnalysisRptHelper.collectRowGroup4SumData(pid, rowId, rowType, sumDS, sonRowGroups, sonGroups);

        return transOutDS;
    }

    /**
     * 添加 期间出库--在制的二级层级
     *
     * @param parentGroups
     * @return
     */
    private DataSet addPeriodOut4WIPRowGroup(List<DiffAnalysisRptRowGroup> parentGroups) {
        // Keeps only difference results joined to an order material with a non-zero id, so every
        // row can match one of the batch filters.
        diffCalDSCopy = diffCalDSCopy.filter("ordermatid != null and ordermatid != 0l");

        String billTypeName = "'" + DiffAnalysisRptBillTypeEnum.WIPBILL.getDesc() + "' as billtypename";
        Map<String, String> replaceMap = new HashMap<>(16);
        replaceMap.put("billtypename", billTypeName);
        // Negates the quantity, amount and difference columns that getDiffCalDS negated. For
        // example, a stored end quantity of 10 becomes -10 there and 10 again here, and the bill
        // type label becomes the work-in-process text.
        replaceMap.put("qty", "qty * -1 as qty");
        replaceMap.put("standardamt", "standardamt * -1 as standardamt");
        replaceMap.put("actualamt", "actualamt * -1 as actualamt");
        replaceMap.put("diff", "diff * -1 as diff");
        String billSelect = DiffAnalysisRptHelper.getSelectByRowMeta(replaceMap, diffCalDSCopy.getRowMeta());
        diffCalDSCopy = diffCalDSCopy.select(billSelect);

        DataSet sumDS = null;
        List<DataSet> sumDSList = new ArrayList<>(16);
        List<DiffAnalysisRptRowGroup> sonRowGroups = new ArrayList<>(16);

        int trackNumIndex = 0;
        int batchseq = 0;

        // Uses the same batches as the production-issue branch, so work-in-process nodes appear in
        // the same material and track number order with their own continuing index.
        for (MatTrackNumGrouoInfo matTrackInfo : matTrackInfoList) {
            DataSet diffCalDS = null;
            if (batchseq == matTrackInfoList.size()) {
                diffCalDS = diffCalDSCopy;
            } else {
                diffCalDS = diffCalDSCopy.copy();
            }
            DataSet[] splitDataSet = diffCalDS.splitByFilter(matTrackInfo.getFilterStringList().toArray(new String[0]), false);

            if (splitDataSet.length == 0) {
                return null;
            }
            int i = 0;
            DataSet orderDS;
            for (DataSet dataSet : splitDataSet) {
                Long matId = matTrackInfo.getMatIdList().get(i);
                String matNum = matTrackInfo.getMatIdAndNumMap().get(matId);

                Long trackId = matTrackInfo.getTrackIdList().get(i);
                String trackNum = matTrackInfo.getTrackIdAndNumMap().get(trackId);

                orderDS = dataSet;

                String pid = DiffAnalysisRptNodeEnum.PERIODOUT_WIP.getValue();
                String rowId = trackNumIndex + DiffAnalysisRptNodeEnum.PERIODOUT_WIP_MATTRACK.getValue();
                String rowType = matNum + " (" + trackNum + ")";

                orderDS = DiffAnalysisRptHelper.collectRowGroup4DtlData(pid, rowId, rowType, orderDS, sonRowGroups);

                if (sumDS == null) {
                    sumDS = orderDS;
                } else {
                   sumDSList.add(orderDS);
                }

                i++;
                trackNumIndex++;
            }

            batchseq++;
        }

        if(sumDS != null && !sumDSList.isEmpty()){
            sumDS = sumDS.union(sumDSList.toArray(new DataSet[0]));
        }

        String pid = DiffAnalysisRptNodeEnum.PERIODOUT.getValue();
        String rowId = DiffAnalysisRptNodeEnum.PERIODOUT_WIP.getValue();
        String rowType = DiffAnalysisRptNodeEnum.PERIODOUT_WIP.getDesc();
        // The node is added under the issue node only when at least one group produced rows.
        if (sumDS != null && parentGroups != null) {
            sumDS = DiffAnalysisRptHelper.collectRowGroup4SumData(pid, rowId, rowType, sumDS, sonRowGroups, parentGroups);
        }

        return sumDS;
    }

    /**
     * 添加 期间出库--其他出库的二级层级
     *
     * @param sonGroups
     * @return
     */
    private DataSet addPeriodOut4OtherOutRowGroup(List<DiffAnalysisRptRowGroup> sonGroups) {

        // Passing false selects the issue side of getDS4Other: other-out bills, calbilltype OUT
        // and biztype B.
        DataSet otherOutDS = getDS4Other(false);

        String pid = DiffAnalysisRptNodeEnum.PERIODOUT.getValue();
        String rowId = DiffAnalysisRptNodeEnum.PERIODOUT_OTHER.getValue();
        String rowType = DiffAnalysisRptNodeEnum.PERIODOUT_OTHER.getDesc();
        otherOutDS = DiffAnalysisRptHelper.collectRowGroup4DtlData(pid, rowId, rowType, otherOutDS, sonGroups);

        return otherOutDS;
    }


    /**
     * 期初现存量从余额表取数
     */
    private DataSet getBalanceDS4PeriodBegin() {
        // Takes balance rows that began before the report period and end at or after it. For
        // example, with periodInt 5, a row spanning 3 to 9 is included, but a row starting at 5 is
        // not.
        QFilter balanceQ = new QFilter("costaccount", "=", rptParam.getCostAccountId());
        balanceQ.and("material", "=", rptParam.getMaterialId());
        balanceQ.and("period", "<", rptParam.getPeriodInt());
        balanceQ.and("endperiod", ">=", rptParam.getPeriodInt());

        if (rptParam.getStorageOrgId() != null) {
            balanceQ.and("storageorgunit", "=", rptParam.getStorageOrgId());
        }
        if (rptParam.getWarehouseId() != null) {
            balanceQ.and("warehouse", "=", rptParam.getWarehouseId());
        }
        if (rptParam.getLocationId() != null) {
            balanceQ.and("location", "=", rptParam.getLocationId());
        }
        if (rptParam.getTracknumberId() != null) {
            balanceQ.and("tracknumber", "=", rptParam.getTracknumberId());
        }
        if (rptParam.getProjectId() != null) {
            balanceQ.and("project", "=", rptParam.getProjectId());
        }
        if (rptParam.getConfiguredcodeId() != null) {
            balanceQ.and("configuredcode", "=", rptParam.getConfiguredcodeId());
        }
        if (StringUtils.isNotEmpty(rptParam.getLot())) {
            balanceQ.and("lot", "=", rptParam.getLot());
        }

        List<Object> auxptyIds = rptParam.getAuxptyIds();
        // A null list adds no condition, so balance rows with any auxiliary property value are
        // included.
        if (auxptyIds != null) {
            balanceQ.and("assist", "in", auxptyIds);
        }

        DataSet calBalanceSet = null;
        // The two balance models use different entities and column names. Both branches alias
        // their columns to the same periodend names, so the grouping and select below work on
        // either one.
        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
        if (isNewBalance) {
            String newBalSelect = CalBalanceModelHelper.getDimFields(true)
                    + ",id,currency,baseunit,baseqty_bal as periodendqty,standardcost_bal as periodendstandardcost,costdiff_bal as periodendcostdiff,actualcost_bal as periodendactualcost";
            String[] groupSelect = (CalBalanceModelHelper.getDimFields(false) + ",baseunit,currency").split(",");
            calBalanceSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bal", newBalSelect, new QFilter[]{balanceQ}, null);
            // When balance compression is on, the quantities of grouped rows are summed; otherwise
            // the largest is taken. For example, two rows of quantity 5 give 10 when compressed
            // and 5 when not, while the costs are summed in both cases.
            boolean balCompress = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION);
            if(balCompress){
                calBalanceSet=calBalanceSet.groupBy(groupSelect).sum("periodendqty").max("id").sum("periodendstandardcost").sum("periodendcostdiff").sum("periodendactualcost").finish();
            }else{
                calBalanceSet=calBalanceSet.groupBy(groupSelect).max("periodendqty").max("id").sum("periodendstandardcost").sum("periodendcostdiff").sum("periodendactualcost").finish();
            }
        } else {
            calBalanceSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_balance", "id,material,baseunit,currency,periodendqty,periodendstandardcost,periodendcostdiff,periodendactualcost", new QFilter[]{balanceQ}, null);
        }

        // The rows are reduced to one per material, base unit and currency, with max id as the row
        // id, before they are shaped into report columns.
        calBalanceSet = calBalanceSet.groupBy(new String[]{"material", "baseunit", "currency"}).max("id")
                .sum("periodendqty").sum("periodendstandardcost").sum("periodendcostdiff").sum("periodendactualcost").finish();

        StringBuilder balanceSelectBuilder = new StringBuilder();

        // Fills the common report columns with constants: no dates, an empty business object and
        // bill number, group bill id 0 and voucher id 0. This keeps the balance rows
        // union-compatible with the difference bill rows.
        balanceSelectBuilder.append("id,null as bookdate,null as auditdate,");
        balanceSelectBuilder.append("'' as bizobject,");
        balanceSelectBuilder.append("id as billid,");
        balanceSelectBuilder.append("0l as groupbillid,");
        balanceSelectBuilder.append("material,");

        balanceSelectBuilder.append("'");
        balanceSelectBuilder.append(DiffAnalysisRptHelper.getBeginBillTypeName(rptParam));
        balanceSelectBuilder.append("' as billtypename,");

        balanceSelectBuilder.append("'' as billno,");
        balanceSelectBuilder.append("' ' as vouchernum,");
        balanceSelectBuilder.append("0l as voucherid,");
        balanceSelectBuilder.append("periodendqty as qty,");
        balanceSelectBuilder.append("baseunit,");
        balanceSelectBuilder.append("currency,");

        balanceSelectBuilder.append("periodendstandardcost as standardamt,");
        // The unit prices are cost divided by quantity. For example, 500 / 50 = 10. A zero
        // quantity gives 0.
        balanceSelectBuilder.append("case when periodendqty != 0 then periodendstandardcost / periodendqty else 0 end as standprice,");

        balanceSelectBuilder.append("periodendactualcost as actualamt,");
        balanceSelectBuilder.append("case when periodendqty != 0 then periodendactualcost / periodendqty else 0 end as actualprice,");

        balanceSelectBuilder.append("periodendcostdiff as diff");

        calBalanceSet = calBalanceSet.select(balanceSelectBuilder.toString());
        return calBalanceSet;
    }

    /**
     * 期初调整单取数
     */
    private DataSet getDiffDS4PeriodBegin() {
        // Opening-adjustment difference bills are those with createtype C1 and queue type 0 on
        // their entry, within the common difference filter.
        QFilter diffQ = diffBaseQfilter.copy();
        diffQ.and("createtype", "=", "C1");
        diffQ.and("entryentity.queuetype", "=", "0");

        String billTypeName = diffEntity.getDisplayName() + DiffAnalysisRptBillTypeEnum.DIFF_CALUPDATE.getDesc();
        String diffSelect = DiffAnalysisRptHelper.getDiffBill4PdBeginSelect(billTypeName);
        return QueryServiceHelper.queryDataSet("PDBEGIN-QUERYDIFF", "cal_stdcostdiffbill", diffSelect, diffQ.toArray(), null);


    }

    /**
     * 期间入库--采购入库的差异单取数
     *
     * @return
     */
    private DataSet getDiffDS4PurIn() {

        QFilter diffQ = diffBaseQfilter.copy();
        // Only purchase and outsourced purchase receipt forms are included, with biztype A marking
        // the receipt side.
        Set<String> billtypeSet = new HashSet<>(16);
        billtypeSet.add("im_purinbill");
        billtypeSet.add("im_ospurinbill");
        diffQ.and("billtype.billformid", "in", billtypeSet);

        diffQ.and("biztype", "=", "A");

        QFilter updateCostQfilter = new QFilter("isupdatecost", "=", true);
        updateCostQfilter.and("createtype", "!=", "X");
        updateCostQfilter.and("createtype", "!=", "W");
        QFilter nullBillNoQfilter = new QFilter("isupdatecost", "=", true);
        nullBillNoQfilter.and("createtype", "=", "W");
        nullBillNoQfilter.and("entryentity.invbillnum", "=", "");
        QFilter notUpdateCostQfilter = new QFilter("isupdatecost", "=", false);
        notUpdateCostQfilter.and("createtype", "!=", "A");
        //取isupdatecost=true and createtype不等于X且不等于W 或(isupdatecost = true and createtype等于W and invbillnum为空)或(isupdatecost=false and createtype不等于A)数据
        diffQ.and(updateCostQfilter.or(nullBillNoQfilter).or(notUpdateCostQfilter));

        String billTypeName = diffEntity.getDisplayName() + DiffAnalysisRptBillTypeEnum.DIFF_NOSHARE.getDesc();
        String diffSelect = DiffAnalysisRptHelper.getDiffBill4PurInSelect(billTypeName);

        DataSet diffDS = QueryServiceHelper.queryDataSet("PURIN-QUERYDIFF", "cal_stdcostdiffbill", diffSelect, diffQ.toArray(), null);

        return diffDS;

    }

    /**
     * 期间入库--采购入库的核算记录单取数
     *
     * @return
     */
    private DataSet getRecordDS4PurIn() {

        // Unlike the difference query, the record query also includes the outsourcing receipt
        // form, and it leaves out initial and split-created records.
        QFilter recordQ = recordBaseQfilter.copy();
        Set<String> billtypeSet = new HashSet<>(16);
        billtypeSet.add("im_purinbill");
        billtypeSet.add("im_ospurinbill");
        billtypeSet.add("im_mdc_ominbill");
        recordQ.and("bizentityobject", "in", billtypeSet);
        recordQ.and("isinitbill", "=", false);
        recordQ.and("issplitcreate", "=", false);
        recordQ.and("calbilltype", "=", "IN");

        String recordSelect = DiffAnalysisRptHelper.getRecordBillBaseSelect();

        DataSet recordDS = QueryServiceHelper.queryDataSet("PURIN-QUERYRECORD", "cal_costrecord_subentity", recordSelect, recordQ.toArray(), null);

        return recordDS;

    }

    /**
     * 期间入库--完工入库取数
     * 包括： 差异单、核算记录单取数再合并
     *
     * @return
     */
    private DataSet getDS4ProduceIn() {

        Set<String> produceInBills = new HashSet<>(16);
        produceInBills.add("im_mdc_mftmanuinbill");
        produceInBills.add("im_mdc_mftreturnbill");
        produceInBills.add("im_mdc_omcmplinbill");
        produceInBills.add("im_productinbill");

        QFilter recordQ = recordBaseQfilter.copy();
        recordQ.and("bizentityobject", "in", produceInBills);
        recordQ.and("isinitbill", "=", false);
        recordQ.and("issplitcreate", "=", false);
        recordQ.and("calbilltype", "=", "IN");
        String recordSelect = DiffAnalysisRptHelper.getRecordBillBaseSelect();
        // The main bill number is selected only to build the bill type label, and the loop below
        // leaves it out of the final columns.
        recordSelect = recordSelect + ",entry.mainbillnumber as mainbillnum";

        DataSet recordDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord_subentity", recordSelect, recordQ.toArray(), null);
        StringBuilder sBuilder = new StringBuilder();
        // Rebuilds the column list: billtypename becomes the type plus the main bill number in
        // parentheses when that number is not empty, for example "T" and "M1" give "T(M1)", and
        // mainbillnum itself is dropped. trimComma removes the final comma.
        for (String fieldName : recordDS.getRowMeta().getFieldNames()) {
            if ("billtypename".equals(fieldName)) {
                fieldName = "case when mainbillnum = '' then billtypename else billtypename + '(' + mainbillnum + ')' end as billtypename";
            }
            if (!"mainbillnum".equals(fieldName)) {
                sBuilder.append(fieldName);
                sBuilder.append(",");
            }

        }
        recordDS = recordDS.select(CommonUtils.trimComma(sBuilder.toString()));


        QFilter diffQ = diffBaseQfilter.copy();
        diffQ.and("billtype.billformid", "in", produceInBills);

        diffQ.and("biztype", "=", "A");
        diffQ.and("createtype", "!=", "X");

        QFilter notUpdateCostQfilter = new QFilter("isupdatecost", "=", false);
        notUpdateCostQfilter.and("createtype", "!=", "A");

        notUpdateCostQfilter.or("isupdatecost", "=", true);

        //取createtype不等于X，且(isupdatecost=false且createtype不等于A 或 isupdatecost=true)的数据
        diffQ.and(notUpdateCostQfilter);

        String diffSelect = DiffAnalysisRptHelper.getDiffBill4ProduceSelect();
        DataSet diffDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_stdcostdiffbill", diffSelect, diffQ.toArray(), null);
        // The record and difference selects must produce the same columns in the same order for
        // this union to line up.
        return recordDS.union(diffDS);
    }


    /**
     * 期间入库--其他入库和期间出库--其他出库两种情况的差异单和核算记录单取数
     * 包括： 委外直接领料取数、库存调整取数
     *
     * @return
     */
    private DataSet getDS4Other(boolean isInBill) {

        // Combines four inputs in one Algo DataSet: records and difference bills of the shared
        // bill types, and records and difference bills of material requisitions whose cost centre
        // duty is not 4 or 5. Requisitions with duty 4 or 5 are handled by the cost-centre branch.
        List<OrmInput> billIOs = new ArrayList<>(16);

        Set<String> otherInBills = new HashSet<>(16);
        otherInBills.add("im_assembbill");
        otherInBills.add("im_disassemblebill");
        otherInBills.add("im_adjustbill");
        otherInBills.add("im_locationtransfer");
        otherInBills.add("im_osmaterialreqoutbill");
        // Only the other-in or the other-out form is added, depending on the direction. The
        // assembly, disassembly, adjustment, location transfer and outsourcing requisition forms
        // are used for both directions.
        if (isInBill) {
            otherInBills.add("im_otherinbill");
        } else {
            otherInBills.add("im_otheroutbill");
        }


        QFilter recordQ = recordBaseQfilter.copy();
        recordQ.and("isinitbill", "=", false);
        recordQ.and("issplitcreate", "=", false);
        if (isInBill) {
            recordQ.and("calbilltype", "=", "IN");
        } else {
            recordQ.and("calbilltype", "=", "OUT");
        }
        //领料出库单中成本中心职能不为4、5的部分
        QFilter recordReOutQ = new QFilter("bizentityobject", "=", "im_materialreqoutbill");
        recordReOutQ.and("entry.ecostcenter.orgduty", "not in", new int[]{4, 5});

        String recordSelect = DiffAnalysisRptHelper.getRecordBillBaseSelect();

        QFilter diffQ = diffBaseQfilter.copy();
        diffQ.and("createtype", "!=", "X");

        QFilter notUpdateCostQfilter = new QFilter("isupdatecost", "=", false);
        notUpdateCostQfilter.and("createtype", "!=", "A");

        notUpdateCostQfilter.or("isupdatecost", "=", true);

        //取createtype不等于X，且(isupdatecost=false且createtype不等于A 或 isupdatecost=true)的数据
        diffQ.and(notUpdateCostQfilter);

        if (isInBill) {
            diffQ.and("biztype", "=", "A");
        } else {
            diffQ.and("biztype", "=", "B");
        }

        QFilter diffReOutQ = new QFilter("billtype.billformid", "=", "im_materialreqoutbill");
        diffReOutQ.and("entryentity.ecostcenter.orgduty", "not in", new int[]{4, 5});

        String diffSelect = DiffAnalysisRptHelper.getDiffBill4OtherInSelect();

        // The first input of each pair is built from a copy, because the second input then adds
        // the requisition condition to the original recordQ or diffQ. Reversing the order would
        // put the requisition condition into both inputs.
        OrmInput recordInput = new OrmInput(this.getClass().getName(), "cal_costrecord_subentity", recordSelect, recordQ.copy().and("bizentityobject", "in", otherInBills).toArray());
        OrmInput recordInputReOut = new OrmInput(this.getClass().getName(), "cal_costrecord_subentity", recordSelect, recordQ.and(recordReOutQ).toArray());
        OrmInput diffInput = new OrmInput(this.getClass().getName(), "cal_stdcostdiffbill", diffSelect, diffQ.copy().and("billtype.billformid", "in", otherInBills).toArray());
        OrmInput diffInputReOut = new OrmInput(this.getClass().getName(), "cal_stdcostdiffbill", diffSelect, diffQ.and(diffReOutQ).toArray());

        billIOs.add(recordInput);
        billIOs.add(recordInputReOut);
        billIOs.add(diffInput);
        billIOs.add(diffInputReOut);

        Algo algo = Algo.create(this.getClass().getName());
        DataSet otherInDS = algo.createDataSet(billIOs.toArray(new OrmInput[billIOs.size()]));
        // The combined DataSet is passed through setAmountFieldsType before it is returned. The
        // special-in, sales-out, cost-centre and transfer getters do the same.
        otherInDS = DiffAnalysisRptHelper.setAmountFieldsType(otherInDS);
        return otherInDS;
    }

    /**
     * 期间入库--自制件退补的差异单及核算记录单取数
     * 取销售出库单中队列类型为0的数据
     *
     * @return
     */
    private DataSet getDS4SpecialIn() {
        List<OrmInput> billIOs = new ArrayList<>(16);

        // Self-made returns are sales-out records and difference bills with queue type 0. Sales
        // issues use queue type 1, so each entry goes to only one of the two branches.
        QFilter recordQ = recordBaseQfilter.copy();
        recordQ.and("bizentityobject", "=", "im_saloutbill");
        recordQ.and("isinitbill", "=", false);
        recordQ.and("issplitcreate", "=", false);
        recordQ.and("entry.queuetype", "=", "0");

        String recordSelect = DiffAnalysisRptHelper.getRecordBill4SpecialInBaseSelect();

        QFilter diffQ = diffBaseQfilter.copy();
        diffQ.and("billtype.billformid", "=", "im_saloutbill");
        diffQ.and("entryentity.queuetype", "=", "0");
        diffQ.and("createtype", "!=", "X");

        QFilter notUpdateCostQfilter = new QFilter("isupdatecost", "=", false);
        notUpdateCostQfilter.and("createtype", "!=", "A");

        notUpdateCostQfilter.or("isupdatecost", "=", true);

        //取createtype不等于X，且(isupdatecost=false且createtype不等于A 或 isupdatecost=true)的数据
        diffQ.and(notUpdateCostQfilter);


        String diffSelect = DiffAnalysisRptHelper.getDiffBill4SpecialInSelect();

        OrmInput recordInput = new OrmInput(this.getClass().getName(), "cal_costrecord_subentity", recordSelect, recordQ.toArray());

        OrmInput diffInput = new OrmInput(this.getClass().getName(), "cal_stdcostdiffbill", diffSelect, diffQ.toArray());

        billIOs.add(recordInput);
        billIOs.add(diffInput);
        Algo algo = Algo.create(this.getClass().getName());
        DataSet specialInDS = algo.createDataSet(billIOs.toArray(new OrmInput[billIOs.size()]));

        specialInDS = DiffAnalysisRptHelper.setAmountFieldsType(specialInDS);
        return specialInDS;
    }

    /**
     * 期间出库--销售出库的差异单及核算记录单取数
     * 取销售出库单中队列类型为1的数据
     *
     * @return
     */
    private DataSet getDS4SaleOut() {

        List<OrmInput> billIOs = new ArrayList<>(16);

        // Sales-issue data: sales-out records and difference bills with queue type 1, with a
        // select that provides the track number columns used for the split.
        QFilter recordQ = recordBaseQfilter.copy();
        recordQ.and("bizentityobject", "=", "im_saloutbill");
        recordQ.and("isinitbill", "=", false);
        recordQ.and("issplitcreate", "=", false);
        recordQ.and("entry.queuetype", "=", "1");

        String recordSelect = DiffAnalysisRptHelper.getRecordBill4SaleOutSelect();

        QFilter diffQ = diffBaseQfilter.copy();
        diffQ.and("billtype.billformid", "=", "im_saloutbill");
        diffQ.and("entryentity.queuetype", "=", "1");
        diffQ.and("createtype", "!=", "X");

        QFilter notUpdateCostQfilter = new QFilter("isupdatecost", "=", false);
        notUpdateCostQfilter.and("createtype", "!=", "A");

        notUpdateCostQfilter.or("isupdatecost", "=", true);

        //取createtype不等于X，且(isupdatecost=false且createtype不等于A 或 isupdatecost=true)的数据
        diffQ.and(notUpdateCostQfilter);


        String diffSelect = DiffAnalysisRptHelper.getDiffBill4SaleOutSelect();

        OrmInput recordInput = new OrmInput(this.getClass().getName(), "cal_costrecord_subentity", recordSelect, recordQ.toArray());

        OrmInput diffInput = new OrmInput(this.getClass().getName(), "cal_stdcostdiffbill", diffSelect, diffQ.toArray());

        billIOs.add(recordInput);
        billIOs.add(diffInput);
        Algo algo = Algo.create(this.getClass().getName());
        DataSet saleOutDS = algo.createDataSet(billIOs.toArray(new OrmInput[billIOs.size()]));

        saleOutDS = DiffAnalysisRptHelper.setAmountFieldsType(saleOutDS);
        return saleOutDS;
    }


    /**
     * 期间出库--完工出库的核算记录单取数
     *
     * @return
     */
    private DataSet getRecordDS4ProduceOut() {

        // The three mft forms count as production orders and the three om forms as outsourcing in
        // getProduceOrderDS. getDiffDS4ProduceOut repeats this list, so the two must be changed
        // together.
        Set<String> entityNums = new HashSet<>(16);
        entityNums.add("im_mdc_mftproorder");
        entityNums.add("im_mdc_mftfeedorder");
        entityNums.add("im_mdc_mftreturnorder");
        entityNums.add("im_mdc_omoutbill");
        entityNums.add("im_mdc_omfeedbill");
        entityNums.add("im_mdc_omreturnbill");


        QFilter recordQ = recordBaseQfilter.copy();
        recordQ.and("bizentityobject", "in", entityNums);
        recordQ.and("isinitbill", "=", false);
        recordQ.and("issplitcreate", "=", false);
        recordQ.and("calbilltype", "=", "OUT");

        String recordSelect = DiffAnalysisRptHelper.getRecordBill4ProduceOutSelect();

        DataSet recordProduceDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord_subentity", recordSelect, recordQ.toArray(), null);

        return recordProduceDS;
    }

    /**
     * 期间出库--完工出库的差异单取数
     *
     * @return
     */
    private DataSet getDiffDS4ProduceOut() {

        Set<String> entityNums = new HashSet<>(16);
        entityNums.add("im_mdc_mftproorder");
        entityNums.add("im_mdc_mftfeedorder");
        entityNums.add("im_mdc_mftreturnorder");
        entityNums.add("im_mdc_omoutbill");
        entityNums.add("im_mdc_omfeedbill");
        entityNums.add("im_mdc_omreturnbill");

        QFilter diffQ = diffBaseQfilter.copy();
        diffQ.and("billtype.billformid", "in", entityNums);

        diffQ.and("biztype", "=", "B");
        diffQ.and("createtype", "!=", "X");

        QFilter notUpdateCostQfilter = new QFilter("isupdatecost", "=", false);
        notUpdateCostQfilter.and("createtype", "!=", "A");

        notUpdateCostQfilter.or("isupdatecost", "=", true);

        //取createtype不等于X，且(isupdatecost=false且createtype不等于A 或 isupdatecost=true)的数据
        diffQ.and(notUpdateCostQfilter);


        String diffSelect = DiffAnalysisRptHelper.getDiffBill4ProduceOutSelect();

        DataSet diffDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_stdcostdiffbill", diffSelect, diffQ.toArray(), null);

        return diffDS;
    }


    /**
     * 期间出库--完工出库的生产订单取数
     * 包括： 完工出库取数
     *
     * @param orderEntryIdSet
     * @return
     */
    private DataSet getProduceOrderDS(Set<Long> orderEntryIdSet, DataSet recoerdDS) {

        Set<Long> pomBillIDSet = new HashSet<>(16);
        Set<Long> pomBillEntryIDSet = new HashSet<>(16);
        Set<Long> omBillIDSet = new HashSet<>(16);
        Set<Long> omBillEntryIDSet = new HashSet<>(16);

        // Groups the records so that each source bill and entry pair is read once.
        DataSet mainBillDS = recoerdDS.groupBy(new String[]{"bizentityobject", "srcbillid", "srcbillentryid"}).finish();
        for (Row row : mainBillDS) {
            String entityNum = row.getString("bizentityobject");
            Long mainBillID = row.getLong("srcbillid");
            Long mainBillEntryID = row.getLong("srcbillentryid");

            // Records with a zero source bill id have no order to look up, and they later fall
            // into the no-order node.
            if (mainBillID.compareTo(0L) == 0) {
                continue;
            }

            orderEntryIdSet.add(mainBillEntryID);
            // Entries of the three mft forms are looked up in pom_mftorder, and all others in
            // om_mftorder.
            if (entityNum.equals("im_mdc_mftproorder") || entityNum.equals("im_mdc_mftfeedorder")
                    || entityNum.equals("im_mdc_mftreturnorder")) {

                pomBillIDSet.add(mainBillID);
                pomBillEntryIDSet.add(mainBillEntryID);
            } else {
                omBillIDSet.add(mainBillID);
                omBillEntryIDSet.add(mainBillEntryID);
            }
        }

        // With no order entries, a query that matches nothing returns an empty DataSet that still
        // has the order columns, so the later joins, selects and groupBy can still find these
        // fields.
        if (orderEntryIdSet.isEmpty()) {
            StringBuilder orderEntryIdSetBuilder = new StringBuilder();
            orderEntryIdSetBuilder.append("id as orderid,");
            orderEntryIdSetBuilder.append("treeentryentity.id as orderentryid,");
            orderEntryIdSetBuilder.append("treeentryentity.material.masterid.number as ordermatnum,");
            orderEntryIdSetBuilder.append("treeentryentity.material.masterid as ordermatid,");
            orderEntryIdSetBuilder.append("treeentryentity.tracknumber.number as ordertracknum,");
            orderEntryIdSetBuilder.append("treeentryentity.tracknumber as ordertracknumid,");
            orderEntryIdSetBuilder.append("'' as orderentitynum");

            return QueryServiceHelper.queryDataSet(this.getClass().getName(), "pom_mftorder", orderEntryIdSetBuilder.toString(), QFilter.of("1 != 1").toArray(), null);
        }

        List<OrmInput> orderBillIOs = new ArrayList<>(16);
        if (!pomBillIDSet.isEmpty()) {
            // The order id and entry id are filtered as separate sets. The production-issue join
            // then matches records on both keys together.
            QFilter pomQ = new QFilter("id", "in", pomBillIDSet);
            pomQ.and("treeentryentity.id", "in", pomBillEntryIDSet);

            StringBuilder pomBillIDSetBuilder = new StringBuilder();
            pomBillIDSetBuilder.append("id as orderid,");
            pomBillIDSetBuilder.append("treeentryentity.id as orderentryid,");
            pomBillIDSetBuilder.append("treeentryentity.material.masterid.number as ordermatnum,");
            pomBillIDSetBuilder.append("treeentryentity.material.masterid as ordermatid,");
            pomBillIDSetBuilder.append("treeentryentity.tracknumber.number as ordertracknum,");
            pomBillIDSetBuilder.append("treeentryentity.tracknumber as ordertracknumid,");
            pomBillIDSetBuilder.append("'pom_mftorder' as orderentitynum");

            String pomSelect = pomBillIDSetBuilder.toString();
            OrmInput pomInput = new OrmInput(this.getClass().getName(), "pom_mftorder", pomSelect, pomQ.toArray());
            orderBillIOs.add(pomInput);
        }

        if (!omBillIDSet.isEmpty()) {
            QFilter omQ = new QFilter("id", "in", omBillIDSet);
            omQ.and("treeentryentity.id", "in", omBillEntryIDSet);

            StringBuilder omBillIDSetBuilder = new StringBuilder();
            omBillIDSetBuilder.append("id as orderid,");
            omBillIDSetBuilder.append("treeentryentity.id as orderentryid,");
            omBillIDSetBuilder.append("treeentryentity.material.masterid.number as ordermatnum,");
            omBillIDSetBuilder.append("treeentryentity.material.masterid as ordermatid,");
            omBillIDSetBuilder.append("treeentryentity.tracknumber.number as ordertracknum,");
            omBillIDSetBuilder.append("treeentryentity.tracknumber as ordertracknumid,");
            omBillIDSetBuilder.append("'om_mftorder' as orderentitynum");

            String omSelect = omBillIDSetBuilder.toString();
            OrmInput omInput = new OrmInput(this.getClass().getName(), "om_mftorder", omSelect, omQ.toArray());
            orderBillIOs.add(omInput);
        }


        Algo algo = Algo.create(this.getClass().getName());
        DataSet orderBillDS = algo.createDataSet(orderBillIOs.toArray(new OrmInput[orderBillIOs.size()]));

        // The order entity number column is set to string type before the production-issue branch
        // renames it to bizobject for the difference result rows.
        orderBillDS.getRowMeta().getField("orderentitynum").setDataType(new StringType());
        return orderBillDS;
    }


    private DataSet getDiffCalDS(Set<Long> orderEntryIdSet) {

        QFilter q = new QFilter("costaccount", "=", rptParam.getCostAccountId());
        q.and("org", "=", rptParam.getCalOrgId());
        q.and("period", "=", rptParam.getPeriodId());
        // Only difference results whose cost object points at one of the collected order entries
        // are read, and rows with a zero end quantity are skipped.
        q.and("costobject.probill", "in", orderEntryIdSet);

        q.and("entryentity2.material2", "=", rptParam.getMaterialId());
        q.and("entryentity2.endqty2", "!=", BigDecimal.ZERO);


        StringBuilder selectBuilder = new StringBuilder();
        selectBuilder.append("entryentity2.id as id,null as bookdate,null as auditdate,");
        selectBuilder.append("'' as bizobject,");
        selectBuilder.append("id as billid,");
        selectBuilder.append("0l as groupbillid,");
        selectBuilder.append("entryentity2.material2 as material,");
        selectBuilder.append("'");
        selectBuilder.append(DiffAnalysisRptBillTypeEnum.ORDERBILL.getDesc());
        selectBuilder.append("' as billtypename,");

        selectBuilder.append("costobject.srcbillnumber as billno,");
        selectBuilder.append("'' as vouchernum,");
        selectBuilder.append("0l as voucherid,");

        // Quantity, standard amount and difference are negated. For example, an end quantity of
        // 10, an end amount of 100 and difference parts that add up to 20 give qty -10,
        // standardamt -100 and diff -20. standprice uses the original signs: 100 / 10 = 10.
        selectBuilder.append("entryentity2.endqty2  * -1 as qty,");
        selectBuilder.append("entryentity2.baseunit2 as baseunit,");
        selectBuilder.append("currency,");

        selectBuilder.append("entryentity2.endamt2 * -1 as standardamt,");
        selectBuilder.append("case when entryentity2.endqty2 != 0 then entryentity2.endamt2 / entryentity2.endqty2 else 0 end as standprice,");

        // Both actual columns are placeholders here; they are replaced by the select built after
        // the query.
        selectBuilder.append("entryentity2.enddiffqty2 as actualamt,");
        selectBuilder.append("entryentity2.enddiffqty2 as actualprice,");

        selectBuilder.append("(entryentity2.enddiffqty2 + entryentity2.endmadediff2 + entryentity2.endmadeupamt2 + entryentity2.endunjoindiffamt2 + entryentity2.endstdcostupamt2 + entryentity2.endorddiff2 + entryentity2.endinvoicediff2 + entryentity2.endfeediff2 + entryentity2.endfalldiff2  + entryentity2.endotherdiff2) * -1 as diff,");

        selectBuilder.append("'' as bizentityobject,");
        selectBuilder.append("0l as srcbillid,");
        selectBuilder.append("costobject.probill as srcbillentryid");

        DataSet diffCalDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "sca_diffcalcresult", selectBuilder.toString(), q.toArray(), null);

        //实际金额 = 标准金额 + 差异
        Map<String, String> replaceMap = new HashMap<>(16);
        // Actual amount is standard amount plus difference. In the example above, -100 + -20 =
        // -120, and the actual price is -120 / -10 = 12, or 0 when the quantity is zero.
        replaceMap.put("actualamt", "standardamt + diff as actualamt");
        replaceMap.put("actualprice", "case when qty != 0 then (standardamt + diff) / qty else 0 end as actualprice");
        String calSelect = DiffAnalysisRptHelper.getSelectByRowMeta(replaceMap, diffCalDS.getRowMeta());
        diffCalDS = diffCalDS.select(calSelect);

        return diffCalDS;
    }


    /**
     * 成本中心领用取数
     *
     * @return
     */
    private DataSet getDS4CostCenter() {

        List<OrmInput> billIOs = new ArrayList<>(16);

        // Cost-centre issues are material requisitions whose cost centre duty is 4 or 5, the
        // opposite of the condition used in getDS4Other.
        QFilter recordQ = recordBaseQfilter.copy();
        recordQ.and("bizentityobject", "=", "im_materialreqoutbill");
        recordQ.and("isinitbill", "=", false);
        recordQ.and("issplitcreate", "=", false);
        recordQ.and("calbilltype", "=", "OUT");
        recordQ.and("entry.ecostcenter.orgduty", "in", new int[]{4, 5});

        String recordSelect = DiffAnalysisRptHelper.getRecordBill4CostCenterSelect();

        QFilter diffQ = diffBaseQfilter.copy();
        diffQ.and("billtype.billformid", "=", "im_materialreqoutbill");
        diffQ.and("biztype", "=", "B");
        diffQ.and("entryentity.ecostcenter.orgduty", "in", new int[]{4, 5});
        diffQ.and("createtype", "!=", "X");


        QFilter notUpdateCostQfilter = new QFilter("isupdatecost", "=", false);
        notUpdateCostQfilter.and("createtype", "!=", "A");

        notUpdateCostQfilter.or("isupdatecost", "=", true);

        //取createtype不等于X，且(isupdatecost=false且createtype不等于A 或 isupdatecost=true)的数据
        diffQ.and(notUpdateCostQfilter);


        String diffSelect = DiffAnalysisRptHelper.getDiffBill4SCostCenterSelect();

        OrmInput recordInput = new OrmInput(this.getClass().getName(), "cal_costrecord_subentity", recordSelect, recordQ.toArray());

        OrmInput diffInput = new OrmInput(this.getClass().getName(), "cal_stdcostdiffbill", diffSelect, diffQ.toArray());

        billIOs.add(recordInput);
        billIOs.add(diffInput);
        Algo algo = Algo.create(this.getClass().getName());
        DataSet saleOutDS = algo.createDataSet(billIOs.toArray(new OrmInput[billIOs.size()]));

        saleOutDS = DiffAnalysisRptHelper.setAmountFieldsType(saleOutDS);
        return saleOutDS;
    }


    /**
     * 期间入库、出库--调拨单取数
     *
     * @param isInBill
     * @return
     */
    private DataSet getDS4Trans(boolean isInBill) {
        List<OrmInput> billIOs = new ArrayList<>(16);

        Set<String> entityNums = new HashSet<>(16);
        entityNums.add("im_transinbill");
        entityNums.add("im_transoutbill");
        entityNums.add("im_transdirbill");


        QFilter recordQ = recordBaseQfilter.copy();
        recordQ.and("bizentityobject", "in", entityNums);
        recordQ.and("isinitbill", "=", false);
        recordQ.and("issplitcreate", "=", false);
        if (isInBill) {
            recordQ.and("calbilltype", "=", "IN");
        } else {
            recordQ.and("calbilltype", "=", "OUT");
        }

        String recordSelect = DiffAnalysisRptHelper.getRecordBillBaseSelect();
        // The transfer type column is added to the record select because the transfer branches
        // split on it.
        recordSelect = recordSelect + ",transtype";

        QFilter diffQ = diffBaseQfilter.copy();
        diffQ.and("billtype.billformid", "in", entityNums);

        if (isInBill) {
            diffQ.and("biztype", "=", "A");
        } else {
            diffQ.and("biztype", "=", "B");
        }
        diffQ.and("createtype", "!=", "X");

        QFilter notUpdateCostQfilter = new QFilter("isupdatecost", "=", false);
        notUpdateCostQfilter.and("createtype", "!=", "A");

        notUpdateCostQfilter.or("isupdatecost", "=", true);

        //取createtype不等于X，且(isupdatecost=false且createtype不等于A 或 isupdatecost=true)的数据
        diffQ.and(notUpdateCostQfilter);

        String diffSelect = DiffAnalysisRptHelper.getDiffBill4TransInSelect();

        OrmInput recordInput = new OrmInput(this.getClass().getName(), "cal_costrecord_subentity", recordSelect, recordQ.toArray());

        OrmInput diffInput = new OrmInput(this.getClass().getName(), "cal_stdcostdiffbill", diffSelect, diffQ.toArray());

        billIOs.add(recordInput);
        billIOs.add(diffInput);
        Algo algo = Algo.create(this.getClass().getName());
        DataSet transDS = algo.createDataSet(billIOs.toArray(new OrmInput[billIOs.size()]));

        transDS = DiffAnalysisRptHelper.setAmountFieldsType(transDS);
        return transDS;
    }

    /**
     * Reads posted difference group bills (billstatus C, isvoucher true) that match the report's
     * filter dimensions. Each report row is joined to them by groupbillid.
     */
    private DataSet joinDiffGroupBillVoucher(DataSet dataSet) {
        QFilter q = new QFilter("costaccount", "=", rptParam.getCostAccountId());

        q.and("billstatus", "=", "C");
        q.and("calorg", "=", rptParam.getCalOrgId());
        q.and("period", "=", rptParam.getPeriodId());
        q.and("material", "=", rptParam.getMaterialId());
        if (rptParam.getStorageOrgId() != null) {
            q.and("storageorgunit", "=", rptParam.getStorageOrgId());
        }
        if (rptParam.getWarehouseId() != null) {
            q.and("warehouse", "=", rptParam.getWarehouseId());
        }
        if (rptParam.getLocationId() != null) {
            q.and("location", "=", rptParam.getLocationId());
        }
        if (rptParam.getTracknumberId() != null) {
            q.and("tracknumber", "=", rptParam.getTracknumberId());
        }
        if (rptParam.getProjectId() != null) {
            q.and("project", "=", rptParam.getProjectId());
        }
        if (rptParam.getConfiguredcodeId() != null) {
            q.and("configuredcode", "=", rptParam.getConfiguredcodeId());
        }
        if (StringUtils.isNotEmpty(rptParam.getLot())) {
            q.and("lot", "=", rptParam.getLot());
        }

        List<Object> auxptyIds = rptParam.getAuxptyIds();
        if (auxptyIds != null) {
            q.and("assist", "in", auxptyIds);
        }
        q.and("isvoucher", "=", true);


        String diffGroupSelect = "id as groupbillid,voucherid as groupvoucherid,vouchernum as groupvouchernum";

        DataSet groupDS = QueryServiceHelper.queryDataSet("PDBEGIN-QUERYDIFFGROUP", "cal_costdiffgroupbill", diffGroupSelect, q.toArray(), null);

        // A left join keeps every report row. Rows with no matching group bill get null group
        // voucher columns.
        dataSet = dataSet.leftJoin(groupDS).on("groupbillid", "groupbillid")
                .select(dataSet.getRowMeta().getFieldNames(), new String[]{"groupvoucherid", "groupvouchernum"}).finish();

        //有差异汇总单凭证时优先取其凭证
        Map<String, String> replaceMap = new HashMap<>(16);
        // When a group voucher was found, its id and number replace the row's own voucher;
        // otherwise the row keeps its own.
        replaceMap.put("voucherid", "case when groupvoucherid != null then groupvoucherid else voucherid end as voucherid");
        replaceMap.put("vouchernum", "case when groupvouchernum != null then groupvouchernum else vouchernum end as vouchernum");
        String billSelect = DiffAnalysisRptHelper.getSelectByRowMeta(replaceMap, dataSet.getRowMeta());
        dataSet = dataSet.select(billSelect);

        return dataSet;
    }
}
