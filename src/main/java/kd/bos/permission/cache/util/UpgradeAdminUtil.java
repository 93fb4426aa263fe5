/*
 * Migrates the old administrator tree (t_perm_admin) into the new administrator-group tables under
 * the single enabled administrator scheme, then turns the old-admin switch in
 * t_perm_oldadminenable to '0'. upgrade holds a distributed lock and checks the caller type and
 * the switch. In full mode it wipes the new tables first. It then loads top administrators through
 * the scheme, type and tag joins, expands them level by level with their descendants, and inserts
 * each one in a transaction scope: the group row, its locale rows, user mappings and, except for
 * users 1, 2 and 3, the copied business units, orgs, apps and co-managing users. Parents must be
 * inserted before children, because a child finds its parent group by looking up rows already
 * written. Caches are cleared and the lock released in every outcome.
 */
package kd.bos.permission.cache.util;

import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.newfeature.TenantService;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * Static-only helper; its only shared state is the constants below plus the name-count map that
 * handlePermAdminList passes from one insert to the next.
 */
@SdkInternal
public class UpgradeAdminUtil {

    private static final Log logger = LogFactory.getLog(UpgradeAdminUtil.class);

    /**
     * upgrade tests the literal 0, not this constant; any value other than 0 runs as a continue
     * (incremental) upgrade.
     */
    public static final int UPGRADE_MODE_NEW = 0;
    public static final int UPGRADE_MODE_CONTINUE = 1;

    /**
     * Used as the business object id of every operation log and to look up the app id that the log
     * is filed under.
     */
    private static final String PERM_OLDADMINENABLE_ENTITY = "perm_oldadminenable";
    private static final String SYSTEM_TYPE = "bos-permission-cache";

    /**
     * Target tables of the new administrator model; delAllNewAdmin clears every one of them in
     * full mode.
     */
    private static final String TABLE_T_PERM_USERADMINGROUP= "t_perm_useradmingroup";
    private static final String TABLE_T_PERM_ADMINGROUP= "t_perm_admingroup";
    private static final String TABLE_T_PERM_ADMINGROUP_L = "t_perm_admingroup_l";
    private static final String TABLE_T_PERM_ADMINGROUPBIZUNIT = "t_perm_admingroupbizunit";
    private static final String TABLE_T_PERM_ADMINGROUPORG = "t_perm_admingrouporg";
    private static final String TABLE_T_PERM_ADMINGROUPAPP = "t_perm_admingroupapp";
    private static final String TABLE_T_PERM_ADMINGROUPADDUSER = "t_perm_admingroupadduser";
    private static final String TABLE_T_PERM_ADMINGROUPFUNPERM = "t_perm_admingroupfunperm";

    /**
     * Built-in user ids whose groups get only the group, locale and user-mapping rows, with no
     * copied units, orgs, apps or co-managing users. Arrays.asList makes this a fixed-size list.
     */
    private static List<Long> adminUserIdList = Arrays.asList(1L,2L,3L);


