package kd.fi.cal.report.newreport.invaccountrpt;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.cal.common.util.DateUtils;
import kd.fi.cal.common.util.ReportUtil;

/**
 * Builds the query param of the inventory account report from its filter panel: costaccount
 * (cal_bd_costaccount, {@code calorg}), mulstorageorg, mulwarehouse, mulmaterial, enddate, isinit,
 * isonlydiff and showdetail. The end date's period and the account's start period come from
 * {@link ReportUtil}.
 */
public final class InvAccountRptHelper {

    private InvAccountRptHelper() {
    }

    public static InvAccountRptParam buildRptParam(IDataModel model) {
        InvAccountRptParam param = new InvAccountRptParam();
        DynamicObject costAccount = (DynamicObject) model.getValue("costaccount");
        // Without a cost account, both ids stay null, beginPeriod stays 0, and no end period is
        // looked up.
        if (costAccount != null) {
            param.costAccountId = costAccount.getLong("id");
            // The dotted key reads the id of the account's calorg reference.
            param.calOrgId = costAccount.getLong("calorg.id");
            param.beginPeriod = ReportUtil.getBeginPeriod(costAccount);
        }
        param.storageOrgIds = ids(model.getValue("mulstorageorg"));
        param.warehouseIds = ids(model.getValue("mulwarehouse"));
        param.materialIds = ids(model.getValue("mulmaterial"));
        Date endDate = (Date) model.getValue("enddate");
        // The panel moves the date to the day's end only in beforeQuery, after this param is
        // built, so the param takes the whole end day itself.
        param.endDate = endDate == null ? null : DateUtils.getDayEndTime(endDate);
        // The period is looked up with the raw panel date, not the day-end value kept on the
        // param.
        DynamicObject period = costAccount == null ? null
            : ReportUtil.getYearPeriodByDate(costAccount.getPkValue(), endDate);
        if (period != null) {
            param.endPeriodId = period.getLong("id");
            // E.g. year 2024, number 3 gives 202403. With no period found, the id stays null and
            // the period 0.
            param.endPeriod = period.getInt("periodyear") * 100 + period.getInt("periodnumber");
        }
        // Each flag is on only for Boolean.TRUE; null leaves it off.
        param.init = Boolean.TRUE.equals(model.getValue("isinit"));
        param.onlyDiff = Boolean.TRUE.equals(model.getValue("isonlydiff"));
        param.showDetail = Boolean.TRUE.equals(model.getValue("showdetail"));
        return param;
    }

    /** The ids held in the rows of a multi base data field; a new set. */
    private static Set<Long> ids(Object rows) {
        Set<Long> ids = new LinkedHashSet<>();
        if (rows instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) rows) {
                // Reads the id column of the row without loading the referenced object. The
                // LinkedHashSet keeps panel order and drops repeats.
                ids.add(row.getLong("fbasedataid_id"));
            }
        }
        return ids;
    }
}
