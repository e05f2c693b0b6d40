/*
 * Builds the stock detail report on top of the generic block-based report engine by implementing
 * its data-handle hooks. setupCtx runs first: it fixes the key and quantity columns, stores the
 * query parameters in the stockDetailParam field, resolves the material range into ids and adds
 * the fixed filters. modifyBlocks then rebuilds the configured source blocks into the final list:
 * cost records, cost adjustment and standard-cost difference bills, balances and opening bills.
 * Each block gets a filter from commonFilter and a per-block transform. The later hooks add merge,
 * total, cleanup and ordering transforms and group the visible columns. They all read the same
 * parameter object, so setupCtx must run before any of them.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.query;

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
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.bplat.scmc.report.util.ReportUtil;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.report.newreport.base.NewReportDataHelper;
import kd.fi.cal.report.newreport.base.ToCharFieldDataTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailRptParam;
import kd.fi.cal.report.newreport.stockdetailrpt.formplugin.StockDetailNewRptFormPlugin;
import kd.fi.cal.report.newreport.stockdetailrpt.handler.AddMaterialGroupTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.handler.BeginInObjectNameNoinDataxTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.handler.BeginOutObjectNameNoinDataxTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.handler.CalBalTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.handler.CalBalanceTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.handler.CombinePeriodTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.handler.CombineTotalTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.handler.CostAdjustTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.handler.CostDiffTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.handler.CostRecordTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.handler.FinalDataOrderTansform;
import kd.fi.cal.report.newreport.stockdetailrpt.handler.FinalDataTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.handler.InitBalanceTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.handler.MaterialGroupCoverTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.handler.PeriodTotalSumTransform;

/**
 * One instance serves one report query. It holds that query's parameters in stockDetailParam and
 * reads the static field arrays below when it builds filters, fetch lists and sort orders.
 */
public class StockDetailRptResourceCfg implements IReportDataHandle {
    private static final Log logger = LogFactory.getLog(StockDetailRptResourceCfg.class);

    /**
     * Set in setupCtx from the context and read by almost every later hook. getBDMaterials also
     * writes the resolved material ids back into it, so commonFilter and getCommonFix, which run
     * later in modifyBlocks, see the restriction. It stays null when the context holds no
     * parameter of this type, and modifyBlocks then returns without changing the blocks.
     */
    private StockDetailRptParam stockDetailParam;
    //成本记录表参数
    private static String[] COSTRECORDPARAM = {
            "entry.material",
            "storageorgunit",
            "entry.warehouse",
            "entry.location",
            "entry.project",
            "entry.invtype",
            "entry.invstatus",
            "entry.warehouse.group",
            "entry.lot",
            "entry.calrange",
            "entry.accounttype",
            "entry.tracknumber",
            "entry.stocktype"
    };

    //成本调整单参数
    private static String[] COSTADJUSTBILLPARAM = {
            "entryentity.material",
            "entryentity.storageorgunit",
            "entryentity.warehouse",
            "entryentity.location",
            "entryentity.project",
            "entryentity.invtype",
            "entryentity.invstatus",
            "entryentity.warehouse.group",
            "entryentity.lot",
            "entryentity.calrange",
            "entryentity.accounttype",
            "entryentity.tracknumber",
            "entryentity.stocktype"
    };


    //cal_balance表参数
    private static String[] BALANCEPARAM = {
            "material",
            "storageorgunit",
            "warehouse",
            "location",
            "project",
            "invtype",
            "invstatus",
            "warehouse.group",
            "lot",
            "calrange",
            "accounttype",
            "tracknumber",
            "stocktype"
    };

    /**
     * COSTRECORDPARAM, COSTADJUSTBILLPARAM and BALANCEPARAM above are read by position in
     * getCommonFix, from index 0 to 12, and each slot is paired with one filter selection. All
     * three must keep thirteen entries with the same meaning at each index, or a selection is
     * applied to the wrong field path.
     */
    private static String[] top_standardCostOne_TYPE_BizFirst_Print = {
            "calorg",
            "costaccount",
            "material",
            "year",
            "period",
            "priorityorder desc",
            "priorityorder_first",
            "calbilltype",
            "bookdate",
            "audittime",
            "billid",
            "entryid",
            "cur_index_adjust"
    };

    private static String[] top_standardCostOne_TYPE_BizFirst_Print_detail = {
            "calorg",
            "costaccount",
            "material",
            "year",
            "period",
            "priorityorder desc",
            "priorityorder_first",
            "calbilltype",
            "bookdate",
            "audittime",
            "billid",
            "entryid",
            "cur_index_adjust",
            "costelement",
            "costsubelement",
            "orderline"
    };

    /**
     * getOrder returns this sort key list when the top-sum-row option is on, the account types are
     * exactly {D} and the order type is "A". The keys run org, cost account, year, period, then
     * material. The " desc" suffix on priorityorder makes that key descending, unlike the non-top
     * arrays, and bookdate is compared before audittime.
     */
    private static String[] top_standardCostOne_TYPE_BizFirst = {
            "calorg",
            "costaccount",
            "year",
            "period",
            "material",
            "priorityorder desc",
            "priorityorder_first",
            "calbilltype",
            "bookdate",
            "audittime",
            "billid",
            "entryid",
            "cur_index_adjust"
    };

    /**
     * This is the detail variant of the list above, taken when isShowDetail is true. The three
     * extra trailing keys, costelement, costsubelement and orderline, keep the split rows of one
     * bill entry in a stable order once every earlier key is equal.
     */
    private static String[] top_standardCostOne_TYPE_BizFirst_detail = {
            "calorg",
            "costaccount",
            "year",
            "period",
            "material",
            "priorityorder desc",
            "priorityorder_first",
            "calbilltype",
            "bookdate",
            "audittime",
            "billid",
            "entryid",
            "cur_index_adjust",
            "costelement",
            "costsubelement",
            "orderline"
    };

    private static String[] top_standardCostOne_TYPE_AuditFirst_Print = {
            "calorg",
            "costaccount",
            "material",
            "year",
            "period",
            "priorityorder desc",
            "priorityorder_first",
            "calbilltype",
            "audittime",
            "bookdate",
            "billid",
            "entryid",
            "cur_index_adjust"
    };

    private static String[] top_standardCostOne_TYPE_AuditFirst_Print_detail = {
            "calorg",
            "costaccount",
            "material",
            "year",
            "period",
            "priorityorder desc",
            "priorityorder_first",
            "calbilltype",
            "audittime",
            "bookdate",
            "billid",
            "entryid",
            "cur_index_adjust",
            "costelement",
            "costsubelement",
            "orderline"
    };

    /**
     * getOrder picks this list in the same top-sum-row, only-D case when the order type is
     * anything other than "A", null included. It differs from the business-first list only in
     * comparing audittime before bookdate.
     */
    private static String[] top_standardCostOne_TYPE_AuditFirst = {
            "calorg",
            "costaccount",
            "year",
            "period",
            "material",
            "priorityorder desc",
            "priorityorder_first",
            "calbilltype",
            "audittime",
            "bookdate",
            "billid",
            "entryid",
            "cur_index_adjust"
    };

    /**
     * This is the detail form of the audit-first list just above. It adds costelement,
     * costsubelement and orderline as the last keys so that detail rows of one entry stay together
     * and in order.
     */
    private static String[] top_standardCostOne_TYPE_AuditFirst_detail = {
            "calorg",
            "costaccount",
            "year",
            "period",
            "material",
            "priorityorder desc",
            "priorityorder_first",
            "calbilltype",
            "audittime",
            "bookdate",
            "billid",
            "entryid",
            "cur_index_adjust",
            "costelement",
            "costsubelement",
            "orderline"
    };

    private static String[] top_standardCost_BizFirst_Print = {
            "calorg",
            "costaccount",
            "material",
            "year",
            "period",
            "priorityorder desc",
            "priorityorder_first",
            "bookdate",
            "audittime",
            "billid",
            "entryid",
            "cur_index_adjust"
    };

    private static String[] top_standardCost_BizFirst_Print_detail = {
            "calorg",
            "costaccount",
            "material",
            "year",
            "period",
            "priorityorder desc",
            "priorityorder_first",
            "bookdate",
            "audittime",
            "billid",
            "entryid",
            "cur_index_adjust",
            "costelement",
            "costsubelement",
            "orderline"
    };

    /**
     * getOrder uses this list when the top-sum-row option is on and the account types are anything
     * other than exactly {D}. For example {"A","D"} has size 2 and lands here. Unlike the only-D
     * lists it has no calbilltype key, so rows of one bill date are not split by in or out
     * direction before audittime.
     */
    private static String[] top_standardCost_BizFirst = {
            "calorg",
            "costaccount",
            "year",
            "period",
            "material",
            "priorityorder desc",
            "priorityorder_first",
            "bookdate",
            "audittime",
            "billid",
            "entryid",
            "cur_index_adjust"
    };

    /**
     * This is the detail variant, chosen with isShowDetail true, and it has the same three
     * trailing detail keys as the other _detail lists.
     */
    private static String[] top_standardCost_BizFirst_detail = {
            "calorg",
            "costaccount",
            "year",
            "period",
            "material",
            "priorityorder desc",
            "priorityorder_first",
            "bookdate",
            "audittime",
            "billid",
            "entryid",
            "cur_index_adjust",
            "costelement",
            "costsubelement",
            "orderline"
    };


    private static String[] top_standardCost_AuditFirst_Print = {
            "calorg",
            "costaccount",
            "material",
            "year",
            "period",
            "priorityorder desc",
            "priorityorder_first",
            "audittime",
            "bookdate",
            "billid",
            "entryid",
            "cur_index_adjust"
    };

    private static String[] top_standardCost_AuditFirst_Print_detail = {
            "calorg",
            "costaccount",
            "material",
            "year",
            "period",
            "priorityorder desc",
            "priorityorder_first",
            "audittime",
            "bookdate",
            "billid",
            "entryid",
            "cur_index_adjust",
            "costelement",
            "costsubelement",
            "orderline"
    };

    /**
     * getOrder takes this list when the top-sum-row option is on, the account types are not
     * exactly {D} and the order type is not "A". audittime sorts before bookdate.
     */
    private static String[] top_standardCost_AuditFirst = {
            "calorg",
            "costaccount",
            "year",
            "period",
            "material",
            "priorityorder desc",
            "priorityorder_first",
            "audittime",
            "bookdate",
            "billid",
            "entryid",
            "cur_index_adjust"
    };

    /**
     * This is the detail variant of the list above, with costelement, costsubelement and orderline
     * as tie-breakers.
     */
    private static String[] top_standardCost_AuditFirst_detail = {
            "calorg",
            "costaccount",
            "year",
            "period",
            "material",
            "priorityorder desc",
            "priorityorder_first",
            "audittime",
            "bookdate",
            "billid",
            "entryid",
            "cur_index_adjust",
            "costelement",
            "costsubelement",
            "orderline"
    };
    private static String[] standardCostOne_TYPE_BizFirst_Print = {
            "calorg",
            "costaccount",
            "material",
            "year",
            "period",
            "priorityorder",
            "priorityorder_first",
            "calbilltype",
            "bookdate",
            "audittime",
            "billid",
            "entryid",
            "cur_index_adjust"
    };