    /**
     * 旧的管理员配置应用到新管理员
     * @param upgradeMode  0，全新升级；1，差量升级
     * @param pProcessInfo 返回的过程信息
     * @param fromType 执行来源
     * @return 返回是否升级成功，
     *          true，表示升级成功；
     *          false，表示初始升级失败；表述失败的原因在pProcessInfo里面
     */
    public static boolean upgrade(int upgradeMode, StringBuilder pProcessInfo, Integer fromType) {

        // 返回值
        boolean upgradeOk = true;
        // 是否要改变旧管理员启用状态
        boolean changeOldAdminStatus = false;

        // 防止业务重入
        DLock lock = DLock.create("bas/permissinon/UpgradeAdminUtil");
        // Locking before the try means the finally block, which unlocks, runs only once the lock
        // is held; a second caller blocks here until the first run has finished.
        lock.lock();
        try {
            // A null argument is replaced locally, so a caller that passed null never sees the
            // process messages.
            if(null == pProcessInfo) {
                pProcessInfo = new StringBuilder();
            }

            // 升级方式
            String upgradeModeStr = 0 == upgradeMode ?
                                    ResManager.loadKDString("全新升级", "UpgradeAdminUtil_0", SYSTEM_TYPE) :
                                    ResManager.loadKDString("差量升级", "UpgradeAdminUtil_1", SYSTEM_TYPE);

            // Exits before the switch is read; changeOldAdminStatus is still false, so the finally
            // block clears caches but leaves the switch as it was.
            if(null == fromType) {
                String fromtype_isempty = ResManager.loadKDString("来源类型不能为空。", "UpgradeAdminUtil_2", SYSTEM_TYPE);
                pProcessInfo.append(fromtype_isempty);

                final String mmsg = upgradeModeStr + ", " + fromtype_isempty;
                //记录操作日志
                addOperLog(mmsg);
                logger.info(mmsg);

                upgradeOk = false;
                return upgradeOk;
            }

            // 从数据库加载管理员开关信息，默认启用状态1
            Map<String, Object> enableMap = loadFromDB();
            // loadFromDB inserts a default '1' row when none exists, so fenable is read from a
            // stored or freshly defaulted row; "0" means the new administrator model is already in
            // effect.
            String fenable = (String)enableMap.get("fenable");
            // 来源类型为1时，如果已经是新管理员或租户不满足新特性要求，就不做升级
            if(1 == fromType) {
                // For source type 1 an already-switched tenant counts as success (true) and
                // nothing is written.
                if("0".equals(fenable)) {
                    String already_new_admin = ResManager.loadKDString("已经是新管理员。", "UpgradeAdminUtil_3", SYSTEM_TYPE);
                    pProcessInfo.append(already_new_admin);

                    final String mmsg = upgradeModeStr + ", " + already_new_admin;
                    //记录操作日志
                    addOperLog(mmsg);
                    logger.info(mmsg);

                    return upgradeOk;
                }

                // Fixed criteria passed to the tenant feature check; a tenant that fails it also
                // returns true, with no data migrated and the switch left unchanged.
                String versionDateString = "2022-06-18";
                String versionNumber = "5.0.001";
                final Boolean isNewCosmic = TenantService.isNewTenantByFeatureOFCosmic(versionDateString, versionNumber);
                if(!isNewCosmic) {
                    String new_admin = ResManager.loadKDString("新管理员", "UpgradeAdminUtil_4", SYSTEM_TYPE);
                    String not_suit_newtenant = String.format(ResManager.loadKDString("当前租户不符合[%1$s]新特性要求：创建租户日期（%2$s），苍穹版本（%3$s）。",
                                                                                      "UpgradeAdminUtil_5", SYSTEM_TYPE), new_admin, versionDateString, versionNumber);
                    pProcessInfo.append(not_suit_newtenant);

                    final String mmsg = upgradeModeStr + ", " + not_suit_newtenant;
                    //记录操作日志
                    addOperLog(mmsg);
                    logger.info(mmsg);

                    return upgradeOk;
                }
            }

            // 来源类型为3时，如果已经是新管理员，就不做升级
            if(Objects.equals(Integer.valueOf(3), fromType)) {
                if("0".equals(fenable)) {
                    String already_new_admin = ResManager.loadKDString("已经是新管理员。", "UpgradeAdminUtil_3", SYSTEM_TYPE);
                    pProcessInfo.append(already_new_admin);

                    final String mmsg = upgradeModeStr + ", " + already_new_admin;
                    //记录操作日志
                    addOperLog(mmsg);
                    logger.info(mmsg);

                    return upgradeOk;
                }
            }


            // 如果是全新升级，就要首先清理掉新管理员的所有数据
            if(0 == upgradeMode) {
                // The wipe runs inside one transaction scope. On failure it marks rollback, logs,
                // and rethrows, so the exception leaves upgrade after the finally block with the
                // switch untouched.
                try(TXHandle h = TX.required()) {
                    try {
                        delAllNewAdmin();
                    } catch (Exception e) {
                        logger.error("全新更新，删除所有新管理员功能的内容，异常", e);
                        h.markRollback();
                        pProcessInfo.append(e.getMessage());

                        final String mmsg = upgradeModeStr + ", " + ResManager.loadKDString("删除所有新管理员功能的内容，异常",
                                                                                            "UpgradeAdminUtil_6", SYSTEM_TYPE);
                        //记录操作日志
                        addOperLog(mmsg);

                        throw e;
                    }
                }
            }

            // 管理员策略分两种情况
            // 1 有配置多个管理员策略，就不能再升级了
            List<Long> adminschemeList = getAdminscheme();
            // Only enabled, audited schemes count. Zero or more than one of them ends the run with
            // false, because the migration maps everything onto exactly one scheme.
            if(CollectionUtils.isEmpty(adminschemeList)) {
                pProcessInfo.append(ResManager.loadKDString("当前用户暂未配置管理员策略。", "UpgradeAdminUtil_7", SYSTEM_TYPE));

                final String mmsg = upgradeModeStr + ", " + ResManager.loadKDString("当前用户暂未配置管理员策略。",
                                                                                    "UpgradeAdminUtil_7", SYSTEM_TYPE);
                //记录操作日志
                addOperLog(mmsg);
                logger.info(mmsg);

                upgradeOk = false;
                return upgradeOk;
            }
            if(adminschemeList.size() > 1){
                pProcessInfo.append(ResManager.loadKDString("当前用户配置的管理员策略不合法。", "UpgradeAdminUtil_8", SYSTEM_TYPE));

                final String mmsg = upgradeModeStr + ", " + ResManager.loadKDString("当前用户配置的管理员策略不合法。",
                                                                                    "UpgradeAdminUtil_8", SYSTEM_TYPE);
                //记录操作日志
                addOperLog(mmsg);
                logger.info(mmsg);

                upgradeOk = false;
                return upgradeOk;
            }

            // 2 只有一个管理员策略
            // 获取顶级管理员
            Long adminschemeId = adminschemeList.get(0);
            // In incremental mode this query already leaves out top admins whose user has a group
            // under this scheme and type, so a rerun picks up only those not yet migrated.
            List<Map<String, Object>> adminList = getPermTopAdminList(adminschemeId);
            // No top admins means nothing is left to migrate; the run is treated as finished and
            // the switch is turned to '0' in finally.
            if(CollectionUtils.isEmpty(adminList)) {
                pProcessInfo.append(ResManager.loadKDString("当前没有需要升级的顶级管理员，请核实。", "UpgradeAdminUtil_9", SYSTEM_TYPE));

                final String mmsg = upgradeModeStr + ", " + ResManager.loadKDString("当前没有需要升级的顶级管理员，请核实。",
                                                                                    "UpgradeAdminUtil_9", SYSTEM_TYPE);
                //记录操作日志
                addOperLog(mmsg);
                logger.info(mmsg);

                // 因为不需要继续升级任务了，所以允许状态修改
                changeOldAdminStatus = true;
                return upgradeOk;
            }

            // 如果已经添加了新管理员，就直接用它的adminlist
            boolean hasDoneNewAdmin = checkHasDoneNewAdmin();
            if(!hasDoneNewAdmin) {
                // 根据顶级管理员查找所有下级管理员，直到找不到下级管理员为止
                appendAdminList(adminList);
            }

            // 根据adminList，逐条插入新管理员数据
            // 插入顶级管理员
            try {
                // A failure on any admin is rethrown from inside the loop and caught here. The run
                // returns false and the switch stays enabled, so a later incremental run can
                // resume.
                handlePermAdminList(upgradeModeStr, pProcessInfo, adminschemeId, adminList);
                final String mmsg = upgradeModeStr + ", " + ResManager.loadKDString("成功",
                                                                                    "UpgradeAdminUtil_10", SYSTEM_TYPE);
                //记录操作日志
                addOperLog(mmsg);

                // 因为需要修改开关状态，在finally中完成，这样可以对所有情况，都可以有效的关闭开关
                changeOldAdminStatus = true;

            } catch (Exception e) {
                logger.error("管理员升级，异常", e);
                pProcessInfo.append("handlePermAdminList exception: ").append(e.getMessage());
                upgradeOk = false;
            }

        } finally {
            // 升级程序最终执行完成，需要把旧管理员的开关关闭，然后清理缓存
            if(changeOldAdminStatus) {
                // Reached only on success or on the "no top admins" path; every failure leaves the
                // old administrator switch on.
                enableNewAdmin();
            }
            // 无条件清理缓存
            CacheMrg.clearAllCache();

            // Runs on every exit path, including the early returns. The form-existence probe
            // decides whether the separate old-admin-enabled cache also needs clearing.
            String sql = "select FID from T_META_FORMDESIGN where FNUMBER = 'perm_oldadminenable'";
            ResultSetHandler<Void> action = new ResultSetHandler<Void>() {
                @Override
                public Void handle(ResultSet rs) throws Exception {
                    if(rs.next()) {
                        // 存在旧管理员开关表单时，清理旧管理员启用状态缓存
                        CacheMrg.clearHasEnableOldAdmin();
                    }
                    return null;
                }
            };
            DB.query(DBRoute.meta, sql, action);

            // 方法结束，要解锁
            lock.unlock();
        }

        // Reached only when no early return happened; at this point false can come only from the
        // exception caught around handlePermAdminList.
        return upgradeOk;
    }

