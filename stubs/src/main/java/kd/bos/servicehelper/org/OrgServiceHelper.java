// Stand-in for the host platform's organisation service: organisations related through a business view.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads {@code bos_org}: a storage organisation names the accounting organisation it is costed in
 * by its field {@code calorg}. From the accounting view ("10") to the inventory view ("05") this
 * gives the storage organisations of an accounting organisation; other views relate nothing.
 */
public final class OrgServiceHelper {

    private static final String ACCOUNTING_VIEW = "10";
    private static final String INVENTORY_VIEW = "05";

    private OrgServiceHelper() {
    }

    /**
     * The organisations of the target view that the organisation relates to. The last argument
     * (the callers pass 0) does not narrow the answer here.
     */
    public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId, Long viewId) {
        List<Long> ids = new ArrayList<>();
        if (!ACCOUNTING_VIEW.equals(fromViewType) || !INVENTORY_VIEW.equals(toViewType) || orgId == null) {
            return ids;
        }
        DataSet orgs = QueryServiceHelper.queryDataSet(OrgServiceHelper.class.getName(), "bos_org", "id",
            new QFilter("calorg", "=", orgId).toArray(), "id");
        for (Row row : orgs) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
