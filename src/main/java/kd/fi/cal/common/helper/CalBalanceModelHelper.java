package kd.fi.cal.common.helper;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.balance.BizDataType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.balance.BalanceServiceHelper;

/**
 * The balance model of the costing module: which balance table is kept and which dimensions it
 * has.
 * <p>
 * Reads the database parameter {@code cal_newbalance} of {@code cal_dbparam} (number, value):
 * when on, balances are kept in the new table {@code cal_bal}, otherwise in {@code cal_balance}.
 * Reads the dimension fields of the balance model {@code cal_balancemodel} through the balance
 * service (the entity store's meta {@code "cal_balancemodel": {"bizdata": {"DIM": [...]}}}), and
 * the metadata of {@code cal_bal} to tell base data dimensions from plain ones.
 */
public class CalBalanceModelHelper {

    private static final String NEW_BALANCE = "cal_newbalance";
    private static final String BALANCE_MODEL = "cal_balancemodel";
    private static final String NEW_BALANCE_ENTITY = "cal_bal";

    private CalBalanceModelHelper() {
    }

    /** Whether the new balance table cal_bal is used instead of cal_balance. */
    public static boolean isNewBalance() {
        // Queried on every call; a key with no row reads as off, so cal_balance is used.
        return CalDbParamServiceHelper.getBoolean(NEW_BALANCE);
    }

    /** The dimension fields of the balance model, in the model's order; a new set on every call. */
    public static Set<String> getDimField() {
        // Only the DIM type is requested; a capacity of 1 fits the single entry.
        Set<BizDataType> types = new HashSet<>(1);
        types.add(BizDataType.DIM);
        Map<BizDataType, Set<String>> fields = BalanceServiceHelper.loadBizData(BALANCE_MODEL, types);
        // The service may return no map, or no DIM entry in it; both cases give an empty set.
        Set<String> dims = fields == null ? null : fields.get(BizDataType.DIM);
        // Copied into a new linked set so callers may change it without touching the service's
        // set. The copy keeps the service's iteration order.
        return dims == null ? new LinkedHashSet<>() : new LinkedHashSet<>(dims);
    }

    /**
     * The dimension fields as a comma-separated list. For a select ({@code forSelect} true) a base
     * data dimension is written {@code dim.id as dim}, so the column holds the id under the
     * dimension's name; otherwise the plain names are given, as a group-by key list.
     */
    public static String getDimFields(boolean forSelect) {
        Set<String> dims = getDimField();
        // Metadata is needed only to spot base data dimensions in a select, so a group-by list
        // skips loading it.
        MainEntityType balType = forSelect ? MetadataServiceHelper.getDataEntityType(NEW_BALANCE_ENTITY) : null;
        StringBuilder sb = new StringBuilder();
        for (String dim : dims) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            IDataEntityProperty prop = balType == null ? null : balType.findProperty(dim);
            // For example, dimensions material and lot, with material a base data field, give
            // "material.id as material,lot" for a select and "material,lot" otherwise.
            if (prop instanceof BasedataProp) {
                sb.append(dim).append(".id as ").append(dim);
            } else {
                sb.append(dim);
            }
        }
        return sb.toString();
    }
}