    /**
     * 补充操作日志
     * @param procInfo 记录的操作信息
     */
    private static void addOperLog(String procInfo) {
        // Every Throwable is swallowed and logged as a warning, so a logging failure never changes
        // the upgrade result or interrupts its control flow.
        try {
            AppLogInfo appLogInfo = new AppLogInfo();
            final Long userId = Long.valueOf(RequestContext.get().getUserId());
            appLogInfo.setUserID(userId);
            appLogInfo.setOrgID(RequestContext.get().getOrgId());
            appLogInfo.setOpDescription(procInfo);// 消息内容
            appLogInfo.setBizObjID(PERM_OLDADMINENABLE_ENTITY);// 单据号
            try{
                // If the app id lookup fails, the fixed literal in the catch is used instead, so
                // the log entry is still written.
                appLogInfo.setBizAppID(BizAppServiceHelp.getAppIdByFormNum(PERM_OLDADMINENABLE_ENTITY));// 插件所属应用
            } catch(Throwable e) {
                appLogInfo.setBizAppID("0XWTKVOQW+ML");
            }

            appLogInfo.setClientType(RequestContext.get().getClient());
            appLogInfo.setClientIP(RequestContext.get().getLoginIP());
            // All entries from this utility carry the same operation name, whatever the step or
            // outcome.
            appLogInfo.setOpName("btn_update");// 操作标识
            // 添加日志
            LogServiceHelper.addLog(appLogInfo);
        } catch(Throwable e) {
            logger.warn("升级新管理员功能记录操作日志发生异常。", e);
        }
    }

    // 判断是否已经添加了新管理员
    private static boolean checkHasDoneNewAdmin() {
        // Counts group rows that belong to any scheme; rows without a scheme do not count as
        // migrated.
        StringBuilder sql = new StringBuilder("select count(*) num  from ")
                            .append(TABLE_T_PERM_ADMINGROUP)
                            .append(" where fadminscheme is not null ");

        return DB.query(DBRoute.basedata, sql.toString(), null, new ResultSetHandler<Boolean>() {
            @Override
            public Boolean handle(ResultSet rs) throws SQLException {
                while(rs.next()) {
                    Long num = rs.getLong("num");
                    if(num > 0) {
                        // The first row with a positive count returns TRUE; a count of 0 falls
                        // through to FALSE.
                        return Boolean.TRUE;
                    }
                }
                return Boolean.FALSE;
            }
        });
    }

    /**
     * 查询子管理员的配置信息
     * @param parentList 上级列表
     * @return 返回请示结果
     */
    private static List<Map<String, Object>> getChildList(List<Map<String, Object>> parentList) {
        // Parent ids are quoted and inlined into the IN list, so one query returns the direct
        // children of every admin in parentList together.
        List<String> parentIdList = parentList.stream().map(x -> (String) x.get("adminId")).collect(Collectors.toList());
        String parentIds = "'" + String.join("','", parentIdList) + "'";

        StringBuilder sql = new StringBuilder("select a.fid, a.fadmintype, a.fparentid, a.flevel, a.fisleaf, a.fuserid, b.ftruename");
        sql.append(" from t_perm_admin a inner join t_sec_user_l b on a.fuserid = b.fid ")
           .append(" where a.fparentid in(").append(parentIds).append(") and b.flocaleid =?")
           .append(" order by a.fparentid asc, a.flevel asc, a.fid asc");

        // The inner join on the current session locale drops any child admin with no user name row
        // in that locale, and that child's own subtree is never reached.
        Object[] params = {RequestContext.get().getLang().name()};
        return DB.query(DBRoute.basedata, sql.toString(), params, new ResultSetHandler<List<Map<String,Object>>>() {
            @Override
            public List<Map<String, Object>> handle(ResultSet rs) throws SQLException {
                // Same keys as getPermTopAdminList except topAdminUserId, so child entries read it
                // as null, and insertPermUseradmingroup then writes only the child's own user
                // mapping.
                List<Map<String, Object>> list = new ArrayList<>(8);
                while (rs.next()) {
                    Map<String, Object> map = new ConcurrentHashMap<>(8);
                    map.put("adminId", rs.getString("fid"));
                    map.put("adminType", rs.getInt("fadmintype"));
                    map.put("adminParentId", rs.getString("fparentid"));
                    map.put("adminLevel", rs.getInt("flevel"));
                    map.put("adminIsLeaf", rs.getString("fisleaf"));
                    map.put("adminUserid", rs.getLong("fuserid"));
                    map.put("adminName", rs.getString("ftruename"));

                    list.add(map);
                }
                return list;
            }
        });
    }

    /**
     * 递归增加管理员配置信息
     * @param adminList 待增加的管理员列表
     * @param parentList 上级管理员列表，用于查看子级管理员用
     */
    private static void recurAppendAdminList(List<Map<String, Object>> adminList, List<Map<String, Object>> parentList){
        // 查看子级管理员列表
        List<Map<String, Object>> childList = getChildList(parentList);
        // 如果无结果，就退出
        if(CollectionUtils.isEmpty(childList)) {
            // Recursion ends at the first level with no children. Each call issues one query for a
            // whole level, so a tree of depth N costs about N+1 queries.
            return;
        }

        // 继续前去查询下级管理员
        adminList.addAll(childList);
        // 继续查找下级管理员
        recurAppendAdminList(adminList, childList);
    }

    /**
     * 追加下级管理员数据
     * @param adminList
     */
    private static void appendAdminList(List<Map<String, Object>> adminList) {
        // 查看子级管理员列表
        List<Map<String, Object>> childList = getChildList(adminList);
        // 如果无结果，就退出
        if(CollectionUtils.isEmpty(childList)) {
            // Builds the list breadth-first. For example, tops [A], A's children [B, C] and B's
            // child [D] give A, B, C, D, so every parent precedes its children, as
            // getParentNewRecord needs.
            return;
        }

        // 继续前去查询下级管理员
        adminList.addAll(childList);
        // 继续查找下级管理员
        recurAppendAdminList(adminList, childList);
    }

