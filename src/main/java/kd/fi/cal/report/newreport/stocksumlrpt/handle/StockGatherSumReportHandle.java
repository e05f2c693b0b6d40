/*
 * Configures an inventory summary report on the reporting framework, which calls this handle
 * through its IReportDataHandle hooks. setupCtx runs first: it stores the report parameter in a
 * field that every later hook reads, adds the default key columns and moves the user's common
 * filter out of the context. modifyBlocks then replaces the configured source blocks with rebuilt
 * ones. There are two block sets, one for the older balance entities and one for the newer balance
 * entity, and cost-record blocks go into both. The grouping, transform and column-building hooks
 * then use the flags that setupCtx computed.
 */
package kd.fi.cal.report.newreport.stocksumlrpt.handle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.bplat.scmc.report.core.transform.plan.GroupPlan;
import kd.bplat.scmc.report.util.ReportUtil;
import kd.fi.cal.report.newreport.base.NewReportDataHelper;
import kd.fi.cal.report.newreport.base.ToCharFieldDataTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.BplatReportUtil;
import kd.fi.cal.report.newreport.stocksumlrpt.StockGatherSumReportParam;
import kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform.AddMaterialGroupDataxTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform.AddMaterialGroupInfoDataxTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform.AddMaterialGroupTotalDataxTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform.BeginInConNoinDataxTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform.BeginOutConNoinDataxTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform.ChangeBalDataDataXTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform.ChangeBalanceDataDataXTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform.ChangeFiledPriceDataxTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform.DeleteFieldDataTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform.GroupByPeriodDataxTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform.InConNoinDataxTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform.OnlyShowSumRowDataTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform.OrderSumKeyEmptyDataxTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform.OutConNoinDataxTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform.QtyAmountFilterDataxTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform.QtyAmountFilterGroupByPeriodDataTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform.UnionGroupRowDataxTransform;

public class StockGatherSumReportHandle implements IReportDataHandle {
    /**
     * One column width shared by every material group column that buildShowColumn creates.
     */
    private static final LocaleString width = new LocaleString("100px");
    private static final String MGID_FIELD = "mgid";
    /**
     * The captions below are resolved once, when the handle is constructed. buildShowColumn uses
     * them for the four period column groups and for the material number and model columns.
     */
    private LocaleString locale_periodBegin = new LocaleString(this.getLocale_periodBegin());
    private LocaleString locale_periodIn = new LocaleString(this.getLocale_periodIn());
    private LocaleString locale_periodOut = new LocaleString(this.getLocale_periodOut());
    private LocaleString locale_periodEnd = new LocaleString(this.getLocale_periodEnd());
    private LocaleString locale_materialNo = new LocaleString(this.getLocale_materialNo());
    private LocaleString locale_materialModel = new LocaleString(this.getLocale_materialModel());
    /**
     * Assigned in setupCtx and read by every later hook, so setupCtx must run before any of them.
     * setupCtx also writes derived flags back into this object, and later hooks depend on those
     * flags.
     */
    private StockGatherSumReportParam reportParam;

    public StockGatherSumReportHandle() {
    }

    /**
     * Each of these getters loads a localized string by its resource key from the fi-cal-report
     * project, with no format arguments.
     */
    private String getLocale_periodBegin() {
        return ResManager.loadKDString("期初结存", "StockGatherRptQueryPlugin_21", "fi-cal-report", new Object[0]);
    }

    private String getLocale_periodIn() {
        return ResManager.loadKDString("本期收入", "StockGatherRptQueryPlugin_22", "fi-cal-report", new Object[0]);
    }

    private String getLocale_periodOut() {
        return ResManager.loadKDString("本期发出", "StockGatherRptQueryPlugin_23", "fi-cal-report", new Object[0]);
    }

    private String getLocale_periodEnd() {
        return ResManager.loadKDString("期末结存", "StockGatherRptQueryPlugin_24", "fi-cal-report", new Object[0]);
    }

    private String getLocale_materialNo() {
        return ResManager.loadKDString("物料编码", "StockDetailRptQueryPlugin_17", "fi-cal-report", new Object[0]);
    }

    private String getLocale_materialModel() {
        return ResManager.loadKDString("物料规格型号", "StockDetailRptQueryPlugin_25", "fi-cal-report", new Object[0]);
    }

