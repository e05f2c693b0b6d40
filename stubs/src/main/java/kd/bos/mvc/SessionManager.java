// Stand-in for the host platform's session: the pages open in this session, by page id.
package kd.bos.mvc;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;

public final class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();

    private final Map<String, IFormView> views = new HashMap<>();

    private SessionManager() {
    }

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** The open page of an id, or null. */
    public IFormView getView(String pageId) {
        return views.get(pageId);
    }

    /** Registers an open page under its page id. */
    public void addView(IFormView view) {
        views.put(view.getPageId(), view);
    }
}
