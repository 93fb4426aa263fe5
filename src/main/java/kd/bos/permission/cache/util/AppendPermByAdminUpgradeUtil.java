/*
 * Backfills administrator permissions for a list of entries, each naming an app, an entity and a
 * permission item, and optionally carrying the entry ids of third-level admin schemes. upgrade
 * holds a distributed lock for the whole run and handles each entry in its own new transaction. In
 * that transaction it first adds missing rows to t_perm_adminschemedetail, when entry ids were
 * given and the entity is permission-controlled. It then grants the same item to every admin group
 * that already has any function permission in t_perm_admingroupfunperm. Both steps query existing
 * rows first and insert only the difference, so rerunning the same input adds nothing. Permission
 * caches are cleared and the lock released in a finally block, whether the run succeeds or fails.
 */
package kd.bos.permission.cache.util;

import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.model.PermResult;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * 根据管理员追加授权升级
 */
@SdkInternal
public class AppendPermByAdminUpgradeUtil {
    private static final Log logger = LogFactory.getLog(AppendPermByAdminUpgradeUtil.class);

    /**
     * Returns ok on success, including when the list is null or empty. A failure in any entry is
     * logged, appended to processInfo and rethrown, so the entries after it are not processed and
     * the caller gets the exception rather than a result. Entries handled before the failure stay
     * committed, because each ran in its own transaction.
     */
    public static PermResult upgrade(List<Object[]> needAppendPermList, StringBuilder processInfo) {
        // Declared outside the try so the finally block can unlock it; it stays null if lock
        // creation throws, which the null check in finally covers.
        DLock lock = null;
        try {
            // 保持并发安全，放到DLOCK里面
            lock = DLock.create("bos/permissinon/AppendPermByAdminUpgradeUtil");
            lock.lock();

            // Replacing a null builder keeps the error append below from failing; text written to
            // this new builder is not visible to the caller.
            if (null == processInfo) {
                processInfo = new StringBuilder();
            }

            if (null == needAppendPermList || needAppendPermList.isEmpty()) {
                // 没有数据直接返回
                logger.debug("AppendPermByAdminUpgradeUtil.upgrade, needAppendPermList is empty.");
                return PermResult.ok();
            }
            for (int i = 0; i < needAppendPermList.size(); i++) {
                Object[] needAppendPermObj = needAppendPermList.get(i);
                if (null == needAppendPermObj || Objects.equals(0, needAppendPermObj.length)) {
                    // 没有数据
                    logger.debug("AppendPermByAdminUpgradeUtil.upgrade, needAppendPermObj is empty, i:{}", i);
                    continue;
                }
                // 下标0:BizAppId；下标1:EntityNumber；下标2:PermItemId；下标3:三级主界面方案分录Id集合
                Object appIdObj = needAppendPermObj[0];
                Object entNumObj = needAppendPermObj[1];
                Object permItemIdObj = needAppendPermObj[2];

                if (Objects.isNull(appIdObj) || Objects.isNull(entNumObj) || Objects.isNull(permItemIdObj)) {
                    // 任一参数不合法，跳过
                    logger.debug("AppendPermByAdminUpgradeUtil.upgrade, appIdObj:{}, entNumObj:{}, permItemIdObj:{}, i:{}",
                            appIdObj, entNumObj, permItemIdObj, i);
                    continue;
                }
                // The casts expect Strings; any other type throws ClassCastException before the
                // per-entry transaction opens and outside its catch, which aborts the whole run.
                String appId = (String) appIdObj;
                String entNum = (String) entNumObj;
                String permItemId = (String) permItemIdObj;
                if (StringUtils.isEmpty(appId) || StringUtils.isEmpty(entNum) || StringUtils.isEmpty(permItemId)) {
                    // 任一参数不合法，跳过
                    logger.debug("AppendPermByAdminUpgradeUtil.upgrade, appId or entNum or permItemId is empty, appId:{}, entNum:{}, permItemId:{}, i:{}", appId, entNum, permItemId, i);

                    continue;
                }

                // A three-element entry carries no scheme entry ids, and a longer entry must hold
                // a Long[] or null at index 3. For example, {"app","ent","item"} yields an empty
                // array, so only the admin-group step runs.
                Object threeStrategyEntryIdObj = Objects.equals(3, needAppendPermObj.length) ? null : needAppendPermObj[3];
                Long[] threeStrategyEntryIdArr = Objects.isNull(threeStrategyEntryIdObj) ? new Long[0] : (Long[]) threeStrategyEntryIdObj;

                // 1.开启新事务，单独隔离开
                // 2.当次失败回滚当次升级数据
                try (TXHandle txHandle = TX.requiresNew()) {
                    try {
                        // The scheme-detail step runs only when ids were supplied, while the
                        // admin-group step below runs for every entry that passed the checks
                        // above.
                        if (null != threeStrategyEntryIdArr && threeStrategyEntryIdArr.length > 0) {
                            // 维护到t_perm_adminschemedetail
                            appendAdminSchemeDetail(threeStrategyEntryIdArr, appId, entNum, permItemId);
                        }
                        // 维护到t_perm_admingroupfunperm
                        copyPermForAdmingroupFunperm(appId, entNum, permItemId);
                    } catch (Exception ex) {
                        String errInfo = String.format(
                                ResManager.loadKDString("【根据管理员追加授权】升级异常，appId：%1$s，entNum：%2$s，permItemId：%3$s，threeStrategyEntryIdArr：%4$s，%5$s",
                                        "AppendPermByAdminUpgradeUtil_0", "bos-permission-cache", new Object[0]),
                                appId, entNum, permItemId, Arrays.toString(threeStrategyEntryIdArr), ex.getMessage());
                        logger.warn(errInfo, ex);
                        // Marking rollback discards this entry's partial inserts when
                        // try-with-resources closes the handle, for example scheme-detail rows
                        // written before the group insert failed.
                        txHandle.markRollback();
                        processInfo.append(errInfo);
                        throw ex;
                    }
                }
            }
        } finally {
            // 清除缓存
            CacheMrg.clearAllCache();
            CacheMrg.clearHasEnableOldAdmin();

            if (null != lock) {
                lock.unlock();
            }
        }
        return PermResult.ok();
    }

