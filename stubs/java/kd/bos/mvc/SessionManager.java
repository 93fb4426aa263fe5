// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.mvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;

// The open pages of the current thread's session, by page id; the host registers them.
public class SessionManager {
    private static final ThreadLocal<SessionManager> CURRENT = ThreadLocal.withInitial(SessionManager::new);

    private final Map<String, IFormView> views = new ConcurrentHashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT.get();
    }

    public void put(String pageId, IFormView view) {
        views.put(pageId, view);
    }

    public IFormView getViewNoPlugin(String pageId) {
        return views.get(pageId);
    }
}
