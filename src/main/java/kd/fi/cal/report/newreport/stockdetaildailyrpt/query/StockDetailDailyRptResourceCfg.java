/*
 * Configures the source data, transforms and columns for a daily stock detail cost report.
 * setupCtx runs first: it widens the sets of shown quantity and key columns, stores the report
 * parameter in stockDetailDailyParam and resolves the material range into ids. modifyBlocks keeps
 * only the cost record, cost adjustment bill, standard cost difference bill and balance source
 * blocks, giving each its own filter from commonFilter and its own transform. The later hooks
 * register union, group and result transforms, keep helper fields alive through grouping, and
 * arrange the visible columns into opening, inflow, outflow and closing groups. Most later hooks
 * read stockDetailDailyParam, so they depend on setupCtx having set it.
 */
package kd.fi.cal.report.newreport.stockdetaildailyrpt.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.bplat.scmc.report.util.ReportUtil;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.report.newreport.base.NewReportDataHelper;
import kd.fi.cal.report.newreport.base.ToCharFieldDataTransform;
import kd.fi.cal.report.newreport.stockcostgatherrpt.StockCostGatherQueryHelper;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.StockDetailDailyRptParam;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.handler.CalBalTransform;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.handler.CalBalanceTransform;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.handler.CostAdjustTransform;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.handler.CostDiffTransform;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.handler.CostRecordTransform;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.handler.FilterTransform;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.handler.FinalDataAmtTransform;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.handler.FinalDataOrderTansform;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.handler.PeriodEndTransform;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.handler.RealStartPeriodTransform;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.handler.StartPeriodTransform;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.mapfunction.AddMaterialGroupTransform;

public class StockDetailDailyRptResourceCfg implements IReportDataHandle {
    /**
     * Special business objects that commonFilter treats apart from the receive/send type
     * condition. Any of these that the user did not pick is kept out of the cost record rows
     * matched by type.
     */
    private static final List<String> SPBILLS= Arrays.asList("im_adjustbill","im_assembbill","im_locationtransfer", "im_disassemblebill");
    private static final Log logger = LogFactory.getLog(StockDetailDailyRptResourceCfg.class);

    private StockDetailDailyRptParam stockDetailDailyParam;

    /**
     * Column keys always counted as quantity and amount columns in setupCtx, in addition to
     * big-table columns whose calculation type is "B".
     */
    private static final String[] qty = {"periodinqty","periodinprice","periodinamount","periodoutqty","periodoutprice","periodoutamount","periodendqty","periodendprice","periodendamount"};

    /**
     * Field paths on the cost record, in a fixed order: index 0 is the material path, 1 the
     * storage org, 11 the track number and 12 the stock type. getCommonFix reads these by index,
     * so COSTADJUSTBILLPARAM and BALANCEPARAM must keep the same order.
     */
    private static String[] COSTRECORDPARAM = new String[]{"entry.material", "storageorgunit", "entry.warehouse", "entry.location", "entry.project", "entry.invtype", "entry.invstatus", "entry.warehouse.group", "entry.lot", "entry.calrange", "entry.accounttype", "entry.tracknumber", "entry.stocktype"};
    /**
     * The same order of paths under entryentity. commonFilter uses it for both the cost adjustment
     * bill and the standard cost difference bill.
     */
    private static String[] COSTADJUSTBILLPARAM = new String[]{"entryentity.material", "entryentity.storageorgunit", "entryentity.warehouse", "entryentity.location", "entryentity.project", "entryentity.invtype", "entryentity.invstatus", "entryentity.warehouse.group", "entryentity.lot", "entryentity.calrange", "entryentity.accounttype", "entryentity.tracknumber", "entryentity.stocktype"};

    /**
     * The same order of paths without an entry prefix, used for both balance entities.
     */
    private static String[] BALANCEPARAM = new String[]{"material", "storageorgunit", "warehouse", "location", "project", "invtype", "invstatus", "warehouse.group", "lot", "calrange", "accounttype", "tracknumber", "stocktype"};

    /**
     * Fields kept through grouping by handleBigtableCols and spared from deletion in
     * transFormAfterGroup. buildShowColumn keeps these columns but hides them.
     */
    private static final String[] backGroundKeepField = {"year","month","unitprice","billid","bizentityobject","linetype","invtype","invtype.name","invtypecode","invstatus","invstatus.name","invstatuscode","invtype.number","invstatus.number"};

    /**
     * Grouping key given to the balance and period transforms, so that each calc org, cost account
     * and material forms one group.
     */
    private static final String[] calBalanceGroup = {"calorg","costaccount","material"};

    /**
     * Wider key, with year and month added, that FilterTransform receives besides calBalanceGroup.
     */
    private static final String[] billNoDataLegalFilterGroup = {"calorg","costaccount","material","year","month"};
    
    /**
     * Sort helper fields that buildShowColumn drops from the shown columns.
     */
    private static final String[] helpOrderField = {"priorityorder","priorityorder_first","entryid","cur_index_adjust"};
    
    /**
     * Default row order, also passed to the period transforms. transFormAfterGroup keeps every
     * field listed here.
     */
    private static final String[] periodOrder = {"calorg","costaccount","material","priorityorder_first","priorityorder","year","month","bizdate","bookdate","audittime"};
     