    /**
     * Inserts one t_perm_adminschemedetail row, with fseq fixed at 0, for each supplied entry id
     * that has no row yet for this app, entity and item. Entities that need no admin permission
     * check are skipped entirely.
     */
    private static void appendAdminSchemeDetail(Long[] threeStrategyEntryIdArr, String appId, String entNum, String permItemId) {
        // 当前应用实体是否控制权限，权限应用才需要维护t_perm_adminschemedetail
        boolean needCheckAdminPerm = PermCommonUtil.needCheckAdminPerm(appId, entNum);
        if (!needCheckAdminPerm) {
            // 无需管控权限
            return;
        }
        Set<String> exist = queryForAdminSchemeDetail(threeStrategyEntryIdArr, appId, entNum, permItemId);
        // The number of new rows is the supplied ids minus the existing matches. For example, ids
        // {10,11,12} with a row already present for 11 give size 2, so two detail ids are
        // generated and used in order for 10 and 12.
        int size = threeStrategyEntryIdArr.length - exist.size();
        if (Objects.equals(0, size)) {
            return;
        }
        long[] detailIds = DB.genLongIds("t_perm_adminschemedetail", size);
        List<Object[]> paramList = new ArrayList<>(size);
        int idx = 0;
        for (Long threeStrategyEntryId : threeStrategyEntryIdArr) {
            // This key must use the same format as the keys built in queryForAdminSchemeDetail;
            // otherwise existing rows would not be recognised and would be inserted again.
            String unique = threeStrategyEntryId + "_" + appId + "_" + entNum + "_" + permItemId;
            if (exist.contains(unique)) {
                continue;
            }
            // fentryid, fdetailid, fseq, fbizappid, fentitynum, fpermitemid
            paramList.add(new Object[]{threeStrategyEntryId, detailIds[idx], 0, appId, entNum, permItemId});

            idx++;
        }
        String sql = "insert into t_perm_adminschemedetail (fentryid, fdetailid, fseq, fbizappid, fentitynum, fpermitemid) values(?, ?, ?, ?, ?, ?)";
        SqlUtil.syncInsert(paramList, sql, PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.base, true);
    }

    /**
     * Returns the keys "entryId_appId_entNum_permItemId" for rows already stored under the given
     * entry ids for this app, entity and item; an empty set means none exist yet.
     */
    private static Set<String> queryForAdminSchemeDetail(Long[] threeStrategyEntryIdArr, String appId, String entNum, String permItemId) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fentryid, fdetailid, fseq, fbizappid, fentitynum, fpermitemid from t_perm_adminschemedetail where 1=1 ");
        sqlBuilder.appendIn(" and fentryid", threeStrategyEntryIdArr);
        sqlBuilder.appendIn(" and fbizappid", new String[]{appId});
        sqlBuilder.appendIn(" and fentitynum", new String[]{entNum});
        sqlBuilder.appendIn(" and fpermitemid", new String[]{permItemId});