    private static String[] standardCostOne_TYPE_BizFirst_Print_detail = {
            "calorg",
            "costaccount",
            "material",
            "year",
            "period",
            "priorityorder",
            "priorityorder_first",
            "calbilltype",
            "bookdate",
            "audittime",
            "billid",
            "entryid",
            "cur_index_adjust",
            "costelement",
            "costsubelement",
            "orderline"
    };

    /**
     * getOrder takes this list when the top-sum-row option is off, the account types are exactly
     * {D} and the order type is "A". priorityorder carries no " desc" suffix here, so it sorts
     * ascending, the opposite of the top_ counterpart.
     */
    private static String[] standardCostOne_TYPE_BizFirst = {
            "calorg",
            "costaccount",
            "year",
            "period",
            "material",
            "priorityorder",
            "priorityorder_first",
            "calbilltype",
            "bookdate",
            "audittime",
            "billid",
            "entryid",
            "cur_index_adjust"
    };

    /**
     * This is the detail form of the ascending only-D business-first list. It is chosen when
     * isShowDetail is true.
     */
    private static String[] standardCostOne_TYPE_BizFirst_detail = {
            "calorg",
            "costaccount",
            "year",
            "period",
            "material",
            "priorityorder",
            "priorityorder_first",
            "calbilltype",
            "bookdate",
            "audittime",
            "billid",
            "entryid",
            "cur_index_adjust",
            "costelement",
            "costsubelement",
            "orderline"
    };

    private static String[] standardCostOne_TYPE_AuditFirst_Print = {
            "calorg",
            "costaccount",
            "material",
            "year",
            "period",
            "priorityorder",
            "priorityorder_first",
            "calbilltype",
            "audittime",
            "bookdate",
            "billid",
            "entryid",
            "cur_index_adjust"
    };


    private static String[] standardCostOne_TYPE_AuditFirst_Print_detail = {
            "calorg",
            "costaccount",
            "material",
            "year",
            "period",
            "priorityorder",
            "priorityorder_first",
            "calbilltype",
            "audittime",
            "bookdate",
            "billid",
            "entryid",
            "cur_index_adjust",
            "costelement",
            "costsubelement",
            "orderline"
    };

    /**
     * getOrder takes this list with the top-sum-row option off, only account type D and an order
     * type other than "A". audittime comes before bookdate.
     */
    private static String[] standardCostOne_TYPE_AuditFirst = {
            "calorg",
            "costaccount",
            "year",
            "period",
            "material",
            "priorityorder",
            "priorityorder_first",
            "calbilltype",
            "audittime",
            "bookdate",
            "billid",
            "entryid",
            "cur_index_adjust"
    };


    /**
     * This is the detail form of the list above, with the three element and line keys appended.
     */
    private static String[] standardCostOne_TYPE_AuditFirst_detail = {
            "calorg",
            "costaccount",
            "year",
            "period",
            "material",
            "priorityorder",
            "priorityorder_first",
            "calbilltype",
            "audittime",
            "bookdate",
            "billid",
            "entryid",
            "cur_index_adjust",
            "costelement",
            "costsubelement",
            "orderline"
    };


    private static String[] standardCost_BizFirst_Print = {
            "calorg",
            "costaccount",
            "material",
            "year",
            "period",
            "priorityorder",
            "priorityorder_first",
            "bookdate",
            "audittime",
            "billid",
            "entryid",
            "cur_index_adjust"
    };



    private static String[] standardCost_BizFirst_Print_detail = {
            "calorg",
            "costaccount",
            "material",
            "year",
            "period",
            "priorityorder",
            "priorityorder_first",
            "bookdate",
            "audittime",
            "billid",
            "entryid",
            "cur_index_adjust",
            "costelement",
            "costsubelement",
            "orderline"
    };

    /**
     * getOrder takes this list with the top-sum-row option off, mixed or non-D account types and
     * order type "A". There is no calbilltype key, and bookdate is compared before audittime.
     */
    private static String[] standardCost_BizFirst = {
            "calorg",
            "costaccount",
            "year",
            "period",
            "material",
            "priorityorder",
            "priorityorder_first",
            "bookdate",
            "audittime",
            "billid",
            "entryid",
            "cur_index_adjust"
    };

    /**
     * This is the detail variant of the mixed-type business-first list.
     */
    private static String[] standardCost_BizFirst_detail = {
            "calorg",
            "costaccount",
            "year",
            "period",
            "material",
            "priorityorder",
            "priorityorder_first",
            "bookdate",
            "audittime",
            "billid",
            "entryid",
            "cur_index_adjust",
            "costelement",
            "costsubelement",
            "orderline"
    };


    private static String[] standardCost_AuditFirst_Print = {
            "calorg",
            "costaccount",
            "material",
            "year",
            "period",
            "priorityorder",
            "priorityorder_first",
            "audittime",
            "bookdate",
            "billid",
            "entryid",
            "cur_index_adjust"
    };

    private static String[] standardCost_AuditFirst_Print_detail = {
            "calorg",
            "costaccount",
            "material",
            "year",
            "period",
            "priorityorder",
            "priorityorder_first",
            "audittime",
            "bookdate",
            "billid",
            "entryid",
            "cur_index_adjust",
            "costelement",
            "costsubelement",
            "orderline"
    };

    /**
     * getOrder takes this list with the top-sum-row option off, mixed or non-D account types and
     * an order type other than "A". audittime is compared before bookdate.
     */
    private static String[] standardCost_AuditFirst = {
            "calorg",
            "costaccount",
            "year",
            "period",
            "material",
            "priorityorder",
            "priorityorder_first",
            "audittime",
            "bookdate",
            "billid",
            "entryid",
            "cur_index_adjust"
    };

    /**
     * This is the detail variant of the mixed-type audit-first list.
     */
    private static String[] standardCost_AuditFirst_detail = {
            "calorg",
            "costaccount",
            "year",
            "period",
            "material",
            "priorityorder",
            "priorityorder_first",
            "audittime",
            "bookdate",
            "billid",
            "entryid",
            "cur_index_adjust",
            "costelement",
            "costsubelement",
            "orderline"
    };

    /**
     * getCalperiodEndOrderByField returns this list when the account types are exactly {D} and the
     * order type is "A", and transFormAfterUnion passes it to CombinePeriodTransform. It omits
     * priorityorder and keeps only priorityorder_first. Material is placed before year, so one
     * material's periods stay together.
     */
    private static String[] standardCost_TYPE_BizFirst_OneOrder = {
            "calorg",
            "costaccount",
            "material",
            "year",
            "period",
            "priorityorder_first",
            "calbilltype",
            "bookdate",
            "audittime",
            "billid",
            "entryid",
            "cur_index_adjust"
    };

    /**
     * This is the detail form of the only-D business-first merge order. It is used when
     * isShowDetail is true.
     */
    private static String[] standardCost_TYPE_BizFirst_OneOrder_detail = {
            "calorg",
            "costaccount",
            "material",
            "year",
            "period",
            "priorityorder_first",
            "calbilltype",
            "bookdate",
            "audittime",
            "billid",
            "entryid",
            "cur_index_adjust",
            "costelement",
            "costsubelement",
            "orderline"
    };
    /**
     * getCalperiodEndOrderByField returns this list for account types exactly {D} with an order
     * type other than "A". audittime is compared before bookdate.
     */
    private static String[] standardCost_TYPE_AuditFirst_OneOrder = {
            "calorg",
            "costaccount",
            "material",
            "year",
            "period",
            "priorityorder_first",
            "calbilltype",
            "audittime",
            "bookdate",
            "billid",
            "entryid",
            "cur_index_adjust"
    };

    /**
     * This is the detail form of the only-D audit-first merge order.
     */
    private static String[] standardCost_TYPE_AuditFirst_OneOrder_detail = {
            "calorg",
            "costaccount",
            "material",
            "year",
            "period",
            "priorityorder_first",
            "calbilltype",
            "audittime",
            "bookdate",
            "billid",
            "entryid",
            "cur_index_adjust",
            "costelement",
            "costsubelement",
            "orderline"
    };
    /**
     * This merge order is used for any account type set other than exactly {D} with order type
     * "A". It has no calbilltype key.
     */
    private static String[] standardCost_BizFirst_OneOrder = {
            "calorg",
            "costaccount",
            "material",
            "year",
            "period",
            "priorityorder_first",
            "bookdate",
            "audittime",
            "billid",
            "entryid",
            "cur_index_adjust"
    };

    /**
     * This is the detail form of the mixed-type business-first merge order.
     */
    private static String[] standardCost_BizFirst_OneOrder_detail = {
            "calorg",
            "costaccount",
            "material",
            "year",
            "period",
            "priorityorder_first",
            "bookdate",
            "audittime",
            "billid",
            "entryid",
            "cur_index_adjust",
            "costelement",
            "costsubelement",
            "orderline"
    };
    /**
     * This merge order is used for any account type set other than exactly {D} when the order type
     * is not "A".
     */
    private static String[] standardCost_AuditFirst_OneOrder = {
            "calorg",
            "costaccount",
            "material",
            "year",
            "period",
            "priorityorder_first",
            "audittime",
            "bookdate",
            "billid",
            "entryid",
            "cur_index_adjust"
    };

    /**
     * This is the detail form of the mixed-type audit-first merge order.
     */
    private static String[] standardCost_AuditFirst_OneOrder_detail = {
            "calorg",
            "costaccount",
            "material",
            "year",
            "period",
            "priorityorder_first",
            "audittime",
            "bookdate",
            "billid",
            "entryid",
            "cur_index_adjust",
            "costelement",
            "costsubelement",
            "orderline"
    };
    /**
     * CombineTotalTransform groups by these keys in transFormAfterUnion. There is no period key,
     * so all periods of one material in one year fall into one group.
     */
    private static final String[] periodEndGroup = {"calorg", "costaccount", "material", "year"};

    /**
     * These grouping keys go to every per-block transform that modifyBlocks creates and to
     * PeriodTotalSumTransform. Material is left out, so a group spans all materials of one org,
     * cost account, year and period.
     */
    private static final String[] periodSumGroup = {"calorg", "costaccount", "year", "period"};

    /**
     * CombinePeriodTransform groups by these keys. It uses month where periodSumGroup uses period,
     * and it keeps material, so each group is one material in one month.
     */
    private static final String[] calBalanceGroup = {"calorg", "costaccount", "material", "year", "month"};

    /**
     * 辅助排序字段，在进入前端之前需处理掉
     */
    private static final String[] helpOrderField = {"priorityorder", "priorityorder_first", "entryid", "cur_index_adjust"};

