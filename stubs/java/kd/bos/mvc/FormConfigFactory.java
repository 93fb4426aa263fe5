// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// The rights a user was shown forms with, kept in memory per user until cancelled: form rights by
// form number, data rights as entries (maps) describing an entity.
public class FormConfigFactory {
    private static final Map<Long, Set<String>> FORM_RIGHTS = new ConcurrentHashMap<>();
    private static final Map<Long, List<Map<String, String>>> DATA_RIGHTS = new ConcurrentHashMap<>();

    public static void putShowFormRights(Long userId, String formNum) {
        FORM_RIGHTS.computeIfAbsent(userId, k -> new HashSet<>()).add(formNum);
    }

    public static Set<String> getShowFormRights(Long userId) {
        return FORM_RIGHTS.getOrDefault(userId, new HashSet<>());
    }

    public static void putShowFormDataRights(Long userId, Map<String, String> entity) {
        DATA_RIGHTS.computeIfAbsent(userId, k -> new ArrayList<>()).add(entity);
    }

    public static List<Map<String, String>> getShowFormDataRights(Long userId) {
        return DATA_RIGHTS.getOrDefault(userId, new ArrayList<>());
    }

    public static void cancelShowFormRights(List<Long> userIds) {
        userIds.forEach(FORM_RIGHTS::remove);
    }

    public static void cancelShowFormDataRights(List<Long> userIds) {
        userIds.forEach(DATA_RIGHTS::remove);
    }

    // Drops the users' data-right entries that hold every key and value of one of the given maps.
    public static void cancelShowFormDataRights(List<Long> userIds, List<Map<String, String>> entities) {
        for (Long userId : userIds) {
            List<Map<String, String>> rights = DATA_RIGHTS.get(userId);
            if (rights != null) {
                rights.removeIf(r -> entities.stream().anyMatch(e -> r.entrySet().containsAll(e.entrySet())));
            }
        }
    }
}