        return (Set<String>) DB.query(DBRoute.basedata, sqlBuilder, new ResultSetHandler<Set<String>>() {
            @Override
            public Set<String> handle(ResultSet rs) throws SQLException {
                Set<String> exist = new HashSet<>(8);
                while (rs.next()) {
                    // Joins the columns with underscores in the same order appendAdminSchemeDetail
                    // uses, so both sides produce comparable keys.
                    exist.add(rs.getObject("fentryid") + "_" + rs.getObject("fbizappid") + "_" + rs.getObject("fentitynum") + "_" + rs.getObject("fpermitemid"));
                }
                return exist;
            }
        });
    }

    /**
     * Grants this permission item to the admin groups that hold at least one function permission
     * but not this one. For example, if groups 1, 2 and 3 have rows in t_perm_admingroupfunperm
     * and only group 2 already has this item, rows are inserted for groups 1 and 3.
     */
    private static void copyPermForAdmingroupFunperm(String appId, String entNum, String permItemId) {
        Set<Long> userGroupIdSet = new HashSet<>(8);

        // 管理员模式下，查询已有操作权限的用户组
        StringBuilder querySql = new StringBuilder();
        querySql.append("select a.fid");
        querySql.append(" from t_perm_admingroup a ");
        // The inner join keeps only admin groups with at least one function permission row, and
        // distinct removes the repeats that a group with several rows produces.
        querySql.append(" inner join t_perm_admingroupfunperm b on a.fid = b.fusergroupid ");

        try (DataSet dataSet = DB.queryDataSet("AppendPermByAdminUpgradeUtil#copyPermForAdmingroupFunperm", DBRoute.basedata, querySql.toString(), null).distinct()) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                userGroupIdSet.add(row.getLong("fid"));
            }
        }
        // No admin group has any function permission, so there is no group to copy the item to.
        if (null == userGroupIdSet || userGroupIdSet.isEmpty()) {
            return;
        }
        // 查询该用户组中已经有当前升级操作权限的用户组
        Set<Long> exists = new HashSet<>(8);

        StringBuilder sb = new StringBuilder();
        sb.append("select fusergroupid");
        sb.append(" from t_perm_admingroupfunperm ");
        sb.append(" where fappid = ? and fentitynum = ? and fpermitemid = ? ");
        try (DataSet ds = DB.queryDataSet("AppendPermByAdminUpgradeUtil#copyPermForAdmingroupFunperm2", DBRoute.basedata, sb.toString(), new Object[]{appId, entNum, permItemId}).distinct()) {
            while (ds.hasNext()) {
                Row row = ds.next();
                exists.add(row.getLong("fusergroupid"));
            }
        }
        // Sets.difference is a view of the candidate groups that lack this item; it is iterated
        // once below to build the insert rows.
        Sets.SetView<Long> difference = Sets.difference(userGroupIdSet, exists);
        if (null == difference || difference.isEmpty()) {
            return;
        }
        StringBuilder insertSql = new StringBuilder();
        insertSql.append("INSERT INTO t_perm_admingroupfunperm");
        insertSql.append(" (fid, fusergroupid, fappid, fpermitemid, fentitynum)");
        insertSql.append(" VALUES(?,?,?,?,?);");

        List<Object[]> insertParams = new ArrayList<>(10);
        // Ids are generated for all candidate groups, which is at least as many as the difference
        // holds, so the index never runs past the array; any surplus ids are left unused.
        long[] entryIds = DB.genLongIds("t_perm_admingroupfunperm", userGroupIdSet.size());
        int index = 0;
        for (Long userGroupId : difference) {
            Object[] params = new Object[5];
            params[0] = entryIds[index++];
            params[1] = userGroupId;
            params[2] = appId;
            params[3] = permItemId;
            params[4] = entNum;
            insertParams.add(params);
        }
        // Runs inside the caller's per-entry transaction, so a failure here also rolls back the
        // scheme-detail rows inserted for the same entry.
        DB.executeBatch(DBRoute.basedata, insertSql.toString(), insertParams);
    }
}