    /**
     * 后台保留字段，显示时隐藏
     */
    private static final String[] backGroundKeepField = {"year", "unitprice", "billid", "bizentityobject", "invtype", "invtype.name", "invtypecode", "invstatus", "invstatus.name", "invstatuscode", "invtype.number", "invstatus.number", "group"};

    /**
     * 后台字段，除排序和保留字段外，在最终数据中删除
     */
    private static final String[] backGroundField = {"month", "periodendactualcost", "periodbeginqty", "periodbeginactualcost", "periodinqtybak",
            "periodinamountbak", "yearinqty", "yearinactualcost", "yearissueqty", "yearissueactualcost", "yearincostdiff", "yearissuecostdiff",
            "yearissuecost", "yearincost", "accounttype", "difftype", "createtype", "adjustamt", "auditdate", "baseqty", "standardcost", "actualcost",
            "unitstandardcost", "unitactualcost", "subentryentity_json"};


    /**
     * 本期收入、本期发出、期末的数量，单价，金额
     */
    private static final String[] qty = {"periodinqty", "periodinprice", "periodinamount", "periodoutqty",
            "periodoutprice", "periodoutamount", "periodendqty", "periodendprice", "periodendamount"};

    /**
     * 需加入数据源字段的辅助字段
     */
    private static final String[][] engageFields = new String[][]{helpOrderField, backGroundKeepField, backGroundField};

    /**
     * These four captions are built once, when the instance is created, from the resource texts
     * that the getters below load. buildShowColumn uses them as the headers of the four column
     * groups.
     */
    private LocaleString locale_periodBegin = new LocaleString(getLocale_periodBegin());
    private LocaleString locale_periodIn = new LocaleString(getLocale_periodIn());
    private LocaleString locale_periodOut = new LocaleString(getLocale_periodOut());
    private LocaleString locale_periodEnd = new LocaleString(getLocale_periodEnd());

    private String getLocale_periodBegin() {
        // The Chinese text is the default. The key and the fi-cal-report project name are used to
        // look up the localized caption.
        return ResManager.loadKDString("期初结存", "StockGatherRptQueryPlugin_21", "fi-cal-report");
    }

    private String getLocale_periodIn() {
        return ResManager.loadKDString("本期收入", "StockGatherRptQueryPlugin_22", "fi-cal-report");
    }

    private String getLocale_periodOut() {
        return ResManager.loadKDString("本期发出", "StockGatherRptQueryPlugin_23", "fi-cal-report");
    }

    private String getLocale_periodEnd() {
        return ResManager.loadKDString("期末结存", "StockGatherRptQueryPlugin_24", "fi-cal-report");
    }

    private String getLocale_costAdjustName() {
        // CostAdjustTransform receives this text in modifyBlocks, for the cost adjustment bill
        // blocks.
        return ResManager.loadKDString("成本调整单", "StockDetailRptQueryPlugin_13", "fi-cal-report");
    }

    private String getLocale_stdDiffName() {
        // CostDiffTransform receives this text in modifyBlocks, for the standard-cost difference
        // bill blocks.
        return ResManager.loadKDString("标准成本差异单", "StockDetailRptQueryPlugin_23", "fi-cal-report");
    }

    private String getLocale_total() {
        return ResManager.loadKDString("本期合计", "StockDetailRptQueryPlugin_24", "fi-cal-report");
    }


    @Override
    public void setupCtx(ReportDataCtx ctx) {
        logger.info("stockDetail query start");
        ctx.setShowBlockEntity(false);
        //BLOCKA
        Set<String> showKeyCols = ctx.getShowKeyCols();//固定列,BLOCK=A
        //BLOCKB
        Set<String> showQtyCols = ctx.getShowQtyCols();//动态列+计算型固定列,BLOCK=B
        //BLOCKB
        Set<String> amtFields = ReportUtil.filterBigtableCols(ctx.getReportConf(), colConf -> "B".equals(colConf.getCalType()));
        // The nine in, out and end quantity, price and amount columns are forced into the quantity
        // column set even when the report configuration does not mark them as type B. This keeps
        // them treated as calculated columns.
        Set<String> qtyFields = new HashSet<>(Arrays.asList(qty));
        // The new set is the union of the configured type B columns, the nine fixed columns and
        // the columns already shown. It replaces the context's set, so none of the three sources
        // is lost.
        amtFields.addAll(qtyFields);
        amtFields.addAll(showQtyCols);
        ctx.setShowQtyCols(amtFields);
        // The parameter is stored under the form plugin's class name. If it is absent, the field
        // stays null and the column toggling and filter setup below are skipped.
        stockDetailParam = (StockDetailRptParam) ctx.getParam(StockDetailNewRptFormPlugin.class.getName());

        // 类型A的固定列
        Set<String> keyFields = ReportUtil.filterBigtableCols(ctx.getReportConf(),
                colConf -> "A".equals(colConf.getCalType()));
        // The key columns become the union of the configured type A columns and the key columns
        // the context already shows.
        keyFields.addAll(showKeyCols);

        if (stockDetailParam != null) {
            //如果不展示明细，就去掉这些列
            List<String> groups = new ArrayList<>();
            groups.add("costsubelement");
            groups.add("costelement");
            groups.add("costelement.number");
            groups.add("costsubelement.number");
            groups.add("costelement_ref_number");
            groups.add("costsubelement_ref_number");
            groups.add("subentryentity_json");
            // With detail on, the seven element columns are always added to the key columns even
            // if the configuration omits them. With detail off they are removed even if
            // configured. This keeps the key columns in step with the detail or summary blocks
            // that modifyBlocks enables.
            if (stockDetailParam.isShowDetail()) {
                keyFields.addAll(groups);//固定列字段集合
            } else {
                keyFields.removeAll(groups);//固定列字段集合

            }
        }
        // The modified set is written back even when there is no parameter. In that case it is
        // only the union of the type A and shown key columns.
        ctx.setShowKeyCols(keyFields);
        //固定过滤条件
        List<QFilter> fixed = ctx.getFixedFs();
        // Starting from the always-true condition lets any number of value filters be chained with
        // and(), and leaves an effective no-op when the list is null or empty.
        QFilter q = QFilter.of("1 = 1");

        List<QFilter> commonFix = new ArrayList<>(16);
        if (stockDetailParam != null) {
            // The material range is resolved here, ahead of modifyBlocks, because the ids it
            // stores in the parameter are what commonFilter and the pre-period transfer filters
            // later restrict on.
            this.getBDMaterials(stockDetailParam);
            List<QFilter> valueFilter = stockDetailParam.getValueFilter();

            if (valueFilter != null) {
                for (QFilter filter : valueFilter) {
                    q.and(filter);
                }
            }
            // This list ends up holding two filters: the value conditions and the
            // auxiliary-property condition from getCommonFixFilter.
            commonFix.add(q);
            commonFix.add(this.getCommonFixFilter());
            //统一处理calbilltype字段
            QFilter commonFs = ctx.getCommonFs();
            // The UI gives calbilltype as IN or OUT, but records also use A and B for the same
            // directions; each single value is widened to two codes, IN to {A, IN} and anything
            // else to {B, OUT}, and a list value becomes the union of its codes.
            if (commonFs != null) {
                // Only a top-level condition on calbilltype with the "in" operator is rewritten.
                // Any other property or operator is left as it is, and only the nested conditions
                // are then examined.
                String property = commonFs.getProperty();
                Object value = commonFs.getValue();
                String cp = (String) commonFs.getCP();
                if (!StringUtils.isEmpty(property) && "calbilltype".equals(property) && "in".equals(cp)) {
                    // A list value is widened through billTypeCodes. A list holding neither IN nor
                    // OUT therefore becomes an empty code array.
                    if (value instanceof List) {
                        commonFs.__setValue(billTypeCodes((List<?>) value));
                        commonFs.__setCP("in");
                    } else if ("IN".equals(value)) {
                        commonFs.__setValue(new String[]{"A", "IN"});
                        commonFs.__setCP("in");
                    } else {
                        commonFs.__setValue(new String[]{"B", "OUT"});
                        commonFs.__setCP("in");
                    }
                }
                // Nested conditions are checked as well, because a calbilltype choice combined
                // with other conditions sits in a nest rather than at the top level. Each nest is
                // rewritten in place by the same rule.
                List<QFilter.QFilterNest> nests = commonFs.getNests(true);

                for (QFilter.QFilterNest nest : nests) {
                    QFilter curFilter = nest.getFilter();
                    String curProperty = curFilter.getProperty();
                    Object curFilterValue = curFilter.getValue();
                    String curCp = (String) curFilter.getCP();
                    // A nest without a property has nothing to compare against calbilltype, so it
                    // is skipped.
                    if (StringUtils.isEmpty(curProperty)) {
                        continue;
                    }
                    if ("calbilltype".equals(curProperty) && "in".equals(curCp)) {
                        // A single string is mapped like the top-level case. "IN" becomes {A, IN},
                        // and any other string becomes {B, OUT}.
                        if (curFilterValue instanceof String) {
                            String curValue = (String) curFilterValue;
                            if ("IN".equals(curValue)) {
                                curFilter.__setValue(new String[]{"A", "IN"});
                                curFilter.__setCP("in");
                            } else {
                                curFilter.__setValue(new String[]{"B", "OUT"});
                                curFilter.__setCP("in");
                            }
                        }

                        if (curFilterValue instanceof ArrayList) {
                            // A list value becomes the union of its codes. For example ["IN",
                            // "OUT"] becomes the four codes A, IN, B and OUT.
                            curFilter.__setValue(billTypeCodes((List<?>) curFilterValue));
                            curFilter.__setCP("in");
                        }

                    }
                }
            }
            // When the context has no fixed-filter list yet, the new list is installed. Otherwise
            // the two filters are appended to the existing list in place, so earlier fixed filters
            // are kept.
            if (fixed == null) {
                ctx.setFixedFs(commonFix);
            } else {
                fixed.addAll(commonFix);
            }
        }
    }

    /** The record codes of the listed directions: IN gives A and IN, OUT gives B and OUT. */
    private static String[] billTypeCodes(List<?> values) {
        // The set removes duplicates. ["IN", "IN", "OUT"] still yields four codes, in no set
        // order. Values other than IN and OUT add nothing.
        Set<String> filter = new HashSet<>();
        for (Object curValue : values) {
            if ("IN".equals(curValue)) {
                filter.add("A");
                filter.add("IN");
            }

            if ("OUT".equals(curValue)) {
                filter.add("B");
                filter.add("OUT");
            }
        }
        return filter.toArray(new String[0]);
    }

    private QFilter getCommonFixFilter() {
        // Adds a restriction on the assist field only when auxiliary-property ids were supplied. A
        // null list leaves the filter always true.
        QFilter filter = QFilter.of("1 = 1");
        List<Object> auxptyIds = stockDetailParam.getAuxptyIds();
        if (auxptyIds != null) {
            filter.and("assist", "in", auxptyIds);
        }

        return filter;
    }

