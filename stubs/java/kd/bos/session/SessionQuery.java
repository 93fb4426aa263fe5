// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.session;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// The live sessions, an in-memory registry that the host fills: each session is a map of
// attributes holding at least "accountId" and "userId".
public class SessionQuery {
    private static final Map<String, Map<String, String>> SESSIONS = new ConcurrentHashMap<>();

    public static void addSession(String sessionId, Map<String, String> attributes) {
        SESSIONS.put(sessionId, new HashMap<>(attributes));
    }

    // The sessions of the account, each with the requested attributes only.
    public static List<Map<String, String>> getAllSessions(String accountId, String[] keys) {
        List<Map<String, String>> result = new ArrayList<>();
        for (Map<String, String> session : SESSIONS.values()) {
            if (accountId != null && accountId.equals(session.get("accountId"))) {
                Map<String, String> row = new HashMap<>();
                for (String key : keys) {
                    row.put(key, session.get(key));
                }
                result.add(row);
            }
        }
        return result;
    }

    // Ends the sessions of these users in the account; returns how many ended.
    public static int removeSessions(String accountId, Collection<String> userIds) {
        int before = SESSIONS.size();
        SESSIONS.values().removeIf(s -> accountId != null && accountId.equals(s.get("accountId"))
                && userIds.contains(s.get("userId")));
        return before - SESSIONS.size();
    }
}
