// Stand-in for the host platform's balance service: the fields of a balance model by kind.
package kd.bos.servicehelper.balance;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.balance.BizDataType;
import kd.bos.orm.EntityStore;

/**
 * A balance model's fields come from the entity store's meta of the model, one list per kind:
 * {@code "meta": {"cal_balancemodel": {"bizdata": {"DIM": ["costaccount", "material", "warehouse"]}}}}.
 */
public final class BalanceServiceHelper {

    private BalanceServiceHelper() {
    }

    /** For each kind asked for, the model's field names of that kind in the order listed; empty when none. */
    public static Map<BizDataType, Set<String>> loadBizData(String balanceModel, Set<BizDataType> types) {
        JSONObject bizData = EntityStore.get().meta(balanceModel).getJSONObject("bizdata");
        Map<BizDataType, Set<String>> result = new HashMap<>();
        for (BizDataType type : types) {
            Set<String> fields = new LinkedHashSet<>();
            JSONArray names = bizData == null ? null : bizData.getJSONArray(type.name());
            if (names != null) {
                for (int i = 0; i < names.size(); i++) {
                    fields.add(names.getString(i));
                }
            }
            result.put(type, fields);
        }
        return result;
    }
}