    /**
     * Turns the material from and to selections into a set of material ids on the parameter. It
     * does so by querying bd_material, and nothing is returned.
     */
    private void getBDMaterials(StockDetailRptParam queryParam) {
        DynamicObjectCollection filter_materialFrom = queryParam.getMaterialFrom();
        DynamicObject filter_materialTo = queryParam.getMaterialTo();
        QFilter q = QFilter.of("1=1");
        if (filter_materialFrom != null) {
            // When more than one material is picked, the exact set of their primary keys is used.
            // When exactly one is picked, its number becomes an inclusive lower bound on the
            // material number.
            if (filter_materialFrom.size() > 1) {
                Set<Object> set = new HashSet<>(16);
                for (DynamicObject dynamicObject : filter_materialFrom) {
                    set.add(dynamicObject.getPkValue());
                }
                q.and("id", QCP.in, set);
            } else {
                // With one "from" material M010 and a "to" material M050, the conditions become
                // number >= M010 and number <= M050. Every material whose number sorts in that
                // range is included.
                q.and("number", QCP.large_equals, filter_materialFrom.get(0).getString("number"));
            }

        }
        if (filter_materialTo != null) {
            // The "to" material is an inclusive upper bound on the material number. It is added to
            // whatever the "from" selection produced, so a multi-pick set is also capped by
            // number.
            q.and("number", QCP.less_equals, filter_materialTo.getString("number"));
        }
        DynamicObjectCollection dynamicObjects = null;
        // The query runs only when at least one bound is given. With neither bound nothing is
        // queried and the parameter's material container is left as it is.
        if (filter_materialFrom != null || filter_materialTo != null) {
            dynamicObjects = QueryServiceHelper.query(this.getClass().getName(),
                    "bd_material",
                    "id as material.id",
                    new QFilter[]{q},
                    null);
        }

        if (dynamicObjects != null && dynamicObjects.size() > 0) {
            Set<Long> idSet = new HashSet<>(dynamicObjects.size());
            for (DynamicObject balInfo : dynamicObjects)
            {
                long materialId = balInfo.getLong("material.id");
                // Rows whose material id reads as 0 are not added to the set.
                if (materialId != 0)
                {
                    idSet.add(materialId);


                }
            }
            stockDetailParam.setMaterialIdContainer(idSet);
        }

    }

    /**
     * Builds the base filter for one source entity. It starts from the cost account restriction,
     * adds the entity-specific date or period window, status and owner conditions, and then adds
     * the shared dimension conditions through getCommonFix. periodNumber is used only by the
     * balance entities, and callers pass null for the rest.
     */
    public QFilter commonFilter(String tableName, Set<Long> materialIdContainer, Integer periodNumber) {
        // 成本账簿
        QFilter q = QFilter.of("1 = 1");
        DynamicObjectCollection costAccountObjects = null;
        if (stockDetailParam != null) {
            costAccountObjects = stockDetailParam.getCostAccountObject();
        }

        Set<Long> costAccountIds = new HashSet<>(16);
        if (costAccountObjects != null) {
            for (DynamicObject costAccountObject : costAccountObjects) {
                // An account with a null primary key maps to 0 and is skipped, so only real ids
                // reach the filter.
                Long id = costAccountObject.getPkValue() == null ? 0L :
                        Long.parseLong(costAccountObject.getPkValue().toString());
                if (id != 0) {
                    costAccountIds.add(id);
                }
            }
            // An account filter replaces the starting always-true filter only when at least one id
            // was collected. With no accounts selected, every cost account passes.
            q = !costAccountIds.isEmpty() ? new QFilter("costaccount", QCP.in, costAccountIds) : q;
        }
        Date beginDate = stockDetailParam == null ? null : stockDetailParam.getBeginDate();
        Date endDate = stockDetailParam == null ? null : stockDetailParam.getEndDate();
        String ownerType = stockDetailParam == null ? null : stockDetailParam.getOwnerType();
        DynamicObjectCollection ownerFrom = stockDetailParam == null ? null : stockDetailParam.getOwnerFrom();
        // The period values are read with their year in the leading digits. Dividing by 100 drops
        // the last two digits, so 202403 / 100 gives 2024, which the cal_initbill case compares
        // with period.periodyear.
        int startPeriodValue = stockDetailParam == null ? 0 : stockDetailParam.getStartPeriodValue();
        int endPeriodValue = stockDetailParam == null ? 0 : stockDetailParam.getEndPeriodValue();
        String[] commonParamName = null;
        DynamicObjectCollection subElements = stockDetailParam == null ? null : stockDetailParam.getSubElements();
        Set<Long> subElementIds = new HashSet<>();
        if (subElements != null) {
            for (DynamicObject subElement : subElements) {
                Long id = subElement.getPkValue() == null ? 0L : Long.parseLong(subElement.getPkValue().toString());
                if (id != 0) {
                    subElementIds.add(id);
                }
            }
        }

        String amountShowCondition = stockDetailParam == null ? null : stockDetailParam.getAmountShowCondition();
        String qtyShowCondition = stockDetailParam == null ? null : stockDetailParam.getQtyShowCondition();

        // When either the amount or the quantity show condition is set, the sub-element
        // restriction is not added to any source filter below. Sub-element ids are applied only
        // when neither condition is set.
        boolean filter_qty_amt = !StringUtils.isEmpty(amountShowCondition) || !StringUtils.isEmpty(qtyShowCondition);

        switch (tableName) {
            case "cal_costrecord":
            case "cal_costrecord_subentity":
                // Cost records are taken by book date, with both ends inclusive, from the query's
                // begin date to its end date.
                q.and("bookdate", QCP.large_equals, beginDate);
                q.and("bookdate", QCP.less_equals, endDate);
                // 不取拆分生成的
                q.and("issplitcreate", QCP.equals, false);
                q.and("isinitbill", QCP.equals, false);
                //按单据状态过滤
                q.and("billstatus", QCP.equals, "C");
                //根据货主过滤
                getOwnerFilterNew(q, ownerType, ownerFrom, "cal_costrecord");
                // Business types returned by CommonSettingHelper.getNotUpdBalBizType are left out
                // of the cost records.
                Set<Long> biztypeNotInSet = new HashSet<>(16);
                biztypeNotInSet.addAll(CommonSettingHelper.getNotUpdBalBizType());
                q.and("biztype", "not in", biztypeNotInSet);
                // In detail mode the condition reaches into the sub-entry cost sub-element. It
                // needs at least one selected sub-element and no show condition.
                if (!(subElementIds.isEmpty()) && !(filter_qty_amt)) {
                    q.and("entry.subentrycostelement.costsubelement", QCP.in, subElementIds);
                }
                commonParamName = COSTRECORDPARAM;
                break;
            case "cal_costadjustbill":
            case "cal_costadjust_subentity":
                q.and("bookdate", QCP.large_equals, beginDate);
                q.and("bookdate", QCP.less_equals, endDate);
                // 只读取生效的
                q.and("billstatus", QCP.equals, "C");
                q.and("isupdatecost", QCP.equals, "1");
                // Adjustment bill entries with the standard-cost account type are excluded from
                // this source.
                q.and("entryentity.accounttype", "<>", AccountTypeEnum.STANDARDCOST.getValue());
                if (!(subElementIds.isEmpty()) && !(filter_qty_amt)) {
                    q.and("entryentity.subentryentity.costsubelement", QCP.in, subElementIds);
                }
                getOwnerFilterNew(q, ownerType, ownerFrom, "cal_costadjustbill");
                commonParamName = COSTADJUSTBILLPARAM;
                break;
            case "cal_stdcostdiffbill":
                q.and("bookdate", QCP.large_equals, beginDate);
                q.and("bookdate", QCP.less_equals, endDate);
                // 只读取生效的
                q.and("billstatus", QCP.equals, "C");
                q.and("isupdatecost", QCP.equals, "1");
                // Difference bills whose create type is the standard-change value are left out.
                // Like the adjustment bills, only status C bills with isupdatecost "1" are read.
                q.and("createtype", "<>", CostAdjustBilCreateTypeEnum.STAND_CHANGE.getValue());
                // Owner filtering for difference bills uses the cal_costadjustbill rule, so the
                // owner fields are read under the entryentity. prefix.
                getOwnerFilterNew(q, ownerType, ownerFrom, "cal_costadjustbill");
                commonParamName = COSTADJUSTBILLPARAM;
                break;
            case "cal_balance":
            case "cal_balance_subentity":
                // A balance row is taken for a period p when its period is below p and its
                // endperiod is at least p. For example a row with period 5 and endperiod 8 matches
                // p = 6, 7 and 8 but not 5 or 9.
                q.and("period", QCP.less_than, periodNumber);
                q.and("endperiod", QCP.large_equals, periodNumber);
                if (!(subElementIds.isEmpty()) && !(filter_qty_amt)) {
                    q.and("entryentity.costsubelement", QCP.in, subElementIds);
                }
                getOwnerFilterNew(q, ownerType, ownerFrom, "cal_balance");
                commonParamName = BALANCEPARAM;
                break;
            case "cal_bal":
                q.and("period", QCP.less_than, periodNumber);
                q.and("endperiod", QCP.large_equals, periodNumber);
                if (!(subElementIds.isEmpty()) && !(filter_qty_amt)) {
                    // The new balance table keeps the sub-element on the row itself, so no entry
                    // path prefix is needed. Its owner fields also carry no prefix.
                    q.and("costsubelement", QCP.in, subElementIds);
                }
                getOwnerFilterNew(q, ownerType, ownerFrom, "cal_bal");
                commonParamName = BALANCEPARAM;
                break;
            case "cal_initbill":
                //添加年度过滤条件
                q.and("period.periodyear", QCP.large_equals, startPeriodValue / 100);
                q.and("period.periodyear", QCP.less_equals, endPeriodValue / 100);
                if (!(subElementIds.isEmpty()) && !(filter_qty_amt)) {
                    q.and("entryentity.subentryentity.costsubelement", QCP.in, subElementIds);
                }
                // Opening bills use the cal_costadjustbill owner rule, so owner fields are read
                // under entryentity., and the dimension paths come from COSTADJUSTBILLPARAM.
                getOwnerFilterNew(q, ownerType, ownerFrom, "cal_costadjustbill");
                commonParamName = COSTADJUSTBILLPARAM;
                break;

            default:
                // An unknown entity gets an always-false condition. It then returns no rows and
                // skips the shared dimension conditions, because commonParamName stays null.
                q.and(QFilter.of("1!=1"));
                break;

        }
        if (commonParamName != null) {
            // The dimension conditions are added onto q itself. The list that getCommonFix returns
            // is not used here.
            this.getCommonFix(q, commonParamName);
        }

        return q;
    }

