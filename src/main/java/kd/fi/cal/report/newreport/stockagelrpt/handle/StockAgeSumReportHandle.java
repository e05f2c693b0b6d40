/*
 * Configures a stock-age summary report for the scmc report engine through its data-handle hooks.
 * setupCtx must run first: it reads the StockAgeReportBplatParam into the reportParam field, which
 * every later hook uses, adds fixed key columns and moves the user's common filters out of the
 * context. modifyBlocks then replaces the configured source blocks with derived blocks that have
 * their own date, period and material filters and transforms, and it keeps either the old or the
 * new balance-model set. beforeGroupData widens the grouping keys and builds the group plan.
 * transFormAfterGroup adds the post-group transforms, and handleBigtableCols and buildShowColumn
 * set the extra columns and the age-range column groups shown.
 */
package kd.fi.cal.report.newreport.stockagelrpt.handle;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.bplat.scmc.report.core.transform.plan.GroupPlan;
import kd.bplat.scmc.report.util.ReportUtil;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.report.newreport.base.NewReportDataHelper;
import kd.fi.cal.report.newreport.stockagelrpt.StandardRangePriceDataxTransform;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportBplatParam;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportUtil;
import kd.fi.cal.report.newreport.stockagelrpt.dataxtransform.AddSumClassGroupFieldDataxTransform;
import kd.fi.cal.report.newreport.stockagelrpt.dataxtransform.CalBalPerPeriodEndFieldDataxTransform;
import kd.fi.cal.report.newreport.stockagelrpt.dataxtransform.CalBalancePerPeriodEndFieldDataxTransform;
import kd.fi.cal.report.newreport.stockagelrpt.dataxtransform.CalInitBillFieldDataxTransform;
import kd.fi.cal.report.newreport.stockagelrpt.dataxtransform.CostAdjustBillFieldUnionDataxTransform;
import kd.fi.cal.report.newreport.stockagelrpt.dataxtransform.CostRecordFieldUnUnionDataxTransform;
import kd.fi.cal.report.newreport.stockagelrpt.dataxtransform.CostRecordFieldUnionDataxTransform;
import kd.fi.cal.report.newreport.stockagelrpt.dataxtransform.CostcostdiffBillFieldUnionDataxTransform;
import kd.fi.cal.report.newreport.stockagelrpt.dataxtransform.NewBuildSumDataxTransform;
import kd.fi.cal.report.newreport.stockagelrpt.dataxtransform.UpdateUnionFlagDataxTransform;

/**
 * Hook methods share state through reportParam, which setupCtx reassigns on each call, so later
 * hooks read whatever the most recent setupCtx stored there.
 */
public class StockAgeSumReportHandle implements IReportDataHandle {
    private static final String COSTRECORD = "costrecord";
    private static final String BALANCE = "balance";
    /**
     * Read once when the instance is built. It is used as a "biztype not in" condition on both
     * cost-record blocks and is passed to NewBuildSumDataxTransform after grouping.
     */
    private Set<Long> notUpdBalBizType = CommonSettingHelper.getNotUpdBalBizType();//这些业务单据不更新余额表，那就需要从单据中取结存数
    /**
     * Built once at class load and reused as the caption of the top amount column and of every
     * quantity column under each age-range group.
     */
    private static final LocaleString locale_qty = new LocaleString(getLocale_qty());
    private static final LocaleString locale_amount = new LocaleString(getLocale_amount());
    /**
     * One shared width value, applied to every column that addColums creates.
     */
    private static final LocaleString width = new LocaleString("100px");
    /**
     * Read once per instance. It decides which balance entity, cal_bal or cal_balance, is turned
     * into blocks and which result list modifyBlocks installs as the report's source blocks.
     */
    private boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
    /**
     * Null until setupCtx runs. Every other hook dereferences it, so setupCtx must be called
     * before them.
     */
    private StockAgeReportBplatParam reportParam;

    /**
     * Looks up the localized caption by resource key, using the given text as the default. It is
     * private because only the static field above uses it.
     */
    private static String getLocale_qty() {
        return ResManager.loadKDString("数量", "StockAgeRptFormPlugin_7", "fi-cal-report",new Object[0]);
    }

    /**
     * Same lookup as getLocale_qty but for the amount caption. It is public, so other report code
     * can reuse the caption.
     */
    public static String getLocale_amount() {
        return ResManager.loadKDString("金额", "StockAgeRptFormPlugin_9", "fi-cal-report", new Object[0]);
    }

