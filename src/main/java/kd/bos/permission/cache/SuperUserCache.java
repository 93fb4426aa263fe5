/*
 * Answers whether a user is a super permission administrator through three layers: a per-thread
 * memo, a shared cache entry holding "1" or "0", and a query against T_PERM_SUPERUSER. isSuperUser
 * asks isSuperUserPri once per thread and key; isSuperUserPri reads the shared cache and calls
 * loadCache on a miss. loadCache serialises loading per user with a distributed lock and writes
 * the result back. putCache marks a user's entry as a super user and removeCache drops it.
 */
package kd.bos.permission.cache;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * 用户超级管理员信息
 */
@SdkInternal
public class SuperUserCache {

    private static Log logger = LogFactory.getLog(SuperUserCache.class);
    //超级管理员信息Key
    private static final String SUPER_USER_KEY = "SuperUserInfo";

    /**
     * 判断用户是否是超级权限管理员
     *
     * @param userId 用户id
     */
    @SdkInternal
    public static boolean isSuperUser(long userId) {
        try {
            RequestContext rc = RequestContext.get();
            String key = String.format("%s%s%s", "isSuperUser_", rc.getAccountId(), userId);
            // The boolean is wrapped in a map for the thread cache. Later calls in the same thread
            // for the same account and user skip the shared cache.
            Map<String, Boolean> threadCacheMap = ThreadCache.get(key, () -> {
                Map<String, Boolean> map = new HashMap<>(8);
                boolean superUserPri = isSuperUserPri(userId);
                map.put("superUserPri", superUserPri);
                return map;
            });
            return threadCacheMap.get("superUserPri");
        } catch (Exception e) {
            //这里不需要中断业务，默认返回false即可
            logger.warn("[SuperUserCache]获取用户超级管理员信息异常,userId:{}", userId, e);
            // Any failure, including one rethrown by loadCache, degrades to "not a super user".
            return false;
        }
    }

    private static boolean isSuperUserPri(long userId) {
        String type = CacheMrg.getType4SuperUser();
        String key = SUPER_USER_KEY + userId;
        String superUserCache = CacheMrg.getCache(type, key);
        String result = "0";
        if (StringUtils.isEmpty(superUserCache)) {
            result = loadCache(type, key, userId);
        } else {
            result = superUserCache;
        }
        // Only the exact string "1" counts. "0" or any other cached value yields false.
        return StringUtils.isNotEmpty(result) && Objects.equals("1", result);
    }

    private static String loadCache(String type, String key, long userId) {
        String result = "0";
        DLock dl = null;
        try {
            dl = DLock.create("loadSuperUserInfo" + userId);
            dl.lock();
            if (Objects.equals(userId, 0L)) {
                CacheMrg.putCache(type, key, result);
                return result;
            }

            // Re-read after taking the lock: if another node filled the entry while this one
            // waited, its value is used and the database is not queried.
            result = CacheMrg.getCache(type, key);
            if (StringUtils.isNotEmpty(result)) {
                return result;
            }

            String sql = "SELECT fuserid FROM T_PERM_SUPERUSER WHERE fuserid=? ";
            result = DB.query(DBRoute.permission, sql, new Object[]{userId}, new ResultSetHandler<String>() {
                @Override
                public String handle(ResultSet rs) throws SQLException {
                    // One matching row is enough; no column value is read.
                    if (rs.next()) {
                        return "1";
                    }
                    return "0";
                }
            });
        } catch (Exception e) {
            logger.warn("[SuperUserCache]初始化超级管理员信息异常,userId:{}", userId, e);
            throw e;
        } finally {
            if (dl != null) {
                dl.unlock();
            }
        }
        // Runs after the lock is released, and only on the query path.
        CacheMrg.putCache(type, key, result);
        return result;
    }

    public static void putCache(String userId) {
        String type = CacheMrg.getType4SuperUser();
        String key = SUPER_USER_KEY + userId;
        CacheMrg.putCache(type, key, "1");
    }

    public static void removeCache(String userId) {
        String type = CacheMrg.getType4SuperUser();
        String key = SUPER_USER_KEY + userId;
        // The next isSuperUserPri call reloads from the database. A thread that already memoised
        // the answer keeps it.
        CacheMrg.clearCache(type, key);
    }
}
