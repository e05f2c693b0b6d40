package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * Filters of the base data pickers (F7) that several costing reports share.
 * <p>
 * Reads no entity itself. The warehouses come from {@link OrgHelper} (storage organisations of an
 * accounting organisation: {@code bos_org.calorg}) and {@link SCMHelper} (warehouses set up in
 * them: {@code im_warehousesetup}).
 */
public class ReportF7Helper {

    private ReportF7Helper() {
    }

    /** Offers the materials that may be used: audited ({@code status} C) and enabled. */
    public static void beforeF7Select4Material(BeforeF7SelectEvent e) {
        QFilter filter = new QFilter("status", "=", "C");
        filter.and("enable", "=", Boolean.TRUE);
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(filter);
    }

    /**
     * The warehouses set up in the storage organisations of the accounting organisation. When
     * storage organisations are chosen, only those of them costed in the accounting organisation
     * count; otherwise all of its storage organisations do. A new set, empty when none.
     */
    public static Set<Object> beforeF7Warehouse(DynamicObjectCollection storageOrgs, DynamicObject calOrg) {
        Set<Object> warehouseIds = new LinkedHashSet<>();
        if (calOrg == null) {
            // Without an accounting organisation there are no storage organisations to look in, so
            // no warehouse is offered.
            return warehouseIds;
        }
        List<Long> calOrgStorageOrgs = OrgHelper.getStorageOrgUnitByCalOrg(calOrg.getLong("id"));
        List<Long> orgIds = new ArrayList<>();
        if (storageOrgs != null && !storageOrgs.isEmpty()) {
            for (DynamicObject row : storageOrgs) {
                // A row may be a multi base data row holding the organisation under fbasedataid,
                // or the organisation object itself.
                DynamicObject org = row.getDynamicObject("fbasedataid") != null ? row.getDynamicObject("fbasedataid") : row;
                long orgId = org.getLong("id");
                // A chosen storage organisation that is not costed in this accounting organisation
                // is dropped. If only such ones are chosen, the result is no warehouse rather than
                // all of them.
                if (calOrgStorageOrgs.contains(orgId)) {
                    orgIds.add(orgId);
                }
            }
        } else {
            orgIds.addAll(calOrgStorageOrgs);
        }
        // Skips the inventory service call when no organisation is left.
        if (orgIds.isEmpty()) {
            return warehouseIds;
        }
        Long[] warehouses = SCMHelper.getAllWarehouseIDs(orgIds.toArray());
        // SCMHelper returns null, not an empty array, when there is no warehouse.
        if (warehouses != null) {
            for (Long id : warehouses) {
                warehouseIds.add(id);
            }
        }
        return warehouseIds;
    }
}