    @Override
    public void setupCtx(ReportDataCtx ctx) {
        // The parameter is registered in the context under this class's full name. A different
        // object under that key would throw ClassCastException here.
        reportParam = (StockAgeReportBplatParam) ctx.getParam(StockAgeReportBplatParam.class.getName());
        // Computed before any of the fixed columns below are added, so it sees only the key
        // columns the context already had.
        reportParam.setFilterFields(StockAgeReportUtil.getFilterfields(ctx.getShowKeyCols(), reportParam));
        ctx.getShowKeyCols().add("calrange");
        ctx.getShowKeyCols().add("materialnumber");
        ctx.getShowKeyCols().add("materialmodel");
        ctx.getShowKeyCols().add("baseunit");
        ctx.getShowKeyCols().add("currency");
        ctx.getShowKeyCols().add("amtprecision");
        // Snapshot of the key columns up to amtprecision. Columns added after this point, from
        // datatype to configuredcode, are grouping keys but are left out of groupUnionStrSet.
        Set<String> groupUnionStrSet = new HashSet<>(16);
        groupUnionStrSet.addAll(ctx.getShowKeyCols());
        reportParam.setGroupUnionStrSet(groupUnionStrSet);
        ctx.getShowKeyCols().add("datatype");
        ctx.getShowKeyCols().add("unionflag");
        ctx.getShowKeyCols().add("bizbillentryid");
        ctx.getShowKeyCols().add("billtype");
        ctx.getShowKeyCols().add("bookdate");
        ctx.getShowKeyCols().add("warehouse");
        ctx.getShowKeyCols().add("group");
        ctx.getShowKeyCols().add("location");
        ctx.getShowKeyCols().add("owner");
        ctx.getShowKeyCols().add("storageorg");
        ctx.getShowKeyCols().add("calbilltype");
        ctx.getShowKeyCols().add("assist");
        ctx.getShowKeyCols().add("configuredcode");
        // 表头固定过滤
        List<QFilter> fixedFs = ctx.getFixedFs();
        // A missing list is replaced outright. An existing list keeps its entries and gets the
        // balance-head filters appended.
        if (fixedFs == null) {
            ctx.setFixedFs(getFixedFilter());
        } else {
            fixedFs.addAll(getFixedFilter());
        }
        //保存普通过滤到参数，并清空上下文中的普通过滤
        if (ctx.getCommonFs() != null) {
            reportParam.setCommonFilter(ctx.getCommonFs());
        } else {
            reportParam.setCommonFilter(null);
        }
        ctx.setCommonFs(null);
    }

    /**
     * Copies the balance-head filters into a new list and renames two report keys to entity paths:
     * materialnumber becomes material.number and materialmodel becomes material.modelnum. The
     * QFilter objects are changed in place, so the entries in reportParam's list get the new names
     * too. A null or empty source list gives an empty list.
     */
    private List<QFilter> getFixedFilter() {
        List<QFilter> fs = new ArrayList<>();
        List<QFilter> list = reportParam.getBalanceHeadFilters();
        if (list != null && list.size() > 0) {
            for (QFilter qFilter : list) {
                String property = qFilter.getProperty();
                if ("materialnumber".equals(property)) {
                    qFilter.__setProperty("material.number");
                }else if ("materialmodel".equals(property)) {
                    qFilter.__setProperty("material.modelnum");
                }
                fs.add(qFilter);
            }
        }
        return fs;
    }

