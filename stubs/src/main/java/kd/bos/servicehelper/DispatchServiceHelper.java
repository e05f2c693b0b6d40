// Stand-in for the host platform's service dispatch: the other apps' services that the reports call.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

/**
 * Answers the services the callers use, plainly and from the entity store:
 * <ul>
 * <li>scmc/im InvService.getAllSetupWarehouseIDs(orgIds): the {@code warehouse} of the
 * {@code im_warehousesetup} rows whose {@code org} is one of the organisations, as a List.</li>
 * <li>bd/bd IMasterDataStandardService.getGroupStandard(entity, orgId, flag): the ids of all
 * {@code bd_materialgroupstandard} rows, as a Set.</li>
 * <li>bd/bd IMasterDataStandardService.getGroupByOrgs(entity, orgIds, standardId, flag): the
 * condition {@code standard = standardId} on the groups of that standard.</li>
 * <li>macc/cad MatCostInfoPriceService.getMaterialDimension(costType, materialIds): no material
 * has a cost dimension here, an empty Map.</li>
 * </ul>
 * Any other service is refused.
 */
public final class DispatchServiceHelper {

    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
        Object... paras) {
        String key = appId + "." + serviceName + "." + methodName;
        switch (key) {
            case "im.InvService.getAllSetupWarehouseIDs":
                return setupWarehouses(paras[0]);
            case "bd.IMasterDataStandardService.getGroupStandard":
                return groupStandards();
            case "bd.IMasterDataStandardService.getGroupByOrgs":
                return new QFilter("standard", "=", paras[2]);
            case "cad.MatCostInfoPriceService.getMaterialDimension":
                return new HashMap<Long, String>();
            default:
                throw new KDBizException("No such service in the stand-in host: " + cloudId + "/" + key);
        }
    }

    private static List<Long> setupWarehouses(Object orgIds) {
        List<Object> orgs = new ArrayList<>();
        if (orgIds instanceof Collection) {
            orgs.addAll((Collection<?>) orgIds);
        } else if (orgIds instanceof Object[]) {
            for (Object o : (Object[]) orgIds) {
                orgs.add(o);
            }
        } else if (orgIds != null) {
            orgs.add(orgIds);
        }
        Set<Long> ids = new LinkedHashSet<>();
        DataSet rows = QueryServiceHelper.queryDataSet(DispatchServiceHelper.class.getName(), "im_warehousesetup",
            "warehouse", new QFilter("org", "in", orgs).toArray(), null);
        for (Row row : rows) {
            if (row.getLong("warehouse") != null) {
                ids.add(row.getLong("warehouse"));
            }
        }
        return new ArrayList<>(ids);
    }

    private static Set<Long> groupStandards() {
        Set<Long> ids = new LinkedHashSet<>();
        DataSet rows = QueryServiceHelper.queryDataSet(DispatchServiceHelper.class.getName(),
            "bd_materialgroupstandard", "id", null, null);
        for (Row row : rows) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
