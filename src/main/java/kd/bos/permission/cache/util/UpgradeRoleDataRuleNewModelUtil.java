/*
 * Migrates permission data rules into the model where each role or user is linked to an entity, a
 * permission item and a separately stored detail data rule, then sets the switch row that turns
 * the old rule mode off and the new model on. The public upgrade entry point reads the current
 * switches and picks one of two paths: old rule mode, or new rule mode with leftover old-model
 * role rows. Each path checks which source tables still hold rows, copies them inside a
 * transaction, and flips the switch only after every copy step succeeds. Rows that are copied have
 * fisupdate set to '1', and the readers of the old role and user tables select only rows where it
 * is '0'. App and entity name maps are loaded once per run and passed down to build readable rule
 * names.
 */
package kd.bos.permission.cache.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.DataRuleCache;
import kd.bos.permission.model.DataRuleInfo;
import kd.bos.permission.model.PermResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.portal.InitailVersionServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * @Desc 角色新数据规则新模型升级处理
 */
@SdkInternal
public class UpgradeRoleDataRuleNewModelUtil {

    /**
     * Used for the error logs written when a migration path catches an exception and rolls back.
     */
    private static final Log logger = LogFactory.getLog(UpgradeRoleDataRuleNewModelUtil.class);

    /**
     * Separator that packs an entity number and an app id into one map key, e.g. "E1" and "A1"
     * become "E1!!A1"; split(SPLIT_STR) later returns ["E1", "A1"].
     */
    private static final String SPLIT_STR = "!!";
    /**
     * Mode value for a run started by hand; it always goes through the full switch checks and data
     * migration.
     */
    public static final int UPGRADE_MODE_MANUAL = 0;
    /**
     * Mode value for an automatic run, the only mode that may take the direct-enable shortcut at
     * the start of upgrade.
     */
    public static final int UPGRADE_MODE_AUTO = 1;

    /**
     * Resource group passed to ResManager.loadKDString for every localized message this class
     * appends or uses in rule descriptions.
     */
    private static final String SYSTEM_TYPE = "bos-permission-cache";

    /**
     * Returns ok or fail wrapping one StringBuilder that each step appends progress and error text
     * to, so the caller gets the whole message even on failure.
     */
    public static PermResult upgrade(int upgradeMode) throws Exception {
        StringBuilder pProcessInfo = new StringBuilder();
        // 自动升级时，初始版本且非星云产品直接启用新模型
        if (UPGRADE_MODE_AUTO == upgradeMode) {
            // Both checks must pass before the shortcut is taken: the initial-version helper must
            // return true for argument 7, and the product check must return false.
            boolean initVersion7 = InitailVersionServiceHelper.isInitailVersion(7);
            boolean isGalaxyProduct = PermCommonUtil.isGalaxyProduct();
            if (initVersion7 && !isGalaxyProduct) {
                // On the shortcut no table is read or copied; only the switch row is updated and
                // the caches are cleared, and the returned message is empty.
                enableRoleNewDrNewModel();
                return PermResult.ok(pProcessInfo);
            }
        }

        // The helper reports whether the old rule mode is on, so the negation is true when the new
        // data rule is already in use.
        boolean enablNewDataRule = !PermCommonUtil.hasEnableOldDataRule();// 启用新数据规则(用户维度+实体权限项)
        boolean enableRoleDataRuleNewModel = PermCommonUtil.hasEnableRoleDataRuleNewModel();// 角色新数据规则启用
        // When both switches are already in the target state, a second run changes nothing and
        // still reports success.
        if (enablNewDataRule && enableRoleDataRuleNewModel) {
            // 如果已经开启过新数据规则的新模型，不执行升级
            String finishInfo = ResManager.loadKDString("当前已启用新数据规则，以及通用角色新数据规则的新模型，无升级处理。", "UpgradRoleDataRuleNewModelUtil_0", SYSTEM_TYPE);
            pProcessInfo.append(finishInfo);
            return PermResult.ok(pProcessInfo);
        }

        boolean upgradeResult = false;
        // The branch depends only on the old-rule switch; the new-model switch is false here,
        // because the case where both are set returned above.
        if (enablNewDataRule) {
            // 当前已经开启新数据规则，但是旧的数据还没有处理
            upgradeResult = upgradeInNewDataRuleMode(pProcessInfo);
        } else {
            // 旧数据规则模型下的升级处理
            upgradeResult = upgradeInOldDataRuleMode(pProcessInfo);
        }
        // A false from either path becomes a fail result carrying whatever the path appended
        // before it stopped.
        return upgradeResult ? PermResult.ok(pProcessInfo) : PermResult.fail(pProcessInfo);
    }