    /**
     * Same fields as periodOrder, but with priorityorder sorted descending and placed before
     * priorityorder_first. transformResult uses it when the sum row goes on top.
     */
    private static final String[] periodOrderSumTop = {"calorg","costaccount","material","priorityorder desc","priorityorder_first","year","month","bizdate","bookdate","audittime"};

    /**
     * Working fields needed during calculation. Those not also in periodOrder or
     * backGroundKeepField are removed after grouping.
     */
    private static final String[] backGroundField = {"month","periodendactualcost","periodbeginqty","periodbeginactualcost","periodinqtybak","periodinamountbak","yearinqty","yearinactualcost","yearissueqty","yearissueactualcost","yearincostdiff","yearissuecostdiff","yearissuecost","yearincost","accounttype","difftype","createtype","adjustamt","auditdate","baseqty","standardcost","actualcost","unitstandardcost","unitactualcost"};
    
    /**
     * Positions matter: transFormAfterGroup reads index 1 as the kept fields and index 2 as the
     * background fields. handleBigtableCols adds all three arrays to the column filter.
     */
    private static final String[][] engageFields = {helpOrderField,backGroundKeepField,backGroundField};
    
    private Set<String> spBills = new HashSet<>();

    private String locale_periodTotal(){
        return ResManager.loadKDString("小计", "StockCostDetailRptQueryPlugin_11", "fi-cal-report");
    }

    /**
     * Group captions are resolved through ResManager once, when each instance is constructed, and
     * reused by buildShowColumn.
     */
    private LocaleString locale_periodBegin = new LocaleString(getLocale_periodBegin());

    private String locale_startPeriodRest(){
        return ResManager.loadKDString("期初余额", "StockDetailRptQueryPlugin_14", "fi-cal-report");
    }

    private String getLocale_periodBegin(){
        return ResManager.loadKDString("期初结存", "StockGatherRptQueryPlugin_21", "fi-cal-report");
    }

    private LocaleString locale_periodIn = new LocaleString(getLocale_periodIn());
    private String getLocale_periodIn(){
        return ResManager.loadKDString("本期收入", "StockGatherRptQueryPlugin_22", "fi-cal-report");
    }

    private LocaleString locale_periodOut = new LocaleString(getLocale_periodOut());
    private String getLocale_periodOut(){
        return ResManager.loadKDString("本期发出", "StockGatherRptQueryPlugin_23", "fi-cal-report");
    }

    private LocaleString locale_periodEnd = new LocaleString(getLocale_periodEnd());
    private String getLocale_periodEnd(){
        return ResManager.loadKDString("期末结存", "StockGatherRptQueryPlugin_24", "fi-cal-report");
    }

    private String getLocale_costAdjustName(){
        return ResManager.loadKDString("成本调整单", "StockDetailRptQueryPlugin_13", "fi-cal-report");
    }

    private String getLocale_stdDiffName(){
        return ResManager.loadKDString("标准成本差异单", "StockDetailRptQueryPlugin_23", "fi-cal-report");
    }

    /**
     * Adjusts the shown column sets and then, only when a StockDetailDailyRptParam is present,
     * fills the parameter's material id container. With no parameter, stockDetailDailyParam stays
     * null and modifyBlocks later returns without touching the blocks.
     */
    @Override
    public void setupCtx(ReportDataCtx ctx) {
        logger.info("stockDetailDaily query start");
        ctx.setShowBlockEntity(false);
        Set<String> showKeyCols = ctx.getShowKeyCols();
        Set<String> showQtyCols = ctx.getShowQtyCols();
        // 自定义字段当成金额字段
        Set<String> amtFields = ReportUtil.filterBigtableCols(ctx.getReportConf(),
                colConf -> {
                    BigTableColConf btc = (BigTableColConf) colConf;
                    return "B".equals(btc.getCalType());
                });
        Set<String> qtyFields = new HashSet<>(Arrays.asList(qty));
        amtFields.addAll(qtyFields);

        // 手动选择了explain展示的数量列
        amtFields.addAll(showQtyCols);
        ctx.setShowQtyCols(amtFields);
        // 自定义字段当成维度字段
        Set<String> keyFields = ReportUtil.filterBigtableCols(ctx.getReportConf(),
                colConf -> {
                    BigTableColConf btc = (BigTableColConf) colConf;
                    return "A".equals(btc.getCalType());
                });
        // 手动选择了explain展示的维度列
        keyFields.addAll(showKeyCols);
        ctx.setShowKeyCols(keyFields);
        // Null when the context carries no parameter of this class. Every null check on
        // stockDetailDailyParam depends on this lookup.
        stockDetailDailyParam = (StockDetailDailyRptParam)ctx.getParam(StockDetailDailyRptParam.class.getName());
        List<QFilter> fixed = ctx.getFixedFs();
        
        List<QFilter> commonFix = null;
        QFilter q = QFilter.of("1 = 1");
        if (stockDetailDailyParam != null) {
            List<QFilter> valueFilter = stockDetailDailyParam.getValueFilter();
            if (valueFilter != null) {
                for (QFilter filter : valueFilter) {
                    q.and(filter);
                }
            }
            // Must run before modifyBlocks, because getCommonFix reads the material id container
            // filled here.
            getBDMaterials(stockDetailDailyParam);
            commonFix = new ArrayList<>(16);
            // Creates the fixed filter list when the context has none; otherwise the existing list
            // is extended.
            if (fixed == null) {
                ctx.setFixedFs(commonFix);
            } else {
                fixed.addAll(commonFix);
            }
        }

    }