    /**
     * 查询所有满足条件的顶级管理员
     * @return 符合条件的顶级管理员列表
     */
    private static List<Map<String, Object>> getPermTopAdminList(Long adminschemeId) {
        // 先查出所有管理员的用户ID，再通过getUserNames一次性查询对应的用户名
        Set<Long> userIdSet = new HashSet<>(8);
        // 因为，userIdSet已经在java环境有一份，所以DB.query无需返回结果
        DB.query(DBRoute.basedata, "select fuserid from t_perm_admin", null, new ResultSetHandler<Void>() {
            // The handler fills the outer set as a side effect; the query result itself is
            // discarded.
            @Override
            public Void handle(ResultSet rs) throws SQLException {
                while(rs.next()) {
                    userIdSet.add(rs.getLong("fuserid"));
                }
                return null;
            }
        });
        // Names are loaded for every user found in t_perm_admin in one query, rather than one
        // lookup per top admin.
        final Map<Long, String> usersNameMap = getUserNames(userIdSet);

        // topAdminUserId is c.fuserid, and the join d.fuserid = c.fuserid makes it equal
        // adminUserid for every top row. The NOT EXISTS drops admins whose user already has a
        // group under this scheme and type, so a rerun in incremental mode picks up only top
        // admins not yet migrated.
        // The top admin's user id is the tag row's fuserid; its fid is the row's own id.
        StringBuilder sql = new StringBuilder("select d.fid, d.fadmintype, d.fparentid, d.flevel, d.fisleaf, d.fuserid, c.fuserid topAdminUserId");
        // 表的关系：方案-管理员类型；类型-管理员标签；标签-管理员（用户）；管理员；
        sql.append(" from t_perm_adminschemeentry a  ")
           .append(" inner join t_perm_admintype b on a.fadmintype  = b.fid")
           .append(" inner join t_perm_useradmintag c on c.fadmintag in (b.fid||'', b.fid||' ')")
           .append(" inner join t_perm_admin d on d.fuserid = c.fuserid")
           .append(" where a.fid = ? and b.fenable = '1' and b.fstatus ='C'")
           .append(" and not exists (select 1 from ").append(TABLE_T_PERM_ADMINGROUP).append(" e")
           .append(" where e.fadminscheme = a.fid and e.fadmintype = a.fadmintype")
           .append(" and e.foldadminid = (c.fuserid || ''))");
        // Sorting by parent, then level, then id keeps the insert order, and therefore the
        // generated fnumber suffixes, repeatable between runs.
        sql.append(" order by d.fparentid asc, d.flevel asc, d.fid asc");

        // Bound to the a.fid placeholder; the scheme id also feeds the NOT EXISTS check through
        // a.fid.
        Object[] params = {adminschemeId};
        return DB.query(DBRoute.basedata, sql.toString(), params, new ResultSetHandler<List<Map<String, Object>>>() {
            @Override
            public List<Map<String, Object>> handle(ResultSet rs) throws SQLException {
                List<Map<String, Object>> list = new ArrayList<>(8);
                while (rs.next()) {
                    Map<String, Object> map = new ConcurrentHashMap<>(8);
                    map.put("adminId", rs.getString("fid"));
                    map.put("adminType", rs.getInt("fadmintype"));
                    map.put("adminParentId", rs.getString("fparentid"));
                    map.put("adminLevel", rs.getInt("flevel"));
                    map.put("adminIsLeaf", rs.getString("fisleaf"));

                    // adminUserid
                    long fuserid = rs.getLong("fuserid");
                    map.put("adminUserid", fuserid);
                    // adminName，从Map表中去取
                    map.put("adminName", usersNameMap.getOrDefault(fuserid, String.valueOf(fuserid)));

                    // Equal to adminUserid for every top row because of the join, so
                    // insertPermUseradmingroup writes a single mapping row for each top admin.
                    map.put("topAdminUserId", rs.getLong("topAdminUserId"));

                    list.add(map);
                }
                return list;
            }
        });
    }

    /**
     * 无缓存批量查询用户名称；没有名称时使用用户编号
     * @param userIds 用户ID列表
     * @return
     */
    private static Map<Long, String> getUserNames(Set<Long> userIds) {
        // Filled by the query handler below; users absent from t_sec_user are simply missing from
        // the result.
        final Map<Long, String> usersNameMap = new HashMap<>(userIds.size());

        SqlBuilder queryUserInfoSql = new SqlBuilder();
        queryUserInfoSql.append("select t1.fid as userid, t1.fnumber as usernum, ");
        // A blank true name (null, empty or a single space) falls back to the user number, so
        // every user found gets a non-blank name.
        queryUserInfoSql.append("case when t2.ftruename is null or t2.ftruename = '' or t2.ftruename = ' ' ");
        queryUserInfoSql.append("then t1.fnumber ");
        queryUserInfoSql.append("else t2.ftruename ");
        queryUserInfoSql.append("end as truename ");

        queryUserInfoSql.append("from t_sec_user t1 ");
        // The locale is fixed to zh_CN whatever the session language, and the left join keeps
        // users with no zh_CN row, who then fall back to the user number.
        queryUserInfoSql.append("left join t_sec_user_l t2 on(t1.fid=t2.fid and t2.flocaleid='zh_CN') ");
        queryUserInfoSql.append("where ");
        queryUserInfoSql.appendIn("t1.fid", new ArrayList<>(userIds));

        // This lookup runs on the permission route, while the other queries in this utility use
        // basedata.
        DB.query(DBRoute.permission, queryUserInfoSql, rs -> {
            while (rs.next()) {
                Long userId = rs.getLong("userid");
                String userName = rs.getString("truename");

                usersNameMap.put(userId, userName);
            }
            return null;
        });

        return usersNameMap;
    }