    /**
     * Adds one condition to q for each non-empty dimension selection. commonParamName supplies the
     * entity's field path for each slot, read by index 0 to 12. Null or empty selections add
     * nothing, so an empty query parameter leaves q unchanged.
     */
    private List<QFilter> getCommonFix(QFilter q, String[] commonParamName) {
        List<QFilter> result = new ArrayList<>();

        DynamicObjectCollection storageOrgs = stockDetailParam.getStorageOrgs();
        DynamicObjectCollection warehouses = stockDetailParam.getWarehouses();
        DynamicObjectCollection locations = stockDetailParam.getLocations();
        DynamicObjectCollection projects = stockDetailParam.getProjects();
        DynamicObjectCollection tracknumbers = stockDetailParam.getTracknumbers();
        DynamicObjectCollection invTypes = stockDetailParam.getInvTypes();
        DynamicObjectCollection invStatuss = stockDetailParam.getInvStatuss();
        DynamicObjectCollection matcategorys = stockDetailParam.getMatcategory();
        Set<Long> warehouseGroupIds = stockDetailParam.getWarehouseGroupIds();
        String[] lotIds = stockDetailParam.getLotIds();
        DynamicObjectCollection calRange = stockDetailParam.getCalRange();
        Set<String> accountTypeContainer = stockDetailParam.getAccountTypeContainer();
        Set<Long> materialIdContainer = stockDetailParam.getMaterialIdContainer();
        // 判断物料
        if ((materialIdContainer != null) && !materialIdContainer.isEmpty()) {
            // Material ids come from getBDMaterials. A null or empty container adds no material
            // restriction.
            q.and(commonParamName[0], QCP.in, materialIdContainer);
        }
        //判断库存组织
        q = setIds(storageOrgs, q, commonParamName[1]);
        //判断仓库
        q = setIds(warehouses, q, commonParamName[2]);
        //判断仓位
        q = setIds(locations, q, commonParamName[3]);
        //判断项目
        q = setIds(projects, q, commonParamName[4]);
        //判断库存类型
        q = setIds(invTypes, q, commonParamName[5]);
        //判断库存状态
        q = setIds(invStatuss, q, commonParamName[6]);
        //判断仓库分组
        q = warehouseGroupIds != null && warehouseGroupIds.size() != 0 ? q.and(commonParamName[7], "in", warehouseGroupIds) : q;
        //判断批号
        q = lotIds != null && lotIds.length != 0 ? q.and(commonParamName[8], "in", lotIds) : q;
        //判断计算范围
        q = setIds(calRange, q, commonParamName[9]);
        //判断核算类型
        q = accountTypeContainer != null && accountTypeContainer.size() != 0 ? q.and(commonParamName[10], "in", accountTypeContainer) : q;
        //判断跟踪号
        q = setTracknumberIds(tracknumbers, q, commonParamName[11]);
        //物料分类
        q = setIds(matcategorys, q, commonParamName[12]);

        result.add(q);
        return result;
    }

    /**
     * Uses the same rule as setIds, applied to tracking numbers: nothing is added for a null or
     * empty selection, and otherwise there is an "in" condition on their primary keys.
     */
    private QFilter setTracknumberIds(DynamicObjectCollection tracknumbers, QFilter q, String multiParamIdName) {
        Set<Object> idContainer = new HashSet<>(16);
        if (!(tracknumbers == null) && !(tracknumbers.size() == 0)) {
            for (DynamicObject tracknumber : tracknumbers) {
                idContainer.add(tracknumber.getPkValue());
            }
            q = (tracknumbers != null ? q.and(multiParamIdName, "in", idContainer) : q);
        }
        return q;
    }

    /**
     * Collects the primary keys of every selected row into a set, so duplicates collapse, and adds
     * one "in" condition on the given field path. With a null or empty collection q is returned
     * unchanged.
     */
    private QFilter setIds(DynamicObjectCollection multiParam, QFilter q, String multiParamIdName) {
        Set<Object> idContainer = new HashSet<>(16);
        if (!(multiParam == null) && !(multiParam.size() == 0)) {
            for (DynamicObject storageOrg : multiParam) {
                idContainer.add(storageOrg.getPkValue());
            }
            q = (multiParam != null ? q.and(multiParamIdName, "in", idContainer) : q);
        }
        return q;
    }

    @Override
    public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
        Set<String> allKeyCols = new HashSet<>(16);
        Set<String> allKeyColsA = ReportUtil.filterBigtableCols(ctx.getReportConf(),
                colConf -> "A".equals(colConf.getCalType()));
        // The type A, B and C columns are merged only to check that a data source configuration
        // exists at all.
        if (allKeyColsA != null && allKeyColsA.size() > 0) {
            allKeyCols.addAll(allKeyColsA);
        }
        Set<String> allKeyColsB = ReportUtil.filterBigtableCols(ctx.getReportConf(),
                colConf -> "B".equals(colConf.getCalType()));
        if (allKeyColsB != null && allKeyColsB.size() > 0) {
            allKeyCols.addAll(allKeyColsB);
        }
        Set<String> allKeyColsC = ReportUtil.filterBigtableCols(ctx.getReportConf(),
                colConf -> "C".equals(colConf.getCalType()));
        if (allKeyColsC != null && allKeyColsC.size() > 0) {
            allKeyCols.addAll(allKeyColsC);
        }
        // 如果allKeyCols有值，则说明存在数据源配置，数据源配置必须有key为yearshow的配置
        if (!allKeyCols.isEmpty() && !allKeyCols.contains("yearshow")) {
            // The check runs before the parameter check. A configuration that has columns but
            // lacks the yearshow key fails even when no query parameter is present.
            throw new KDBizException(ResManager.loadKDString("报表配置出现异常，请到：供应链云>>业务设置>>报表配置菜单下面检查“报表数据源配置”，“报表字段映射配置”是否正确。", "StockDetailRptResourceCfg_0", "fi-cal-report"));
        }
        List<SrcBlockConf> result = new ArrayList<>();

        // Without parameters the method returns before setSrcBlockConf, so the configured blocks
        // are left unchanged.
        if (stockDetailParam == null) {
            return;
        }
        //如果展开明细，必须保证明细数据块存在
        boolean showdetailUnBlockCol = false;
        // This flag chooses between the two balance sources. When true only cal_bal blocks are
        // built, and when false only cal_balance and cal_balance_subentity blocks.
        boolean isNewBalance = stockDetailParam.getIsNewBalance();
        for (SrcBlockConf blockConf : blockCollector) {
            String tableName = blockConf.getSrcEntity();
            Set<Long> materialIdContainer = stockDetailParam.getMaterialIdContainer();
            List<Integer> periodNumber = stockDetailParam.getPeriodNumber();
            // Each entity case either adds blocks to result or breaks without adding. Blocks that
            // are never added are dropped when result replaces the configuration.
            switch (tableName) {
                case "cal_costrecord":
                case "cal_costrecord_subentity":
                    // The cost record case builds a new block instead of reusing blockConf.
                    // blockConf still receives the filter and the extra column mappings, and the
                    // new block copies them from it.
                    SrcBlockConf costRecordblockConf = new SrcBlockConf();
                    QFilter costRecord_Filter = null;
                    // Exactly one of the two cost record entities is active for a query. The
                    // sub-entity with detail on, or the main entity with detail off. Seeing the
                    // sub-entity also records that the detail block exists, which is checked after
                    // the loop.
                    if ("cal_costrecord_subentity".equals(tableName)) {
                        if (stockDetailParam.isShowDetail()) {
                            costRecordblockConf.setEnbale(true);
                            costRecord_Filter = this.commonFilter(tableName, materialIdContainer, null);
                            showdetailUnBlockCol = true;
                        } else {
                            costRecordblockConf.setEnbale(false);
                        }
                    } else if ("cal_costrecord".equals(tableName)) {
                        if (stockDetailParam.isShowDetail()) {
                            costRecordblockConf.setEnbale(false);
                        } else {
                            costRecordblockConf.setEnbale(true);
                            costRecord_Filter = this.commonFilter(tableName, materialIdContainer, null);
                        }
                    }
                    // A disabled variant has no filter. Breaking here leaves it out of the result,
                    // so it is dropped from the report.
                    if (costRecord_Filter == null) {
                        break;
                    }
                    costRecordblockConf.setDataFs(costRecord_Filter);
                    blockConf.setDataFs(costRecord_Filter);

                    costRecordblockConf.setAllowNotMatch(true);
                    //必选字段
                    Map<String, String> srcColMap = blockConf.getRepoColSrcColMap();
                    // These mappings pair a report column with a source column, and they are
                    // registered for both the short and the full path maps. entryid and billid
                    // feed the sort keys, and the tar* columns are fetched because
                    // handleBigtableCols adds them to the column filter.
                    srcColMap.put("entryid", "entryid");
                    blockConf.setRepoColSrcColMap(srcColMap);
                    Map<String, String> repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
                    repoColFullSrcColMap.put("entryid", "entry.id");
                    blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);

                    srcColMap = blockConf.getRepoColSrcColMap();
                    srcColMap.put("tartranstype", "transtype");
                    blockConf.setRepoColSrcColMap(srcColMap);
                    repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
                    repoColFullSrcColMap.put("tartranstype", "transtype");
                    blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);

