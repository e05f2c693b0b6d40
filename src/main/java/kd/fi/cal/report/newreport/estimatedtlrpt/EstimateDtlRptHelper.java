package kd.fi.cal.report.newreport.estimatedtlrpt;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;

/**
 * Builds the query param of the estimate detail reports from their filter panel. Reads the panel
 * fields mulcalorg, mulcostaccount, startperiod, endperiod (bd_period: {@code periodyear},
 * {@code periodnumber}, {@code begindate}, {@code enddate}), mulstorageorg, mulwarehouse,
 * mullocation, materialgroupstandard, mulmaterialgroup, mulmaterial, materialto, mulmatcategory,
 * mulsupplier, mulcustomer, customerto, mulbilltype, ownertypehead, the owner field of that type
 * (mulowner, mulsupplierownerfrom, mulcustomerownerfrom) and multracknum. A field the panel does
 * not have is left empty.
 */
public final class EstimateDtlRptHelper {

    private EstimateDtlRptHelper() {
    }

    public static EstimateDtlRptParam buildRptParam(IDataModel model) {
        EstimateDtlRptParam param = new EstimateDtlRptParam();
        readFilter(model, param);
        return param;
    }

    /** Reads the filter fields the estimate detail and summary panels share into the param. */
    public static void readFilter(IDataModel model, EstimateDtlRptParam param) {
        param.calOrgIds = ids(model, "mulcalorg");
        param.costAccountIds = ids(model, "mulcostaccount");
        DynamicObject start = (DynamicObject) value(model, "startperiod");
        if (start != null) {
            param.startPeriodId = start.getLong("id");
            // Year times 100 plus number lets periods compare as plain integers; e.g. 2024 and 1
            // give 202401. Without a start period, the id stays null, the period 0 and the date
            // null.
            param.startPeriod = start.getInt("periodyear") * 100 + start.getInt("periodnumber");
            param.startDate = start.getDate("begindate");
        }
        DynamicObject end = (DynamicObject) value(model, "endperiod");
        if (end != null) {
            param.endPeriodId = end.getLong("id");
            param.endPeriod = end.getInt("periodyear") * 100 + end.getInt("periodnumber");
            // The end period's last day, so the date range covers the start and end periods whole.
            param.endDate = end.getDate("enddate");
        }
        param.storageOrgIds = ids(model, "mulstorageorg");
        param.warehouseIds = ids(model, "mulwarehouse");
        param.locationIds = ids(model, "mullocation");
        param.materialGroupStandardId = id(model, "materialgroupstandard");
        param.materialGroupIds = ids(model, "mulmaterialgroup");
        param.materialIds = ids(model, "mulmaterial");
        param.materialToId = id(model, "materialto");
        param.setMatcategory((DynamicObjectCollection) value(model, "mulmatcategory"));
        param.supplierIds = ids(model, "mulsupplier");
        param.customerIds = ids(model, "mulcustomer");
        param.customerToId = id(model, "customerto");
        param.billTypeIds = ids(model, "mulbilltype");
        Object ownerType = value(model, "ownertypehead");
        param.ownerType = ownerType == null ? null : ownerType.toString();
        // Only bd_supplier and bd_customer read their own owner field. Any other type, null
        // included, reads mulowner.
        if ("bd_supplier".equals(param.ownerType)) {
            param.ownerIds = ids(model, "mulsupplierownerfrom");
        } else if ("bd_customer".equals(param.ownerType)) {
            param.ownerIds = ids(model, "mulcustomerownerfrom");
        } else {
            param.ownerIds = ids(model, "mulowner");
        }
        param.trackNumberIds = ids(model, "multracknum");
    }

    /** The value of a panel field; null when the panel has no such field. */
    private static Object value(IDataModel model, String key) {
        // Checking the properties first lets the detail and summary panels share this reader
        // though their fields differ. getValue is never called for a key the panel lacks.
        return model.getDataEntityType().getProperties().containsKey(key) ? model.getValue(key) : null;
    }

    /** The id of a base data field's object, or null. */
    private static Long id(IDataModel model, String key) {
        DynamicObject data = (DynamicObject) value(model, key);
        // Null when the field is empty or absent, which leaves that bound unset.
        return data == null ? null : data.getLong("id");
    }

    /** The ids of a multi base data field's objects; a new set. */
    private static Set<Long> ids(IDataModel model, String key) {
        Set<Long> ids = new LinkedHashSet<>();
        Object rows = value(model, key);
        // Any value that is not a collection, null included, yields an empty set, which means no
        // restriction.
        if (rows instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) rows) {
                DynamicObject data = row.getDynamicObject("fbasedataid");
                // Rows without base data are skipped. The LinkedHashSet drops repeated ids and
                // keeps the panel's order.
                if (data != null) {
                    ids.add(data.getLong("id"));
                }
            }
        }
        return ids;
    }
}
