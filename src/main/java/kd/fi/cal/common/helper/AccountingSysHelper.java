package kd.fi.cal.common.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The accounting systems of the costing module: which owners a cost account keeps the books of.
 * <p>
 * Reads {@code cal_accountingsys}, whose entry {@code entry} holds the bookkeeping range, one row
 * per cost account and owner: {@code entry.costaccount} and {@code entry.owner} (a
 * {@code bos_org}).
 */
public class AccountingSysHelper {

    private static final String ENTITY = "cal_accountingsys";

    private AccountingSysHelper() {
    }

    /** The owners in the bookkeeping range of the cost account, each once; empty when none is set. */
    public static Long[] getOwners(Long costAccountId) {
        // A linked set keeps the order the query returned and drops an owner that is listed twice.
        Set<Long> owners = new LinkedHashSet<>();
        if (costAccountId == null) {
            return new Long[0];
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, "entry.owner as owner",
            new QFilter("entry.costaccount", "=", costAccountId).toArray());
        for (DynamicObject row : rows) {
            long owner = row.getLong("owner");
            // Rows whose owner reads 0 are left out, so the result holds only owners that are set.
            if (owner != 0L) {
                owners.add(owner);
            }
        }
        return owners.toArray(new Long[0]);
    }
}