    /**
     * @Desc 当前已经开启了新数据规则，处理存量数据
     *  1、无用户旧数据规则且无角色新数据规则旧模型数据 => 直接启用新模型
     *  2、否则 => 处理用户旧数据规则 + 迁移角色新数据规则旧模型数据
     * @param pProcessInfo
     * @return
     */
    private static boolean upgradeInNewDataRuleMode(StringBuilder pProcessInfo) {
        // Counts t_perm_userdataperm; any row, processed or not, makes this true.
        boolean existUserOldDr = existsUserOldDataRuleData();// 存在用户旧数据规则数据
        // Counts t_perm_roledatarules rows whose role is outside the excluded group id, matching
        // the filter used when those rows are copied.
        boolean existRoleOldDrOldMdlData = existsRoleNewDrOldModeData();// 存在角色新数据规则旧模型(新实体维度)数据
        // With nothing to copy, the switch is flipped outside any transaction opened here and no
        // name maps are loaded.
        if (!existUserOldDr && !existRoleOldDrOldMdlData) {
            // 无待处理数据，直接启用并更新标识状态
            enableRoleNewDrNewModel();
            return true;
        }

        // TX.required opens the transaction, or joins one the caller holds, that groups the user
        // and role copies and the final switch update.
        try (TXHandle txHandle = TX.required()) {
            try {
                // 1、前置信息处理
                Map<String, String> allAppInfo = getAllAppInfo();// 应用
                Map<String, String> allEntInfo = getAllEntInfo();// 实体
                // 2、用户旧数据规则处理
                boolean upgradeUserOldDrStatus = false;
                if (existUserOldDr) {
                    // Validation runs before any write for the user rows, and a false result
                    // returns without touching the role rows.
                    boolean validUserOldDr = checkUserOldDr(pProcessInfo);
                    if (!validUserOldDr) {
                        return false;
                    }
                    // Throws on any failure instead of returning false, so the catch below marks
                    // the rollback.
                    upgradeUserOldDrStatus = upgradeUserOldDr(pProcessInfo, allAppInfo, allEntInfo);
                } else {
                    // Nothing to copy counts as success, so the combined check below only fails on
                    // real copy failures.
                    upgradeUserOldDrStatus = true;
                }
                // 3、角色新数据规则旧模型数据处理
                boolean upgradeRoleOldDrStatus = false;
                if (existRoleOldDrOldMdlData) {
                    boolean validRoleNewDrOldMdl = checkRoleNewDrOldMdl(pProcessInfo);
                    if (!validRoleNewDrOldMdl) {
                        return false;
                    }
                    // This copy opens its own required transaction and returns false on error
                    // after marking rollback, rather than throwing.
                    upgradeRoleOldDrStatus = upgradeRoleNewDrOldMdlToNewMdl(pProcessInfo);
                } else {
                    upgradeRoleOldDrStatus = true;
                }

                // Both flags must be true before the switch is flipped; otherwise the method
                // returns false and leaves the switch unchanged.
                if (!upgradeUserOldDrStatus || !upgradeRoleOldDrStatus) {
                    return false;
                }

                // 全部处理成功，更新标识启用新模型
                enableRoleNewDrNewModel();
            } catch (Exception e) {
                // Marking rollback before returning undoes the rule rows, copied links and
                // fisupdate flags written in this transaction, so a later run sees the same source
                // rows again.
                txHandle.markRollback();
                logger.error("UpgradRoleDataRuleNewModelUtil.upgradeInNewDataRuleMode error", e);
                pProcessInfo.append(e.getMessage());
                return false;
            }
        }
        // Reached only after the switch update has run.
        return true;
    }

    /**
     * 角色新数据规则旧模型(角色+实体+数据规则项)升级到 角色新数据规则新模型(角色+实体项+数据规则)
     *
     * @param pProcessInfo
     * @return
     */
    private static boolean upgradeRoleNewDrOldMdlToNewMdl(StringBuilder pProcessInfo) {
        // The current user is written as fcreatorid on every copied row.
        Long userId = RequestContext.get().getCurrUserId();
        // Collects every role seen by either query below; all of them are flagged as processed
        // once both inserts succeed.
        Set<String> roleIds = new HashSet<>(8);

        // 1、取出角色新数据规则中的规则信息
        // 权限项(角色组不计算在内)
        String allPermRuleSql = "select rdrs.froleid roleid, drse.fbizappid appid, drse.fentitynum entitynum, " +
                "dre.fpermitemid permitemid, dr.fid drrule " +
                "from t_perm_roledatarules rdrs " +
                "join t_perm_datarules_entry drse on (rdrs.fdatarulesid = drse.fid) " +
                "join t_perm_datarule_entry dre on (drse.fdataruleid = dre.fid) " +
                "join t_perm_datarule dr on (dre.fdataruleid = dr.fid and dr.fisdetail = '1' ) " +
                "inner join t_perm_role r on (rdrs.froleid = r.fid) " +
                "where r.fgroupid <> '3G8DIP1FPT8X' ";
        // 取出当前角色新数据规则旧模型的规则数据
        List<Object[]> rolePermRuleInsParamList = new ArrayList<>(8);
        // Rows are only collected here; nothing is written until both queries finish, so a failed
        // read leaves the target tables untouched.
        DB.query(DBRoute.permission, allPermRuleSql, null, new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws SQLException {
                while (rs.next()) {
                    String roleId = rs.getString("roleid");
                    String appId = rs.getString("appid");
                    String entityNum = rs.getString("entitynum");
                    String permItemId = rs.getString("permitemid");
                    // getLong gives 0 when the rule id column is null, so such a row would be
                    // copied with data rule id 0.
                    Long drRuleId = rs.getLong("drrule");
                    roleIds.add(roleId);
                    // Row layout matches the insert below minus the leading id: role, app, entity,
                    // permission item, rule, creator, time.
                    rolePermRuleInsParamList.add(new Object[]{roleId, appId, entityNum, permItemId, drRuleId, userId, new Date()});
                }
                return null;
            }
        });