                    srcColMap = blockConf.getRepoColSrcColMap();
                    srcColMap.put("tarbiztype", "biztype");
                    blockConf.setRepoColSrcColMap(srcColMap);
                    repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
                    repoColFullSrcColMap.put("tarbiztype", "biztype");
                    blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);

                    srcColMap = blockConf.getRepoColSrcColMap();
                    srcColMap.put("tarbizentityobject", "bizentityobject");
                    blockConf.setRepoColSrcColMap(srcColMap);
                    repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
                    repoColFullSrcColMap.put("tarbizentityobject", "bizentityobject");
                    blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);

                    srcColMap = blockConf.getRepoColSrcColMap();
                    srcColMap.put("billid", "billid");
                    blockConf.setRepoColSrcColMap(srcColMap);
                    repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
                    repoColFullSrcColMap.put("billid", "id");
                    blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);

                    // The copy is taken after the mappings above were added, so the new block also
                    // maps entryid, billid and the three tar* columns.
                    costRecordblockConf.setDefVals(blockConf.getDefVals());
                    costRecordblockConf.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
                    costRecordblockConf.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
                    costRecordblockConf.setSrcEntity(blockConf.getSrcEntity());
                    costRecordblockConf.setType(blockConf.getType());
                    // The transform is added only when the block exposes a non-null transform
                    // list.
                    List<IDataXTransform> costRecordTransform = costRecordblockConf.getDataTransform();
                    if (costRecordTransform != null) {
                        costRecordTransform.add(new CostRecordTransform(ctx, stockDetailParam, periodSumGroup));
                    }

                    costRecordblockConf.setAllowNotMatch(true);
                    result.add(costRecordblockConf);
                    //期初之前调拨单的收入、发出数据块
                    boolean mulbeginconoutnoindata = stockDetailParam.isMulbeginconoutnoindata();
                    String mulnojoinsumrange = stockDetailParam.getMulnojoinsumrange();
                    // The two blocks for transfers before the start date are built only when the
                    // option flag is on and the range text contains A or B. For example "AB" gives
                    // transtype in {A, B}, and "A" gives {A}.
                    if (StringUtils.isNotEmpty(mulnojoinsumrange) && mulbeginconoutnoindata &&
                            (mulnojoinsumrange.contains("A") || mulnojoinsumrange.contains("B"))) {
                        Set<String> transtypeSet = new HashSet<>(16);
                        if (mulnojoinsumrange.contains("A")) {
                            transtypeSet.add("A");
                        }
                        if (mulnojoinsumrange.contains("B")) {
                            transtypeSet.add("B");
                        }
                        //收入
                        SrcBlockConf beginInblockConf = new SrcBlockConf();
                        beginInblockConf.setDefVals(blockConf.getDefVals());
                        beginInblockConf.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
                        beginInblockConf.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
                        beginInblockConf.setSrcEntity(blockConf.getSrcEntity());
                        beginInblockConf.setType(blockConf.getType());
                        // Unlike the period blocks, this filter takes every posted, non-split,
                        // non-opening record booked before the end-start date. It is built without
                        // commonFilter, so it carries its own account, org and material
                        // conditions.
                        QFilter commonBeginInFilter = new QFilter("bookdate", QCP.less_than, stockDetailParam.getFilter_endStartDate());
                        commonBeginInFilter.and("issplitcreate", QCP.equals, false);
                        commonBeginInFilter.and("isinitbill", QCP.equals, false);
                        commonBeginInFilter.and("billstatus", QCP.equals, "C");
                        Set<String> bizbillstrSet = new HashSet<>(16);
                        bizbillstrSet.add("im_transdirbill");
                        bizbillstrSet.add("im_transoutbill");
                        bizbillstrSet.add("im_transinbill");
                        // Only records from the three transfer bill entities are taken, and this
                        // block keeps just the IN direction. The matching OUT block below uses the
                        // same entity set.
                        commonBeginInFilter.and("bizentityobject", "in", bizbillstrSet);
                        commonBeginInFilter.and("calbilltype", QCP.equals, "IN");
                        Set<Long> mulnosumbiztypeIdSet = stockDetailParam.getMulnosumbiztypeIdSet();
                        if (mulnosumbiztypeIdSet != null && mulnosumbiztypeIdSet.size() > 0) {
                            commonBeginInFilter.and("biztype", "in", mulnosumbiztypeIdSet);
                        }
                        // The account and org ids come straight from the parameter here, not from
                        // the cost account rows that commonFilter reads.
                        commonBeginInFilter.and("costaccount", "in", stockDetailParam.getCostaccountIdSet());
                        commonBeginInFilter.and("calorg", "in", stockDetailParam.getCalorgIdSet());
                        Set<Long> materialIds = stockDetailParam.getMaterialIdContainer();
                        if (materialIds != null && materialIds.size() != 0) {
                            commonBeginInFilter.and("entry.material", QCP.in, stockDetailParam.getMaterialIdContainer());
                        }
                        if (!transtypeSet.isEmpty()) {
                            commonBeginInFilter.and("transtype", QCP.in, transtypeSet);
                        }
                        // The shared dimension conditions are applied to the pre-period filter as
                        // well, through the cost record field paths, so it follows the same
                        // warehouse, lot and similar selections as the period blocks.
                        this.getCommonFix(commonBeginInFilter, COSTRECORDPARAM);
                        beginInblockConf.setDataFs(commonBeginInFilter);
                        List<IDataXTransform> dataXTransformsBeginIn = beginInblockConf.getDataTransform();
                        if (dataXTransformsBeginIn != null) {
                            dataXTransformsBeginIn.add(new BeginInObjectNameNoinDataxTransform());
                        }
                        beginInblockConf.setAllowNotMatch(true);
                        result.add(beginInblockConf);

                        //发出
                        SrcBlockConf beginOutblockConf = new SrcBlockConf();
                        beginOutblockConf.setDefVals(blockConf.getDefVals());
                        beginOutblockConf.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
                        beginOutblockConf.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
                        beginOutblockConf.setSrcEntity(blockConf.getSrcEntity());
                        beginOutblockConf.setType(blockConf.getType());
                        QFilter commonBeginOutFilter = new QFilter("bookdate", QCP.less_than, stockDetailParam.getFilter_endStartDate());
                        commonBeginOutFilter.and("issplitcreate", QCP.equals, false);
                        commonBeginOutFilter.and("isinitbill", QCP.equals, false);
                        commonBeginOutFilter.and("billstatus", QCP.equals, "C");
                        bizbillstrSet.add("im_transdirbill");
                        bizbillstrSet.add("im_transoutbill");
                        bizbillstrSet.add("im_transinbill");
                        commonBeginOutFilter.and("bizentityobject", "in", bizbillstrSet);
                        commonBeginOutFilter.and("calbilltype", QCP.equals, "OUT");
                        if (mulnosumbiztypeIdSet != null && mulnosumbiztypeIdSet.size() > 0) {
                            commonBeginOutFilter.and("biztype", "in", mulnosumbiztypeIdSet);
                        }
                        commonBeginOutFilter.and("costaccount", "in", stockDetailParam.getCostaccountIdSet());
                        commonBeginOutFilter.and("calorg", "in", stockDetailParam.getCalorgIdSet());
                        if (materialIds != null && materialIds.size() != 0) {
                            commonBeginOutFilter.and("entry.material", QCP.in, stockDetailParam.getMaterialIdContainer());
                        }
                        if (!transtypeSet.isEmpty()) {
                            commonBeginOutFilter.and("transtype", QCP.in, transtypeSet);
                        }
                        this.getCommonFix(commonBeginOutFilter, COSTRECORDPARAM);
                        beginOutblockConf.setDataFs(commonBeginOutFilter);
                        List<IDataXTransform> dataXTransformsBeginOut = beginOutblockConf.getDataTransform();
                        if (dataXTransformsBeginOut != null) {
                            dataXTransformsBeginOut.add(new BeginOutObjectNameNoinDataxTransform());
                        }
                        beginOutblockConf.setAllowNotMatch(true);
                        result.add(beginOutblockConf);
                    }

                    break;
                case "cal_costadjustbill":
                case "cal_costadjust_subentity":
                    // Cost adjustment bills are enabled or disabled on the configured block
                    // itself, which is then added as is. Exactly one of the two entity variants is
                    // kept, depending on detail mode.
                    QFilter costAdjust_Filter = null;
                    if ("cal_costadjust_subentity".equals(tableName)) {
                        if (stockDetailParam.isShowDetail()) {
                            blockConf.setEnbale(true);
                            costAdjust_Filter = this.commonFilter(tableName, materialIdContainer, null);

                        } else {
                            blockConf.setEnbale(false);
                        }
                    } else if ("cal_costadjustbill".equals(tableName)) {
                        if (stockDetailParam.isShowDetail()) {
                            blockConf.setEnbale(false);
                        } else {
                            blockConf.setEnbale(true);
                            costAdjust_Filter = this.commonFilter(tableName, materialIdContainer, null);
                        }
                    }

                    if (costAdjust_Filter == null) {
                        break;
                    }
                    blockConf.setDataFs(costAdjust_Filter);

                    //必选字段
                    blockConf.setAllowNotMatch(true);
                    srcColMap = blockConf.getRepoColSrcColMap();
                    srcColMap.put("entryid", "entryid");
                    blockConf.setRepoColSrcColMap(srcColMap);
                    repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
                    // Adjustment bill entries are under entryentity, so entryid maps to
                    // entryentity.id, unlike entry.id for cost records.
                    repoColFullSrcColMap.put("entryid", "entryentity.id");
                    blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);

                    srcColMap = blockConf.getRepoColSrcColMap();
                    srcColMap.put("billid", "billid");
                    blockConf.setRepoColSrcColMap(srcColMap);
                    repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
                    repoColFullSrcColMap.put("billid", "id");
                    blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);


                    List<IDataXTransform> costAdjustTransform = blockConf.getDataTransform();
                    if (costAdjustTransform != null) {
                        costAdjustTransform.add(new CostAdjustTransform(this.getLocale_costAdjustName(), periodSumGroup));
                    }
                    result.add(blockConf);
                    break;
                case "cal_stdcostdiffbill":
                    QFilter std_Filter = null;
                    Map<String, Object> std_defVals = blockConf.getDefVals();
                    // The variant is chosen by the block's default bizentityobject value, which is
                    // stored with surrounding double quotes. A missing value becomes an empty
                    // string, matches neither literal, and the block is dropped.
                    String std_bizObject = std_defVals.get("bizentityobject") == null ? "" : (String) std_defVals.get("bizentityobject");
                    if ("\"cal_costadjust_subentity_detail\"".equals(std_bizObject)) {
                        if (stockDetailParam.isShowDetail()) {
                            blockConf.setEnbale(true);
                            std_Filter = this.commonFilter(tableName, materialIdContainer, null);

                        } else {
                            blockConf.setEnbale(false);
                        }
                    } else if ("\"cal_costadjust_subentity\"".equals(std_bizObject)) {
                        if (stockDetailParam.isShowDetail()) {
                            blockConf.setEnbale(false);
                        } else {
                            blockConf.setEnbale(true);
                            std_Filter = this.commonFilter(tableName, materialIdContainer, null);
                        }
                    }

                    if (std_Filter == null) {
                        break;
                    }

                    blockConf.setDataFs(std_Filter);
                    //必选字段
                    blockConf.setAllowNotMatch(true);
                    srcColMap = blockConf.getRepoColSrcColMap();
                    srcColMap.put("entryid", "entryid");
                    blockConf.setRepoColSrcColMap(srcColMap);
                    repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
                    repoColFullSrcColMap.put("entryid", "entryentity.id");
                    blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);

                    srcColMap = blockConf.getRepoColSrcColMap();
                    srcColMap.put("billid", "billid");
                    blockConf.setRepoColSrcColMap(srcColMap);
                    repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
                    repoColFullSrcColMap.put("billid", "id");
                    blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);



                    List<IDataXTransform> costDiff = blockConf.getDataTransform();
                    if (costDiff != null) {
                        costDiff.add(new CostDiffTransform(this.getLocale_stdDiffName(), periodSumGroup, stockDetailParam));
                    }
                    result.add(blockConf);

                    break;
                case "cal_balance":
                case "cal_balance_subentity":
                    // With the new balance model the old balance blocks are skipped entirely, and
                    // no replacement is added for them.
                    if (isNewBalance) {
                        break;
                    }
                    // One block is built per queried period, each filtered and transformed for
                    // that period. For periods [5, 6], two blocks are added, each with a
                    // CalBalanceTransform for its own period.
                    for (Integer period : periodNumber) {//循环期间，在结果集设置时区分
                        SrcBlockConf curBalance = new SrcBlockConf();
                        curBalance.setDefVals(blockConf.getDefVals());
                        curBalance.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
                        curBalance.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
                        curBalance.setSrcEntity(blockConf.getSrcEntity());
                        curBalance.setType(blockConf.getType());

                        curBalance.setAllowNotMatch(true);
                        QFilter calBalance_Filter = null;
                        if ("cal_balance_subentity".equals(tableName)) {
                            if (stockDetailParam.isShowDetail()) {
                                curBalance.setEnbale(true);
                                calBalance_Filter = this.commonFilter(tableName, materialIdContainer, period);

                            } else {
                                curBalance.setEnbale(false);
                            }
                        } else if ("cal_balance".equals(tableName)) {
                            if (stockDetailParam.isShowDetail()) {
                                curBalance.setEnbale(false);
                            } else {
                                curBalance.setEnbale(true);
                                calBalance_Filter = this.commonFilter(tableName, materialIdContainer, period);
                            }
                        }

                        // The disabled detail or summary variant adds nothing for this period. The
                        // loop moves on to the next period.
                        if (calBalance_Filter == null) {
                            continue;
                        }

                        curBalance.setDataFs(calBalance_Filter);

                        List<IDataXTransform> calBalanceTransform = curBalance.getDataTransform();
                        if (calBalanceTransform != null) {
                            calBalanceTransform.add(new CalBalanceTransform(period, periodSumGroup, stockDetailParam, ctx));
                        }
                        result.add(curBalance);
                    }

                    break;
                case "cal_bal":
                    // The new balance source is used only when isNewBalance is true. Its blocks
                    // are always enabled with no detail switch, one per period.
                    if (!isNewBalance) {
                        break;
                    }
                    for (Integer period : periodNumber) {//循环期间，在结果集设置时区分
                        SrcBlockConf curBal = new SrcBlockConf();
                        curBal.setDefVals(blockConf.getDefVals());
                        curBal.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
                        curBal.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
                        curBal.setSrcEntity(blockConf.getSrcEntity());
                        curBal.setType(blockConf.getType());

                        curBal.setAllowNotMatch(true);
                        QFilter calBal_Filter = this.commonFilter(tableName, materialIdContainer, period);

                        curBal.setDataFs(calBal_Filter);

                        // This adds a source mapping for every balance-model dimension that no
                        // report column already uses. NewReportDataHelper does the work, not the
                        // static method of the same name in this class.
                        NewReportDataHelper.addNewBalDimCols(ctx, curBal, stockDetailParam);

                        List<IDataXTransform> calBalTransform = curBal.getDataTransform();
                        if (calBalTransform != null) {
                            calBalTransform.add(new CalBalTransform(period, periodSumGroup));
                        }
                        result.add(curBal);
                    }

                    break;
                // initbalance
                case "cal_initbill":
                    QFilter initbalance_Filter = null;
                    Map<String, Object> defVals = blockConf.getDefVals();
                    // Like the difference bills, the variant depends on the quoted default
                    // bizentityobject. A quoted empty string counts as summary. A missing value
                    // becomes an unquoted empty string, so that block is dropped.
                    String bizObject = defVals.get("bizentityobject") == null ? "" : (String) defVals.get("bizentityobject");
                    if ("\"initbalancedetail\"".equals(bizObject)) {
                        if (stockDetailParam.isShowDetail()) {
                            blockConf.setEnbale(true);
                            initbalance_Filter = this.commonFilter(tableName, materialIdContainer, null);

                        } else {
                            blockConf.setEnbale(false);
                        }
                    } else if ("\"initbalance\"".equals(bizObject) || "\"\"".equals(bizObject)) {
                        if (stockDetailParam.isShowDetail()) {
                            blockConf.setEnbale(false);
                        } else {
                            blockConf.setEnbale(true);
                            initbalance_Filter = this.commonFilter(tableName, materialIdContainer, null);
                        }
                    }
                    if (initbalance_Filter == null) {
                        break;
                    }
                    blockConf.setDataFs(initbalance_Filter);
                    blockConf.setAllowNotMatch(true);
                    List<IDataXTransform> calBalanceTransform = blockConf.getDataTransform();
                    if (calBalanceTransform != null) {
                        calBalanceTransform.add(new InitBalanceTransform(periodSumGroup));
                    }
                    result.add(blockConf);
                    break;

                default:

                    break;
            }
        }

        // A detail query needs a cal_costrecord_subentity block. Without one the flag is still
        // false after the loop, and the query fails here with a configuration message.
        if (stockDetailParam.isShowDetail() && !showdetailUnBlockCol) {
            throw new KDBizException(ResManager.loadKDString("开启“按分项结转明细查看报表”查询报表时由于报表数据源配置中缺失部分数据块请重新配置。",
                    "StockGatherSumReportHandle_0", "fi-cal-report"));
        }
        // Only the blocks collected in result remain. Disabled variants, blocks for an unknown
        // entity and the unused balance model are all dropped.
        ctx.getReportConf().setSrcBlockConf(result);

    }

    /**
     * Finds the balance-model dimensions that no type A, B or C column uses, and maps each to a
     * source column of the same name on the given block. For dims {lot, dim1, dim2} with lot
     * already a type A column, dim1 and dim2 are mapped and returned.
     */
    public static Set<String> addNewBalDimCols(ReportDataCtx ctx, SrcBlockConf blockConf) {
        Set<String> otherBalDims = new HashSet<>(16);
        Set<String> newBalDimFields = CalBalanceModelHelper.getDimField();
        Set<String> allKeyColsA = ReportUtil.filterBigtableCols(ctx.getReportConf(),
                colConf -> "A".equals(colConf.getCalType()));
        Set<String> allKeyColsB = ReportUtil.filterBigtableCols(ctx.getReportConf(),
                colConf -> "B".equals(colConf.getCalType()));
        Set<String> allKeyColsC = ReportUtil.filterBigtableCols(ctx.getReportConf(),
                colConf -> "C".equals(colConf.getCalType()));

        for (String dim : newBalDimFields) {
            if (!allKeyColsA.contains(dim) && !allKeyColsB.contains(dim) && !allKeyColsC.contains(dim)) {
                otherBalDims.add(dim);
            }
        }

        Map<String, String> srcColMap = blockConf.getRepoColSrcColMap();
        Map<String, String> repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();

        if (!otherBalDims.isEmpty()) {
            for (String dim : otherBalDims) {
                srcColMap.put(dim, dim);
                repoColFullSrcColMap.put(dim, dim);
            }
        }

        blockConf.setRepoColSrcColMap(srcColMap);
        blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);
        return otherBalDims;

    }


    @Override
    public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        // The transforms run in the order they are added. Period rows are first merged per
        // material and month, then totals are combined per material and year, and finally the
        // period total rows are summed per org, account, year and period.
        transCollector.add(new CombinePeriodTransform(calBalanceGroup, this.getCalperiodEndOrderByField(), ctx));
        transCollector.add(new CombineTotalTransform(periodEndGroup, ctx));
        transCollector.add(new PeriodTotalSumTransform(periodSumGroup, stockDetailParam, ctx, "new"));
    }

    @Override
    public void handleBigtableCols(Set<String> repoColFilter, ReportDataCtx ctx) {

        //辅助字段加入
        for (String[] part : engageFields) {
            for (String engageField : part) {
                repoColFilter.add(engageField);
            }
        }
        repoColFilter.add("tartranstype");
        repoColFilter.add("tarbiztype");
        repoColFilter.add("tarbizentityobject");
        repoColFilter.addAll(stockDetailParam.getOtherBalDims());
    }

    @Override
    public void beforeGroupData(ReportDataCtx ctx) {
        ctx.setGroupPlans(null);//清除分组计划
    }

    @Override
    public void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        // The material group is added before it is covered by the next transform, so the covering
        // transform can rely on the group column being present.
        transCollector.add(new AddMaterialGroupTransform(ctx, stockDetailParam));
        //物料分组覆盖
        transCollector.add(new MaterialGroupCoverTransform(ctx, stockDetailParam));
        // 后台字段中不用于排序和计算的字段在最终数据中删除
        List<String> waitForDelete = new ArrayList<>(Arrays.asList(engageFields[2]));
        // A background field is deleted from the final data unless the current sort order or the
        // keep list names it. Adding a field to an order array or to backGroundKeepField therefore
        // keeps it out of the deletion list.
        List<String> waitForOrder = new ArrayList<>(Arrays.asList(getOrder(stockDetailParam)));
        List<String> waitForCalculate = new ArrayList<>(Arrays.asList(engageFields[1]));
        waitForDelete.removeAll(waitForOrder);
        waitForDelete.removeAll(waitForCalculate);
        transCollector.add(new FinalDataTransform(stockDetailParam, waitForDelete));
    }

    @Override
    public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
        // The final order uses the same getOrder choice as the deletion list above, so every sort
        // key survives until this transform.
        transCollector.add(new FinalDataOrderTansform(this.getOrder(stockDetailParam)));
        // The period column is passed to ToCharFieldDataTransform after the ordering transform is
        // added.
        transCollector.add(new ToCharFieldDataTransform("period"));
        stockDetailParam.closeMaterialCategory();
    }


    @Override
    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
        //存储最终带格式的列
        List<AbstractReportColumn> reslutcols = new ArrayList<>(cols.size());
        List<AbstractReportColumn> periodbegincols = new ArrayList<>();
        List<AbstractReportColumn> periodincols = new ArrayList<>();
        List<AbstractReportColumn> periodOutcols = new ArrayList<>();
        List<AbstractReportColumn> periodEndcols = new ArrayList<>();
        //辅助列
        Set<String> shouldDelete = new HashSet<>(16);
        shouldDelete.addAll(Arrays.asList(helpOrderField));
        Set<String> backGroundKeepField = new HashSet<>(Arrays.asList(StockDetailRptResourceCfg.backGroundKeepField));
        boolean noShowZero = stockDetailParam.isNoShowZero();

        for (AbstractReportColumn col : cols) {
            ReportColumn reportCol = (ReportColumn) col;
            String fieldKey = reportCol.getFieldKey();
            // The match is a substring test tried in this order. For example periodinqty and
            // periodinamountbak both go under the in group. The amount columns in these groups
            // hide zero values, and noShowZero controls whether zero decimal places are shown.
            if (fieldKey.contains("periodin")) {
                reportCol.setZeroShow(false);
                reportCol.setNoDisplayScaleZero(noShowZero);
                periodincols.add(col);
            } else if (fieldKey.contains("periodout")) {
                reportCol.setZeroShow(false);
                reportCol.setNoDisplayScaleZero(noShowZero);
                periodOutcols.add(col);
            } else if (fieldKey.contains("periodend")) {
                reportCol.setZeroShow(false);
                reportCol.setNoDisplayScaleZero(noShowZero);
                periodEndcols.add(col);
            } else {
                // Keep fields stay in the column list but are hidden, so their data is still
                // delivered. Sort helper fields are dropped from the result. Every other column is
                // kept visible in its original order.
                if (backGroundKeepField.contains(fieldKey)) {
                    ((ReportColumn) col).setHide(true);
                    reslutcols.add(col);
                } else {
                    if (!shouldDelete.contains(fieldKey)) {
                        reslutcols.add(col);
                    }
                }
            }

        }

        // 期初结存
        ReportColumnGroup begingroupCol = new ReportColumnGroup();
        begingroupCol.setCaption(locale_periodBegin);
        begingroupCol.setFieldKey("periodbegin");
        // Each group column is also appended to the caller's input list, so after this method that
        // list holds the original columns plus the four groups.
        cols.add(begingroupCol);
        for (AbstractReportColumn beginCol : periodbegincols) {
            begingroupCol.getChildren().add(beginCol);
        }
        reslutcols.add(begingroupCol);

        //本期收入
        ReportColumnGroup ingroupCol = new ReportColumnGroup();
        ingroupCol.setCaption(locale_periodIn);
        ingroupCol.setFieldKey("periodin");
        cols.add(ingroupCol);
        for (AbstractReportColumn inCol : periodincols) {
            ingroupCol.getChildren().add(inCol);
        }
        reslutcols.add(ingroupCol);
        // 本期发出
        ReportColumnGroup outgroupCol = new ReportColumnGroup();
        outgroupCol.setCaption(locale_periodOut);
        outgroupCol.setFieldKey("periodout");
        cols.add(outgroupCol);
        for (AbstractReportColumn outCol : periodOutcols) {
            outgroupCol.getChildren().add(outCol);
        }
        reslutcols.add(outgroupCol);
        // 期末结存
        ReportColumnGroup endgroupCol = new ReportColumnGroup();
        endgroupCol.setCaption(locale_periodEnd);
        endgroupCol.setFieldKey("periodend");
        cols.add(endgroupCol);
        for (AbstractReportColumn endCol : periodEndcols) {
            endgroupCol.getChildren().add(endCol);
        }
        reslutcols.add(endgroupCol);

        // The order is the ungrouped columns as they arrived, followed by the begin, in, out and
        // end groups.
        return reslutcols;
    }

    /**
     * Adds owner conditions only when an owner type is given. Cost records read the owner fields
     * under entry., cost adjustment paths under entryentity., and any other entity name uses no
     * prefix. With owners selected, an "in" on their primary keys is added too, and a null owner
     * list restricts only the type.
     */
    public static void getOwnerFilterNew(QFilter q, String filter_ownertype, DynamicObjectCollection filter_owner, String entityName) {
        if (StringUtils.isEmpty(filter_ownertype)) {
            return;
        } else {
            String entry = "";
            if ("cal_costrecord".equals(entityName)) {
                entry = "entry.";
            } else if ("cal_costadjustbill".equals(entityName)) {
                entry = "entryentity.";
            }
            q.and(entry + "ownertype", QCP.equals, filter_ownertype);
            if (filter_owner != null) {
                Set<Object> set = new HashSet<>(8);
                for (DynamicObject info : filter_owner) {
                    set.add(info.getPkValue());
                }
                q.and(entry + "owner", QCP.in, set);
            }
        }

    }


    /**
     * Chooses the sort keys for CombinePeriodTransform from three inputs: whether the account
     * types are exactly {D}, whether the order type is "A", and detail mode. For example {D}, "A"
     * and detail on give standardCost_TYPE_BizFirst_OneOrder_detail. Any order type other than
     * "A", null included, selects the audit-first lists.
     */
    private String[] getCalperiodEndOrderByField() {
        Set<String> accountTypeContainer = stockDetailParam.getAccountTypeContainer();
        String orderType = stockDetailParam.getOrderType();
        boolean showDetail = stockDetailParam.isShowDetail();
        if (accountTypeContainer.size() == 1 && accountTypeContainer.contains("D")) {
            if ("A".equals(orderType)) {
                String[] order = standardCost_TYPE_BizFirst_OneOrder;
                if (showDetail) {
                    order = standardCost_TYPE_BizFirst_OneOrder_detail;
                }
                logger.info(orderType + "--------------------bookdate+audittime+" + accountTypeContainer);
                return order;
            } else {
                String[] order = standardCost_TYPE_AuditFirst_OneOrder;
                if (showDetail) {
                    order = standardCost_TYPE_AuditFirst_OneOrder_detail;
                }
                logger.info(orderType + "--------------------audittime+bookdate+" + accountTypeContainer);
                return order;
            }
        } else {
            if ("A".equals(orderType)) {
                String[] order = standardCost_BizFirst_OneOrder;
                if (showDetail) {
                    order = standardCost_BizFirst_OneOrder_detail;
                }
                logger.info(orderType + "--------------------bookdate+audittime");
                return order;
            } else {
                String[] order = standardCost_AuditFirst_OneOrder;
                if (showDetail) {
                    order = standardCost_AuditFirst_OneOrder_detail;
                }
                logger.info(orderType + "--------------------audittime+bookdate");
                return order;

            }
        }

    }

    /**
     * Picks one of the static sort key lists from the top-sum-row option, whether the account
     * types are exactly {D}, whether the order type is "A", and detail mode. For example,
     * top-sum-row off with types {"A", "D"}, order type "A" and detail off gives
     * standardCost_BizFirst. transFormAfterGroup and transformResult both call it, so they agree
     * on the keys.
     */
    private String[] getOrder(StockDetailRptParam param) {
        Set<String> accountTypeContainer = param.getAccountTypeContainer();
        String orderType = param.getOrderType();
        boolean printAll = false;
        boolean topSumRow = param.isTopsumrow();
        boolean showDetail = param.isShowDetail();
        String[] orderFields;
        if (topSumRow) {
            // The only-D lists are used only for a single-element set holding D. Any other set,
            // including one that holds D among others, takes the general lists.
            if (accountTypeContainer.size() == 1 && accountTypeContainer.contains("D")) {// 只有标准成本
                if ("A".equals(orderType)) { //业务优先
                    logger.info("------------------" + orderType + "--bookdate-audittime");

                    if (printAll) {
                        if (showDetail) {
                            orderFields = top_standardCostOne_TYPE_BizFirst_Print_detail;
                        } else {
                            orderFields = top_standardCostOne_TYPE_BizFirst_Print;
                        }
                    } else {
                        if (showDetail) {
                            orderFields = top_standardCostOne_TYPE_BizFirst_detail;
                        } else {
                            orderFields = top_standardCostOne_TYPE_BizFirst;
                        }
                    }
                } else { // 审核优先
                    logger.info("------------------" + orderType + "--audittime-bookdate");
                    if (printAll) {
                        if (showDetail) {
                            orderFields = top_standardCostOne_TYPE_AuditFirst_Print_detail;
                        } else {
                            orderFields = top_standardCostOne_TYPE_AuditFirst_Print;
                        }
                    } else {
                        if (showDetail) {
                            orderFields = top_standardCostOne_TYPE_AuditFirst_detail;
                        } else {
                            orderFields = top_standardCostOne_TYPE_AuditFirst;
                        }
                    }
                }

            } else {
                if ("A".equals(orderType)) { //业务优先
                    logger.info("------------------" + orderType + "--bookdate-audittime");
                    if (printAll) {
                        if (showDetail) {
                            orderFields = top_standardCost_BizFirst_Print_detail;
                        } else {
                            orderFields = top_standardCost_BizFirst_Print;
                        }
                    } else {
                        if (showDetail) {
                            orderFields = top_standardCost_BizFirst_detail;
                        } else {
                            orderFields = top_standardCost_BizFirst;
                        }
                    }
                } else { // 审核优先
                    logger.info("------------------" + orderType + "--audittime-bookdate");
                    if (printAll) {
                        if (showDetail) {
                            orderFields = top_standardCost_AuditFirst_Print_detail;
                        } else {
                            orderFields = top_standardCost_AuditFirst_Print;
                        }
                    } else {
                        if (showDetail) {
                            orderFields = top_standardCost_AuditFirst_detail;
                        } else {
                            orderFields = top_standardCost_AuditFirst;
                        }
                    }
                }
            }
        } else {
            // Without the top-sum-row option the same selection applies to the lists whose
            // priorityorder has no " desc" suffix. priorityorder then sorts ascending instead of
            // descending.
            if (accountTypeContainer.size() == 1 && accountTypeContainer.contains("D")) {// 只有标准成本
                if ("A".equals(orderType)) { //业务优先
                    logger.info("------------------" + orderType + "--bookdate-audittime");

                    if (printAll) {
                        if (showDetail) {
                            orderFields = standardCostOne_TYPE_BizFirst_Print_detail;
                        } else {
                            orderFields = standardCostOne_TYPE_BizFirst_Print;
                        }
                    } else {
                        if (showDetail) {
                            orderFields = standardCostOne_TYPE_BizFirst_detail;
                        } else {
                            orderFields = standardCostOne_TYPE_BizFirst;
                        }
                    }
                } else { // 审核优先
                    logger.info("------------------" + orderType + "--audittime-bookdate");
                    if (printAll) {
                        if (showDetail) {
                            orderFields = standardCostOne_TYPE_AuditFirst_Print_detail;
                        } else {
                            orderFields = standardCostOne_TYPE_AuditFirst_Print;
                        }
                    } else {
                        if (showDetail) {
                            orderFields = standardCostOne_TYPE_AuditFirst_detail;
                        } else {
                            orderFields = standardCostOne_TYPE_AuditFirst;
                        }
                    }
                }

            } else {
                if ("A".equals(orderType)) { //业务优先
                    logger.info("------------------" + orderType + "--bookdate-audittime");
                    if (printAll) {
                        if (showDetail) {
                            orderFields = standardCost_BizFirst_Print_detail;
                        } else {
                            orderFields = standardCost_BizFirst_Print;
                        }
                    } else {
                        if (showDetail) {
                            orderFields = standardCost_BizFirst_detail;
                        } else {
                            orderFields = standardCost_BizFirst;
                        }
                    }
                } else { // 审核优先
                    logger.info("------------------" + orderType + "--audittime-bookdate");
                    if (printAll) {
                        if (showDetail) {
                            orderFields = standardCost_AuditFirst_Print_detail;
                        } else {
                            orderFields = standardCost_AuditFirst_Print;
                        }
                    } else {
                        if (showDetail) {
                            orderFields = standardCost_AuditFirst_detail;
                        } else {
                            orderFields = standardCost_AuditFirst;
                        }
                    }
                }
            }
        }
        // Each branch assigns a list, so one of the static arrays is always returned.
        return orderFields;
    }

}