    /**
     * Prepares the context before any data is read. It derives the grouping flags that later hooks
     * depend on, so the order of steps here matters.
     */
    public void setupCtx(ReportDataCtx ctx) {
        Set<String> sumKeyCols = ctx.getSumKeyCols();
        // When the user has chosen any sum keys, cost account and calculation organization are
        // always added to them.
        if (!sumKeyCols.isEmpty()) {
            ctx.getSumKeyCols().add("costaccount");
            ctx.getSumKeyCols().add("calorg");
        }

        // Owner rows are only distinguishable when owner type is grouped as well, so owner type is
        // added to sum keys that group by owner but not by owner type.
        if (BplatReportUtil.hasGroupByName(sumKeyCols, "owner") && !BplatReportUtil.hasGroupByName(sumKeyCols, "ownertype")) {
            ctx.getSumKeyCols().add("ownertype");
        }

        if (BplatReportUtil.hasGroupByName(ctx.getShowKeyCols(), "owner")) {
            ctx.getShowKeyCols().add("ownertype");
        }

        this.reportParam = (StockGatherSumReportParam)ctx.getParam(StockGatherSumReportParam.class.getName());
        boolean notShowMaterialGroup = this.reportParam.isNotShowMaterialGroup();
        // The parameter's "not show material group" flag survives only if the user did not already
        // pick group as a show key. Picking group overrides it.
        boolean isNotShowMaterialGroup = notShowMaterialGroup && !BplatReportUtil.hasGroupByName(ctx.getShowKeyCols(), "group");
        this.reportParam.setNotShowMaterialGroup(isNotShowMaterialGroup);
        // These flags are read before addDefaultGroupField adds "group" to the show keys. They
        // therefore reflect only the user's own grouping. Calling addDefaultGroupField first would
        // make hasMaterialGroup true whenever the group column is added by default.
        this.reportParam.setHasMaterialGroup(BplatReportUtil.hasGroupByName(ctx.getShowKeyCols(), "group"));
        this.reportParam.setSumKeyhasMaterialGroup(BplatReportUtil.hasGroupByName(ctx.getSumKeyCols(), "group"));
        boolean costsubelementHasTotal = false;
        boolean hasMaterialGroup = this.reportParam.isHasMaterialGroup();
        Set<String> sumKeyColsSet = ctx.getSumKeyCols();
        // Example: if group is shown without the other-flag marker, the flag is true. Otherwise it
        // is true only when any sum key exists, which includes the cost account and calculation
        // organization added above. It is false when the user chose no sum keys at all.
        if (hasMaterialGroup && !BplatReportUtil.hasMaterialGroupOtherFlag(ctx.getShowKeyCols())) {
            costsubelementHasTotal = true;
        } else if (sumKeyColsSet != null && sumKeyColsSet.size() > 0) {
            costsubelementHasTotal = true;
        }

        this.reportParam.setCostsubelementHasTotal(costsubelementHasTotal);
        // This must run after the material group flags are set, because it reads them to decide
        // whether to add the group column.
        this.addDefaultGroupField(ctx);
        ctx.setShowBlockEntity(false);
        // The handle's fixed filter is appended to any fixed filters already present. It is only
        // installed as a new list when the context has none.
        List<QFilter> fixedFs = ctx.getFixedFs();
        if (fixedFs == null) {
            ctx.setFixedFs(this.getFixedFilter());
        } else {
            fixedFs.addAll(this.getFixedFilter());
        }

        // The common filter moves from the context into the parameter and is then cleared from the
        // context. After that it reaches queries only through the setUserFs calls on each block
        // built in modifyBlocks.
        if (ctx.getCommonFs() != null) {
            this.reportParam.setCommonFilter(ctx.getCommonFs());
        } else {
            this.reportParam.setCommonFilter((QFilter)null);
        }

        ctx.setCommonFs((QFilter)null);
    }

    /**
     * Adds the unit, currency, period and precision columns that the report always needs, plus
     * owner type when grouping by owner.
     */
    private void addDefaultGroupField(ReportDataCtx ctx) {
        ctx.getShowKeyCols().add("baseunit");
        ctx.getShowKeyCols().add("currency");
        ctx.getShowKeyCols().add("year");
        ctx.getShowKeyCols().add("month");
        ctx.getShowKeyCols().add("qtyprecision");
        ctx.getShowKeyCols().add("periodnumber");
        if (BplatReportUtil.hasGroupByName(ctx.getShowKeyCols(), "owner")) {
            ctx.getShowKeyCols().add("ownertype");
        }

        boolean notShowMaterialGroup = this.reportParam.isNotShowMaterialGroup();
        boolean hasMaterialGroup = this.reportParam.isHasMaterialGroup();
        // The group column is added only when the user neither suppressed material groups nor
        // already picked group.
        if (!notShowMaterialGroup && !hasMaterialGroup) {
            ctx.getShowKeyCols().add("group");
        }

        // In new-balance mode, every big-table column with calculation type "A" joins the show
        // keys, together with the inventory status, inventory type, end period, version and
        // configured code dimensions.
        if (reportParam.isNewBalanceFlag()) {
            Set<String> allKeyCols = ReportUtil.filterBigtableCols(ctx.getReportConf(), colConf -> "A".equals(((BigTableColConf) colConf).getCalType()));
            ctx.getShowKeyCols().addAll(allKeyCols);
            ctx.getShowKeyCols().add("invstatus");
            ctx.getShowKeyCols().add("invtype");
            ctx.getShowKeyCols().add("endperiod");
            ctx.getShowKeyCols().add("mversion");
            ctx.getShowKeyCols().add("configuredcode");
        }

    }

    /**
     * Rebuilds the source block list. Each configured block is routed by its source entity, by the
     * show-detail flag and by the new-balance flag. A block that matches no branch is dropped,
     * because the framework's list is replaced by one of the two result lists at the end.
     */
    public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
        String srcEntity = null;
        List<SrcBlockConf> resultBalanceSrcBlocks = new ArrayList();
        List<SrcBlockConf> resultBalSrcBlocks = new ArrayList();
        boolean showdetail = this.reportParam.isShowdetail();
        boolean showdetailUnBlockCol = false;
        Iterator blockIterator = blockCollector.iterator();

