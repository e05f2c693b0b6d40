/*
 * Offers static helpers for report rows and filters. The row helpers look up a field's index in a
 * RowMeta and read or write that slot of a Row or RowX. Null numbers become zero and null strings
 * become empty. calOrgChanged resets dependent form fields when the accounting orgs change and
 * refills mulcostaccount. getBalanceHeadFilters rewrites head filter properties against the
 * cal_stockdetail_newrpt entity type, with rebuildBalanceHeadFilter doing the same for nested
 * filters.
 */
package kd.fi.cal.report.newreport.stockdetailrpt;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.cal.common.helper.OrgHelper;

public class StockDetailUtils {
    /**
     * Returns the value only when it is non-null and compares unequal to zero. Otherwise it
     * returns BigDecimal.ZERO, so 0.00 becomes plain ZERO. The value is cast, so a field that is
     * not a BigDecimal throws ClassCastException.
     */
    public static BigDecimal getBigDecimalDefaultOrValue(RowX row, RowMeta rowMeta, String field) {
        return getRowValue(row, rowMeta, field) != null &&
                ((BigDecimal) getRowValue(row, rowMeta, field)).compareTo(BigDecimal.ZERO) != 0 ?
                (BigDecimal) getRowValue(row, rowMeta, field) : BigDecimal.ZERO;
    }

    /**
     * Null becomes "". Any non-null value is cast to String, so a non-string value throws
     * ClassCastException.
     */
    public static String getStringDefaultOrValue(RowX row, RowMeta rowMeta, String field) {
        return getRowValue(row, rowMeta, field) == null ? "" : (String) getRowValue(row, rowMeta, field);
    }

    /**
     * Looks up the field's index in rowMeta, then reads that slot from the row.
     */
    public static Object getRowValue(RowX row, RowMeta rowMeta, String field) {
        return row.get(rowMeta.getFieldIndex(field));
    }

    public static Object getRowValue(Row row, RowMeta rowMeta, String field) {
        return row.get(rowMeta.getFieldIndex(field));
    }

    public static String getStringDefaultOrValue(Row row, RowMeta rowMeta, String field) {
        return getRowValue(row, rowMeta, field) == null ? "" : (String) getRowValue(row, rowMeta, field);
    }

    /**
     * Writes by the index from rowMeta, so the row must follow the same metadata.
     */
    public static void setRowValue(RowX row, RowMeta rowMeta, String field, Object value) {
        row.set(rowMeta.getFieldIndex(field), value);
    }

    /**
     * Clears the org-dependent fields first, then rebuilds mulcostaccount from each selected
     * accounting org's cost account. The HashSet removes duplicates, so two orgs sharing one cost
     * account give one id. Orgs without a cost account are skipped. When mulcalorg is null, only
     * costaccount is cleared and ownertypehead is left as it is.
     */
    public static void calOrgChanged(IDataModel model) {
        model.setValue("mulstorageorg", null);
        model.setValue("mulowner", null);
        model.setValue("mulwarehouse", null);
        model.setValue("mullocation", null);
        DynamicObjectCollection calOrgs = (DynamicObjectCollection) model.getValue("mulcalorg");
        if (calOrgs == null) {
            model.setValue("costaccount", null);
        } else {
            Set<Long> costAccountsIds = new HashSet<>();
            for (DynamicObject baseData : calOrgs) {
                DynamicObject calOrg = baseData.getDynamicObject("fbasedataid");
                DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg(calOrg.getLong("id"));
                if (costAccount != null)
                    costAccountsIds.add(costAccount.getLong("id"));
            }
            if (!costAccountsIds.isEmpty()) {
                model.setValue("mulcostaccount", costAccountsIds.toArray());
            } else {
                model.setValue("mulcostaccount", null);
            }
            model.setValue("ownertypehead", "bos_org");
        }
    }

    /**
     * Rewrites each QFilter's property in place and returns the kept ones in a new list. The three
     * ref-number properties map to fixed dotted paths. Other properties must exist on the entity
     * type, or the filter is dropped. For a basedata property, its display property is appended,
     * so a property x whose display prop is y becomes x.y. Nested filters are rebuilt only in that
     * last branch. The caller's QFilter objects are themselves changed.
     */
    public static List<QFilter> getBalanceHeadFilters(List<QFilter> headFilters) {
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cal_stockdetail_newrpt");
        List<QFilter> newHeadFilters = new ArrayList<>(16);

        if (headFilters != null) {
            for (QFilter q : headFilters) {
                String property = q.getProperty();
                if ("costsubelement_ref_number".equals(property)) { // 成本子要素编号
                    q.__setProperty("costsubelement.number");
                } else if ("costelement_ref_number".equals(property)) { // 成本要素编号
                    q.__setProperty("costelement.number");
                } else if ("material_ref_number".equals(property)) { // 物料编码
                    q.__setProperty("material.number");
                } else {
                    IDataEntityProperty p = entityType.findProperty(property);
                    if (null == p)
                        continue;
                    if (p instanceof BasedataProp) {
                        String field = ((BasedataProp) p).getDisplayProp();
                        property = property + "." + field;
                    }
                    q.__setProperty(property);

                    List<QFilter.QFilterNest> nests = q.getNests(true);
                    for (QFilter.QFilterNest net : nests) {
                        QFilter netFilter = net.getFilter();
                        rebuildBalanceHeadFilter(netFilter, entityType);
                    }
                }
                newHeadFilters.add(q);
            }
        }
        return newHeadFilters;
    }

    /**
     * Unlike the top-level loop, a nested filter whose property is not on the entity type is left
     * unchanged rather than dropped.
     */
    private static void rebuildBalanceHeadFilter(QFilter filter, MainEntityType entityType) {
        String property = filter.getProperty();
        IDataEntityProperty p = entityType.findProperty(property);
        if (null == p)
            return;
        if (p instanceof BasedataProp) {
            String field = ((BasedataProp) p).getDisplayProp();
            property = property + "." + field;
        }
        filter.__setProperty(property);
    }
}