    @Override
    public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
        // Every incoming block first gets the stashed common filter, then is sent to a setup
        // method by its source entity. A block with any other entity, or with a balance entity
        // that does not match isNewBalance, is never added to either result list and so drops out.
        // For example, when isNewBalance is true a cal_balance block is discarded and a cal_bal
        // block is processed.
        String srcEntity = null;
        List<SrcBlockConf> resultBalanceSrcBlocks = new ArrayList<>();
        List<SrcBlockConf> resultBalSrcBlocks = new ArrayList<>();
        for (SrcBlockConf blockConf : blockCollector) {
            srcEntity = blockConf.getSrcEntity();
            blockConf.setUserFs(reportParam.getCommonFilter());
            if ("cal_balance".equals(srcEntity) && !isNewBalance) {
                setCalBalanceSrcBlockConf(ctx, resultBalanceSrcBlocks, blockConf);
            } else if ("cal_bal".equals(srcEntity) && isNewBalance) {
                NewReportDataHelper.addNewBalDimCols(ctx, blockConf, reportParam);
                setCalBalSrcBlockConf(ctx, resultBalSrcBlocks, blockConf);
            } else if ("cal_costrecord_subentity".equals(srcEntity)) {//成本记录单
                Map<String, String> srcColMap = blockConf.getRepoColSrcColMap();
                srcColMap.put("noupdatecalfields", "noupdatecalfields");
                blockConf.setRepoColSrcColMap(srcColMap);
                Map<String, String> repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
                repoColFullSrcColMap.put("noupdatecalfields", "entry.noupdatecalfields");
                blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);
                setCalCostRecordSrcBlockConf(ctx, resultBalanceSrcBlocks, resultBalSrcBlocks, blockConf);
            } else if ("cal_costadjustbill".equals(srcEntity)) {//成本调整单
                Map<String, String> srcColMap = blockConf.getRepoColSrcColMap();
                srcColMap.put("noupdatecalfields", "noupdatecalfields");
                blockConf.setRepoColSrcColMap(srcColMap);
                Map<String, String> repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
                repoColFullSrcColMap.put("noupdatecalfields", "entryentity.noupdatecalfields");
                blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);
                setCalCostAdjuestBillSrcBlockConf(ctx, resultBalanceSrcBlocks, resultBalSrcBlocks, blockConf);
            } else if ("cal_stdcostdiffbill".equals(srcEntity)) {//标准成本差异调整单
                Map<String, String> srcColMap = blockConf.getRepoColSrcColMap();
                srcColMap.put("noupdatecalfields", "noupdatecalfields");
                blockConf.setRepoColSrcColMap(srcColMap);
                Map<String, String> repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
                repoColFullSrcColMap.put("noupdatecalfields", "entryentity.noupdatecalfields");
                blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);
                setCalCostdiffbillSrcBlockConf(ctx, resultBalanceSrcBlocks, resultBalSrcBlocks, blockConf);
            } else if ("cal_initbill".equals(srcEntity)) {//期初余额单
                Map<String, String> srcColMap = blockConf.getRepoColSrcColMap();
                srcColMap.put("noupdatecalfields", "noupdatecalfields");
                blockConf.setRepoColSrcColMap(srcColMap);
                Map<String, String> repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
                repoColFullSrcColMap.put("noupdatecalfields", "entryentity.noupdatecalfields");
                blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);
                setCalInitBillSrcBlockConf(ctx, resultBalanceSrcBlocks, resultBalSrcBlocks, blockConf);
            }
        }
        // Only one list replaces the report configuration's blocks. Bill-derived blocks were added
        // to both lists, so they survive under either balance model.
        if (isNewBalance) {
            ctx.getReportConf().setSrcBlockConf(resultBalSrcBlocks);
        } else {
            ctx.getReportConf().setSrcBlockConf(resultBalanceSrcBlocks);
        }
    }

    /**
     * Reuses the incoming block rather than copying it. Its filter is the cost-adjust filter plus
     * the mapped bookdate column limited to intervalStartDate through endDate. When the block
     * already has a data filter, the new condition is and-ed into that same object. The block goes
     * into both lists, so it is kept under either balance model.
     */
    private void setCalInitBillSrcBlockConf(ReportDataCtx ctx, List<SrcBlockConf> resultBalanceSrcBlocks, List<SrcBlockConf> resultBalSrcBlocks, SrcBlockConf blockConf) {
        QFilter dataFs = blockConf.getDataFs();
        QFilter q = StockAgeReportUtil.getCostAdjustFilter(reportParam);
        // The bookdate key is resolved through the full column map to this entity's own path, so
        // the same date rule works whatever field path the entity uses.
        String ageField = blockConf.getRepoColFullSrcColMap().get("bookdate");
        q.and(ageField, "<=", reportParam.getEndDate());
        //根据精度计算的时间范围的开始日期查询
        q.and(ageField, ">=", reportParam.getIntervalStartDate());
        //合并查询条件  持续性条件 and 普通过滤条件
        if (dataFs != null) {
            dataFs.and(q);
            blockConf.setDataFs(dataFs);
        } else {
            blockConf.setDataFs(q);
        }
        List<IDataXTransform> dataXTransforms = blockConf.getDataTransform();
        // Transforms are only added when the block exposes a list. A null list leaves the block
        // without the field transform.
        if (dataXTransforms != null) {
            dataXTransforms.add(new CalInitBillFieldDataxTransform(reportParam));
        }
        //允许匹配不上,结果列为空
        blockConf.setAllowNotMatch(true);
        resultBalanceSrcBlocks.add(blockConf);
        resultBalSrcBlocks.add(blockConf);
    }
    /**
     * Builds a new block that copies the default values, column maps (the same map objects),
     * entity and type of the incoming one. The incoming block's own data filter and transforms are
     * not carried over. Rows must have bookdate from startDate to endDate, match the listed
     * materials when any are given, have isupdatecost "1" and have difftype 'B'. The rows then go
     * through the field transform and UpdateUnionFlagDataxTransform(2).
     */
    private void setCalCostAdjuestBillSrcBlockConf(ReportDataCtx ctx, List<SrcBlockConf> resultBalanceSrcBlocks, List<SrcBlockConf> resultBalSrcBlocks, SrcBlockConf blockConf) {
        QFilter commonFilter = StockAgeReportUtil.getCostAdjustFilter(reportParam);
        //材料
        if (reportParam.getMaterialIds() != null && reportParam.getMaterialIds().size() > 0) {
            commonFilter.and("entryentity.material", "in", reportParam.getMaterialIds());
        }
        commonFilter.and("isupdatecost", "=", "1");
        commonFilter.and("difftype", "=", Character.valueOf('B'));
        //查询出期初取不到单位完工置入的成本调整单单据类型
        QFilter unionTwoQfilter = new QFilter("bookdate", ">=", reportParam.getStartDate());
        unionTwoQfilter.and("bookdate", "<=", reportParam.getEndDate());
        unionTwoQfilter.and(commonFilter);
        SrcBlockConf unionTwoFlagblockConf = new SrcBlockConf();
        unionTwoFlagblockConf.setDefVals(blockConf.getDefVals());
        unionTwoFlagblockConf.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
        unionTwoFlagblockConf.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
        unionTwoFlagblockConf.setSrcEntity(blockConf.getSrcEntity());
        unionTwoFlagblockConf.setType(blockConf.getType());
        // Reads the filter of the freshly made block, which is merged in only when the new
        // SrcBlockConf comes with one.
        QFilter unionTwodataFs = unionTwoFlagblockConf.getDataFs();
        if (unionTwodataFs != null) {
            unionTwoQfilter.and(unionTwodataFs);
        }
        unionTwoFlagblockConf.setDataFs(unionTwoQfilter);
        List<IDataXTransform> unionTwoTransforms = unionTwoFlagblockConf.getDataTransform();
        if (unionTwoTransforms != null) {
            unionTwoTransforms.add(new CostAdjustBillFieldUnionDataxTransform(reportParam));
            unionTwoTransforms.add(new UpdateUnionFlagDataxTransform(2));
        }
        //允许匹配不上,结果列为空
        unionTwoFlagblockConf.setAllowNotMatch(true);
        resultBalanceSrcBlocks.add(unionTwoFlagblockConf);
        resultBalSrcBlocks.add(unionTwoFlagblockConf);
    }

    /**
     * Same structure as the cost-adjust block: a fresh copy filtered to bookdate from startDate to
     * endDate, optional materials and isupdatecost "1". There is no difftype condition here, and
     * the block uses the cost-diff field transform before UpdateUnionFlagDataxTransform(2).
     */
    private void setCalCostdiffbillSrcBlockConf(ReportDataCtx ctx, List<SrcBlockConf> resultBalanceSrcBlocks, List<SrcBlockConf> resultBalSrcBlocks, SrcBlockConf blockConf) {
        QFilter commonFilter = StockAgeReportUtil.getCostAdjustFilter(reportParam);
        //材料
        if (reportParam.getMaterialIds() != null && reportParam.getMaterialIds().size() > 0) {
            commonFilter.and("entryentity.material", "in", reportParam.getMaterialIds());
        }
        commonFilter.and("isupdatecost", "=", "1");
        //查询出期间内的标准成本差异调整单
        QFilter unionTwoQfilter = new QFilter("bookdate", ">=", reportParam.getStartDate());
        unionTwoQfilter.and("bookdate", "<=", reportParam.getEndDate());
        unionTwoQfilter.and(commonFilter);
        SrcBlockConf unionTwoFlagblockConf = new SrcBlockConf();
        unionTwoFlagblockConf.setDefVals(blockConf.getDefVals());
        unionTwoFlagblockConf.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
        unionTwoFlagblockConf.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
        unionTwoFlagblockConf.setSrcEntity(blockConf.getSrcEntity());
        unionTwoFlagblockConf.setType(blockConf.getType());
        QFilter unionTwodataFs = unionTwoFlagblockConf.getDataFs();
        if (unionTwodataFs != null) {
            unionTwoQfilter.and(unionTwodataFs);
        }
        unionTwoFlagblockConf.setDataFs(unionTwoQfilter);
        List<IDataXTransform> unionTwoTransforms = unionTwoFlagblockConf.getDataTransform();
        if (unionTwoTransforms != null) {
            unionTwoTransforms.add(new CostcostdiffBillFieldUnionDataxTransform(reportParam));
            unionTwoTransforms.add(new UpdateUnionFlagDataxTransform(2));
        }
        //允许匹配不上,结果列为空
        unionTwoFlagblockConf.setAllowNotMatch(true);
        resultBalanceSrcBlocks.add(unionTwoFlagblockConf);
        resultBalSrcBlocks.add(unionTwoFlagblockConf);
    }

    /**
     * Adds two new blocks and never the incoming one. The first covers intervalStartDate through
     * endDate on the mapped bookdate, uses the show-data filter and keeps only the signed in and
     * out rows; it gets no union flag. The second covers startDate through endDate on the literal
     * bookdate column, uses the material-only filter with no in or out restriction, and is flagged
     * 2. Both exclude split-created and init bills and the no-balance business types, and both
     * require forward-amount inventory types and billstatus "C".
     */
    private void setCalCostRecordSrcBlockConf(ReportDataCtx ctx, List<SrcBlockConf> resultBalanceSrcBlocks, List<SrcBlockConf> resultBalSrcBlocks, SrcBlockConf blockConf) {
            QFilter commonFilter = StockAgeReportUtil.buildShowDataFilter(COSTRECORD, reportParam);
            commonFilter.and("issplitcreate", "=", Boolean.FALSE);
            commonFilter.and("isinitbill", "=", Boolean.FALSE);
            //不更新结存数的业务类型
            commonFilter.and("biztype", "not in", notUpdBalBizType);
            commonFilter.and("entry.invtype.isforwardamount", "=", Boolean.TRUE);
            // This one QFilter object is and-ed into both blocks' filters.
            QFilter billStatusf = new QFilter("billstatus", "=", "C");
            commonFilter.and(billStatusf);
            String ageField = blockConf.getRepoColFullSrcColMap().get("bookdate");

            QFilter unUnionQfilter = new QFilter(ageField, "<=", reportParam.getEndDate());
            //根据精度计算的时间范围的开始日期查询
            unUnionQfilter.and(ageField, ">=", reportParam.getIntervalStartDate());
            //材料
            if (reportParam.getMaterialIds() != null && reportParam.getMaterialIds().size() > 0) {
                unUnionQfilter.and("entry.material", "in", reportParam.getMaterialIds());
            }
            // 只取数量为正的入库记录和数量为负的出库记录
            QFilter billTypeFilter = QFilter.of("calbilltype = 'IN' and entry.baseqty > 0", new Object[0]);
            billTypeFilter.or(QFilter.of("calbilltype = 'OUT' and entry.baseqty < 0", new Object[0]));
            unUnionQfilter.and(billTypeFilter);
            unUnionQfilter.and(commonFilter);
            SrcBlockConf unUnionblockConf = new SrcBlockConf();
            unUnionblockConf.setDefVals(blockConf.getDefVals());
            unUnionblockConf.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
            unUnionblockConf.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
            unUnionblockConf.setSrcEntity(blockConf.getSrcEntity());
            unUnionblockConf.setType(blockConf.getType());
            // Unlike the original block, this copy is not covered by modifyBlocks' setUserFs, so
            // the common filter is set on it explicitly.
            unUnionblockConf.setUserFs(reportParam.getCommonFilter());
            QFilter unUniondataFs = unUnionblockConf.getDataFs();
            if (unUniondataFs != null) {
                unUnionQfilter.and(unUniondataFs);
            }
            unUnionblockConf.setDataFs(unUnionQfilter);
            List<IDataXTransform> unUnionTransforms = unUnionblockConf.getDataTransform();
            if (unUnionTransforms != null) {
                unUnionTransforms.add(new CostRecordFieldUnUnionDataxTransform(reportParam));
            }
            //允许匹配不上,结果列为空
            unUnionblockConf.setAllowNotMatch(true);
            resultBalanceSrcBlocks.add(unUnionblockConf);
            resultBalSrcBlocks.add(unUnionblockConf);

            //查询出期初取不到成本记录单单据
            QFilter unionTwoQfilter = new QFilter("bookdate", "<=", new java.sql.Timestamp(reportParam.getEndDate().getTime()));
            unionTwoQfilter.and("bookdate", ">=", reportParam.getStartDate());

            // Reassigned rather than extended, so this second block uses the material-only filter
            // and not the show-data filter of the first block. The shared billStatusf is and-ed in
            // again below.
            commonFilter = StockAgeReportUtil.buildFilterOnlyMaterial(COSTRECORD, reportParam);
            commonFilter.and("issplitcreate", "=", Boolean.FALSE);
            commonFilter.and("isinitbill", "=", Boolean.FALSE);
            //不更新结存数的业务类型
            commonFilter.and("biztype", "not in", notUpdBalBizType);
            commonFilter.and("entry.invtype.isforwardamount", "=", Boolean.TRUE);
            commonFilter.and(billStatusf);
            unionTwoQfilter.and(commonFilter);
            SrcBlockConf unionFlagTwoblockConf = new SrcBlockConf();
            unionFlagTwoblockConf.setDefVals(blockConf.getDefVals());
            unionFlagTwoblockConf.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
            unionFlagTwoblockConf.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
            unionFlagTwoblockConf.setSrcEntity(blockConf.getSrcEntity());
            unionFlagTwoblockConf.setType(blockConf.getType());
            QFilter unionTwodataFs = unionFlagTwoblockConf.getDataFs();
            if (unionTwodataFs != null) {
                unionTwoQfilter.and(unionTwodataFs);
            }
            unionFlagTwoblockConf.setDataFs(unionTwoQfilter);
            List<IDataXTransform> unionTransforms = unionFlagTwoblockConf.getDataTransform();
            if (unionTransforms != null) {
                unionTransforms.add(new CostRecordFieldUnionDataxTransform(reportParam, ctx));
                unionTransforms.add(new UpdateUnionFlagDataxTransform(2));
            }
            //允许匹配不上,结果列为空
            unionFlagTwoblockConf.setAllowNotMatch(true);
            resultBalanceSrcBlocks.add(unionFlagTwoblockConf);
            resultBalSrcBlocks.add(unionFlagTwoblockConf);
    }

    /**
     * Always adds a derived block over the material-only filter with period < startPeriod and
     * endperiod >= startPeriod, flagged 2 after CalBalPerPeriodEndFieldDataxTransform. The
     * original block is kept only when a common filter exists, with the show-data filter period <=
     * startPeriod and endperiod > startPeriod and flag 3. Example with startPeriod 5: a row with
     * period 3 and endperiod 9 passes both filters; a row with period 5 and endperiod 9 passes
     * only the second; a row with period 3 and endperiod 5 passes only the first.
     */
    private void setCalBalSrcBlockConf(ReportDataCtx ctx, List<SrcBlockConf> resultBalSrcBlocks, SrcBlockConf blockConf) {
        QFilter dataFs = blockConf.getDataFs();
        //期初对应 系统初始月的上一期间的期末
        QFilter unUnionq = StockAgeReportUtil.buildFilterOnlyMaterial(BALANCE, reportParam);
        //使用期间 period 和 endperiod 查询
        unUnionq.and("period", "<", reportParam.getStartPeriod());
        unUnionq.and("endperiod", ">=", reportParam.getStartPeriod());
        unUnionq.and("invtype.isforwardamount", "=", Boolean.TRUE);
        // The incoming block's filter object is and-ed into the derived filter here and again into
        // the detail filter below.
        if (dataFs != null) {
            unUnionq = unUnionq.and(dataFs);
        }

        // Without a common filter, the incoming block is not added to the result, so only the
        // derived block below reads this entity.
        if(reportParam.getCommonFilter() != null) {
            QFilter unionq = StockAgeReportUtil.buildShowDataFilter(BALANCE, reportParam);
            unionq.and("period", "<=", reportParam.getStartPeriod());
            unionq.and("endperiod", ">", reportParam.getStartPeriod());
            unionq.and("invtype.isforwardamount", "=", Boolean.TRUE);
            if (dataFs != null) {
                unionq = unionq.and(dataFs);
            }
            blockConf.setDataFs(unionq);
            List<IDataXTransform> dataXTransforms = blockConf.getDataTransform();
            if (dataXTransforms != null) {
                dataXTransforms.add(new UpdateUnionFlagDataxTransform(3));
            }
            //允许匹配不上,结果列为空
            blockConf.setAllowNotMatch(true);
            resultBalSrcBlocks.add(blockConf);
        }

        // This copy takes default values, the same column-map objects, the entity and the type,
        // but not the incoming block's transforms or user filter.
        SrcBlockConf unUnionblockConf = new SrcBlockConf();
        unUnionblockConf.setDefVals(blockConf.getDefVals());
        unUnionblockConf.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
        unUnionblockConf.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
        unUnionblockConf.setSrcEntity(blockConf.getSrcEntity());
        unUnionblockConf.setType(blockConf.getType());
        //数据过滤 材料维度过滤 + 日期条件
        unUnionblockConf.setDataFs(unUnionq);

        List<IDataXTransform> unUnionTransforms = unUnionblockConf.getDataTransform();
        if (unUnionTransforms != null) {
            unUnionTransforms.add(new CalBalPerPeriodEndFieldDataxTransform(reportParam, ctx));
            unUnionTransforms.add(new UpdateUnionFlagDataxTransform(2));
        }
        //允许匹配不上,结果列为空
        unUnionblockConf.setAllowNotMatch(true);
        resultBalSrcBlocks.add(unUnionblockConf);

    }

    /**
     * Uses the same two period windows as setCalBalSrcBlockConf, with the CalBalance transform for
     * the older balance entity. One difference: the detail filter is always set on the incoming
     * block, even when that block is then left out for lack of a common filter.
     */
    private void setCalBalanceSrcBlockConf(ReportDataCtx ctx, List<SrcBlockConf> resultBalanceSrcBlocks, SrcBlockConf blockConf) {
        QFilter dataFs = blockConf.getDataFs();
        QFilter unionq = StockAgeReportUtil.buildShowDataFilter(BALANCE, reportParam);
        unionq.and("period", "<=", reportParam.getStartPeriod());
        unionq.and("endperiod", ">", reportParam.getStartPeriod());
        unionq.and("invtype.isforwardamount", "=", Boolean.TRUE);

        //期初对应 系统初始月的上一期间的期末
        QFilter unUnionq = StockAgeReportUtil.buildFilterOnlyMaterial(BALANCE, reportParam);
        //使用期间 period 和 endperiod 查询
        unUnionq.and("period", "<", reportParam.getStartPeriod());
        unUnionq.and("endperiod", ">=", reportParam.getStartPeriod());
        unUnionq.and("invtype.isforwardamount", "=", Boolean.TRUE);
        // A single block filter is and-ed into both the derived filter and the detail filter, so
        // each carries the incoming block's conditions.
        if (dataFs != null) {
            unUnionq = unUnionq.and(dataFs);
            unionq = unionq.and(dataFs);
        }

        //查询期末结存 明细
        blockConf.setDataFs(unionq);
        if(reportParam.getCommonFilter() != null) {
            List<IDataXTransform> dataXTransforms = blockConf.getDataTransform();
            if (dataXTransforms != null) {
                dataXTransforms.add(new UpdateUnionFlagDataxTransform(3));
            }
            //允许匹配不上,结果列为空
            blockConf.setAllowNotMatch(true);
            resultBalanceSrcBlocks.add(blockConf);
        }

        SrcBlockConf unUnionblockConf = new SrcBlockConf();
        unUnionblockConf.setDefVals(blockConf.getDefVals());
        unUnionblockConf.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
        unUnionblockConf.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
        unUnionblockConf.setSrcEntity(blockConf.getSrcEntity());
        unUnionblockConf.setType(blockConf.getType());

        unUnionblockConf.setDataFs(unUnionq);

        List<IDataXTransform> unUnionTransforms = unUnionblockConf.getDataTransform();
        if (unUnionTransforms != null) {
            unUnionTransforms.add(new CalBalancePerPeriodEndFieldDataxTransform(reportParam, ctx));
            unUnionTransforms.add(new UpdateUnionFlagDataxTransform(2));
        }
        //允许匹配不上,结果列为空
        unUnionblockConf.setAllowNotMatch(true);
        resultBalanceSrcBlocks.add(unUnionblockConf);

    }

    @Override
    public void beforeGroupData(ReportDataCtx ctx) {
        //分组字段+过滤字段
        String groupStr = StockAgeReportUtil.getCommonGroupBy(false, ctx.getShowKeyCols());
        String filterFields = reportParam.getFilterFields();
        if (!StringUtils.isEmpty(filterFields)) {
            groupStr = groupStr + "," + filterFields;
        }
        for (String group : groupStr.split(",")) {
            if (!StringUtils.isEmpty(group))
                ctx.getShowKeyCols().add(group);
        }
        //其他维度
        Set<String> allKeyCols = ReportUtil.filterBigtableCols(ctx.getReportConf(), colConf -> "A".equals(((BigTableColConf)colConf).getCalType()));
        ctx.getShowKeyCols().addAll(allKeyCols);
        //计算依据
        ctx.getShowKeyCols().add("dividebasisvalue");
        ctx.getShowKeyCols().add("caldimensionvalue");
        ctx.getShowKeyCols().add("caldimension");
        ctx.getShowKeyCols().add("dividebasis");
        ctx.getShowKeyCols().add("accounttype");
        // This snapshot covers every key column added so far, including those from setupCtx, and
        // is stored separately from the smaller groupUnionStrSet.
        Set<String> groupUnUnionStrSet = new HashSet<>(16);
        groupUnUnionStrSet.addAll(ctx.getShowKeyCols());
        reportParam.setGroupUnUnionStrSet(groupUnUnionStrSet);

        // The grouping plan is built only after all key columns are in place. Keys added to the
        // context after this line would not be part of this plan.
        ctx.setGroupPlans(new GroupPlan(ctx.getShowKeyCols(), ctx.getShowQtyCols()));
    }

    @Override
    public void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        //是否按照当前核算组织取规定最高价,(不能汇总)
        boolean isAllContainDifferFalseCalOrg = StockAgeReportUtil.isAllContainDifferFalseCalOrg(reportParam);
        // The standard-range price transform is appended only when this check is false. The
        // summing and range-column transforms are always appended, in this order.
        if(!isAllContainDifferFalseCalOrg) {
            transCollector.add(new StandardRangePriceDataxTransform(reportParam));
        }
        transCollector.add(new NewBuildSumDataxTransform(reportParam, ctx, notUpdBalBizType));
        //组装账龄分析段的列
        transCollector.add(new AddSumClassGroupFieldDataxTransform(reportParam));
    }

    @Override
	public void handleBigtableCols(Set<String> repoColFilter, ReportDataCtx ctx){
        // Makes three separate scans of the big-table configuration, one each for calType "A", "B"
        // and "C", and merges the results into the column filter. The other balance dimensions and
        // noupdatecalfields are added as well; noupdatecalfields matches the mapping that
        // modifyBlocks adds to the bill blocks.
        Set<String> allKeyColsA = ReportUtil.filterBigtableCols(ctx.getReportConf(), colConf -> "A".equals(((BigTableColConf)colConf).getCalType()));
        Set<String> allKeyColsB = ReportUtil.filterBigtableCols(ctx.getReportConf(), colConf -> "B".equals(((BigTableColConf)colConf).getCalType()));
        Set<String> allKeyColsC = ReportUtil.filterBigtableCols(ctx.getReportConf(), colConf -> "C".equals(((BigTableColConf)colConf).getCalType()));
        repoColFilter.addAll(allKeyColsA);
        repoColFilter.addAll(allKeyColsB);
        repoColFilter.addAll(allKeyColsC);
        repoColFilter.addAll(reportParam.getOtherBalDims());
        repoColFilter.add("noupdatecalfields");
    }

    @Override
    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
        // The column groups are appended to the incoming list in place. The hide loop that follows
        // checks only top-level ReportColumn entries, so the child columns inside the range groups
        // are not examined. currency and amtprecision are key columns added in setupCtx.
        Map<String, String> rangeColumns = getFieldKey(reportParam.getSbInvageGroup(), "range");
        addColums(cols, rangeColumns);

        for(AbstractReportColumn col : cols){
            if(col instanceof ReportColumn){
                ReportColumn column = (ReportColumn)col;
                if("currency".equals(column.getFieldKey()) || "amtprecision".equals(column.getFieldKey())){
                    column.setHide(true);
                }
            }
        }
        return cols;
    }

    /**
     * Splits the age-group captions on commas into keys prefix0, prefix1 and so on. For example,
     * "0-30,31-60" with prefix range gives range0 and range1. A null buffer returns null. An input
     * made only of commas splits to an empty array and also returns null. An empty string gives
     * one empty caption under range0.
     */
    private Map<String, String> getFieldKey(StringBuffer sbInvageGroup, String setFieldKeyPrefix) {
        if (sbInvageGroup == null)
            return null;
        String[] captions = sbInvageGroup.toString().split(",");
        if (captions.length == 0)
            return null;
        int length = captions.length;
        // The TreeMap sorts keys as text, so range10 comes before range2. addColums looks keys up
        // by index, so its column order does not depend on this sorting.
        Map<String, String> fieldKeyAndNameMap = new TreeMap();
        for (int i = 0; i < length; i++) {
            fieldKeyAndNameMap.put(setFieldKeyPrefix + i, captions[i]);
        }
        return fieldKeyAndNameMap;
    }

    /**
     * Always appends the top amount column first, even when the map is null. It then adds one
     * group per index from 0 to size-1, each holding a quantity and an amount child. For example,
     * index 1 gives group range1 with children range1qty, measured in baseunit, and range1amount,
     * in currency. The list is changed in place, and the returned reference is not used by
     * buildShowColumn.
     */
    private List<AbstractReportColumn> addColums(List<AbstractReportColumn> columns, Map<String, String> fieldKeyAndNameMap) {
        ReportColumn amount = new ReportColumn();
        amount.setCaption(locale_amount);
        amount.setWidth(width);
        //设置默认值列
        amount.setFieldKey("amount");
        amount.setFieldType("amount");
        amount.setZeroShow(false);
        amount.setNoDisplayScaleZero(false);
        amount.setCurrencyField("currency");
        columns.add(amount);
        if (fieldKeyAndNameMap == null)
            return columns;
        // Must equal the prefix buildShowColumn passes to getFieldKey. If the two differ, each
        // lookup returns null and the groups get null captions.
        String prefix = "range";
        for (int i = 0; i < fieldKeyAndNameMap.size(); i++) {
            String entryKey = prefix + i;
            String entryVal = fieldKeyAndNameMap.get(entryKey);

            ReportColumnGroup groupCol = new ReportColumnGroup();
            groupCol.setCaption(new LocaleString(entryVal));
            groupCol.setFieldKey(entryKey);
            columns.add(groupCol);


            ReportColumn qty = new ReportColumn();
            qty.setCaption(locale_qty);
            qty.setWidth(width);
            //设置默认值列
            qty.setFieldKey(entryKey + "qty");
            qty.setFieldType("qty");
            qty.setZeroShow(false);
            qty.setNoDisplayScaleZero(false);
            qty.setMeasureUnitField("baseunit");

            ReportColumn actualAmount = new ReportColumn();
            actualAmount.setCaption(locale_amount);
            actualAmount.setWidth(width);
            //设置默认值列
            actualAmount.setFieldKey(entryKey + "amount");
            actualAmount.setFieldType("amount");
            actualAmount.setZeroShow(false);
            actualAmount.setNoDisplayScaleZero(false);
            actualAmount.setCurrencyField("currency");

            groupCol.getChildren().add(qty);
            groupCol.getChildren().add(actualAmount);
        }
        return columns;
    }
}