        while(blockIterator.hasNext()) {
            SrcBlockConf blockConf = (SrcBlockConf)blockIterator.next();
            srcEntity = blockConf.getSrcEntity();
            // Old-balance mode without detail uses the cal_balance block. With detail, it uses
            // cal_balance_subentity instead. New-balance mode uses cal_bal in both cases.
            if ("cal_balance".equals(srcEntity) && !showdetail && !this.reportParam.isNewBalanceFlag()) {
                this.setCalBalanceBlockConf(resultBalanceSrcBlocks, blockConf, ctx);
            } else if ("cal_balance_subentity".equals(srcEntity) && showdetail && !this.reportParam.isNewBalanceFlag()) {
                this.setCalBalanceSubEntityBlockConf(resultBalanceSrcBlocks, blockConf, ctx);
            } else if ("cal_bal".equals(srcEntity) && this.reportParam.isNewBalanceFlag()) {
                NewReportDataHelper.addNewBalDimCols(ctx, blockConf, this.reportParam);
                this.setCalBalBlockConf(ctx, resultBalSrcBlocks, blockConf, showdetail);
            } else if ("cal_costrecord".equals(srcEntity) && !showdetail) {
                this.setCalCostRecordBlockConf(resultBalanceSrcBlocks, resultBalSrcBlocks, blockConf, ctx, showdetail);
            } else if ("cal_costrecord_subentity".equals(srcEntity) && showdetail) {
                this.setCalCostRecordBlockConf(resultBalanceSrcBlocks, resultBalSrcBlocks, blockConf, ctx, showdetail);
                // This flag is set as soon as a detail cost-record block is seen, even if
                // setCalCostRecordBlockConf adds no blocks because the sum range is empty.
                showdetailUnBlockCol = true;
            }
        }

