/*
 * Adds permission-item rows to the admin scheme detail table for newly added entities. upgrade
 * takes rows of [appId, entNum, permItemId, optional Long[] entry ids] and skips malformed ones.
 * For each valid row that has entry ids, it runs appendAdminSchemeDetail in its own new
 * transaction. That method checks PermCommonUtil.needCheckAdminPerm, queries which entries under
 * the three-strategy scheme already hold that detail, and inserts only the missing ones. The loop
 * runs under a distributed lock, caches are cleared and the lock released in finally, and the
 * first failure is rethrown, ending the loop.
 */
package kd.bos.permission.cache.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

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
 * 增加业务对象及权限项后的追加授权升级
 *
 * @Description 增加业务对象及权限项后的追加授权升级
 */
@SdkInternal
public class AppendPermByAddNewEntUpgradeUtil {
    private static final Log logger = LogFactory.getLog(AppendPermByAddNewEntUpgradeUtil.class);
    
    /**
     *
     * 追加授权升级
     */
    public static PermResult upgrade(List<Object[]> needAppendPermList, StringBuilder pProcessInfo) {
        // Declared outside the try so the finally block can unlock only a lock that was actually
        // created.
        DLock lock = null;
        try {
            lock = DLock.create("bos/permissinon/AppendPermByAddNewEntUpgradeUtil");
            lock.lock();
            if (null == pProcessInfo) {
                pProcessInfo = new StringBuilder();
            }
            
            // Returning here still runs the finally block, so even empty input clears all caches.
            if (null == needAppendPermList || needAppendPermList.isEmpty()) {
                logger.debug("AppendPermByAddNewEntUpgradeUtil.upgrade, needAppendPermList is empty.");
                return PermResult.ok();
            }
            
            for (int i = 0; i < needAppendPermList.size(); i++) {
                Object[] needAppendPermObj = needAppendPermList.get(i);
                // A null or empty row is logged and skipped, and processing continues with the
                // next row.
                if (null == needAppendPermObj || Objects.equals(0, needAppendPermObj.length)) {
                    logger.debug("AppendPermByAddNewEntUpgradeUtil.upgrade, needAppendPermObj is empty, i:{}", i);
                    continue;
                }
                
                Object appIdObj = needAppendPermObj[0];
                Object entNumObj = needAppendPermObj[1];
                Object permItemIdObj = needAppendPermObj[2];
                
                if (Objects.isNull(appIdObj) || Objects.isNull(entNumObj) || Objects.isNull(permItemIdObj)) {
                    logger.debug("AppendPermByAddNewEntUpgradeUtil.upgrade, appIdObj:{}, entNumObj:{}, permItemIdObj:{}, i:{}", appIdObj, entNumObj, permItemIdObj, i);
                    continue;
                }
                
                // Elements 0 to 2 must be Strings, and a blank value skips the row below.
                String appId = (String)appIdObj;
                String entNum = (String)entNumObj;
                String permItemId = (String)permItemIdObj;
                
                if (StringUtils.isEmpty(appId) || StringUtils.isEmpty(entNum) || StringUtils.isEmpty(permItemId)) {
                    logger.debug("AppendPermByAddNewEntUpgradeUtil.upgrade, appId or entNum or permItemId is empty, appId:{}, entNum:{}, permItemId:{}, i:{}", appId, entNum, permItemId, i);
                    continue;
                }
                
                // A three-element row carries no entry ids, while a fourth element, when present,
                // must be a Long[] or null.
                Object threeStrategyEntryIdObj = Objects.equals(3, needAppendPermObj.length) 
                        ? null : needAppendPermObj[3];

                // Null becomes an empty array, so such a row passes validation but its transaction
                // does no work.
                Long[] threeStrategyEntryIdArr = Objects.isNull(threeStrategyEntryIdObj) 
                        ? new Long[0] : (Long[])threeStrategyEntryIdObj;
                
                // 业务操作放在 新建事务 中运行
                try (TXHandle h = TX.requiresNew()) {
                    try {
                        if (null != threeStrategyEntryIdArr && threeStrategyEntryIdArr.length > 0) {
                            appendAdminSchemeDetail(threeStrategyEntryIdArr, appId, entNum, permItemId);
                        }
                    } catch (Exception e) {
                        String errInfo = String.format(
                                ResManager.loadKDString("【在“系统服务云”增加业务对象及权限项-追加授权】升级异常，appId：%1$s，entNum：%2$s，permItemId：%3$s，threeStrategyEntryIdArr：%4$s，%5$s",
                                "AppendPermByAddNewEntUpgradeUtil_0",
                                "bos-permission-cache", new Object[0]), appId, entNum, permItemId, Arrays.toString(threeStrategyEntryIdArr), e.getMessage());
                        logger.warn(errInfo, e);
                        h.markRollback();
                        pProcessInfo.append(errInfo);
                        // Rethrowing stops the remaining rows from being processed. Rows handled
                        // earlier ran in their own transactions, and the finally block still
                        // clears caches and unlocks.
                        throw e;
                    }
                }
                
            }
            
        } finally {
            // Caches are cleared whatever the outcome, including failure and empty input.
            CacheMrg.clearAllCache();
            CacheMrg.clearHasEnableOldAdmin();
            if (null != lock) {
                lock.unlock();
            }
        }
        
        return PermResult.ok();
    }
    
