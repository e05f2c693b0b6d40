package kd.fi.cal.report.newreport.transdtlrpt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

/**
 * Filters and columns of the transaction detail report.
 * <p>
 * The source entities and the fields the base filter reads:
 * <ul>
 * <li>all three: {@code costaccount}, {@code calorg}, {@code bookdate}, {@code billstatus} ('C'
 * audited), {@code billtype}, {@code billno};</li>
 * <li>{@code cal_costrecord_subentity}: on the head {@code storageorgunit}, {@code biztype},
 * {@code invscheme}, {@code billnumber} (the business bill's number); on the entry ({@code entry.})
 * {@code material}, {@code warehouse}, {@code warehouse.group}, {@code location}, {@code stocktype},
 * {@code project};</li>
 * <li>{@code cal_costadjust_subentity} and {@code cal_stdcostdiffbill}: on the entry
 * ({@code entryentity.}) {@code storageorgunit}, {@code invbillnum} (the business bill's number) and
 * the same entry fields as the cost record. Their {@code biztype} is a direction (A in, B out), not a
 * business type, so the business types and the inventory schemes filter cost records only.</li>
 * </ul>
 */
public class TransDtlRptHelper {

    /**
     * Only the cost record keeps the storage org, bill number and business fields on its head. The
     * other two keep them on the entry.
     */
    private static final String COST_RECORD = "cal_costrecord_subentity";

    /**
     * The technical columns the report carries for its transforms and links but does not show.
     */
    private static final String[] HIDE_COLUMNS = {"fid", "entryid", "entryseq", "bizobject", "bizentityobject",
        "createtype", "linetype", "hasvoucherbizidx", "newvoucherindex", "accountsumidx"};

    private TransDtlRptHelper() {
    }

    /**
     * The filter of one source entity from the param: every set that is given, on the entity's own
     * paths. Never null; an empty param gives only the audited-bill condition.
     */
    public static QFilter getBaseFilter(TransDtlRptParam param, String entityNum) {
        boolean record = COST_RECORD.equals(entityNum);
        // Entry-level paths differ: "entry." on the cost record, "entryentity." on the two
        // adjustment entities.
        String entry = record ? "entry." : "entryentity.";
        // The audited-bill condition is always present, whatever the param holds.
        QFilter q = new QFilter("billstatus", QCP.equals, "C");
        andIn(q, "costaccount", param.getCostAccountIdSet());
        andIn(q, "calorg", param.getCalOrgIdSet());
        // Both date bounds are inclusive. A missing bound leaves that side open.
        if (param.getStartDate() != null) {
            q.and("bookdate", QCP.large_equals, param.getStartDate());
        }
        if (param.getEndDate() != null) {
            q.and("bookdate", QCP.less_equals, param.getEndDate());
        }
        // The storage org is a head field on the cost record and an entry field on the others.
        andIn(q, record ? "storageorgunit" : entry + "storageorgunit", param.getStorageOrgIdSet());
        andIn(q, entry + "warehouse.group", param.getWarehsGroupIdSet());
        andIn(q, entry + "warehouse", param.getWareHouseIdSet());
        andIn(q, entry + "location", param.getLocationIdSet());
        andIn(q, "billtype", param.getBilltypeIdSet());
        if (record) {
            andIn(q, "biztype", param.getBiztypeIdSet());
            andIn(q, "invscheme", param.getInvschemeIdSet());
        }
        andIn(q, entry + "stocktype", param.getStockTypeIdSet());
        andIn(q, entry + "project", param.getProjectIdSet());
        // Several materials picked as the start are matched by id; a single one is the lower bound of
        // a number range whose upper bound is the end material.
        DynamicObjectCollection materialFrom = param.getMaterialFrom();
        // A null or empty start material adds no lower bound.
        if (materialFrom != null && materialFrom.size() > 1) {
            // The set drops a material picked twice.
            Set<Object> ids = new HashSet<>(16);
            for (DynamicObject row : materialFrom) {
                ids.add(row.getDynamicObject("fbasedataid").getPkValue());
            }
            q.and(entry + "material", QCP.in, ids);
        } else if (materialFrom != null && materialFrom.size() == 1) {
            // This compares number strings, so "10" sorts before "9".
            q.and(entry + "material.number", QCP.large_equals,
                materialFrom.get(0).getDynamicObject("fbasedataid").getString("number"));
        }
        // The end material applies in both branches, so it also bounds a multi-pick id set.
        if (param.getMaterialTo() != null) {
            q.and(entry + "material.number", QCP.less_equals, param.getMaterialTo().getString("number"));
        }
        // Bill numbers may be given as a comma list.
        andNumbers(q, "billno", param.getBillno());
        // The business bill number is "billnumber" on the head for cost records and "invbillnum"
        // on the entry otherwise.
        andNumbers(q, record ? "billnumber" : entry + "invbillnum", param.getBillNumber());
        return q;
    }

    /**
     * Hides the technical columns; the list and its columns are changed in place.
     */
    public static void createHideColumns(List<AbstractReportColumn> columns) {
        Set<String> hide = new HashSet<>(16);
        for (String key : HIDE_COLUMNS) {
            hide.add(key);
        }
        for (AbstractReportColumn col : columns) {
            // Only ReportColumn entries of this list are hidden; other column kinds are passed
            // over.
            if (col instanceof ReportColumn && hide.contains(col.getFieldKey())) {
                ((ReportColumn) col).setHide(true);
            }
        }
    }

    /**
     * A null or empty set adds no condition, so it means "no filter", not "match nothing".
     */
    private static void andIn(QFilter q, String property, Collection<?> values) {
        if (values != null && !values.isEmpty()) {
            q.and(property, QCP.in, values);
        }
    }

    private static void andNumbers(QFilter q, String property, String numbers) {
        // A null or blank string adds no condition.
        if (numbers == null || numbers.trim().isEmpty()) {
            return;
        }
        List<String> list = new ArrayList<>();
        // Spaces are trimmed and blank items skipped, so "A, ,B " gives [A, B].
        for (String n : numbers.split(",")) {
            if (!n.trim().isEmpty()) {
                list.add(n.trim());
            }
        }
        q.and(property, QCP.in, list);
    }
}