    /**
     * 逐条插入新管理员，并处理中间表
     * @param upgradeModeStr
     * @param pProcessInfo
     * @param adminschemeId
     * @param adminList
     */
    private static void handlePermAdminList(String upgradeModeStr, StringBuilder pProcessInfo,
                                            Long adminschemeId, List<Map<String, Object>> adminList) {
        // Loaded once per run and then mutated by each insertPermAdmingroup call, so duplicate
        // names within this run also get numbered suffixes, not just names already stored.
        Map<String, Integer> nameSizeMap = getNameSizeMap(adminschemeId);

        Long curUserId = RequestContext.get().getCurrUserId();
        int size = adminList.size();
        // One id is reserved per admin up front, and index i of this array belongs to adminList
        // entry i.
        long[] newAdgFidArr = DB.genLongIds(TABLE_T_PERM_ADMINGROUP, size);
        String langStr = RequestContext.get().getLang().name();
        // Iteration follows adminList order, which puts parents before children; reordering it
        // would make children miss their parent group and become roots.
        for(int i = 0; i < size; i++) {
            Map<String, Object> adminMap = adminList.get(i);

            // 逐条处理的过程需要事务保护
            try (TXHandle h = TX.required()) {
                try {
                    String adminId = (String)adminMap.get("adminId");
                    Long adminUserid = (Long) adminMap.get("adminUserid");
                    Long topAdminUserId = (Long) adminMap.get("topAdminUserId");

                    // 新管理员ID
                    long newAdgFid = newAdgFidArr[i];
                    // 插入新管理员
                    Map<String, Object> adminGroupMap = insertPermAdmingroup(newAdgFid, adminMap, getFnumber(i),
                                                                             curUserId, adminschemeId, nameSizeMap);
                    // 插入新管理员多语
                    insertPermAdmingroupL(adminGroupMap, langStr, adminUserid);

                    // 插入中间表
                    insertPermUseradmingroup(adminUserid, newAdgFid, topAdminUserId);

                    // 如果是内置用户（ID为1、2、3），就不需要插业务单元/管理单元等
                    if(!adminUserIdList.contains(adminUserid)) {
                        // 插入业务单元
                        insertPermAdmingroupbizunit(adminId, newAdgFid);
                        // 插入管理单元
                        insertPermAdmingrouporg(adminId, newAdgFid);
                        // 插入管理应用
                        insertPermAdmingroupapp(adminId, newAdgFid);
                        // 插入协管用户
                        insertPermAdmingroupadduser(adminId, newAdgFid);
                    }
                } catch (Exception e) {
                    logger.error("逐条进行升级新管理员功能，异常", e);
                    h.markRollback();
                    pProcessInfo.append(e.getMessage());

                    final String mmsg = upgradeModeStr + ", " + ResManager.loadKDString("逐条进行升级新管理员功能，异常",
                                                                                        "UpgradeAdminUtil_12", SYSTEM_TYPE);
                    //记录操作日志
                    addOperLog(mmsg);

                    // Rethrowing stops the loop, so admins after the failed one are not processed
                    // in this run.
                    throw e;
                }
            }
        }
    }

    /**
     * 获取同管理策略名称的数量Map;如果管理员的名称包含_数字，
     * 并且对应的_数字含义和生成_数字_系统不兼容时，需要生成的下一个数容易重复，
     * 所以，在这里提前检查所有重复的，以便在中间就排除
     *
     * @return
     */
    private static Map<String, Integer> getNameSizeMap(Long adminschemeId) {
        // Maps a base name to how many groups under this scheme already use it, so
        // insertPermAdmingroup can pick the next free numbered suffix.
        Map<String, Integer> nameSizeMap = new HashMap<>(8);
        // 一次查出当前策略下已有的管理员组名称
        StringBuilder sb = new StringBuilder();
        sb.append("select a.fname aName, b.fname bName");
        sb.append(" from t_perm_admingroup a ");
        sb.append(" inner join t_perm_admingroup_l b on a.fid =b.fid and b.flocaleid = ? ");
        sb.append(" where a.fadminscheme = ?");
        DB.query(DBRoute.basedata, sb.toString(), new Object[]{RequestContext.get().getLang().name(), adminschemeId},
                 new ResultSetHandler<Void>() {
                     @Override
                     public Void handle(ResultSet rs) throws Exception {
                         while (rs.next()) {
                             String aName = rs.getString("aName");
                             String bName = rs.getString("bName");
                             // Prefers the name in the current session locale and falls back to
                             // the base table name when that is empty.
                             String adminGroupName = StringUtils.isEmpty(bName) ? aName : bName;
                             // Drops the last two characters of each stored name before counting;
                             // for example, a stored "abcde" counts under the key "abc".
                             adminGroupName = adminGroupName.substring(0, adminGroupName.length() - 2);
                             Integer size = nameSizeMap.get(adminGroupName);

                             if(null == size) {
                                 nameSizeMap.put(adminGroupName, 1);
                             } else {
                                 nameSizeMap.put(adminGroupName, size + 1);
                             }
                         }
                         return null;
                     }});
        return nameSizeMap;
    }

    /**
     * 获取管理策略的编号
     *
     * @return 返回由时间戳和序号组成的字符串
     */
    private static String getFnumber(int i){
        // The result is a 17-digit millisecond timestamp followed by the loop index with no
        // separator, so two admins numbered in the same millisecond still differ by their index.
        DateTimeFormatter fmTime = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");
        LocalDateTime now = LocalDateTime.now();
        return now.format(fmTime) + i;
    }

    /**
     * 插入协管用户数据
     * @param adminId 原管理员ID
     * @param newAdgFid 新管理员ID
     */
    private static void insertPermAdmingroupadduser(String adminId, Long newAdgFid) {
        // 查询
        StringBuilder querySql = new StringBuilder("select distinct fuserid from t_perm_othermanageuser where fid = ? order by fuserid asc");
        // The old admin's fid selects its co-managing users, and distinct keeps a user listed
        // twice from producing two rows.
        Object[] queryParams = {adminId};
        List<Long> list = DB.query(DBRoute.basedata, querySql.toString(), queryParams, new ResultSetHandler<List<Long>>() {
            @Override
            public List<Long> handle(ResultSet rs) throws SQLException {
                List<Long> innerList = new ArrayList<>(rs.getRow());
                while(rs.next()){
                    innerList.add(rs.getLong("fuserid"));
                }
                return innerList;
            }
        });

        // 没协管用户数据，直接返回
        if(CollectionUtils.isEmpty(list)) {
            return;
        }
        // 插入
        StringBuilder insertSql = new StringBuilder("insert into ").append(TABLE_T_PERM_ADMINGROUPADDUSER).append(" (fid,fuserid,fusergroupid) values (?,?,?)");
        // Column order here is (id, user, group), unlike the app, org and unit tables, which take
        // (id, group, value); each row gets its own generated id.
        List<Object[]> insertParamsList = list.stream()
                .map(x -> new Object[]{DB.genLongId(TABLE_T_PERM_ADMINGROUPADDUSER), x, newAdgFid})
                .collect(Collectors.toList());
        DB.executeBatch(DBRoute.basedata, insertSql.toString(), insertParamsList);
    }