        // 实体属性(角色组不计算在内)
        String allPropRuleSql = "select rdrs.froleid roleid, drse.fbizappid appid, drse.fentitynum entitynum, " +
                "drp.fpropkey propkey, drp.fpropentnum propentnum, dr.fid drrule " +
                "from t_perm_roledatarules rdrs " +
                "join t_perm_datarules_entry drse on (rdrs.fdatarulesid = drse.fid) " +
                "join t_perm_datarule_prop drp on (drse.fdataruleid = drp.fid) " +
                "join t_perm_datarule dr on (drp.fdataruleid = dr.fid and dr.fisdetail = '1') " +
                "inner join t_perm_role r on (rdrs.froleid = r.fid) " +
                "where r.fgroupid <> '3G8DIP1FPT8X' ";
        List<Object[]> rolePropRuleInsParamList = new ArrayList<>(8);
        DB.query(DBRoute.permission, allPropRuleSql, null, new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws SQLException {
                while (rs.next()) {
                    String roleId = rs.getString("roleid");
                    String appId = rs.getString("appid");
                    String entityNum = rs.getString("entitynum");
                    String propkey = rs.getString("propkey");
                    String propentnum = rs.getString("propentnum");
                    Long drRuleId = rs.getLong("drrule");
                    roleIds.add(roleId);
                    // Eight values here, with the two property columns in place of the permission
                    // item, to match the nine-column prop insert.
                    rolePropRuleInsParamList.add(new Object[]{roleId, appId, entityNum, propkey, propentnum, drRuleId, userId, new Date()});
                }
                return null;
            }
        });

        // 2、写入新模型
        try (TXHandle h = TX.required()) {
            try {
                // 权限项批量保存
                if (!rolePermRuleInsParamList.isEmpty()) {
                    // Reserves exactly one id per collected row; row i gets genLongIds[i], so the
                    // id array and the row list must keep the same size and order.
                    long[] genLongIds = DB.genLongIds("t_perm_roledatarule", rolePermRuleInsParamList.size());
                    List<Object[]> rolePermRuleInsParamList2 = new ArrayList<>(8);
                    for (int i = 0; i < rolePermRuleInsParamList.size(); i++) {
                        Object[] objArr = rolePermRuleInsParamList.get(i);
                        // Prepends the reserved id so the values line up with the eight
                        // placeholders: fid, role, app, entity, item, rule, creator, time.
                        rolePermRuleInsParamList2.add(new Object[]{genLongIds[i], objArr[0], objArr[1], objArr[2], objArr[3], objArr[4], objArr[5], objArr[6] });
                    }
                    String sql = "insert into t_perm_roledatarule(fid, froleid, fappid, fentitynum, fpermitemid, fdataruleid, fcreatorid, fcreatetime) " +
                            "values (?,?,?,?,?,?,?,?) ";
                    DB.executeBatch(DBRoute.permission, sql, rolePermRuleInsParamList2);
                }

                // 实体属性批量保存
                if (!rolePropRuleInsParamList.isEmpty()) {
                    // Ids come from the prop table's own sequence, separate from the
                    // permission-item inserts.
                    long[] genLongIds = DB.genLongIds("t_perm_roledatarule_prop", rolePropRuleInsParamList.size());
                    List<Object[]> rolePropRuleInsParamList2 = new ArrayList<>(8);
                    for (int i = 0; i < rolePropRuleInsParamList.size(); i++) {
                        Object[] objArr = rolePropRuleInsParamList.get(i);
                        rolePropRuleInsParamList2.add(new Object[]{genLongIds[i], objArr[0], objArr[1], objArr[2], objArr[3], objArr[4], objArr[5], objArr[6], objArr[7]});
                    }
                    String sql = "insert into t_perm_roledatarule_prop(fid, froleid, fappid, fentitynum, fpropkey, fpropentnum, fdataruleid, fcreatorid, fcreatetime) " +
                            "values (?,?,?,?,?,?,?,?,?) ";
                    DB.executeBatch(DBRoute.permission, sql, rolePropRuleInsParamList2);
                }

                // 3、更新旧模型处理标识
                if (roleIds != null && !roleIds.isEmpty()) {
                    SqlBuilder sqlBuilder = new SqlBuilder();
                    sqlBuilder.append("update t_perm_roledatarules set fisupdate = '1' where ");
                    // appendIn expands the role id list into an IN condition with one bound value
                    // per role.
                    sqlBuilder.appendIn("froleid", new ArrayList<>(roleIds));
                    DB.execute(DBRoute.permission, sqlBuilder);
                }
            } catch (Exception e) {
                // Errors are logged and appended rather than rethrown, so the caller sees only the
                // false return.
                logger.error(e.getMessage());
                pProcessInfo.append(e.getMessage());
                h.markRollback();
                return false;
            }
        }
        return true;
    }

    /**
     * 角色新数据规则旧模型迁移前的校验，当前直接通过
     *
     * @param pProcessInfo
     * @return
     */
    private static boolean checkRoleNewDrOldMdl(StringBuilder pProcessInfo) {
        return true;
    }

    /**
     * 旧数据规则模型下的升级处理
     *
     * @param pProcessInfo 升级过程信息
     * @return true 成功  false 失败
     */
    private static boolean upgradeInOldDataRuleMode(StringBuilder pProcessInfo) {
        // Runs before the existence checks so that orphan rows removed here are not counted as
        // data to migrate.
        clearRedundantDataInOldDrMode();
        boolean existUserOldDr = existsUserOldDataRuleData();// 存在用户旧数据规则数据
        // Counts all of t_perm_roledataperm, whatever its fisupdate value.
        boolean existRoleOldDr = existsRoleOldDataRuleData();// 存在角色旧数据规则数据
        if (!existUserOldDr && !existRoleOldDr) {
            // 无待处理数据，直接启用并更新标识状态
            enableRoleNewDrNewModel();
            return true;
        }

        boolean upgradeUserOldDrStatus = false;
        boolean upgradeRoleOldDrStatus = false;

        // One required transaction covers the user copy, the role copy and the switch update, so
        // they commit or roll back together.
        try (TXHandle txHandle = TX.required()) {
            try {
                // 1、前置信息处理
                Map<String, String> allAppInfo = getAllAppInfo();// 应用
                Map<String, String> allEntInfo = getAllEntInfo();// 实体

                if (existUserOldDr) {
                    // 2、用户旧数据规则处理
                    boolean validUserOldDr = checkUserOldDr(pProcessInfo);
                    if (!validUserOldDr) {
                        return false;
                    }
                    // Throws on failure, which reaches the catch and triggers the rollback.
                    upgradeUserOldDrStatus = upgradeUserOldDr(pProcessInfo, allAppInfo, allEntInfo);
                } else {
                    upgradeUserOldDrStatus = true;
                }

                if (existRoleOldDr) {
                    // 3、角色旧数据规则处理
                    boolean validRoleOldDr = checkRoleOldDr(pProcessInfo);
                    if (!validRoleOldDr) {
                        return false;
                    }
                    // Also throws rather than returning false on a save error, so the rollback
                    // below is reached.
                    upgradeRoleOldDrStatus = upgradeRoleOldDr(pProcessInfo, allAppInfo, allEntInfo);
                } else {
                    upgradeRoleOldDrStatus = true;
                }

                if (!upgradeUserOldDrStatus || !upgradeRoleOldDrStatus) {
                    return false;
                }

                // 全部处理成功，更新标识启用新模型
                enableRoleNewDrNewModel();
            } catch (Exception e) {
                // Rolls back rules already created by DataRuleCache.newDataRule in this
                // transaction together with the link rows and flags.
                txHandle.markRollback();
                logger.error("UpgradRoleDataRuleNewModelUtil.upgradeInOldDataRuleMode error", e);
                pProcessInfo.append(e.getMessage());
                return false;
            }
        }
        return true;
    }

    /**
     * 用户旧数据规则处理前的校验，当前直接通过
     * @param pProcessInfo
     * @return
     */
    private static boolean checkUserOldDr(StringBuilder pProcessInfo) {
        return true;
    }

    /**
     * 角色旧数据规则处理前的校验，当前直接通过
     * @param pProcessInfo
     * @return
     */
    private static boolean checkRoleOldDr(StringBuilder pProcessInfo) {
        return true;
    }

    /**
     * 判断当前环境中是否存在 用户旧数据规则数据
     * @return true 存在  false 不存在
     */
    private static boolean existsUserOldDataRuleData() {
        // The handler returns 0 when the query yields no row, so the null check below only guards
        // the handler's boxed result.
        String userSql = "select count(fid) userdrcount from t_perm_userdataperm ";
        Long userDrCount = DB.query(DBRoute.permission, userSql, null, new ResultSetHandler<Long>() {
            @Override
            public Long handle(ResultSet rs) throws SQLException {
                Long count = 0L;
                if (rs.next()) {
                    count = rs.getLong("userdrcount");
                }
                return count;
            }
        });
        boolean userDrExist = false;
        // Any positive count, even of rows already flagged as processed, counts as data present.
        if (userDrCount != null && userDrCount != 0) {
            userDrExist = true;
        }
        return userDrExist;
    }

    /**
     * 判断当前环境中是否存在 角色旧数据规则数据
     * @return true 存在  false 不存在
     */
    private static boolean existsRoleOldDataRuleData() {
        // Same counting pattern as the user check, against the old role link table.
        String roleSql = "select count(fid) roledrcount from t_perm_roledataperm ";
        Long roleDrCount = DB.query(DBRoute.permission, roleSql, null, new ResultSetHandler<Long>() {
            @Override
            public Long handle(ResultSet rs) throws SQLException {
                Long count = 0L;
                if (rs.next()) {
                    count = rs.getLong("roledrcount");
                }
                return count;
            }
        });
        boolean roleDrExist = false;
        if (roleDrCount != null && roleDrCount != 0) {
            roleDrExist = true;
        }
        return roleDrExist;
    }

    /**
     * 角色新数据规则旧模型(角色+实体+数据规则项)
     *
     * 判断当前环境中是否存在 角色新数据规则旧模型数据(非角色组)
     * @return true 存在  false 不存在
     */
    private static boolean existsRoleNewDrOldModeData() {
        // Rows whose role has the excluded fgroupid are left out, so the count matches the rows
        // the copy step would read.
        String roleSql = "select count(rdrs.fid) roledrcount from t_perm_roledatarules rdrs inner join t_perm_role r on (rdrs.froleid = r.fid) where r.fgroupid <> '3G8DIP1FPT8X' ";// 排除掉角色组
        Long roleDrCount = DB.query(DBRoute.permission, roleSql, null, new ResultSetHandler<Long>() {
            @Override
            public Long handle(ResultSet rs) throws SQLException {
                Long count = 0L;
                if (rs.next()) {
                    count = rs.getLong("roledrcount");
                }
                return count;
            }
        });
        boolean roleDrOldMdlExist = false;
        if (roleDrCount != null && roleDrCount != 0) {
            roleDrOldMdlExist = true;
        }
        return roleDrOldMdlExist;
    }

    /**
     * 旧数据规则控制下，清理无对应明细的冗余数据，只处理有效数据
     */
    private static void clearRedundantDataInOldDrMode() {
        // Deletes headers that have no detail row, using the shared fid between the header and
        // entry tables.
        String delRedundantDataPermSql = "delete from t_perm_dataperm where fid not in (select fid from t_perm_datapermentry) ";
        String delRedundantRoleDataPermSql = "delete from t_perm_roledataperm where fdatapermid not in(select fid from t_perm_dataperm) ";
        String delRedundantUserDataPermSql = "delete from t_perm_userdataperm where fdatapermid not in(select fid from t_perm_dataperm) ";
        // Order matters: headers go first, so the next two statements also delete role and user
        // links that pointed at a header removed here, e.g. a header D1 with no entry is deleted
        // and then every link with fdatapermid D1.
        DB.execute(DBRoute.permission, delRedundantDataPermSql);
        DB.execute(DBRoute.permission, delRedundantRoleDataPermSql);
        DB.execute(DBRoute.permission, delRedundantUserDataPermSql);
    }

    /**
     * 角色旧数据规则(角色+实体+数据规则项)升级到 角色新数据规则新模型(角色+实体项+数据规则)
     * @param pProcessInfo 升级过程信息
     * @return true 成功  false 失败
     */
    private static boolean upgradeRoleOldDr(StringBuilder pProcessInfo, Map<String, String> appInfo, Map<String, String> entInfo) throws Exception {
        // Throws on any save error so the caller's transaction rolls back; on success it always
        // returns true.
        boolean upgradeState = false;

        Long userId = RequestContext.get().getCurrUserId();
        // The language code becomes the locale of each new rule's name.
        String langName = RequestContext.get().getLang().name();

        // Reads only role links not yet flagged, joined to their entity rows; role, app, entity
        // and rule are needed to build one detail rule each.
        StringBuilder sbDataPermEntrySelSql = new StringBuilder("select rdp.froleid roleid, dpe.fentitytypeid entnum, dpe.fbizappid appid, dpe.frule datarule ")
                .append(" from t_perm_roledataperm rdp")
                .append(" inner join t_perm_datapermentry dpe on (rdp.fdatapermid = dpe.fid) ")
                .append(" where rdp.fisupdate = '0' ")
                .append(" order by roleid,appid,entnum ");

        // 被处理的角色
        Set<String> forUpdateRoleIds = new HashSet<>(8);
        // Maps role id to a map from "entity!!app" key to the rule JSON; a later row with the same
        // role, entity and app replaces the earlier rule.
        Map<String, Map<String, String> /*实体-应用 // 过滤条件*/> roleDataPermInfoMap = new HashMap<>();
        DB.query(DBRoute.permission, sbDataPermEntrySelSql.toString(), null, new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws SQLException {
                while (rs.next()) {
                    String roleId = rs.getString("roleid");
                    String entNum = rs.getString("entnum");
                    String appId = rs.getString("appid");
                    String rule = rs.getString("datarule");
                    // Rows missing entity, app or rule are skipped, and their roles are not
                    // flagged unless another row of theirs is usable.
                    if (StringUtils.isEmpty(entNum) || StringUtils.isEmpty(appId) || StringUtils.isEmpty(rule)) {
                        continue;
                    }
                    forUpdateRoleIds.add(roleId);
                    roleDataPermInfoMap.computeIfAbsent(roleId, k -> new HashMap<>())
                            .put(entNum + SPLIT_STR + appId, rule);
                }
                return null;
            }
        });

        List<Object[]> insertRoleDataRuleParamList = new ArrayList<>(8);
        // 基于当前角色基础数据生成新的数据规则
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        // Counter shared across all roles, so each rule number made in this run gets a different
        // suffix even within the same millisecond.
        int index = 0;
        for (Map.Entry<String, Map<String, String>> roleEntry : roleDataPermInfoMap.entrySet()) {
            String roleId = roleEntry.getKey();
            Map<String, String> roleDataPermInfo = roleEntry.getValue();
            try {
                // 1、处理新的数据规则生成
                for (Map.Entry<String, String /*过滤条件*/> ruleEntry : roleDataPermInfo.entrySet()) {
                    index++;
                    String entityNumAndAppIdStr = ruleEntry.getKey();// 实体编码+!!+应用id
                    String rule = ruleEntry.getValue();
                    // The key was built as entity + "!!" + app, so element 0 is the entity number
                    // and element 1 the app id.
                    String entityNum = entityNumAndAppIdStr.split(SPLIT_STR)[0];
                    String entityName = entInfo.get(entityNum);
                    // Falls back to the raw entity number when the metadata map has no name, so
                    // the rule name is never built from null.
                    if (StringUtils.isEmpty(entityName)) {
                        entityName = entityNum;
                    }
                    String appId = entityNumAndAppIdStr.split(SPLIT_STR)[1];
                    String appName = appInfo.get(appId);
                    if (StringUtils.isEmpty(appName)) {
                        appName = appId;
                    }
                    // 生成明细数据规则
                    String detailDateStr = sdf.format(new Date());
                    StringBuilder newDetailDataRuleProcessInfo = new StringBuilder();
                    DataRuleInfo detailDataRuleInfo = new DataRuleInfo();
                    detailDataRuleInfo.setAppId(appId);
                    detailDataRuleInfo.setEntityNum(entityNum);
                    detailDataRuleInfo.setDescription(detailDateStr + ResManager.loadKDString("升级时产生的规则", "UpgradeDataRuleUtil_5", SYSTEM_TYPE));
                    detailDataRuleInfo.setDetail(true);
                    detailDataRuleInfo.setEnable(Boolean.TRUE);
                    // For role R1, app A1, entity E1 and index 3 the number is
                    // R1_A1_E1_<timestamp>_3; the name has the same shape with app and entity
                    // names.
                    String detailDataRuleNum = roleId + "_" + appId + "_" + entityNum + "_" + detailDateStr + "_" + index;
                    String detailDataRuleName = roleId + "_" + appName + "_" + entityName + "_" + detailDateStr + "_" + index;
                    detailDataRuleInfo.setNumber(detailDataRuleNum);
                    detailDataRuleInfo.setName(new LocaleString(langName, detailDataRuleName));
                    // The old rule text is stored as JSON and is turned into the filter object the
                    // new rule keeps.
                    FilterCondition fc = (FilterCondition) SerializationUtils.fromJsonString(rule, FilterCondition.class);
                    detailDataRuleInfo.setRule(fc);
                    // Saves the rule as a detail rule; on false the helper's message is used as
                    // the exception text.
                    boolean newDetailDataRule = DataRuleCache.newDataRule(detailDataRuleInfo, newDetailDataRuleProcessInfo);
                    if (!newDetailDataRule) {
                        // 保存数据规则异常时，终止升级处理
                        throw new KDBizException(new ErrorCode("0", newDetailDataRuleProcessInfo.toString()));
                    }
                    // The id is read from the same info object after the save, so the save must
                    // have filled it in.
                    Long dataRuleId = detailDataRuleInfo.getId();

                    // Every migrated role link gets the same fixed permission item id together
                    // with the new rule's id.
                    insertRoleDataRuleParamList.add(new Object[]{roleId, appId, entityNum, "47150e89000000ac", dataRuleId, userId, new Date()});
                }
            } catch (Exception e) {
                pProcessInfo.append(e.getMessage());
                upgradeState = false;
                throw e;// 由外层事务回滚
            }
        }

        // 2、新模型下处理角色数据规则数据
        if (!insertRoleDataRuleParamList.isEmpty()) {
            // One reserved id per collected link, matched by position as row i gets genLongIds[i].
            long[] genLongIds = DB.genLongIds("t_perm_roledatarule", insertRoleDataRuleParamList.size());
            List<Object[]> insertRoleDataRuleParamList2 = new ArrayList<>(8);
            for (int i = 0; i < insertRoleDataRuleParamList.size(); i++) {
                Object[] objArr = insertRoleDataRuleParamList.get(i);
                insertRoleDataRuleParamList2.add(new Object[]{genLongIds[i], objArr[0], objArr[1], objArr[2], objArr[3], objArr[4], objArr[5], objArr[6] });
            }
            String insertRoleDataPermSql = "insert into t_perm_roledatarule(fid,froleid, fappid, fentitynum, fpermitemid, fdataruleid, fcreatorid, fcreatetime) " +
                    "values (?,?,?,?,?,?,?,?) ";
            DB.executeBatch(DBRoute.permission, insertRoleDataPermSql, insertRoleDataRuleParamList2);
        }

        // 3、更新旧模型处理标识
        if (forUpdateRoleIds != null && !forUpdateRoleIds.isEmpty()) {
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("update t_perm_roledataperm set fisupdate = '1' where ");
            sqlBuilder.appendIn("froleid", new ArrayList<>(forUpdateRoleIds));
            DB.execute(DBRoute.permission, sqlBuilder);
        }

        // Reached only when every rule saved and both statements ran without throwing.
        upgradeState = true;
        return upgradeState;
    }

    /**
     * 停用旧数据规则并启用新模型，然后清空权限缓存
     */
    private static void enableRoleNewDrNewModel() {
        // Changes only the row with fid = 1, turning the old-rule switch off and the new-model
        // switch on in one statement.
        String updateSql = "update t_perm_olddataruleenable set fenable = '0', fisnewmodel  = '1' where fid = 1 ";
        DB.execute(DBRoute.permission, updateSql);

        //清空权限缓存
        PermissionServiceHelper.clearAllCache();
    }

    /**
     * 用户旧数据规则(用户+实体+数据规则项)升级到 用户新数据规则新模型(用户+实体项+数据规则)
     * @param pProcessInfo         升级过程信息
     * @param appInfo              应用基础数据
     * @param entInfo              实体基础数据
     * @return true 成功  false 失败
     */
    private static boolean upgradeUserOldDr(StringBuilder pProcessInfo,
                                            Map<String, String> appInfo, Map<String, String> entInfo) throws Exception {
        // Returns true when there is nothing to copy or the copy succeeds; any error is rethrown
        // after its message is appended.
        boolean upgradeState = false;

        // The current user is stored as creator of new rows and as updator of the flagged source
        // rows.
        Long updatorId = RequestContext.get().getCurrUserId();
        String langName = RequestContext.get().getLang().name();

        // 查询用户数据权限列表
        String sql = "SELECT fid, fuserid, fdatapermid, forgid, fdimtype, fisincludesuborg " +
                "FROM t_perm_userdataperm t1 " +
                "WHERE fisupdate = '0' ";
        // Keyed by the user link fid; the array holds user id, dimension type, org id, include-sub
        // flag and header id in that order, read back by position later.
        Map<String/*userDatapermId*/, Object[]> userDataPermIdAndUserDataPermInfoMap = new HashMap<>();
        DB.query(DBRoute.permission, sql, null, new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws SQLException {
                while (rs.next()) {
                    String userDatapermId = rs.getString("fid");
                    Long userId = rs.getLong("fuserid");
                    String datapermId = rs.getString("fdatapermid");
                    Long orgId = rs.getLong("forgid");
                    String dimType = rs.getString("fdimtype");
                    boolean isincludeSub = rs.getBoolean("fisincludesuborg");
                    // getLong returns 0 for a SQL null, so in practice the zero tests drop rows
                    // that have no user or no org.
                    if (StringUtils.isEmpty(userDatapermId) || userId == null || userId == 0
                            || orgId == null || orgId == 0
                            || StringUtils.isEmpty(datapermId)) {
                        continue;
                    }
                    userDataPermIdAndUserDataPermInfoMap.put(userDatapermId,
                            new Object[]{userId, dimType, orgId, isincludeSub, datapermId});
                }
                return null;
            }
        });

        // An empty map means every row was already flagged or lacked required fields; this counts
        // as success with an informational message.
        if (CollectionUtils.isEmpty(userDataPermIdAndUserDataPermInfoMap)) {
            pProcessInfo.append(ResManager.loadKDString("“用户旧数据规则”没有需要处理的数据。", "UpgradeDataRuleUtil_4", SYSTEM_TYPE));
            return true;
        }

        // 查询用户数据权限实体列表
        StringBuilder sbDataPermEntrySelSql = new StringBuilder("select udp.fid udpid, dpe.fid datapermid, dpe.fentitytypeid entnum, dpe.fbizappid appid, dpe.frule datarule ")
                .append(" from t_perm_datapermentry dpe ")
                .append(" inner join t_perm_userdataperm udp on (udp.fdatapermid = dpe.fid) ")
                .append(" where udp.fisupdate = '0' ")
                .append(" order by udpid, datapermid, entnum, appid ");

        Map<String, Map<String, String> /*实体-应用 // 过滤条件*/> userDataPermInfoMap = new HashMap<>();
        DB.query(DBRoute.permission, sbDataPermEntrySelSql.toString(), null, new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws SQLException {
                while (rs.next()) {
                    String userDataPermId = rs.getString("udpid");
                    String entNum = rs.getString("entnum");
                    String appId = rs.getString("appid");
                    String rule = rs.getString("datarule");
                    // Entity rows of user links dropped by the first query are skipped too, so
                    // every key kept here has an entry in the first map.
                    if (StringUtils.isEmpty(entNum) || StringUtils.isEmpty(appId) || StringUtils.isEmpty(rule)
                            || !userDataPermIdAndUserDataPermInfoMap.containsKey(userDataPermId)) {
                        continue;
                    }
                    userDataPermInfoMap.computeIfAbsent(userDataPermId, k -> new HashMap<>())
                            .put(entNum + SPLIT_STR + appId, rule);
                }
                return null;
            }
        });

        // Caches the converted dimension type per source type, so
        // PermCommonUtil.getSuitableDimType runs once per distinct value.
        Map<String, String> dimTypeMap = new HashMap<>(8);// 维度类型转换缓存
        // 数据更新参数
        List<Object[]> updateOldDataPermParamList = new ArrayList<>(8);
        List<Object[]> newParamList = new ArrayList<>(8);
        try {
            int index = 0;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
            for (Map.Entry<String /*userDataPermId*/, Map<String, String> /*实体-应用 // 过滤条件*/> userEntry : userDataPermInfoMap.entrySet()) {
                String userDataPermId = userEntry.getKey();
                Map<String, String> userDataPermInfo = userEntry.getValue();
                // This lookup always finds a value, because the second query keeps only ids
                // found among this map's keys.
                Object[] userPermInfo = userDataPermIdAndUserDataPermInfoMap.get(userDataPermId);
                // Casts follow the array layout built by the first query: 0 user, 1 dimension
                // type, 2 org id, 3 include-sub flag.
                Long userId = (Long) userPermInfo[0];
                String dimType = (String) userPermInfo[1];
                Long dimObjId = (Long) userPermInfo[2];
                boolean isIncludeSub = (Boolean) userPermInfo[3];

                String suitableDimType = dimTypeMap.get(dimType);
                if (StringUtils.isEmpty(suitableDimType)) {
                    // Only element 1 of the returned pair is stored and written to fdimtype.
                    String[] arrSuitableDimType = PermCommonUtil.getSuitableDimType(dimType);
                    suitableDimType = arrSuitableDimType[1];
                    dimTypeMap.put(dimType, suitableDimType);
                }

                // 1、处理新的数据规则生成
                for (Map.Entry<String, String /*过滤条件*/> ruleEntry : userDataPermInfo.entrySet()) {
                    // Counter shared across all users, keeping rule numbers distinct within one
                    // millisecond.
                    index++;
                    String dateStr = sdf.format(new Date());
                    String entityNumAndAppIdStr = ruleEntry.getKey();// 实体编码+!!+应用id
                    String rule = ruleEntry.getValue();
                    String entityNum = entityNumAndAppIdStr.split(SPLIT_STR)[0];
                    String entityName = entInfo.get(entityNum);
                    if (StringUtils.isEmpty(entityName)) {
                        entityName = entityNum;
                    }
                    String appId = entityNumAndAppIdStr.split(SPLIT_STR)[1];
                    String appName = appInfo.get(appId);
                    if (StringUtils.isEmpty(appName)) {
                        appName = appId;
                    }

                    // 生成明细数据规则
                    StringBuilder newDetailDataRuleProcessInfo = new StringBuilder();
                    DataRuleInfo detailDataRuleInfo = new DataRuleInfo();
                    detailDataRuleInfo.setAppId(appId);
                    detailDataRuleInfo.setDescription(dateStr + ResManager.loadKDString("升级时产生的规则", "UpgradeDataRuleUtil_5", SYSTEM_TYPE));
                    detailDataRuleInfo.setDetail(true);
                    detailDataRuleInfo.setEnable(true);
                    detailDataRuleInfo.setEntityNum(entityNum);
                    // The number uses the user id, not the link fid, so two links of the same user
                    // with the same app and entity differ only by index and timestamp.
                    String detailDataRuleNum = userId + "_" + appId + "_" + entityNum + "_" + dateStr + "_" + index;
                    String detailDataRuleName = userId + "_" + appName + "_" + entityName + "_" + dateStr + "_" + index;
                    detailDataRuleInfo.setNumber(detailDataRuleNum);
                    detailDataRuleInfo.setName(new LocaleString(langName, detailDataRuleName));
                    FilterCondition fc = (FilterCondition) SerializationUtils.fromJsonString(rule, FilterCondition.class);
                    detailDataRuleInfo.setRule(fc);
                    // Saves the detail rule; on failure the collected message becomes the text of
                    // the thrown exception.
                    boolean newDetailDataRule = DataRuleCache.newDataRule(detailDataRuleInfo, newDetailDataRuleProcessInfo);
                    if (!newDetailDataRule) {
                        // 保存数据规则异常时，终止升级处理
                        throw new KDBizException(new ErrorCode("0", newDetailDataRuleProcessInfo.toString()));
                    }
                    Long dataRuleId = detailDataRuleInfo.getId();
                    // Values follow the insert columns after fid: user, app, entity, fixed
                    // permission item, rule, org as fdimid, converted dimension type, include-sub
                    // flag, create time, creator.
                    newParamList.add(new Object[]{userId, appId, entityNum, "47150e89000000ac", dataRuleId, dimObjId, suitableDimType, isIncludeSub, new Date(), updatorId});
                }
                // One flag update per source user link, added after all of that link's rules were
                // created, not one per rule.
                updateOldDataPermParamList.add(new Object[]{new Date(), updatorId, userDataPermId});
            }

            // Reserves one id per new rule row and prepends genLongIds[i] to row i, so both lists
            // stay in the same order.
            long[] genLongIds = DB.genLongIds("t_perm_userdatarule", newParamList.size());
            List<Object[]> newUserDataRuleParamList = new ArrayList<>(8);
            for (int i = 0; i < newParamList.size(); i++) {
                Object[] newParamsArr = newParamList.get(i);
                newUserDataRuleParamList.add(new Object[]{ genLongIds[i], newParamsArr[0], newParamsArr[1], newParamsArr[2], newParamsArr[3], newParamsArr[4], newParamsArr[5], newParamsArr[6], newParamsArr[7], newParamsArr[8], newParamsArr[9] });
            }

            // 更新旧数据，数据迁移
            String insertPermItemRuleSql = new StringBuilder()
                    .append("insert into t_perm_userdatarule(")
                    .append("fid, fuserid, fappid, fentitynum, fpermitemid, fdataruleid, fdimid, ")
                    .append("fdimtype, fisincludesub, fcreatetime, fcreatorid) ")
                    .append("values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ").toString();
            // Inserts all new user rule rows in one batch before the source links are flagged.
            DB.executeBatch(DBRoute.permission, insertPermItemRuleSql, newUserDataRuleParamList);

            if (!updateOldDataPermParamList.isEmpty()) {
                // Marks the link processed and records the time and the updator, so the queries at
                // the start of a later run skip it.
                String updateUserDataPermSql = "update t_perm_userdataperm set fisupdate = '1', fupdatetime = ?, fupdatorid = ? where fid = ? ";
                DB.executeBatch(DBRoute.permission, updateUserDataPermSql, updateOldDataPermParamList);
            }
        } catch (Exception e) {
            pProcessInfo.append(e.getMessage());
            // Logs the accumulated progress text with the stack trace before rethrowing to the
            // caller's rollback.
            logger.error("保存异常 " + pProcessInfo, e);
            upgradeState = false;
            throw e;// 由外层事务回滚
        }
        upgradeState = true;
        return upgradeState;
    }

    // ********************************** 公共数据接口 ********************************** //

    /**
     * 查询所有应用信息
     * @return key:应用id, value:应用名称
     */
    private static Map<String, String> getAllAppInfo() {
        // The language code is bound to flocaleid so names come in the current user's language.
        String langName = RequestContext.get().getLang().name();

        StringBuilder sbQueryAllAppSql = new StringBuilder("select ar.fid appId, arl.fname appname")
                .append(" from t_meta_appruntime ar left join t_meta_appruntime_l arl on (ar.fappid = arl.fappid and arl.flocaleid = ?) ");
        // Read through the metadata route, not the permission route used by the other queries.
        return DB.query(DBRoute.meta, sbQueryAllAppSql.toString(), new Object[] {langName},  new ResultSetHandler<Map<String, String>>(){
            @Override
            public Map<String, String> handle(ResultSet rs) throws SQLException {
                Map<String, String> result = new HashMap<>(256);
                while (rs.next()) {
                    String appId = rs.getString("appId");
                    String appname = rs.getString("appname");
                    // An empty or missing name falls back to the id, so callers never get an empty
                    // name from this map.
                    if (StringUtil.isEmpty(appname)) {
                        appname = appId;
                    }
                    result.put(appId, appname);
                }
                return result;
            }
        });
    }

    /**
     * 查询所有实体基础信息
     * @return key:实体编码, value:实体名称
     */
    private static Map<String, String> getAllEntInfo() {
        String langName = RequestContext.get().getLang().name();

        // Left join keeps entities with no name in the current language; entity numbers are the
        // fid of the main entity table.
        StringBuilder sbQueryAllEntSql = new StringBuilder("select m.fid entnum, ml.fname entname")
                .append(" from t_meta_mainentityinfo m left join t_meta_mainentityinfo_l ml on (m.fid = ml.fid and ml.flocaleid = ?) ");
        return DB.query(DBRoute.meta, sbQueryAllEntSql.toString(), new Object[] {langName},  new ResultSetHandler<Map<String, String>>(){
            @Override
            public Map<String, String> handle(ResultSet rs) throws SQLException {
                // Initial capacity is sized for a large metadata table, since every entity is
                // loaded in one pass.
                Map<String, String> result = new HashMap<>(10000);
                while (rs.next()) {
                    String entnum = rs.getString("entnum");
                    String entname = rs.getString("entname");
                    // Entities without a name in this language map to their own number, matching
                    // the fallback used in the app name map.
                    if (StringUtil.isEmpty(entname)) {
                        entname = entnum;
                    }
                    result.put(entnum, entname);
                }
                return result;
            }
        });
    }

}
