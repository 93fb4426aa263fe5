/*
 * Rebuilds the admin scheme detail table from its own current rows. Under a distributed lock and
 * in a new transaction, upgrade first reads the entry ids of the two preset schemes.
 * getNewPreDetailList then turns each distinct (entry, app, entity) triple into one row per
 * permission item of that entity. If any rows result, the table is emptied and the new rows are
 * batch inserted. A failure rolls the transaction back and appends the message to the caller's
 * buffer, and caches are cleared only after success.
 */
package kd.bos.permission.cache.util;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.sdk.annotation.SdkInternal;

/**
 * @Description 根据 t_perm_adminschemedetail 表现有数据，按实体的权限项重新生成权限控制策略明细
 *
 */
@SdkInternal
public class AdminSchemeDetailUpgradeUtil {
    private static final Log logger = LogFactory.getLog(AdminSchemeDetailUpgradeUtil.class);

    /**
     * Entries belonging to these two schemes get sequential detail ids, while entries of any other
     * scheme get ids from DB.genLongIds.
     */
    private static final List<Long> preSchemeIdList = Arrays.asList(586817719983145984L, 586840171824022528L);
    private static final String TABLE_T_PERM_ADMINSCHEMEDETAIL = "t_perm_adminschemedetail";
    private static final String PERM_ADMINSCHEME = "perm_adminscheme";

    /**
     *
     * 升级权限控制策略明细
     */
    public static boolean upgrade(StringBuilder pProcessInfo) {
        boolean upgradeOk = false;
        // A null buffer is replaced locally so error text can be appended without checks, but the
        // caller then never sees that text.
        if (null == pProcessInfo) {
            pProcessInfo = new StringBuilder();
        }
        // Serialises runs so that two upgrades cannot delete and insert over each other.
        DLock lock = DLock.create("kd.bos.permission.cache.util.AdminSchemeDetailUpgradeUtil");
        lock.lock();
        // 业务操作放在 新建事务 中运行
        try (TXHandle h = TX.requiresNew()) {
            try {
                // Both lists are read before the delete, because the new rows are derived from
                // the table that is about to be emptied.
                List<Long> preSchemeEntryIdList = getPreSchemeEntryIdList();
                List<Object[]> preDetailList = getNewPreDetailList(preSchemeEntryIdList);
                // If the table is empty or no entity has permission items, nothing is deleted or
                // inserted, yet the run still counts as successful and clears the caches.
                if (!CollectionUtils.isEmpty(preDetailList)) {
                    // 清空 “超级管理指定表” 插入清洗后数据
                    delAllOldPred();
                    logger.debug("清空t_perm_adminschemedetail表原有权限控制策略明细，完成");

                    String sql =  "insert into "+ TABLE_T_PERM_ADMINSCHEMEDETAIL +" (fentryid, fdetailid, fseq, fbizappid, fentitynum, fpermitemid) values(?, ?, ?, ?, ?, ?)";
                    SqlUtil.syncInsert(preDetailList, sql,PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.base,true);
                    logger.debug("入库t_perm_adminschemedetail表新的权限控制策略明细，完成");
                }
                upgradeOk = true;
            } catch (Exception e) {
                // LOG记录
                logger.warn("升级权限控制策略功能权限,异常", e);
                pProcessInfo.append(e.getMessage());

                // Marks the new transaction for rollback, and upgradeOk stays false so the cache
                // clearing below is skipped.
                h.markRollback();
                upgradeOk = false;
            } finally {
                // Caches are cleared only after a successful run, so a failed run leaves cached
                // permission data as it was.
                if (upgradeOk) {
                    CacheMrg.clearAllCache();
                    CacheMrg.clearHasEnableOldAdmin();
                }
                lock.unlock();
            }
        }
        return upgradeOk;
    }

    /**
     * 获取 两个后台预制方案 下 的所有方案明细 ids   t_perm_adminschemeentry."fid" 586817719983145984  586840171824022528
     */
    private static List<Long> getPreSchemeEntryIdList() {
        // The ids are constants, so they are joined into a comma list placed directly in the SQL
        // text rather than bound as parameters.
        List<String> preSchemeIdStrList = preSchemeIdList.stream().map(String::valueOf).collect(Collectors.toList());
        String preSchemeIdStr = String.join(",", preSchemeIdStrList);

        StringBuilder sb = new StringBuilder();
        sb.append("select fentryid from t_perm_adminschemeentry where fid in ( ").append(preSchemeIdStr).append(" )");
        return DB.query(DBRoute.base, sb.toString(), null,new ResultSetHandler<List<Long>>() {
            @Override
            public List<Long> handle(ResultSet rs) throws Exception {
                List<Long> list = new ArrayList<Long>(4);
                while(rs.next()) {
                    list.add(rs.getLong("fentryid"));
                }
                // Returns an empty list when neither scheme has entries.
                return list;
            }
        });
    }

    /**
     * 删除“超级管理指定表” 数据库"t_perm_adminschemedetail"记录
     */
    private static void delAllOldPred() {
        String delAdminschemedetail = "delete from t_perm_adminschemedetail";
        DB.execute(DBRoute.basedata, delAdminschemedetail);
    }


    /**
     * 合并重复数据
     * 根据查询出来的数据库"t_perm_adminschemedetail"现有数据，按实体的权限项重新生成明细
     */
    private static List<Object[]> getNewPreDetailList(List<Long> preSchemeEntryIdList) {
        StringBuilder sb = new StringBuilder();
        // The distinct collapses old rows that differed only in permission item, detail id or seq,
        // so each triple is expanded once. For example, two old rows for one entry and app on an
        // entity with three permission items become one triple and then three new rows.
        sb.append("select distinct fentryid, fbizappid, fentitynum");
        sb.append(" from t_perm_adminschemedetail");
        return DB.query(DBRoute.base, sb.toString(), null,new ResultSetHandler<List<Object[]>>() {
            @Override
            public List<Object[]> handle(ResultSet rs) throws Exception {
                List<Object[]> list = new ArrayList<Object[]>(1024);


                // idx is shared across the whole result set, so preset detail ids run 1, 2, 3 and
                // onward across all preset entries rather than restarting for each entry.
                Long idx = 1L;
                Object[] one = null;
                while(rs.next()) {
                    String fentitynum = rs.getString("fentitynum");
                    Set<String> permissionItems = EntityMetadataCache.getPermissionItems(fentitynum);
                    // Entities that now have no permission items produce no rows, so their old
                    // rows disappear once the table is deleted.
                    if (CollectionUtils.isEmpty(permissionItems)) {
                        continue;
                    }

                    Long fentryid = rs.getLong("fentryid");
                    // Every rebuilt row gets seq 0.
                    Long fseq = 0L;
                    String fbizappid = rs.getString("fbizappid");


                    if (preSchemeEntryIdList.contains(fentryid)) {
                        // 预制方案的明细使用从 1 开始的顺序 id
                        for (String item : permissionItems) {
                            one = new Object[]{fentryid, idx++, fseq, fbizappid, fentitynum, item};
                            list.add(one);
                        }
                    } else {
                        // Each source row gets its own id batch, sized to its item count, and the
                        // ids are handed out in iteration order. For example, four items take
                        // newIds[0] to newIds[3].
                        long[] newIds = DB.genLongIds(TABLE_T_PERM_ADMINSCHEMEDETAIL, permissionItems.size());
                        int indexj = 0;
                        for (String item : permissionItems) {
                            one = new Object[]{fentryid, newIds[indexj], fseq, fbizappid, fentitynum, item};
                            indexj++;

                            list.add(one);
                        }
                    }
                }
                return list;
            }

        });
    }
}