    /**
     * 插入管理应用数据
     * @param adminId 原管理员ID
     * @param newAdgFid 新管理员ID
     */
    private static void insertPermAdmingroupapp(String adminId, Long newAdgFid) {
        // 查询
        StringBuilder querySql = new StringBuilder("select distinct fappid from t_perm_adminappentry where fid = ? order by fappid asc");
        // App ids are read as strings and copied unchanged onto the new group.
        Object[] queryParams = {adminId};
        List<String> list = DB.query(DBRoute.basedata, querySql.toString(), queryParams,
                                     new ResultSetHandler<List<String>>() {
                                         @Override
                                         public List<String> handle(ResultSet rs) throws SQLException {
                                             List<String> innerList = new ArrayList<>(rs.getRow());
                                             while(rs.next()){
                                                 innerList.add(rs.getString("fappid"));
                                             }
                                             return innerList;
                                         }
                                     });

        // 没管理应用数据，直接返回
        if(CollectionUtils.isEmpty(list)) {
            return;
        }
        // 插入
        StringBuilder insertSql = new StringBuilder("insert into ").append(TABLE_T_PERM_ADMINGROUPAPP).append(" (fid,fusergroupid,fappid) values (?,?,?)");
        List<Object[]> insertParamsList = list.stream()
                .map(x -> new Object[]{DB.genLongId(TABLE_T_PERM_ADMINGROUPAPP), newAdgFid, x})
                .collect(Collectors.toList());
        DB.executeBatch(DBRoute.basedata, insertSql.toString(), insertParamsList);
    }

    /**
     * 插入管理单元数据
     * @param adminId 原管理员ID
     * @param newAdgFid 新管理员ID
     */
    private static void insertPermAdmingrouporg(String adminId, Long newAdgFid) {
        // 查询
        StringBuilder querySql = new StringBuilder();
        querySql.append("select distinct a.fadminorgid from t_perm_adminorgentry a");
        // Only admin orgs with a t_org_structure row of fviewid 1 are copied; other entries of the
        // old admin are dropped.
        querySql.append(" where a.fid = ? and exists(select 1 from t_org_structure b where b.forgid = a.fadminorgid and b.fviewid=1)");
        querySql.append(" order by a.fadminorgid asc ");

        Object[] queryParams = {adminId};
        List<Long> list = DB.query(DBRoute.basedata, querySql.toString(), queryParams, new ResultSetHandler<List<Long>>() {
            @Override
            public List<Long> handle(ResultSet rs) throws SQLException {
                List<Long> innerList = new ArrayList<>(rs.getRow());
                while(rs.next()){
                    innerList.add(rs.getLong("fadminorgid"));
                }
                return innerList;
            }
        });

        // 没管理单元数据，直接返回
        if(CollectionUtils.isEmpty(list)) {
            return;
        }
        // 插入
        StringBuilder insertSql = new StringBuilder("insert into ").append(TABLE_T_PERM_ADMINGROUPORG).append(" (fid,fusergroupid,forgid) values (?,?,?)");
        List<Object[]> insertParamsList = list.stream()
                .map(x -> new Object[]{DB.genLongId(TABLE_T_PERM_ADMINGROUPORG), newAdgFid, x})
                .collect(Collectors.toList());
        DB.executeBatch(DBRoute.basedata, insertSql.toString(), insertParamsList);
    }

    /**
     * 插入业务单元数据
     * @param adminId 原管理员ID
     * @param newAdgFid 新管理员ID
     */
    private static void insertPermAdmingroupbizunit(String adminId, Long newAdgFid) {
        // 查询
        StringBuilder querySql = new StringBuilder();
        querySql.append("select distinct a.fbizorgid from t_perm_adminbizentry a");
        // Business units follow the org method except that the structure filter is fviewid 15 and
        // the source is t_perm_adminbizentry.
        querySql.append(" where a.fid = ? and exists(select 1 from t_org_structure b where b.forgid = a.fbizorgid and b.fviewid=15)");
        querySql.append(" order by a.fbizorgid asc ");

        Object[] queryParams = {adminId};
        List<Long> list = DB.query(DBRoute.basedata, querySql.toString(), queryParams, new ResultSetHandler<List<Long>>() {
            @Override
            public List<Long> handle(ResultSet rs) throws SQLException {
                List<Long> innerList = new ArrayList<>(rs.getRow());
                while(rs.next()){
                    innerList.add(rs.getLong("fbizorgid"));
                }
                return innerList;
            }
        });

        // 没业务单元数据，直接返回
        if(CollectionUtils.isEmpty(list)) {
            return;
        }
        // 插入
        StringBuilder insertSql = new StringBuilder("insert into ").append(TABLE_T_PERM_ADMINGROUPBIZUNIT).append(" (fid,fusergroupid,forgid) values (?,?,?)");
        List<Object[]> insertParamsList = list.stream()
                .map(x -> new Object[]{DB.genLongId(TABLE_T_PERM_ADMINGROUPBIZUNIT), newAdgFid, x})
                .collect(Collectors.toList());
        DB.executeBatch(DBRoute.basedata, insertSql.toString(), insertParamsList);
    }

    /**
     * 插入用户管理员组关系表
     *
     * @param adminUserid
     * @param newAdgFid
     * @param topAdminUserId
     */
    private static void insertPermUseradmingroup(Long adminUserid, long newAdgFid,
                                                 Long topAdminUserId) {
        StringBuilder sql = new StringBuilder("insert into ").append(TABLE_T_PERM_USERADMINGROUP)
                            .append(" (fid, fuserid, fadmingroupid) values (?,?,?)");
        // Writes at most two mapping rows. Top 100 with user 100 writes one row for 100. A child
        // with user 200 and a null top id writes one row for 200. Top 100 with user 200 writes two
        // rows.
        List<Object[]> paramsList = new ArrayList<>(2);
        // 如果存在上级管理员(用户)，需要把和上级管理员的映射关系也记录一下
        if(null != topAdminUserId && topAdminUserId > 0) {
            Object[] obj1 = {DB.genLongId(TABLE_T_PERM_USERADMINGROUP), topAdminUserId, newAdgFid};
            paramsList.add(obj1);
        }
        // 判断当前用户和插入管理员的上级userid是否相同，相同表示已经加过，不同，则是新纪录
        if(!adminUserid.equals(topAdminUserId)) {
            Object[] obj2 = {DB.genLongId(TABLE_T_PERM_USERADMINGROUP), adminUserid, newAdgFid};
            paramsList.add(obj2);
        }
        DB.executeBatch(DBRoute.basedata, sql.toString(), paramsList);
    }

