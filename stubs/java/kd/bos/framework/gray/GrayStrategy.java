// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.framework.gray;

import java.util.HashMap;
import java.util.Map;

public class GrayStrategy {
    /**
     * The gray app group of each app for a user, app number to group, from system property
     * gray.userAppGroup.&lt;userId&gt; written as "app1=group1,app2=group2"; empty when unset.
     * This process serves one account, so the account id does not change the answer.
     */
    public static Map<String, String> getUserAppGroup(String userId, String accountId) {
        Map<String, String> groups = new HashMap<>();
        String setting = System.getProperty("gray.userAppGroup." + userId, "");
        for (String pair : setting.split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                groups.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
        return groups;
    }
}
