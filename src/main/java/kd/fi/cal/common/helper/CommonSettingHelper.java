package kd.fi.cal.common.helper;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * The costing module's common settings.
 * <p>
 * Reads the first row of {@code cal_commonsetting}, whose multi base data fields (lists of
 * {@code bd_biztype} ids; name them in the data file's refs so they load as rows with
 * {@code fbasedataid}) are: {@code purbiztype} and {@code ominbiztype} (business types of inbound
 * estimates), {@code outsplitebiztype} (business types of split outbound estimates) and
 * {@code notupdbalbiztype} (business types whose records do not update the balances). The flag
 * {@code isgroupdiff} is read by {@link CalDiffGroupBillHelper}.
 */
public class CommonSettingHelper {

    static final String ENTITY = "cal_commonsetting";

    private CommonSettingHelper() {
    }

    /**
     * The settings as a whole object. Without a settings row an empty object of the settings type
     * is returned, whose lists are empty.
     */
    public static DynamicObject getSettingObj() {
        // No filter is given, so one row of the settings is taken. Only the listed fields are
        // loaded, and other fields must be added here before they are read.
        DynamicObject setting = BusinessDataServiceHelper.loadSingle(ENTITY,
            "purbiztype,ominbiztype,outsplitebiztype,notupdbalbiztype,isgroupdiff", null);
        // Falls back to an empty object so callers can read fields and lists without a null check.
        return setting != null ? setting : new DynamicObject(MetadataServiceHelper.getDataEntityType(ENTITY));
    }

    /** The ids of the business types whose records do not update the balances; a new set. */
    public static Set<Long> getNotUpdBalBizType() {
        Set<Long> ids = new LinkedHashSet<>();
        Object value = getSettingObj().get("notupdbalbiztype");
        // A missing value, or one that is not a collection, leaves the set empty.
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                Long id = idOf(item);
                // Ids of 0 are skipped as empty references.
                if (id != null && id != 0L) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    /** The id a multi base data row, a base data object or a plain id stands for. */
    private static Long idOf(Object item) {
        Object v = item;
        if (v instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) v;
            // Lookup order: the id column of a multi base data row, then the key of its loaded
            // base data, then the object's own key.
            v = obj.containsProperty("fbasedataid_id") ? obj.get("fbasedataid_id")
                : obj.getDynamicObject("fbasedataid") != null ? obj.getDynamicObject("fbasedataid").getPkValue()
                : obj.getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        // A text id is trimmed before parsing; text that is not a number throws
        // NumberFormatException.
        return v == null ? null : Long.valueOf(v.toString().trim());
    }
}