        // In detail mode the configuration must include a cal_costrecord_subentity block. If it
        // does not, the query stops with a business exception instead of returning a report
        // without receipt and issue data.
        if (showdetail && !showdetailUnBlockCol) {
            throw new KDBizException(ResManager.loadKDString("开启“按分项结转明细查看报表”查询报表时由于报表数据源配置中缺失部分数据块请重新配置。", "StockGatherSumReportHandle_0", "fi-cal-report", new Object[0]));
        } else {
            if (this.reportParam.isNewBalanceFlag()) {
                ctx.getReportConf().setSrcBlockConf(resultBalSrcBlocks);
            } else {
                ctx.getReportConf().setSrcBlockConf(resultBalanceSrcBlocks);
            }

        }
    }

    /**
     * Builds the balance block for old-balance mode without detail. It copies the column mappings,
     * default values, entity and type from the configured block, and uses the user's common
     * filter.
     */
    private void setCalBalanceBlockConf(List<SrcBlockConf> resultBalanceSrcBlocks, SrcBlockConf blockConf, ReportDataCtx ctx) {
        SrcBlockConf beginblockConf = new SrcBlockConf();
        beginblockConf.setDefVals(blockConf.getDefVals());
        beginblockConf.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
        beginblockConf.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
        beginblockConf.setSrcEntity(blockConf.getSrcEntity());
        beginblockConf.setType(blockConf.getType());
        beginblockConf.setUserFs(this.reportParam.getCommonFilter());
        // Selects the balance rows whose validity range overlaps the queried periods. Example:
        // with start 5 and end 7, a row with period 4 and end period 6 matches. A row with end
        // period 5 does not, because end period must be strictly greater than 5.
        QFilter q = new QFilter("period", "<=", this.reportParam.getEndPeriodNumber());
        q.and(new QFilter("endperiod", ">", this.reportParam.getStartPeriodNumber()));
        BplatReportUtil.getCommonQFilter(this.reportParam, q, "cal_balance");
        beginblockConf.setDataFs(q);
        List<IDataXTransform> dataXTransforms = beginblockConf.getDataTransform();
        // The balance transform is appended only when the framework supplies a transform list. It
        // receives the detail flag, the list of period numbers and the subtotal flag.
        if (dataXTransforms != null) {
            dataXTransforms.add(new ChangeBalanceDataDataXTransform(ctx, this.reportParam.isShowdetail(), this.reportParam.getPeriodNumberList(), this.reportParam.isCostsubelementHasTotal()));
        }

        beginblockConf.setAllowNotMatch(true);
        resultBalanceSrcBlocks.add(beginblockConf);
    }

    /**
     * Same construction as setCalBalanceBlockConf, but for the detail balance entity. It also
     * passes "cal_balance" as the entity tag to getCommonQFilter.
     */
    private void setCalBalanceSubEntityBlockConf(List<SrcBlockConf> resultBalanceSrcBlocks, SrcBlockConf blockConf, ReportDataCtx ctx) {
        SrcBlockConf beginblockConf = new SrcBlockConf();
        beginblockConf.setDefVals(blockConf.getDefVals());
        beginblockConf.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
        beginblockConf.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
        beginblockConf.setSrcEntity(blockConf.getSrcEntity());
        beginblockConf.setType(blockConf.getType());
        beginblockConf.setUserFs(this.reportParam.getCommonFilter());
        QFilter q = new QFilter("period", "<=", this.reportParam.getEndPeriodNumber());
        q.and(new QFilter("endperiod", ">", this.reportParam.getStartPeriodNumber()));
        BplatReportUtil.getCommonQFilter(this.reportParam, q, "cal_balance");
        beginblockConf.setDataFs(q);
        List<IDataXTransform> dataXTransforms = beginblockConf.getDataTransform();
        if (dataXTransforms != null) {
            dataXTransforms.add(new ChangeBalanceDataDataXTransform(ctx, this.reportParam.isShowdetail(), this.reportParam.getPeriodNumberList(), this.reportParam.isCostsubelementHasTotal()));
        }

        beginblockConf.setAllowNotMatch(true);
        resultBalanceSrcBlocks.add(beginblockConf);
    }

    /**
     * Builds the new-balance block with the same period-overlap filter. Its transform takes the
     * period list and the show-detail argument in a different order from the old-balance
     * transform.
     */
    private void setCalBalBlockConf(ReportDataCtx ctx, List<SrcBlockConf> resultBalSrcBlocks, SrcBlockConf blockConf, boolean showdetail) {
        SrcBlockConf beginblockConf = new SrcBlockConf();
        beginblockConf.setDefVals(blockConf.getDefVals());
        beginblockConf.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
        beginblockConf.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
        beginblockConf.setSrcEntity(blockConf.getSrcEntity());
        beginblockConf.setType(blockConf.getType());
        beginblockConf.setUserFs(this.reportParam.getCommonFilter());
        QFilter q = new QFilter("period", "<=", this.reportParam.getEndPeriodNumber());
        q.and(new QFilter("endperiod", ">", this.reportParam.getStartPeriodNumber()));
        BplatReportUtil.getCommonQFilter(this.reportParam, q, "cal_bal");
        beginblockConf.setDataFs(q);
        List<IDataXTransform> dataXTransforms = beginblockConf.getDataTransform();
        if (dataXTransforms != null) {
            dataXTransforms.add(new ChangeBalDataDataXTransform(ctx, this.reportParam.getPeriodNumberList(), showdetail, this.reportParam.isCostsubelementHasTotal()));
        }

        beginblockConf.setAllowNotMatch(true);
        resultBalSrcBlocks.add(beginblockConf);
    }

    /**
     * Adds up to four cost-record blocks: receipts and issues within the date range, plus opening
     * receipts and issues before it. The original block only provides the column mappings and
     * settings that are copied. It is never added itself.
     */
    private void setCalCostRecordBlockConf(List<SrcBlockConf> resultBalanceSrcBlocks, List<SrcBlockConf> resultBalSrcBlocks, SrcBlockConf blockConf, ReportDataCtx ctx, boolean showdetail) {
        // In detail mode the configured code is read from the entry, so it can be mapped as a
        // report column.
        if (showdetail) {
            Map<String, String> srcColMap = blockConf.getRepoColSrcColMap();
            srcColMap.put("configuredcode", "configuredcode");
            blockConf.setRepoColSrcColMap(srcColMap);
            Map<String, String> repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
            repoColFullSrcColMap.put("configuredcode", "entry.configuredcode");
            blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);
        }

        // The entry id is always mapped to entry.id, so rows from individual cost-record entries
        // stay distinct.
        Map<String, String> srcColMap = blockConf.getRepoColSrcColMap();
        srcColMap.put("entryid", "entryid");
        blockConf.setRepoColSrcColMap(srcColMap);
        Map<String, String> repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
        repoColFullSrcColMap.put("entryid", "entry.id");
        blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);
        String mulnojoinsumrange = this.reportParam.getMulnojoinsumrange();
        // When the sum range is empty, no cost-record block is created at all. The report then
        // holds balance data only.
        if (StringUtils.isNotEmpty(mulnojoinsumrange)) {
            Set<String> transtypeSet = new HashSet(16);
            // Letters are matched as substrings. Example: "A,B" gives {A, B}, "A" gives {A}, and a
            // range containing neither letter gives an empty set.
            if (mulnojoinsumrange.contains("A")) {
                transtypeSet.add("A");
            }

            if (mulnojoinsumrange.contains("B")) {
                transtypeSet.add("B");
            }

            SrcBlockConf inblockConf = new SrcBlockConf();
            inblockConf.setDefVals(blockConf.getDefVals());
            inblockConf.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
            inblockConf.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
            inblockConf.setSrcEntity(blockConf.getSrcEntity());
            inblockConf.setType(blockConf.getType());
            inblockConf.setUserFs(this.reportParam.getCommonFilter());
            // Conditions shared by the receipt and issue blocks: book date within the filter
            // range, no split-created or initial bills, and bill status C.
            QFilter commonFilter = new QFilter("bookdate", ">=", this.reportParam.getFilter_startDate());
            commonFilter.and("bookdate", "<=", this.reportParam.getFilter_endDate());
            commonFilter.and("issplitcreate", "=", Boolean.FALSE);
            commonFilter.and("isinitbill", "=", Boolean.FALSE);
            commonFilter.and("billstatus", "=", "C");
            BplatReportUtil.getCostRecordQFilter(this.reportParam, commonFilter, "cal_costrecord");
            QFilter commonInFilter = QFilter.of("1 = 1", new Object[0]);
            QFilter commonInFilter1 = QFilter.of("1 = 1", new Object[0]);
            Set<Long> mulnosumbiztypeIdSet = this.reportParam.getMulnosumbiztypeIdSet();
            // The first branch covers transfer bills with the chosen transfer types. When no
            // transfer type is chosen, "1 <> 1" makes this branch never match, so the OR below
            // reduces to the second branch.
            if (!transtypeSet.isEmpty()) {
                commonInFilter1.and("calbilltype", "=", "IN");
                if (mulnosumbiztypeIdSet != null && mulnosumbiztypeIdSet.size() > 0) {
                    commonInFilter1.and("biztype", "in", mulnosumbiztypeIdSet);
                }

                commonInFilter1.and("bizentityobject", "in", BplatReportUtil.getTransBizentityobjectSet());
                commonInFilter1.and("transtype", "in", transtypeSet);
            } else {
                commonInFilter1 = QFilter.of("1 <> 1", new Object[0]);
            }

            QFilter commonInFilter2 = QFilter.of("1 = 1", new Object[0]);
            // The second branch covers the other business entities derived from the sum range.
            // When that set is empty, it is also disabled with "1 <> 1".
            Set<String> mulbizbillstrSet = BplatReportUtil.getOtherBizentityobjectSet(mulnojoinsumrange);
            if (mulbizbillstrSet != null && mulbizbillstrSet.size() > 0) {
                commonInFilter2.and("calbilltype", "=", "IN");
                if (mulnosumbiztypeIdSet != null && mulnosumbiztypeIdSet.size() > 0) {
                    commonInFilter2.and("biztype", "in", mulnosumbiztypeIdSet);
                }

                commonInFilter2.and("bizentityobject", "in", mulbizbillstrSet);
            } else {
                commonInFilter2 = QFilter.of("1 <> 1", new Object[0]);
            }

            // The final filter is (transfer branch OR other-entity branch) AND the shared
            // conditions. If both branches are disabled, the block matches nothing but is still
            // added.
            commonInFilter = commonInFilter1.or(commonInFilter2).and(commonFilter);
            inblockConf.setDataFs(commonInFilter);
            List<IDataXTransform> dataXTransformsIn = inblockConf.getDataTransform();
            if (dataXTransformsIn != null) {
                dataXTransformsIn.add(new InConNoinDataxTransform(ctx, this.reportParam.isShowdetail(), this.reportParam.isCostsubelementHasTotal()));
            }

            inblockConf.setAllowNotMatch(true);
            // The same block instance goes into both result lists, so it survives whichever
            // balance mode modifyBlocks keeps.
            resultBalSrcBlocks.add(inblockConf);
            resultBalanceSrcBlocks.add(inblockConf);
            // The issue block mirrors the receipt block, with calbilltype OUT instead of IN and
            // the issue transform instead of the receipt transform.
            SrcBlockConf outblockConf = new SrcBlockConf();
            outblockConf.setDefVals(blockConf.getDefVals());
            outblockConf.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
            outblockConf.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
            outblockConf.setSrcEntity(blockConf.getSrcEntity());
            outblockConf.setType(blockConf.getType());
            outblockConf.setUserFs(this.reportParam.getCommonFilter());
            QFilter commonOutFilter = QFilter.of("1 = 1", new Object[0]);
            QFilter commonOutFilter1 = QFilter.of("1 = 1", new Object[0]);
            if (!transtypeSet.isEmpty()) {
                commonOutFilter1.and("calbilltype", "=", "OUT");
                if (mulnosumbiztypeIdSet != null && mulnosumbiztypeIdSet.size() > 0) {
                    commonOutFilter1.and("biztype", "in", mulnosumbiztypeIdSet);
                }

                commonOutFilter1.and("bizentityobject", "in", BplatReportUtil.getTransBizentityobjectSet());
                commonOutFilter1.and("transtype", "in", transtypeSet);
            } else {
                commonOutFilter1 = QFilter.of("1 <> 1", new Object[0]);
            }

            QFilter commonOutFilter2 = QFilter.of("1 = 1", new Object[0]);
            if (mulbizbillstrSet != null && mulbizbillstrSet.size() > 0) {
                commonOutFilter2.and("calbilltype", "=", "OUT");
                if (mulnosumbiztypeIdSet != null && mulnosumbiztypeIdSet.size() > 0) {
                    commonOutFilter2.and("biztype", "in", mulnosumbiztypeIdSet);
                }

                commonOutFilter2.and("bizentityobject", "in", mulbizbillstrSet);
            } else {
                commonOutFilter2 = QFilter.of("1 <> 1", new Object[0]);
            }

            commonOutFilter = commonOutFilter1.or(commonOutFilter2).and(commonFilter);
            outblockConf.setDataFs(commonOutFilter);
            List<IDataXTransform> dataXTransformsOut = outblockConf.getDataTransform();
            if (dataXTransformsOut != null) {
                dataXTransformsOut.add(new OutConNoinDataxTransform(ctx, showdetail, this.reportParam.isCostsubelementHasTotal()));
            }

            outblockConf.setAllowNotMatch(true);
            resultBalSrcBlocks.add(outblockConf);
            resultBalanceSrcBlocks.add(outblockConf);
            boolean mulbeginconoutnoindata = this.reportParam.isMulbeginconoutnoindata();
            // Opening-period transfer blocks are added only when the parameter asks for them and
            // the range names transfer type A or B. That same condition guarantees that
            // transtypeSet is not empty here.
            if (mulbeginconoutnoindata && (mulnojoinsumrange.contains("A") || mulnojoinsumrange.contains("B"))) {
                SrcBlockConf beginInblockConf = new SrcBlockConf();
                beginInblockConf.setDefVals(blockConf.getDefVals());
                beginInblockConf.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
                beginInblockConf.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
                beginInblockConf.setSrcEntity(blockConf.getSrcEntity());
                beginInblockConf.setType(blockConf.getType());
                beginInblockConf.setUserFs(this.reportParam.getCommonFilter());
                // The opening blocks take transfer bills booked before the filter's end-start
                // date. Unlike the in-range blocks, they have no lower date bound.
                QFilter commonBeginInFilter = new QFilter("bookdate", "<", this.reportParam.getFilter_endStartDate());
                commonBeginInFilter.and("issplitcreate", "=", Boolean.FALSE);
                commonBeginInFilter.and("isinitbill", "=", Boolean.FALSE);
                commonBeginInFilter.and("billstatus", "=", "C");
                Set<String> bizbillstrSet = new HashSet(16);
                bizbillstrSet.add("im_transdirbill");
                bizbillstrSet.add("im_transoutbill");
                bizbillstrSet.add("im_transinbill");
                commonBeginInFilter.and("bizentityobject", "in", bizbillstrSet);
                commonBeginInFilter.and("calbilltype", "=", "IN");
                if (mulnosumbiztypeIdSet != null && mulnosumbiztypeIdSet.size() > 0) {
                    commonBeginInFilter.and("biztype", "in", mulnosumbiztypeIdSet);
                }

                if (!transtypeSet.isEmpty()) {
                    commonBeginInFilter.and("transtype", "in", transtypeSet);
                }

                BplatReportUtil.getCostRecordQFilter(this.reportParam, commonBeginInFilter, "cal_costrecord");
                beginInblockConf.setDataFs(commonBeginInFilter);
                List<IDataXTransform> dataXTransformsBeginIn = beginInblockConf.getDataTransform();
                if (dataXTransformsBeginIn != null) {
                    dataXTransformsBeginIn.add(new BeginInConNoinDataxTransform(this.reportParam, ctx));
                }

                beginInblockConf.setAllowNotMatch(true);
                resultBalSrcBlocks.add(beginInblockConf);
                resultBalanceSrcBlocks.add(beginInblockConf);
                // The opening issue block reuses the opening receipt block's set of bill entities.
                // The repeated adds leave that set unchanged.
                SrcBlockConf beginOutblockConf = new SrcBlockConf();
                beginOutblockConf.setDefVals(blockConf.getDefVals());
                beginOutblockConf.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
                beginOutblockConf.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
                beginOutblockConf.setSrcEntity(blockConf.getSrcEntity());
                beginOutblockConf.setType(blockConf.getType());
                beginOutblockConf.setUserFs(this.reportParam.getCommonFilter());
                QFilter commonBeginOutFilter = new QFilter("bookdate", "<", this.reportParam.getFilter_endStartDate());
                commonBeginOutFilter.and("issplitcreate", "=", Boolean.FALSE);
                commonBeginOutFilter.and("isinitbill", "=", Boolean.FALSE);
                commonBeginOutFilter.and("billstatus", "=", "C");
                bizbillstrSet.add("im_transdirbill");
                bizbillstrSet.add("im_transoutbill");
                bizbillstrSet.add("im_transinbill");
                commonBeginOutFilter.and("bizentityobject", "in", bizbillstrSet);
                commonBeginOutFilter.and("calbilltype", "=", "OUT");
                if (mulnosumbiztypeIdSet != null && mulnosumbiztypeIdSet.size() > 0) {
                    commonBeginOutFilter.and("biztype", "in", mulnosumbiztypeIdSet);
                }

                if (!transtypeSet.isEmpty()) {
                    commonBeginOutFilter.and("transtype", "in", transtypeSet);
                }

                BplatReportUtil.getCostRecordQFilter(this.reportParam, commonBeginOutFilter, "cal_costrecord");
                beginOutblockConf.setDataFs(commonBeginOutFilter);
                List<IDataXTransform> dataXTransformsBeginOut = beginOutblockConf.getDataTransform();
                if (dataXTransformsBeginOut != null) {
                    dataXTransformsBeginOut.add(new BeginOutConNoinDataxTransform(this.reportParam, ctx));
                }

                beginOutblockConf.setAllowNotMatch(true);
                resultBalSrcBlocks.add(beginOutblockConf);
                resultBalanceSrcBlocks.add(beginOutblockConf);
            }
        }

    }

    /**
     * After the source blocks are unioned, one transform is registered that adds material group
     * data to the rows.
     */
    public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        transCollector.add(new AddMaterialGroupDataxTransform(ctx));
    }

    /**
     * Resets the show keys before grouping. Columns added in setupCtx, such as the new-balance
     * dimensions, are dropped unless the base set, the detail columns or the parameter's column
     * string put them back.
     */
    public void beforeGroupData(ReportDataCtx ctx) {
        ctx.getShowKeyCols().clear();
        ctx.getShowKeyCols().add("baseunit");
        ctx.getShowKeyCols().add("currency");
        ctx.getShowKeyCols().add("year");
        ctx.getShowKeyCols().add("month");
        ctx.getShowKeyCols().add("qtyprecision");
        ctx.getShowKeyCols().add("periodnumber");
        boolean showdetail = this.reportParam.isShowdetail();
        // In detail mode the cost element and sub-element columns, with their numbers, become
        // grouping keys, so each sub-element gets its own row.
        if (showdetail) {
            ctx.getShowKeyCols().add("costelement");
            ctx.getShowKeyCols().add("costsubelement");
            ctx.getShowKeyCols().add("costelementnum");
            ctx.getShowKeyCols().add("costsubelementnum");
        }

        boolean notShowMaterialGroup = this.reportParam.isNotShowMaterialGroup();
        boolean hasMaterialGroup = this.reportParam.isHasMaterialGroup();
        if (!notShowMaterialGroup && !hasMaterialGroup) {
            ctx.getShowKeyCols().add("group");
        }

        // The comma-separated column string is split and empty entries are skipped. Example:
        // "material,,lot" adds material and lot only.
        String colsStrs = this.reportParam.getColsStr();
        String[] colsStrsary = colsStrs.split(",");
        String[] colsArray = colsStrsary;
        int colCount = colsStrsary.length;

        for(int index = 0; index < colCount; ++index) {
            String col = colsArray[index];
            if (!StringUtils.isEmpty(col)) {
                ctx.getShowKeyCols().add(col);
            }
        }

        if (BplatReportUtil.hasGroupByName(ctx.getShowKeyCols(), "owner")) {
            ctx.getShowKeyCols().add("ownertype");
        }

        // The grouping plan groups by the final show keys and takes its quantity columns from the
        // context.
        ctx.setGroupPlans(new GroupPlan(ctx.getShowKeyCols(), ctx.getShowQtyCols()));
    }

    /**
     * The quantity and amount filter runs here only when not grouping by period. In that mode
     * transformResult applies a period-specific filter after the period grouping, so the filter is
     * not applied twice.
     */
    public void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        boolean isGroupByPeriod = this.reportParam.isGroupByPeriod();
        if (!isGroupByPeriod) {
            transCollector.add(new QtyAmountFilterDataxTransform(this.reportParam, ctx));
        }
        transCollector.add(new ChangeFiledPriceDataxTransform());
    }

    /**
     * Registers the final transforms in the order they must run. Period grouping comes first, then
     * material group totals or sum-key rows, then the sum-row-only option and field removal.
     */
    public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
        Set<String> sumKeyColsSet = ctx.getSumKeyCols();
        boolean isGroupByPeriod = this.reportParam.isGroupByPeriod();
        if (isGroupByPeriod) {
            transCollector.add(new GroupByPeriodDataxTransform(this.reportParam, ctx));
            transCollector.add(new QtyAmountFilterGroupByPeriodDataTransform(this.reportParam, ctx));
        }

        boolean hasMaterialGroup = this.reportParam.isHasMaterialGroup();
        // Material group subtotals are built only when the user grouped by material group without
        // the other-flag marker, which is the same test setupCtx used for the subtotal flag.
        if (hasMaterialGroup && !BplatReportUtil.hasMaterialGroupOtherFlag(ctx.getShowKeyCols())) {
            transCollector.add(new AddMaterialGroupInfoDataxTransform(this.reportParam));
            transCollector.add(new AddMaterialGroupTotalDataxTransform(this.reportParam, ctx));
        } else {
            // Without sum keys the rows are only ordered. With sum keys,
            // UnionGroupRowDataxTransform is registered to handle the grouped rows.
            if (sumKeyColsSet == null || sumKeyColsSet.size() <= 0) {
                transCollector.add(new OrderSumKeyEmptyDataxTransform(this.reportParam, ctx));
            }else{
                transCollector.add(new UnionGroupRowDataxTransform(this.reportParam, ctx));
            }
        }

        boolean onlyShowSumRow = this.reportParam.isOnlyShowSumRow();
        if (onlyShowSumRow) {
            transCollector.add(new OnlyShowSumRowDataTransform());
        }

        transCollector.add(new DeleteFieldDataTransform(ctx, this.reportParam));
        // The period number is turned into a text field only when not grouping by period.
        if (!isGroupByPeriod) {
            transCollector.add(new ToCharFieldDataTransform("periodnumber"));
        }


        // Called last, after every result transform has been registered.
        this.reportParam.closeMaterialCategory();
    }

    /**
     * Wraps the single filter that BplatReportUtil builds from the parameter into a new list for
     * setupCtx.
     */
    private List<QFilter> getFixedFilter() {
        List<QFilter> fs = new ArrayList();
        fs.add(BplatReportUtil.getFilter(this.reportParam, true, false));
        return fs;
    }

    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
        boolean noShowZero = this.reportParam.isNoShowZero();
        // For material-group reports this appends a number column and a name column for each
        // hierarchy level. Example: level 3 adds mgid1..mgid3 and mgname1..mgname3. Each name
        // column shows the name property of the material group referenced by the matching id
        // column.
        if (this.reportParam.isHasMaterialGroup() && !BplatReportUtil.hasMaterialGroupOtherFlag(ctx.getShowKeyCols())) {
            int hierarchylevel = this.reportParam.getHierarchylevel();
            for(int i = 1; i <= hierarchylevel; ++i) {
                ReportColumn materialGroupId = new ReportColumn();
                String msg = String.format(ResManager.loadKDString("%1$s级物料分类编码", "StockGatherRptQueryPlugin_50", "fi-cal-report", new Object[0]), i);
                LocaleString locale_materialGroupNum = new LocaleString(msg);
                materialGroupId.setCaption(locale_materialGroupNum);
                materialGroupId.setWidth(width);
                materialGroupId.setFieldKey("mgid" + i);
                materialGroupId.setFieldType("basedata");
                materialGroupId.setEntityId("bd_materialgroup");
                materialGroupId.setDisplayProp("number");
                ReportColumn materialGroupName = ReportColumn.createBaseDataPropColumn("mgname" + i, "mgid" + i, "name");
                String msg1 = String.format(ResManager.loadKDString("%1$s级物料分类名称", "StockGatherRptQueryPlugin_51", "fi-cal-report", new Object[0]), i);
                LocaleString locale_materialGroupName = new LocaleString(msg1);
                materialGroupName.setCaption(locale_materialGroupName);
                materialGroupName.setWidth(width);
                cols.add(materialGroupId);
                cols.add(materialGroupName);
            }
        }

        // Sorts the columns into four period buckets by substring of the field key, so every key
        // containing "periodin" lands in the receipt bucket. Every entry of cols is cast to
        // ReportColumn. Columns outside the buckets keep their order ahead of the groups.
        List<AbstractReportColumn> reslutcols = new ArrayList(cols.size());
        List<AbstractReportColumn> periodbegincols = new ArrayList();
        List<AbstractReportColumn> periodincols = new ArrayList();
        List<AbstractReportColumn> periodOutcols = new ArrayList();
        List<AbstractReportColumn> periodEndcols = new ArrayList();
        Iterator colIterator = cols.iterator();

        while(colIterator.hasNext()) {
            AbstractReportColumn col = (AbstractReportColumn)colIterator.next();
            ReportColumn reportCol = (ReportColumn)col;
            String fieldKey = reportCol.getFieldKey();
            if ("material_ref_number".equals(fieldKey)) {
                reportCol.setCaption(this.locale_materialNo);
            }

            if ("material_ref_modelnum".equals(fieldKey)) {
                reportCol.setCaption(this.locale_materialModel);
            }

            // The period columns honour the no-show-zero option and hide zeros. Quantity columns
            // are tied to the base unit, and price and amount columns to the currency.
            if (fieldKey.contains("periodbegin")) {
                reportCol.setNoDisplayScaleZero(noShowZero);
                reportCol.setZeroShow(false);
                if ("periodbeginqty".equals(fieldKey)) {
                    reportCol.setFieldType("qty");
                    reportCol.setMeasureUnitField("baseunit");
                } else if ("periodbeginprice".equals(fieldKey)) {
                    reportCol.setFieldType("price");
                    reportCol.setCurrencyField("currency");
                } else if ("periodbeginamount".equals(fieldKey)) {
                    reportCol.setFieldType("amount");
                    reportCol.setCurrencyField("currency");
                }

                periodbegincols.add(reportCol);
            } else if (fieldKey.contains("periodin")) {
                reportCol.setNoDisplayScaleZero(noShowZero);
                reportCol.setZeroShow(false);
                if ("periodinqty".equals(fieldKey)) {
                    reportCol.setFieldType("qty");
                    reportCol.setMeasureUnitField("baseunit");
                } else if ("periodinprice".equals(fieldKey)) {
                    reportCol.setFieldType("price");
                    reportCol.setCurrencyField("currency");
                } else if ("periodinamount".equals(fieldKey)) {
                    reportCol.setFieldType("amount");
                    reportCol.setCurrencyField("currency");
                }

                periodincols.add(reportCol);
            } else if (fieldKey.contains("periodout")) {
                reportCol.setNoDisplayScaleZero(noShowZero);
                reportCol.setZeroShow(false);
                if ("periodoutqty".equals(fieldKey)) {
                    reportCol.setFieldType("qty");
                    reportCol.setMeasureUnitField("baseunit");
                } else if ("periodoutprice".equals(fieldKey)) {
                    reportCol.setFieldType("price");
                    reportCol.setCurrencyField("currency");
                } else if ("periodoutamount".equals(fieldKey)) {
                    reportCol.setFieldType("amount");
                    reportCol.setCurrencyField("currency");
                }

                periodOutcols.add(reportCol);
            } else if (fieldKey.contains("periodend")) {
                reportCol.setNoDisplayScaleZero(noShowZero);
                reportCol.setZeroShow(false);
                if ("periodendqty".equals(fieldKey)) {
                    reportCol.setFieldType("qty");
                    reportCol.setMeasureUnitField("baseunit");
                } else if ("periodendprice".equals(fieldKey)) {
                    reportCol.setFieldType("price");
                    reportCol.setCurrencyField("currency");
                } else if ("periodendamount".equals(fieldKey)) {
                    reportCol.setFieldType("amount");
                    reportCol.setCurrencyField("currency");
                }

                periodEndcols.add(reportCol);
            } else {
                reslutcols.add(reportCol);
            }
        }

        // Group headers are appended to cols only after iteration has finished, which avoids
        // modifying the list while iterating it. The returned list lists the plain columns first,
        // then the begin, receipt, issue and end groups, and a group is added even when it has no
        // children.
        ReportColumnGroup begingroupCol = new ReportColumnGroup();
        begingroupCol.setCaption(this.locale_periodBegin);
        begingroupCol.setFieldKey("periodbegin");
        cols.add(begingroupCol);
        Iterator beginIterator = periodbegincols.iterator();

        while(beginIterator.hasNext()) {
            AbstractReportColumn beginCol = (AbstractReportColumn)beginIterator.next();
            begingroupCol.getChildren().add(beginCol);
        }

        reslutcols.add(begingroupCol);
        ReportColumnGroup ingroupCol = new ReportColumnGroup();
        ingroupCol.setCaption(this.locale_periodIn);
        ingroupCol.setFieldKey("periodin");
        cols.add(ingroupCol);
        Iterator inIterator = periodincols.iterator();

        while(inIterator.hasNext()) {
            AbstractReportColumn inCol = (AbstractReportColumn)inIterator.next();
            ingroupCol.getChildren().add(inCol);
        }

        reslutcols.add(ingroupCol);
        ReportColumnGroup outgroupCol = new ReportColumnGroup();
        outgroupCol.setCaption(this.locale_periodOut);
        outgroupCol.setFieldKey("periodout");
        cols.add(outgroupCol);
        Iterator outIterator = periodOutcols.iterator();

        while(outIterator.hasNext()) {
            AbstractReportColumn outCol = (AbstractReportColumn)outIterator.next();
            outgroupCol.getChildren().add(outCol);
        }

        reslutcols.add(outgroupCol);
        ReportColumnGroup endgroupCol = new ReportColumnGroup();
        endgroupCol.setCaption(this.locale_periodEnd);
        endgroupCol.setFieldKey("periodend");
        cols.add(endgroupCol);
        Iterator endIterator = periodEndcols.iterator();

        while(endIterator.hasNext()) {
            AbstractReportColumn endCol = (AbstractReportColumn)endIterator.next();
            endgroupCol.getChildren().add(endCol);
        }

        reslutcols.add(endgroupCol);
        return reslutcols;
    }

    /**
     * Adds the big-table columns of calculation types A, B and C to the column filter, along with
     * the parameter's other balance dimensions and the configured code.
     */
    public void handleBigtableCols(Set<String> repoColFilter, ReportDataCtx ctx) {
        Set<String> allKeyColsA = ReportUtil.filterBigtableCols(ctx.getReportConf(), colConf -> "A".equals(((BigTableColConf) colConf).getCalType()));
        Set<String> allKeyColsB = ReportUtil.filterBigtableCols(ctx.getReportConf(), colConf -> "B".equals(((BigTableColConf) colConf).getCalType()));
        Set<String> allKeyColsC = ReportUtil.filterBigtableCols(ctx.getReportConf(), colConf -> "C".equals(((BigTableColConf) colConf).getCalType()));
        repoColFilter.addAll(allKeyColsA);
        repoColFilter.addAll(allKeyColsB);
        repoColFilter.addAll(allKeyColsC);
        repoColFilter.addAll(reportParam.getOtherBalDims());
        repoColFilter.add("configuredcode");
    }
}