    /**
     * Rebuilds the source block list. Each incoming block is matched by entity name, given its
     * data filter, id column mappings and one transform, then collected. The context's block list
     * is replaced by the collected ones, so blocks for any other entity, and any adjustment,
     * standard difference or balance block that is switched off, are dropped.
     */
    @Override
    public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
        List<SrcBlockConf> result = new ArrayList<>();
        if (stockDetailDailyParam == null) {
            return;
        }
        boolean isNewBalance = stockDetailDailyParam.isNewBalance();
        for (SrcBlockConf blockConf : blockCollector) {
            String tableName = blockConf.getSrcEntity();
            Set<Long> costAccountIds = stockDetailDailyParam.getCostAccountIds();
            // Only the first selected cost account decides the period; with none selected, 0 is
            // used.
            long costaccountId = costAccountIds.stream().findFirst().orElse(0L);
            DynamicObject periodDyc = StockCostGatherQueryHelper.getYearPeriodByDate(costaccountId, stockDetailDailyParam.getBeginDate());
            // Encodes the period as year*100+number, for example year 2024 and period 3 give
            // 202403. When no period covers the begin date, the code falls back to 1 and
            // minBeginDate stays null.
            int yearPeriod = periodDyc == null ? 1 : periodDyc.getInt("periodyear") * 100 + periodDyc.getInt("periodnumber");
            Date minBeginDate = periodDyc == null ? null : periodDyc.getDate("begindate");
            List<Integer> periodNumber = stockDetailDailyParam.getPeriodNumber();
            // Records the period on the parameter, creating the list if it is absent. The contains
            // check stops later loop passes from adding the same code again.
            if (periodNumber == null) {
                List<Integer> list = new ArrayList<>();
                list.add(yearPeriod);
                stockDetailDailyParam.setPeriodNumber(list);
            } else if (!periodNumber.contains(yearPeriod)){
                stockDetailDailyParam.getPeriodNumber().add(yearPeriod);
            }
            Set<Long> recSedTypes = stockDetailDailyParam.getRecSedTypes();
            Set<String> sedSpBills = stockDetailDailyParam.getSedSpBills();
            Set<String> recSpBills = stockDetailDailyParam.getRecSpBills();

            // With no receive/send type and no special bill chosen, every source is shown.
            // Otherwise the adjustment and standard difference bills appear only when named in
            // either special bill set.
            boolean allEmpty = sedSpBills.isEmpty() && recSpBills.isEmpty() && recSedTypes.isEmpty();
            boolean showAdj = allEmpty || sedSpBills.contains("cal_costadjustbill")|| recSpBills.contains("cal_costadjustbill");
            boolean showStd = allEmpty || sedSpBills.contains("cal_stdcostdiffbill")|| recSpBills.contains("cal_stdcostdiffbill");

            if(!recSedTypes.isEmpty()){
                if(sedSpBills.isEmpty() && recSpBills.isEmpty()){
                    sedSpBills.removeAll(SPBILLS);
                    recSpBills.removeAll(SPBILLS);
                }else {
                    Set<String> spBills = new HashSet<>(SPBILLS);
                    spBills.removeAll(sedSpBills);
                    spBills.removeAll(recSpBills);
                    if(!spBills.isEmpty()){
                        sedSpBills.removeAll(spBills);
                        recSpBills.removeAll(spBills);
                    }
                }
            }
            QFilter q;
            switch (tableName){
                case "cal_costrecord":
                    // The date range starts at the begin date of the period found above, not at
                    // the requested begin date, so earlier days of that period are read too.
                    q = commonFilter(tableName, null,minBeginDate);
                    blockConf.setDataFs(q);
                    blockConf.setAllowNotMatch(true);
                    Map<String, String> srcColMap = blockConf.getRepoColSrcColMap();
                    // Exposes the entry id and the header id as the report columns entryid and
                    // billid, mapped to entry.id and id, for the later transforms and ordering.
                    srcColMap.put("entryid","entryid");
                    blockConf.setRepoColSrcColMap(srcColMap);
                    Map<String, String> repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
                    repoColFullSrcColMap.put("entryid","entry.id");
                    blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);

                    srcColMap = blockConf.getRepoColSrcColMap();
                    srcColMap.put("billid","billid");
                    blockConf.setRepoColSrcColMap(srcColMap);
                    repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
                    repoColFullSrcColMap.put("billid","id");
                    blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);

                    List<IDataXTransform> costRecordTransform = blockConf.getDataTransform();
                    if(costRecordTransform != null){
                        // The transform is added only when the block already carries a transform
                        // list.
                        costRecordTransform.add(new CostRecordTransform(ctx,stockDetailDailyParam));
                    }

                    result.add(blockConf);
                    break;
                case "cal_costadjustbill":
                    if (showAdj) {
                        q = commonFilter(tableName, null,minBeginDate);
                        blockConf.setDataFs(q);
                        blockConf.setAllowNotMatch(true);
                        srcColMap = blockConf.getRepoColSrcColMap();
                        // Same id mapping as for cost records, except that the entries sit under
                        // entryentity.
                        srcColMap.put("entryid","entryid");
                        blockConf.setRepoColSrcColMap(srcColMap);
                        repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
                        repoColFullSrcColMap.put("entryid","entryentity.id");
                        blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);

