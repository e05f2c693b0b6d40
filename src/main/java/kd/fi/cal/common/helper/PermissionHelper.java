package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.AppMetadataCache;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * The organisations a user may use a costing form in.
 * <p>
 * Reads no entity itself: it asks the platform's permission service, which answers from the data
 * file's permission lists (a user without a list may use every organisation).
 */
public class PermissionHelper {

    private static final String APP_NUMBER = "cal";

    private PermissionHelper() {
    }

    /**
     * The organisations in which the user holds the permission item on the form. Null means every
     * organisation; an empty list means none.
     */
    public static List<Long> getUserPermOrgs(Long userId, String entityNum, String permItemId) {
        // The permission service takes the app's id, so the app number cal is resolved to it
        // first.
        String appId = AppMetadataCache.getAppInfo(APP_NUMBER).getId();
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, appId, entityNum, permItemId);
        // Both no answer and an all-organisation grant return null, which callers read as every
        // organisation.
        if (result == null || result.hasAllOrgPerm()) {
            return null;
        }
        List<Long> orgs = result.getHasPermOrgs();
        // A new list, so callers may change it without touching the service's result.
        return orgs == null ? null : new ArrayList<>(orgs);
    }

    /** Whether the user holds the permission item on the form in the organisation. */
    public static boolean orgPermVerify(Long userId, String entityNum, String permItemId, Long orgId) {
        List<Long> orgs = getUserPermOrgs(userId, entityNum, permItemId);
        // A null organisation passes only when every organisation is allowed.
        return orgs == null || (orgId != null && orgs.contains(orgId));
    }
}
