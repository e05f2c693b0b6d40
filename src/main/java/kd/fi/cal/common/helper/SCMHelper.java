package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Warehouses and locations of the supply chain.
 * <p>
 * The warehouses set up in storage organisations come from the inventory service, which reads
 * {@code im_warehousesetup} ({@code org}, {@code warehouse}). Reads {@code bos_org}
 * ({@code id}, {@code number}) to find an organisation by number, and {@code bd_location}
 * ({@code id}, {@code warehouse}) for the locations of warehouses.
 */
public class SCMHelper {

    private SCMHelper() {
    }

    /** The warehouses set up in the storage organisation of that number; null when there is none. */
    public static Long[] getAllWarehouseIDs(String orgNumber) {
        if (orgNumber == null || orgNumber.isEmpty()) {
            return null;
        }
        // Every organisation with the number counts. When none is found, the empty id array gives
        // null below.
        DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org", "id",
            new QFilter("number", "=", orgNumber).toArray());
        List<Object> orgIds = new ArrayList<>(orgs.size());
        for (DynamicObject org : orgs) {
            orgIds.add(org.getLong("id"));
        }
        return getAllWarehouseIDs(orgIds.toArray());
    }

    /** The warehouses set up in the storage organisations, each once; null when there is none. */
    @SuppressWarnings("unchecked")
    public static Long[] getAllWarehouseIDs(Object[] orgIds) {
        if (orgIds == null || orgIds.length == 0) {
            return null;
        }
        // The service gets the ids in a new ArrayList. The cast assumes the elements are Long, and
        // a different type fails only when an element is read.
        List<Long> warehouses = (List<Long>) DispatchServiceHelper.invokeBizService("scmc", "im", "InvService",
            "getAllSetupWarehouseIDs", new ArrayList<>(Arrays.asList(orgIds)));
        if (warehouses == null || warehouses.isEmpty()) {
            return null;
        }
        // The set drops repeated warehouse ids and keeps the first of each in the service's order.
        return new LinkedHashSet<>(warehouses).toArray(new Long[0]);
    }

    /** The locations of the warehouses; an empty list when there is none. */
    public static List<Long> getAllLocationIDs(Object[] warehouseIds) {
        // The LinkedHashSet keeps the query's order and drops repeated ids.
        Set<Long> ids = new LinkedHashSet<>();
        // A null or empty id array gives an empty list without any query.
        if (warehouseIds != null && warehouseIds.length > 0) {
            DynamicObjectCollection locations = QueryServiceHelper.query("bd_location", "id",
                new QFilter("warehouse", "in", warehouseIds).toArray());
            for (DynamicObject location : locations) {
                ids.add(location.getLong("id"));
            }
        }
        return new ArrayList<>(ids);
    }
}