    /**
     * 插入管理员策略多语
     *
     * @param adminGroupMap
     * @param langStr
     * @param adminUserid
     */
    private static void insertPermAdmingroupL(Map<String, Object> adminGroupMap, String langStr, Long adminUserid) {
        // fid is the new group id, and fname is the name already given a suffix by
        // insertPermAdmingroup.
        Object fid = adminGroupMap.get("fid");

        Object fname = adminGroupMap.get("fname");

        StringBuilder sql = new StringBuilder("insert into ").append(TABLE_T_PERM_ADMINGROUP_L)
                            .append(" (fpkid, fid, flocaleid, fname, ffullname,fdescription) values (?,?,?,?,?,?)");

        List<Object[]> paramsList = new ArrayList<>();

        // 先完成中文插入数据
        Object[] obj1 = {DB.genStringId(TABLE_T_PERM_ADMINGROUP_L), fid, "zh_CN", fname, "", ""};
        paramsList.add(obj1);

        DB.executeBatch(DBRoute.basedata, sql.toString(), paramsList);

        // 如果当前环境不是英文环境，就继续插入英文数据
        if(!Objects.equals(langStr, "en_US")) {
            // 按照用户名生成管理员策略英文名称，如XXX group

            Map<Long, String> userNames = getUserNames(Sets.newHashSet(adminUserid));
            String userName = userNames.get(adminUserid);

            // 如果没有找到用户名，就无需插入英文
            if(null == userName) {
                return;
            }

            sql.setLength(0);
            paramsList.clear();

            sql = new StringBuilder("insert into ").append(TABLE_T_PERM_ADMINGROUP_L)
                  .append(" (fpkid, fid, flocaleid, fname, ffullname,fdescription) values (?,?,?,?,?,?)");

            // The English name is the user's zh_CN true name, or the user number, followed by "
            // group"; for example "Ann" becomes "Ann group".
            Object[] obj2 = {DB.genStringId(TABLE_T_PERM_ADMINGROUP_L), fid, "en_US", (userName + " group"), "", ""};
            paramsList.add(obj2);

            DB.executeBatch(DBRoute.basedata, sql.toString(), paramsList);
        }


    }

    /**
     * 插入管理员策略
     * @param newAdgFid 新管理策略ID
     * @param adminMap 原管理员信息
     * @param fnumber 编号
     * @param curUserId 当前操作用户
     * @return 插入管理策略表后，向上返回ID/name
     */
    private static Map<String, Object> insertPermAdmingroup(long newAdgFid, Map<String, Object> adminMap, String fnumber,
                                                            Long curUserId, Long adminschemeId, Map<String, Integer> nameSizeMap) {
        String adminParentId = (String)adminMap.get("adminParentId");
        String adminName = (String)adminMap.get("adminName");
        String adminId = (String)adminMap.get("adminId");
        // The old admin's user id, not its fid, is stored in foldadminid; getParentNewRecord and
        // the NOT EXISTS filter in getPermTopAdminList both match on it.
        String adminUserid = String.valueOf((Long)adminMap.get("adminUserid"));
        Integer adminType = (Integer)adminMap.get("adminType");

        StringBuilder sql = new StringBuilder("insert into ").append(TABLE_T_PERM_ADMINGROUP)
                .append(" (fid, fmasterid, fnumber,flevel,flongnumber,fisleaf,fparentid,fenable,fstatus,fcreatorid,fcreatetime,fmodifierid," +
                        "fmodifytime,fdisablerid,fname,ffullname, fdescription, fadminscheme, fadmintype, foldadminid) values ( ");
        // The new id is used both as the row id and as fmasterid.
        sql.append(newAdgFid).append(',');
        sql.append(newAdgFid).append(',');
        sql.append('\'').append(fnumber).append("',");

        // parent related field
        String newFlongnumber = "";
        Long newParentId = 0L;
        Integer newLevel = 1;
        // 针对每一条原管理员数据，都查询一下它的直接上级，最后得出所需的 longnumber/parentid/level数据，
        // 直到最后，也就得到同parent一致结构的newParent数据
        Map<String, Object> ParentNewRecordMap = getParentNewRecord(adminParentId);
        if(CollectionUtils.isEmpty(ParentNewRecordMap)) {
            newFlongnumber = fnumber;
        } else {
            // Example: a parent with fid 500, longnumber "N1" and level 1 gives a child with
            // longnumber "N1.N2", parent 500 and level 2.
            newFlongnumber = ParentNewRecordMap.get("parentFlongnumber") + "." + fnumber;
            newParentId = (Long)ParentNewRecordMap.get("parentFid");
            newLevel = (Integer)ParentNewRecordMap.get("parentFlevel") + 1;
        }
        sql.append(newLevel).append(',');
        sql.append('\'').append(newFlongnumber).append("',");
        // 如果存在下级管理员，则更换isleaf标识
        String adminIsLeaf = getIsLeaf(adminId);
        sql.append('\'').append(adminIsLeaf).append("',");
        sql.append(newParentId).append(",");

        // Enabled '1', status 'C', creator and modifier set to the current user with the current
        // time, disabler 0.
        sql.append("'1',");
        sql.append("'C',");
        sql.append(curUserId).append(',');
        sql.append("now(),");
        sql.append(curUserId).append(',');
        sql.append("now(),");
        sql.append("0,");

        // 如果出现重复的，就需要改名字
        Integer nameSize = nameSizeMap.get(adminName);
        if(null == nameSize || 0 == nameSize) {
            nameSizeMap.put(adminName, 1);
            adminName = adminName + ConstantsHelper.getFz();
        } else {
            nameSize++;
            while(nameSizeMap.containsKey(adminName + "_" + nameSize)) {
                nameSize++;
            }
            nameSizeMap.put(adminName, nameSize);
            // 把包含重复序号的也存进去
            nameSizeMap.put(adminName + "_" + nameSize, 1);
            adminName = adminName + "_" + nameSize + ConstantsHelper.getFz();
        }

        // 名称来自用户名，作为参数传入
        sql.append("?,");
        sql.append("' ',");
        sql.append("' ',");
        sql.append(adminschemeId).append(',');
        sql.append(adminType).append(',');
        // Closes the value list; the quoted user id lets the string comparisons in the other
        // queries match this column.
        sql.append('\'').append(adminUserid).append('\'');
        sql.append(')');

        // Runs through DB.execute with the single bound name parameter, inside the caller's
        // per-admin transaction scope.
        DB.execute(DBRoute.basedata, sql.toString(), new Object[]{adminName});

        // 返回新管理员ID和名称，供插入多语使用
        Map<String, Object> map = new ConcurrentHashMap<>(4);
        map.put("fid", newAdgFid);
        map.put("fname", adminName);

        return map;
    }

    private static String getIsLeaf(String oldAdminId) {
        StringBuilder sql = new StringBuilder("select fid from t_perm_admin where fparentid = ? ");

        Object[] params = {oldAdminId};
        return DB.query(DBRoute.basedata, sql.toString(), params, new ResultSetHandler<String>() {

            @Override
            public String handle(ResultSet rs) throws SQLException {
                // A single row is enough to decide: any child gives "0", none gives "1".
                return rs.next() ? "0" : "1";
            }
        });
    }

