// Stand-in for the host platform's request context: the user, organisation and language of this session.
package kd.bos.context;

import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.EntityStore;

/**
 * The session's user and organisation, read from the data file's {@code "context"} section, e.g.
 * {@code "context": {"userId": 1, "orgId": 100, "lang": "zh_CN"}}. Without a section the user and
 * the organisation are 0 and the language is zh_CN. No sign-in takes place.
 */
public final class RequestContext {

    private final long userId;
    private final long orgId;
    private final Lang lang;

    private RequestContext(long userId, long orgId, String lang) {
        this.userId = userId;
        this.orgId = orgId;
        this.lang = new Lang(lang);
    }

    /** The context of the current session, as the loaded data file sets it. */
    public static RequestContext get() {
        JSONObject ctx = EntityStore.get().section("context");
        if (ctx == null) {
            return new RequestContext(0L, 0L, "zh_CN");
        }
        Long user = ctx.getLong("userId");
        Long org = ctx.getLong("orgId");
        String lang = ctx.getString("lang");
        return new RequestContext(user == null ? 0L : user, org == null ? 0L : org, lang == null ? "zh_CN" : lang);
    }

    /** The current user's id as text. */
    public String getUserId() {
        return String.valueOf(userId);
    }

    public long getCurrUserId() {
        return userId;
    }

    /** The organisation the user works in. */
    public long getOrgId() {
        return orgId;
    }

    public Lang getLang() {
        return lang;
    }

    /** The session's language. */
    public static final class Lang {

        private final String tag;

        Lang(String tag) {
            this.tag = tag;
        }

        public String getLangTag() {
            return tag;
        }
    }
}
