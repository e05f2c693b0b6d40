// Stand-in for the host platform's permission service: the organisations a user may work in.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.EntityStore;
import kd.bos.permission.api.HasPermOrgResult;

/**
 * Organisation permissions from the data file's {@code "permission"} section, which may list the
 * organisations of a user: {@code "permission": {"1": [100, 101]}}. A user without a list may use
 * every organisation. The app, form and permission item are not told apart.
 */
public final class PermissionServiceHelper {

    private PermissionServiceHelper() {
    }

    public static HasPermOrgResult getAllPermOrgs(Long userId, String appId, String entityNum, String permItemId) {
        JSONObject section = EntityStore.get().section("permission");
        JSONArray orgs = section == null || userId == null ? null : section.getJSONArray(String.valueOf(userId));
        if (orgs == null) {
            return new HasPermOrgResult(true, null);
        }
        List<Long> ids = new ArrayList<>(orgs.size());
        for (int i = 0; i < orgs.size(); i++) {
            ids.add(orgs.getLong(i));
        }
        return new HasPermOrgResult(false, ids);
    }
}