    /**
     * 在已新增的管理员中，找到oldParentId对应的管理员，作为上级管理员
     * @param oldParentId 父级管理员ID
     */
    private static Map<String, Object> getParentNewRecord(String oldParentId) {
        // Reads the parent group's id, longnumber, full name and level, which insertPermAdmingroup
        // turns into the child's position in the tree.
        StringBuilder sql = new StringBuilder("select fid, flongnumber, ffullname, flevel from ").append(TABLE_T_PERM_ADMINGROUP);
        // foldadminid holds the old admin's user id (see insertPermAdmingroup), so the parent
        // admin id is matched through its user id.
        sql.append(" where foldadminid = (select fuserid || '' from t_perm_admin where fid = ?) ");

        Object[] params = {oldParentId};
        return DB.query(DBRoute.basedata, sql.toString(), params, new ResultSetHandler<Map<String, Object>>() {

            @Override
            public Map<String, Object> handle(ResultSet rs) throws SQLException {
                // If several groups share the parent's user id, the loop overwrites the map, so
                // the last row read wins. No match returns an empty map, which the caller treats
                // as a root.
                Map<String, Object> map = new ConcurrentHashMap<>(4);
                while(rs.next()) {
                    map.put("parentFid", rs.getLong("fid"));
                    map.put("parentFlongnumber", rs.getString("flongnumber"));
                    map.put("parentFfullname", rs.getString("ffullname"));
                    map.put("parentFlevel", rs.getInt("flevel"));
                }
                return map;
            }
        });
    }

    /**
     * 查询所有的新管理员schemeid
     * @return 所有的新管理员schemeid
     */
    private static List<Long> getAdminscheme() {
        StringBuilder sql = new StringBuilder("select fid from t_perm_adminscheme where fenable = ? and fstatus =?");
        // Both values are bound as Character objects; the query keeps schemes that are enabled and
        // have status 'C'.
        Object[] params = {'1', 'C'};
        return DB.query(DBRoute.basedata, sql.toString(), params, new ResultSetHandler<List<Long>>(){
            @Override
            public List<Long> handle(ResultSet rs) throws SQLException {
                List<Long> list = new ArrayList<>(1);
                while(rs.next()){
                    list.add(rs.getLong("fid"));
                }
                return list;
            }});
    }

    /**
     * 删除所有的新管理员数据
     */
    private static void delAllNewAdmin() {
        // The two deletes select through t_perm_admingroup, so they must run before it is
        // truncated; after the truncate their subqueries would match nothing and leave rows
        // behind.
        String deleteAdminSql0 = "delete from t_perm_useradmingroup where fadmingroupid in(select fid from t_perm_admingroup)";
        String deleteAdminSql1 = "delete from t_perm_admingroup_l where fid in(select fid from t_perm_admingroup)";
        String deleteAdminSql2 = "truncate table " + TABLE_T_PERM_ADMINGROUP;
        String deleteAdminSql3 = "truncate table " + TABLE_T_PERM_ADMINGROUPBIZUNIT;
        String deleteAdminSql4 = "truncate table " + TABLE_T_PERM_ADMINGROUPORG;
        String deleteAdminSql5 = "truncate table " + TABLE_T_PERM_ADMINGROUPAPP;
        String deleteAdminSql6 = "truncate table " + TABLE_T_PERM_ADMINGROUPADDUSER;
        // The function-permission table is cleared even though this utility never writes to it.
        String deleteAdminSql7 = "truncate table " + TABLE_T_PERM_ADMINGROUPFUNPERM;

        DB.execute(DBRoute.basedata, deleteAdminSql0);
        DB.execute(DBRoute.basedata, deleteAdminSql1);
        DB.execute(DBRoute.basedata, deleteAdminSql2);
        DB.execute(DBRoute.basedata, deleteAdminSql3);
        DB.execute(DBRoute.basedata, deleteAdminSql4);
        DB.execute(DBRoute.basedata, deleteAdminSql5);
        DB.execute(DBRoute.basedata, deleteAdminSql6);
        DB.execute(DBRoute.basedata, deleteAdminSql7);


    }

    /**
     * 从数据库加载数据，没有记录时插入默认启用状态
     *
     * @return
     */
    public static Map<String, Object> loadFromDB() {
        // The switch is a single row with fid 1.
        StringBuilder querySql = new StringBuilder("select fid, fenable from t_perm_oldadminenable where fid = 1");

        Map<String, Object> map = DB.query(DBRoute.basedata, querySql.toString(), null,
                                           new ResultSetHandler<Map<String, Object>>() {
                                               @Override
                                               public Map<String, Object> handle(ResultSet rs) throws SQLException {
                                                   Map<String, Object> innerMap = new ConcurrentHashMap<>(2);
                                                   while(rs.next()) {
                                                       innerMap.put("fid", rs.getLong("fid"));
                                                       innerMap.put("fenable", rs.getString("fenable"));
                                                   }
                                                   return innerMap;
                                               }
                                           });

        // With no row, a default of '1' (old admin enabled) is inserted, and the returned map is
        // filled with the same values so callers see a row either way.
        if(CollectionUtils.isEmpty(map)) {
            StringBuilder sql = new StringBuilder("insert into t_perm_oldadminenable");
            sql.append(" (fid, fenable,fmodifytime, fmodifierid) values ( ");
            sql.append(1L).append(',');
            sql.append("'1',");
            sql.append("now(),");
            // Uses getUserId here, while enableNewAdmin records getCurrUserId as the modifier.
            sql.append(Long.valueOf(RequestContext.get().getUserId()));
            sql.append(')');

            DB.execute(DBRoute.basedata, sql.toString());

            map.put("fid", 1L);
            map.put("fenable", "1");
        }

        return map;
    }

    // 在执行完旧管理员升级程序后，要启用新管理员
    private static void enableNewAdmin() {
        // Calling loadFromDB first guarantees the row exists, so the update always has a row to
        // change.
        Map<String, Object> enableMap = loadFromDB();

        StringBuilder sql = new StringBuilder("update t_perm_oldadminenable");
        sql.append(" set fmodifytime = now(), ");
        sql.append("fmodifierid=").append(Long.valueOf(RequestContext.get().getCurrUserId())).append(", ");
        // '0' is the value that upgrade reads back as "already on the new administrator model", so
        // later runs from source types 1 and 3 return early.
        sql.append("fenable = ").append("'0'");
        // The fid comes from the loaded map, which holds 1 whether the row was read or just
        // inserted.
        sql.append(" where fid= ").append(enableMap.get("fid"));

        DB.execute(DBRoute.basedata, sql.toString());
    }

}