    /**
     * 
     * 追加超级管理指定权限
     */
    private static void appendAdminSchemeDetail(Long[] threeStrategyEntryIdArr, String appId, String entNum, String permItemId) {
        // Nothing is appended when this app and entity need no admin permission check.
        boolean needCheckAdminPerm = PermCommonUtil.needCheckAdminPerm(appId, entNum);
        if (!needCheckAdminPerm) {
            return;
        }
        
        // exist holds keys of the form entryId_appId_entNum_permItemId for details that are
        // already present.
        Set<String> exist = queryForAdminSchemeDetail(threeStrategyEntryIdArr, appId, entNum, permItemId);
        // size is the number of entries that are missing the detail. For example, three entry ids
        // with one already present generate two detail ids.
        int size = threeStrategyEntryIdArr.length - exist.size();
        if (Objects.equals(0, size)) {
            return;
        }
        
        long[] detailIds = DB.genLongIds("t_perm_adminschemedetail", size);
        List<Object[]> paramList = new ArrayList<>(size);
        
        int idx = 0;
        for (Long threeStrategyEntryId : threeStrategyEntryIdArr) {
            // This key format must match the one built in queryForAdminSchemeDetail, or existing
            // rows would not be recognised and would be inserted again.
            String unique = threeStrategyEntryId + "_" + appId + "_" + entNum + "_" + permItemId;
            if (exist.contains(unique)) {
                continue;
            }
            
            paramList.add(
                    new Object[] {
                            threeStrategyEntryId, detailIds[idx], 0, 
                            appId, entNum, permItemId
                    }
                    );
            
            // idx advances only for rows that are actually inserted, so the generated ids are used
            // in order with none skipped.
            idx++;
        }
        String sql = "insert into t_perm_adminschemedetail"
                + " (fentryid, fdetailid, fseq, fbizappid, fentitynum, fpermitemid) values(?, ?, ?, ?, ?, ?)";
        SqlUtil.syncInsert(paramList, sql, PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.base, true);
    }
    
    /**
     * 查询三员策略方案下已经存在的明细，用于追加时去重
     */
    private static Set<String> queryForAdminSchemeDetail(Long[] threeStrategyEntryIdArr, String appId, String entNum, String permItemId) {
        
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select a.fentryid, a.fdetailid, a.fseq, a.fbizappid, a.fentitynum, a.fpermitemid from t_perm_adminschemedetail a ");
        sqlBuilder.append(" inner join t_perm_adminschemeentry b on b.fentryid  = a.fentryid ");
        // Only entries belonging to the THREE_STRATEGY_ID scheme are matched, so an entry id from
        // another scheme is never counted as existing.
        sqlBuilder.append(" where b.fid = ? ", PermHelperConst.THREE_STRATEGY_ID);
        sqlBuilder.appendIn(" and a.fentryid", threeStrategyEntryIdArr);
        sqlBuilder.appendIn(" and a.fbizappid", new String[] { appId });
        sqlBuilder.appendIn(" and a.fentitynum", new String[] { entNum });
        sqlBuilder.appendIn(" and a.fpermitemid", new String[] { permItemId });
        return DB.query(DBRoute.basedata, sqlBuilder, new ResultSetHandler<Set<String>>() {
            @Override
            public Set<String> handle(ResultSet rs) throws SQLException {
                Set<String> exist = new HashSet<>(8);
                while (rs.next()) {
                    // getObject values are concatenated into the same underscore key as
                    // appendAdminSchemeDetail builds for the comparison.
                    exist.add(
                            rs.getObject("fentryid") + "_" + rs.getObject("fbizappid") + "_"
                                    + rs.getObject("fentitynum") + "_" + rs.getObject("fpermitemid")
                    );
                }
                return exist;
            }

        });
    }
    
}
