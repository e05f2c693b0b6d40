// Stand-in for the host platform's user settings: per-user values kept in memory.
package kd.bos.servicehelper.user;

import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.EntityStore;

/**
 * A user's saved settings by key. They come from the data file's {@code "usersettings"} section,
 * e.g. {@code "usersettings": {"1": {"cal_stockdetailrpt_newrpt_printsetting": "{\"templateid\":\"7\"}"}}};
 * a setting that is not there is null.
 */
public final class UserConfigServiceHelper {

    private UserConfigServiceHelper() {
    }

    public static String getSetting(long userId, String key) {
        JSONObject all = EntityStore.get().section("usersettings");
        JSONObject user = all == null ? null : all.getJSONObject(String.valueOf(userId));
        return user == null ? null : user.getString(key);
    }
}