                        srcColMap = blockConf.getRepoColSrcColMap();
                        srcColMap.put("billid","billid");
                        blockConf.setRepoColSrcColMap(srcColMap);
                        repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
                        repoColFullSrcColMap.put("billid","id");
                        blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);
                        List<IDataXTransform> costAdjustTransform = blockConf.getDataTransform();
                        if(costAdjustTransform != null){
                            costAdjustTransform.add(new CostAdjustTransform(getLocale_costAdjustName(),stockDetailDailyParam));
                        }
                        result.add(blockConf);
                    }
                    break;
                case "cal_stdcostdiffbill":
                    if(showStd){
                        q = commonFilter(tableName, null,minBeginDate);
                        blockConf.setDataFs(q);
                        blockConf.setAllowNotMatch(true);
                        srcColMap = blockConf.getRepoColSrcColMap();
                        srcColMap.put("entryid","entryid");
                        blockConf.setRepoColSrcColMap(srcColMap);
                        repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
                        repoColFullSrcColMap.put("entryid","entryentity.id");
                        blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);

                        srcColMap = blockConf.getRepoColSrcColMap();
                        srcColMap.put("billid","billid");
                        blockConf.setRepoColSrcColMap(srcColMap);
                        repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
                        repoColFullSrcColMap.put("billid","id");
                        blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);
                        List<IDataXTransform> costDiff = blockConf.getDataTransform();
                        if(costDiff != null){
                            costDiff.add(new CostDiffTransform(getLocale_stdDiffName(),stockDetailDailyParam));
                        }
                        result.add(blockConf);
                    }
                    break;
                case "cal_balance":
                    // Exactly one balance entity is read: cal_balance when the new balance flag is
                    // off and cal_bal when it is on.
                    if (!isNewBalance){
                        // Builds a new block that copies the defaults, column maps, entity and
                        // type. The period filter and the transform then go onto this copy instead
                        // of the incoming block.
                        SrcBlockConf curBalance = new SrcBlockConf();
                        curBalance.setDefVals(blockConf.getDefVals());
                        curBalance.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
                        curBalance.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
                        curBalance.setSrcEntity(blockConf.getSrcEntity());
                        curBalance.setType(blockConf.getType());
                        curBalance.setAllowNotMatch(true);
                        // Balance rows are selected by period code, so no begin date is passed.
                        q = commonFilter(tableName, yearPeriod,null);

                        curBalance.setDataFs(q);
                        List<IDataXTransform> calBalanceTransform = curBalance.getDataTransform();
                        if(calBalanceTransform != null){
                            calBalanceTransform.add(new CalBalanceTransform(yearPeriod));
                        }
                        result.add(curBalance);
                    }

                    break;
                case "cal_bal":
                    if (isNewBalance){
                        SrcBlockConf curBal = new SrcBlockConf();
                        curBal.setDefVals(blockConf.getDefVals());
                        curBal.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
                        curBal.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
                        curBal.setSrcEntity(blockConf.getSrcEntity());
                        curBal.setType(blockConf.getType());
                        curBal.setAllowNotMatch(true);
                        q = commonFilter(tableName, yearPeriod,null);
                        curBal.setDataFs(q);
                        // 处理cal_bal其他维度
                        NewReportDataHelper.addNewBalDimCols(ctx,curBal,stockDetailDailyParam);
                        List<IDataXTransform> calBalTransform = curBal.getDataTransform();
                        if(calBalTransform != null){
                            calBalTransform.add(new CalBalTransform(yearPeriod));
                        }
                        result.add(curBal);
                    }

                    break;
                default:
                    break;
            }
        }

        // Blocks left out of result take no part in the query.
        ctx.getReportConf().setSrcBlockConf(result);
    }

    /**
     * Registered in this order after the union. StartPeriodTransform, RealStartPeriodTransform,
     * PeriodEndTransform and FilterTransform each receive calBalanceGroup as their grouping key;
     * the two middle period steps also receive periodOrder.
     */
    @Override
    public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        transCollector.add(new StartPeriodTransform(stockDetailDailyParam,calBalanceGroup,locale_startPeriodRest(),ctx));
        transCollector.add(new AddMaterialGroupTransform(stockDetailDailyParam,ctx));
        transCollector.add(new RealStartPeriodTransform(stockDetailDailyParam,periodOrder,calBalanceGroup,ctx));
        transCollector.add(new PeriodEndTransform(stockDetailDailyParam,periodOrder,calBalanceGroup,locale_periodTotal(),ctx));
        transCollector.add(new FilterTransform(stockDetailDailyParam,calBalanceGroup,billNoDataLegalFilterGroup,ctx));

    }

    /**
     * Adds the helper, kept and background fields, plus the parameter's extra balance dimensions,
     * to the column filter so these columns are carried along. Relies on setupCtx having set
     * stockDetailDailyParam.
     */
    @Override
    public void handleBigtableCols(Set<String> repoColFilter, ReportDataCtx ctx) {
        for(String[] part : engageFields){
            for (String engageField : part) {
                repoColFilter.add(engageField);
            }
        }
        repoColFilter.addAll(stockDetailDailyParam.getOtherBalDims());
    }

    @Override
    public void beforeGroupData(ReportDataCtx ctx) {
       // Clears the group plans, so no group plan is applied at this stage.
       ctx.setGroupPlans(null);
    }

    /**
     * Works out which fields to drop after grouping: the background fields minus those used for
     * ordering and those kept. For example, "month" is in periodOrder and survives, while
     * "accounttype" is in neither list and is deleted.
     */
    @Override
    public void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        List<String> waitForDelete = new ArrayList<>(Arrays.asList(engageFields[2]));
        List<String> waitForOrder = new ArrayList<>(Arrays.asList(periodOrder));
        List<String> waitForCalculate = new ArrayList<>(Arrays.asList(engageFields[1]));

        waitForDelete.removeAll(waitForOrder);
        waitForDelete.removeAll(waitForCalculate);
        transCollector.add(new FinalDataAmtTransform(stockDetailDailyParam,ctx,waitForDelete));

    }

    @Override
    public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
        // A sum row on top selects periodOrderSumTop, which sorts priorityorder descending ahead
        // of the other keys.
        boolean topsumrow = stockDetailDailyParam.isTopsumrow();
        String[] order;
        if(topsumrow){
            order = periodOrderSumTop;
        }else {
            order = periodOrder;
        }
        transCollector.add(new FinalDataOrderTansform(order));
        transCollector.add(new ToCharFieldDataTransform("period"));

        stockDetailDailyParam.closeMaterialCategory();

    }

    /**
     * Sorts the columns by field key. Keys containing periodin, periodout or periodend go into
     * their group with zero display turned off; kept background fields stay but are hidden; helper
     * order fields are dropped; every other column stays in its place. Four group columns are then
     * appended in the order opening, in, out, end.
     */
    @Override
    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
        List<AbstractReportColumn> reslutcols = new ArrayList<>(cols.size());
        
        List<AbstractReportColumn> periodbegincols = new ArrayList<>();
        List<AbstractReportColumn> periodincols = new ArrayList<>();
        List<AbstractReportColumn> periodOutcols = new ArrayList<>();
        List<AbstractReportColumn> periodEndcols = new ArrayList<>();
        Set<String> shouldDelete = new HashSet<>(16);

        shouldDelete.addAll(Arrays.asList(helpOrderField));
        Set<String> backGroundKeepField = new HashSet<>(Arrays.asList(StockDetailDailyRptResourceCfg.backGroundKeepField));
        for(AbstractReportColumn col : cols){
            ReportColumn reportCol = (ReportColumn) col;
            String fieldKey = reportCol.getFieldKey();
            
            // The substring checks run in this order, so a key such as periodinqtybak also lands
            // in the in group. Only keys containing none of the three substrings reach the
            // hidden-field check.
            if(fieldKey.contains("periodin")){
                
                reportCol.setZeroShow(false);
                reportCol.setNoDisplayScaleZero(false);

                periodincols.add(col);
            } else if (fieldKey.contains("periodout")) {
                
                reportCol.setZeroShow(false);
                reportCol.setNoDisplayScaleZero(false);

                periodOutcols.add(col);
            } else if (fieldKey.contains("periodend")) {

                reportCol.setZeroShow(false);
                reportCol.setNoDisplayScaleZero(false);

                periodEndcols.add(col);
            } else if(backGroundKeepField.contains(fieldKey)){
                ((ReportColumn) col).setHide(true);
                reslutcols.add(col);
            }else if(!shouldDelete.contains(fieldKey)){
                reslutcols.add(col);
            }
        }

        // 期初结存分组
        ReportColumnGroup begingroupCol = new ReportColumnGroup();
        begingroupCol.setCaption(locale_periodBegin);
        begingroupCol.setFieldKey("periodbegin");
        // Each group column is added to the input list cols as well as to the returned list.
        cols.add(begingroupCol);

        for(AbstractReportColumn beginCol : periodbegincols){
            begingroupCol.getChildren().add(beginCol);
        }
        reslutcols.add(begingroupCol);

        // 本期收入分组
        ReportColumnGroup ingroupCol = new ReportColumnGroup();
        ingroupCol.setCaption(locale_periodIn);
        ingroupCol.setFieldKey("periodin");
        cols.add(ingroupCol);

        for(AbstractReportColumn inCol : periodincols){
            ingroupCol.getChildren().add(inCol);
        }
        reslutcols.add(ingroupCol);

        // 本期发出分组
        ReportColumnGroup outgroupCol = new ReportColumnGroup();
        outgroupCol.setCaption(locale_periodOut);
        outgroupCol.setFieldKey("periodout");
        cols.add(outgroupCol);

        for(AbstractReportColumn outCol : periodOutcols){
            outgroupCol.getChildren().add(outCol);
        }
        reslutcols.add(outgroupCol);
        
        ReportColumnGroup endgroupCol = new ReportColumnGroup();
        endgroupCol.setCaption(locale_periodEnd);
        endgroupCol.setFieldKey("periodend");
        cols.add(endgroupCol);

        for(AbstractReportColumn endCol : periodEndcols){
            endgroupCol.getChildren().add(endCol);
        }
        reslutcols.add(endgroupCol);
        return reslutcols;
    }


    /**
     * Builds the data filter for one source entity. It starts from the cost account ids, then adds
     * date or period, status, bill number, bill type and receive/send conditions for that entity,
     * and finally the owner and the shared dimension conditions. periodNumber matters only for the
     * balance entities and beginDate only for the bill entities. An unknown entity gets a
     * condition that is never true.
     */
    public QFilter commonFilter(String tableName, Integer periodNumber,Date beginDate){
        QFilter q = QFilter.of("1 = 1");
        Set<Long> costAccountIds = null;
        if (stockDetailDailyParam != null) {
            costAccountIds = stockDetailDailyParam.getCostAccountIds();
        }
        if (costAccountIds != null) {
            // A non-empty cost account set replaces the "1 = 1" seed; an empty or missing set
            // keeps the seed. Later conditions are added to q in place.
            q = !costAccountIds.isEmpty() ? new QFilter("costaccount","in",costAccountIds) : q;
        }
        Date endDate = stockDetailDailyParam == null ? null : stockDetailDailyParam.getEndDate();
        String ownerType = stockDetailDailyParam == null ? null : stockDetailDailyParam.getOwnerType();
        DynamicObjectCollection ownerFrom = stockDetailDailyParam == null ? null : stockDetailDailyParam.getOwnerFrom();
        // Bill numbers are trimmed and later split on commas, so "A1,A2" becomes an in condition
        // over A1 and A2.
        String billNo = stockDetailDailyParam == null ? "" : stockDetailDailyParam.getBillno().trim();
        DynamicObjectCollection billtypes = stockDetailDailyParam == null ? null : stockDetailDailyParam.getBilltypes();
        Set<Long> recSedTypes = stockDetailDailyParam == null ? new HashSet<>(16) : stockDetailDailyParam.getRecSedTypes();
        Set<String> sedSpBills = stockDetailDailyParam == null ? new HashSet<>(16) : stockDetailDailyParam.getSedSpBills();
        Set<String> recSpBills = stockDetailDailyParam == null ? new HashSet<>(16) : stockDetailDailyParam.getRecSpBills();

        // True when no receive/send type and no special bill is chosen; in that case cost records
        // get no receive/send condition.
        boolean allEmpty = recSedTypes.isEmpty() && sedSpBills.isEmpty() && recSpBills.isEmpty();
        String[] commonParamName = null;
        QFilter finalFilter;

        switch (tableName){
            case "cal_costrecord":
                q.and("bookdate",">=",beginDate);
                q.and("bookdate","<=",endDate);
                // Split-created and initial rows are excluded, and only rows with status "C" are
                // kept.
                q.and("issplitcreate", "=", false);
                q.and("isinitbill", "=", false);

                // Business types returned by the common setting are excluded only when that set is
                // non-empty.
                Set<Long> notUpdBalBizType = CommonSettingHelper.getNotUpdBalBizType();
                if(!notUpdBalBizType.isEmpty()){
                    q.and("biztype", "not in", notUpdBalBizType);
                }

                q.and("billstatus","=","C");
                if (!StringUtils.isEmpty(billNo)){
                    q.and("billno","in",billNo.split(","));
                }
                if(billtypes != null){
                    // Matches the primary keys of the chosen bill types.
                    Set set = new HashSet<>(billtypes.size());
                    for(DynamicObject info : billtypes){
                        set.add(info.getPkValue());
                    }
                    q.and("billtype","in",set);
                }

                finalFilter = null;
                if(!allEmpty){
                    Set<String> cur = new HashSet<>(SPBILLS);
                    QFilter spTypeFilter = null;
                    if(recSedTypes.size() >0){
                       spTypeFilter = new QFilter("invscheme.transceivertype", "in", recSedTypes);
                    }
                    QFilter spFilter = null;
                    // Both directions chosen: a row matches when its business object is in either
                    // set, whatever its direction.
                    if(recSpBills.size() > 0 && sedSpBills.size() > 0){
                        Set<String> allBizObject = new HashSet<>();
                        allBizObject.addAll(recSpBills);
                        allBizObject.addAll(sedSpBills);
                        if(!allBizObject.isEmpty()){
                            spFilter = new QFilter("bizentityobject.id", "in", allBizObject);
                        }
                    }else {
                        // Only one direction chosen: rows must have that calbilltype (IN for
                        // receive, OUT for send) and a business object from the set. The chosen
                        // objects are also removed from cur.
                        if(recSpBills.size() > 0){
                            cur.removeAll(recSpBills);
                            spFilter = new QFilter("calbilltype", "=", "IN");
                            spFilter.and(new QFilter("bizentityobject.id", "in", recSpBills));
                        }
                        if(sedSpBills.size() > 0){
                            cur.removeAll(sedSpBills);
                            spFilter = new QFilter("calbilltype", "=", "OUT");
                            spFilter.and(new QFilter("bizentityobject.id", "in", sedSpBills));
                        }
                    }
                    // The type condition also excludes the special bills not chosen. For example,
                    // types {5} with recSpBills {im_adjustbill} exclude the other three special
                    // bills from the type match, and that match is or-combined with the IN
                    // condition on im_adjustbill.
                    if(!cur.isEmpty() && spTypeFilter != null){
                        spTypeFilter.and(new QFilter("bizentityobject.id", "not in", cur));
                    }

                    // Uses the or of both conditions when both exist, otherwise whichever one
                    // exists.
                    if(spTypeFilter != null && spFilter != null){
                        finalFilter = spTypeFilter.or(spFilter);
                    }else {
                        if(spTypeFilter != null){
                            finalFilter = spTypeFilter;
                        }
                        if(spFilter != null){
                            finalFilter = spFilter;
                        }
                    }
                }
               
                if(finalFilter != null){
                    q.and(finalFilter);
                }

                // Owner fields on the cost record sit under the entry. prefix.
                getOwnerFilterNew(q,ownerType,ownerFrom,"cal_costrecord");

                commonParamName = COSTRECORDPARAM;
                break;
            case "cal_costadjustbill":

                q.and("bookdate",">=",beginDate);
                q.and("bookdate","<=",endDate);
                q.and("billstatus","=","C");
                if (!StringUtils.isEmpty(billNo)){
                    q.and("billno","in",billNo.split(","));
                }
                // Only adjustments that update cost are read, and rows with the standard cost
                // accounting type are excluded.
                q.and("isupdatecost","=","1");
                if(billtypes != null){
                    Set set = new HashSet<>(billtypes.size());
                    for(DynamicObject info : billtypes){
                        set.add(info.getPkValue());
                    }
                    q.and("billtype","in",set);
                }

                // 不查标准成本差异
                q.and("entryentity.accounttype", "<>", AccountTypeEnum.STANDARDCOST.getValue());

                // Direction filter: A when only receive bills are chosen, B when only send bills
                // are chosen, and none when both sets or neither are filled.
                if(recSpBills.size() > 0 && sedSpBills.size() > 0){
                    //----不设定任何条件
                }else {
                    if(recSpBills.size() > 0){
                        q.and(new QFilter("biztype", "=", "A"));
                    }
                    if(sedSpBills.size() > 0){
                        q.and(new QFilter("biztype", "=", "B"));
                    }
                }

                getOwnerFilterNew(q,ownerType,ownerFrom,"cal_costadjustbill");

                commonParamName = COSTADJUSTBILLPARAM;
                break;
            case "cal_stdcostdiffbill":
                q.and("bookdate",">=",beginDate);
                q.and("bookdate","<=",endDate);
                q.and("billstatus","=","C");
                if (!StringUtils.isEmpty(billNo)){
                    q.and("billno","in",billNo.split(","));
                }
                q.and("isupdatecost","=","1");

                if(billtypes != null){
                    Set set = new HashSet<>(billtypes.size());
                    for(DynamicObject info : billtypes){
                        set.add(info.getPkValue());
                    }
                    q.and("billtype","in",set);
                }
                
                if(recSpBills.size() > 0 && sedSpBills.size() > 0){
                    //----不设定任何条件
                }else {
                    if(recSpBills.size() > 0){
                        q.and(new QFilter("biztype", "=", "A"));
                    }
                    if(sedSpBills.size() > 0){
                        q.and(new QFilter("biztype", "=", "B"));
                    }
                }

                // The standard cost difference bill passes the adjustment bill name, so its owner
                // fields also get the entryentity. prefix.
                getOwnerFilterNew(q,ownerType,ownerFrom,"cal_costadjustbill");

                commonParamName = COSTADJUSTBILLPARAM;
                break;

            case "cal_balance":
                // Keeps balance rows whose range covers the period. With period 202403, a row with
                // period 202401 and endperiod 202412 matches, while a row starting at 202403 does
                // not.
                q.and("period","<",periodNumber);
                q.and("endperiod", ">=", periodNumber);

                getOwnerFilterNew(q,ownerType,ownerFrom,"cal_balance");
                commonParamName = BALANCEPARAM;
                break;
            case "cal_bal":
                q.and("period","<",periodNumber);
                q.and("endperiod", ">=", periodNumber);

                getOwnerFilterNew(q,ownerType,ownerFrom,"cal_bal");
                commonParamName = BALANCEPARAM;
                break;
            default:
                // A contradictory condition, so unknown entities return no rows.
                q.and("1","<>","1");
                break;
        }
        if(commonParamName != null){
            // Adds the dimension conditions to q in place; the returned list is not used here.
            getCommonFix(q,commonParamName);
        }
        return q;
    }

    /**
     * Adds the shared dimension conditions to q. Every selection is read from
     * stockDetailDailyParam, and the field paths are taken from commonParamName by index. A null
     * or empty selection adds nothing.
     */
    private List<QFilter> getCommonFix(QFilter q, String[] commonParamName) {
        List<QFilter> result = new ArrayList<>();

        DynamicObjectCollection storageOrgs = stockDetailDailyParam.getStorageOrgs();
        DynamicObjectCollection warehouses = stockDetailDailyParam.getWarehouses();
        DynamicObjectCollection locations = stockDetailDailyParam.getLocations();
        DynamicObjectCollection projects = stockDetailDailyParam.getProjects();
        DynamicObjectCollection tracknumbers = stockDetailDailyParam.getTracknumbers();
        DynamicObjectCollection invTypes = stockDetailDailyParam.getInvTypes();
        DynamicObjectCollection invStatuss = stockDetailDailyParam.getInvStatuss();
        DynamicObjectCollection matCategorys = stockDetailDailyParam.getMatcategory();

        Set<Long> warehouseGroupIds = stockDetailDailyParam.getWarehouseGroupIds();
        String[] lotIds = stockDetailDailyParam.getLotIds();
        DynamicObjectCollection calRange = stockDetailDailyParam.getCalRange();

        Set<Long> materialIdContainer = stockDetailDailyParam.getMaterialIdContainer();
        // The material ids come from getBDMaterials. There is no material condition when no range
        // was given or the range matched nothing.
        if(materialIdContainer !=null &&!materialIdContainer.isEmpty()){
            q.and(commonParamName[0],"in",materialIdContainer);
        }

        q =  setIds(storageOrgs,q,commonParamName[1]);
        q =  setIds(warehouses,q,commonParamName[2]);
        q =  setIds(locations,q,commonParamName[3]);
        q =  setIds(projects,q,commonParamName[4]);
        q =  setIds(invTypes,q,commonParamName[5]);
        q =  setIds(invStatuss,q,commonParamName[6]);

        q = (warehouseGroupIds == null || warehouseGroupIds.size() == 0) ? q : q.and(commonParamName[7], "in", warehouseGroupIds);
        q = (lotIds == null || lotIds.length == 0) ? q : q.and(commonParamName[8],"in",lotIds);
        q =  setIds(calRange,q,commonParamName[9]);
        //设置跟踪号
        q =  setTracknumberIds(tracknumbers,q,commonParamName[11]);
        q =  setIds(matCategorys,q,commonParamName[12]);
        result.add(q);
        return result;
    }

    /**
     * Same as setIds, applied to the selected track numbers.
     */
    private QFilter setTracknumberIds(DynamicObjectCollection tracknumbers, QFilter q, String multiParamIdName) {
        Set<Object> idContainer = new HashSet<>(16);

        if (tracknumbers != null && tracknumbers.size() != 0) {
            for (DynamicObject tracknumber : tracknumbers) {
                idContainer.add(tracknumber.getPkValue());
            }
            q = tracknumbers != null ? q.and(multiParamIdName, "in", idContainer) : q;
        }
        return q;
    }


    /**
     * Collects the primary keys of the selected objects into an in condition on the given path. A
     * null or empty selection returns q unchanged.
     */
    private QFilter setIds(DynamicObjectCollection multiParam, QFilter q, String multiParamIdName) {
        Set<Object> idContainer = new HashSet<>(16);
        if (multiParam != null && multiParam.size() != 0) {
            for (DynamicObject storageOrg : multiParam) {
                idContainer.add(storageOrg.getPkValue());
            }
            q = multiParam != null ? q.and(multiParamIdName, "in", idContainer) : q;
        }
        return q;
    }

    /**
     * Adds the owner type condition and, when owners are given, an owner id condition, both in
     * place. The prefix is entry. for cost records, entryentity. for the adjustment entity name,
     * and empty otherwise, as for the balances. Nothing is added when the owner type is empty.
     */
    public static void getOwnerFilterNew(QFilter q,String filter_ownertype,DynamicObjectCollection filter_owner,String entityName){
        if (StringUtils.isEmpty(filter_ownertype)){
            return;
        }else {
            String entry = "";
            if("cal_costrecord".equals(entityName)){
                entry = "entry.";
            }else if ("cal_costadjustbill".equals(entityName)){
                entry = "entryentity.";
            }

            q.and(entry + "ownertype","=",filter_ownertype);

            if(filter_owner != null){
                Set<Object> set = new HashSet<>(8);
                for(DynamicObject info : filter_owner){
                    set.add(info.getPkValue());
                }
                q.and(entry + "owner","in",set);
            }
        }
    }


    /**
     * Turns the material range into bd_material ids. Several start materials give an id list; a
     * single one gives numbers at or after its number; an end material adds numbers at or before
     * its number. The ids are stored on the parameter only when the query returns rows.
     */
    private void getBDMaterials(StockDetailDailyRptParam queryParam) {

        DynamicObjectCollection filter_materialFrom = queryParam.getMaterialFrom();
        DynamicObject filter_materialTo = queryParam.getMaterialTo();

        QFilter q = QFilter.of("1=1");
        if (filter_materialFrom !=null){
            if(filter_materialFrom.size()>1){
                Set<Object> set = new HashSet<>(16);
                for (DynamicObject dynamicObject : filter_materialFrom) {
                    set.add(dynamicObject.getPkValue());
                }
                q.and("id","in",set);
            }else {
                // With one start material numbered M100 and an end material M200, every material
                // numbered from M100 to M200 inclusive is selected.
                q.and("number",">=",filter_materialFrom.get(0).getString("number"));
            }
        }
        if(filter_materialTo != null){
            q.and("number","<=",filter_materialTo.getString("number"));
        }

        DynamicObjectCollection dynamicObjects;
        dynamicObjects = null;
        // The query runs only when at least one end of the range is set.
        if (filter_materialFrom != null || filter_materialTo != null){
            dynamicObjects = QueryServiceHelper.query(this.getClass().getName(), "bd_material", "id as material.id", new QFilter[]{q}, null);

        }

        if(dynamicObjects !=null && dynamicObjects.size()>0){
            Set<Long> idSet = new HashSet<>(dynamicObjects.size());
            for (DynamicObject balInfo : dynamicObjects) {
                long materialId = balInfo.getLong("material.id");
                // Zero ids are skipped and not added to the container.
                if(materialId != 0)idSet.add(materialId);
            }
            stockDetailDailyParam.setMaterialIdContainer(idSet);
        }
    }
}
