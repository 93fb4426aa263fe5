// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.login.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dc.api.model.Account;

// Wrong-password counts per account, user and client, kept in memory; the host's login counts them.
public class StrategeUtils {
    private static final Map<String, Integer> WRONG_TIMES = new ConcurrentHashMap<>();

    // Counts one more wrong password and returns the count.
    public static int addPasswordWrongTimes(Account account, String userId, String client) {
        return WRONG_TIMES.merge(key(account, userId, client), 1, Integer::sum);
    }

    public static void clearPasswordWrongTimes(Account account, String userId, String client) {
        WRONG_TIMES.remove(key(account, userId, client));
    }

    private static String key(Account account, String userId, String client) {
        return (account == null ? "" : account.getAccountId()) + "|" + userId + "|" + client;
    }
}
