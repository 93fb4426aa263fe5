/*
 * Turns off the sysauthority flag in the global base parameter record, then removes the
 * non-administrator grants for each system app id that AdminSchemeHelper returns, but only for
 * tenants that pass the feature check. upgrade reads the single parameter row and rewrites its
 * JSON with the flag set to false. It then calls notAllowSysAuthority whether or not that row was
 * found. notAllowSysAuthority builds one IN list of app ids and runs all user and role deletes in
 * a new transaction. Caches are cleared and an operation log is written only after that block ends
 * without error; a failure is rolled back, appended to processInfo and rethrown.
 */
package kd.bos.permission.cache.util;

import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.newfeature.TenantService;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * 梳理遗留的系统权限参数
 * <p>
 * 关闭全局的系统管理员系统权限参数，并清理非管理员授权中系统服务云的应用和基础服务云部分应用的权限
 *
 */
@SdkInternal
public class  SysAuthorityUpgradeUtil {

    private static final Log logger = LogFactory.getLog(SysAuthorityUpgradeUtil.class);

    /**
     * 梳理遗留的系统权限参数，仅对按版本特性判定需要处理的租户执行
     *
     * @param processInfo 当前处理进度日志
     * @return 始终返回 true
     */
    public static boolean upgrade(StringBuilder processInfo) throws Exception {
            // A null processInfo is replaced by a local builder, so progress text is still built
            // but the caller cannot read it.
            if (processInfo == null) {
                processInfo = new StringBuilder();
            }
            // 按版本特性判断当前租户是否需要执行升级
            String versionDateString = "2022-12-15";
            String versionNumber = "5.0.011";
            // The whole upgrade runs only when this feature check returns true; otherwise nothing
            // is read or written and the method still returns true.
            boolean isNewTenant = TenantService.isNewTenantByFeatureOFCosmic(versionDateString, versionNumber);
            if(isNewTenant) {
                // 查询全局的基础参数
                String sql = "SELECT fid, fdata from t_bas_sysparameter where forgid = 100000 and fviewtypeid = '15' and fparamid = (SELECT fid from t_bas_sysparaconsole where fformid = 'bos_base_parameter')";
                String algoKey = "SysAuthorityUpgradeUtil.upgrade().query_t_bas_sysparameter";
                DataSet dataSet = null;
                String fid = "";
                String fdata = "";
                try {
                    dataSet = DB.queryDataSet(algoKey, DBRoute.basedata, sql);
                    // Only the first matching row is read; if the query returns none, fid and
                    // fdata stay empty and the parameter update below is skipped.
                    if (dataSet.hasNext()) {
                        Row row = dataSet.next();
                        fid = row.getString(0);
                        fdata = row.getString(1);
                    }
                } finally {
                    // The DataSet is closed in finally so the cursor is released even when reading
                    // a column throws.
                    if (dataSet != null) {
                        dataSet.close();
                    }
                }
                if (StringUtils.isNotEmpty(fid) && StringUtils.isNotEmpty(fdata)) {
                    // Other keys in the stored JSON are kept and only sysauthority is overwritten
                    // or added, e.g. a stored {"sysauthority":true} is written back as
                    // {"sysauthority":false}.
                    JSONObject json = JSONObject.parseObject(fdata);
                    json.put("sysauthority", false);
                    fdata = json.toJSONString();
                    String updateSql = "update t_bas_sysparameter set fdata = ? where fid = ? ";
                    DB.execute(DBRoute.basedata, updateSql ,new Object[]{fdata,fid});
                }
                // This runs even when no parameter row was found, so grant cleanup does not depend
                // on the flag update; the finish marker is appended only if it returns without
                // throwing.
                notAllowSysAuthority(processInfo);
                processInfo.append("SysAuthorityUpgradeUtil.upgrade() finish");
            }
            return true;
    }

    /**
     * Deletes user and role grants whose app id is in the system app list, all in one new
     * transaction, then clears the permission caches and records an operation log; exceptions from
     * the deletes propagate to the caller after rollback.
     */
    public static void notAllowSysAuthority(StringBuilder processInfo) {
        List<String> bizAppIds = AdminSchemeHelper.queryAllSysApp(false, false);
        // The early return matters: with no ids the loop adds nothing, and deleteCharAt below
        // would remove the opening parenthesis and leave " ) " as the IN list.
        if (CollectionUtils.isEmpty(bizAppIds)) {
            return;
        }
        StringBuilder appIds = new StringBuilder(" (");
        for (String bizAppId : bizAppIds) {
            appIds.append("'").append(bizAppId).append("',");
        }
        // Removes the trailing comma and closes the list, e.g. ids a and b give " ('a','b') ",
        // which is appended after each IN keyword below.
        appIds.deleteCharAt(appIds.length() - 1).append(") ");

        // requiresNew gives the deletes their own transaction, so they commit or roll back as one
        // unit.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                // -----------------------删除用户授权数据---------------------------//
                // 清理 t_perm_userpermdetail
                DB.execute(DBRoute.permission, " DELETE FROM t_perm_userpermdetail WHERE fbizappid IN " + appIds);

                // 清理 t_perm_userperm
                String delUserPerm = " SELECT a.fid FROM t_perm_userperm a WHERE not exists(SELECT 1 FROM t_perm_userpermdetail b WHERE b.fid = a.fid) ";
                // Detail rows must be deleted first: this query then picks every user permission
                // header with no detail left, including headers that were already empty before
                // this run.
                Set<String> delUserPermList = DB.query(DBRoute.permission, delUserPerm, null, new ResultSetHandler<Set<String>>() {
                    @Override
                    public Set<String> handle(ResultSet rs) throws SQLException {
                        Set<String> result = new HashSet<>(16);
                        while (rs.next()) {
                            result.add(rs.getString(1));
                        }
                        return result;
                    }
                });
                // Headers are removed through the delete service on the perm_userperm entity
                // rather than by raw SQL.
                DeleteServiceHelper.delete("perm_userperm", new QFilter[]{new QFilter("id", "in", delUserPermList)});

                // 清理用户字段权限对应的 t_perm_fieldpermdetail
                StringBuilder deleteUserFieldPerm = new StringBuilder()
                        .append(" DELETE FROM t_perm_fieldpermdetail WHERE fentryid IN ( ")
                        .append(" SELECT a.fentryid FROM t_perm_fieldpermdetail a INNER JOIN t_perm_userfieldperm b ON a.fid = b.ffieldpermid WHERE a.fbizappid IN ")
                        .append(appIds)
                        .append(" ) ");
                // Only field permission detail entries linked to a user field permission and a
                // listed app are removed here; entries linked to role field permissions are
                // handled by the role section below.
                DB.execute(DBRoute.permission, deleteUserFieldPerm.toString());

                // 清理 t_perm_datapermentry
                DB.execute(DBRoute.permission, " DELETE FROM t_perm_datapermentry WHERE fbizappid IN " + appIds);

                // 清理 t_perm_disfunperm
                DB.execute(DBRoute.permission, " DELETE FROM t_perm_disfunperm WHERE fbizappid IN " + appIds);

                // -----------------------删除角色授权数据---------------------------//
                // 清理 t_perm_rolepermdetial
                DB.execute(DBRoute.permission, " DELETE FROM t_perm_rolepermdetial WHERE fbizappid IN " + appIds);

                // 清理角色字段权限对应的 t_perm_fieldpermdetail
                StringBuilder deleteRoleFieldPerm = new StringBuilder()
                        .append(" DELETE FROM t_perm_fieldpermdetail WHERE fentryid IN ( ")
                        .append(" SELECT a.fentryid FROM t_perm_fieldpermdetail a INNER JOIN t_perm_rolefieldperm b ON a.fid = b.ffieldpermid WHERE a.fbizappid IN ")
                        .append(appIds)
                        .append(" ) ");
                DB.execute(DBRoute.permission, deleteRoleFieldPerm.toString());

                // 清理 t_perm_datarule_prop
                StringBuilder deleteDataRulePro = new StringBuilder()
                        .append(" DELETE FROM t_perm_datarule_prop WHERE fid IN ( ")
                        .append(" SELECT fdataruleid FROM t_perm_datarules_entry WHERE fbizappid IN ")
                        .append(appIds)
                        .append(" ) ");
                // This delete and the next two all look up rule ids in t_perm_datarules_entry, so
                // that table must be cleared after them; clearing it earlier would leave their
                // subqueries empty and the rule rows behind.
                DB.execute(DBRoute.permission, deleteDataRulePro.toString());

                // 清理 t_perm_datarule_entry
                StringBuilder deleteDataRuleEntry = new StringBuilder()
                        .append(" DELETE FROM t_perm_datarule_entry WHERE fid IN ( ")
                        .append(" SELECT fdataruleid FROM t_perm_datarules_entry WHERE fbizappid IN ")
                        .append(appIds)
                        .append(" ) ");
                DB.execute(DBRoute.permission, deleteDataRuleEntry.toString());

                // 清理 t_perm_datarule
                StringBuilder deleteDataRule = new StringBuilder()
                        .append(" DELETE FROM t_perm_datarule WHERE fid IN ( ")
                        .append(" SELECT fdataruleid FROM t_perm_datarules_entry WHERE fbizappid IN ")
                        .append(appIds)
                        .append(" ) ");
                DB.execute(DBRoute.permission, deleteDataRule.toString());

                // 清理 t_perm_datarules_entry
                StringBuilder deleteDataRulesEntry = new StringBuilder()
                        .append(" DELETE FROM t_perm_datarules_entry WHERE fentryid IN ( ")
                        .append(" SELECT fentryid FROM t_perm_datarules_entry WHERE fbizappid IN ")
                        .append(appIds)
                        .append(" ) ");
                DB.execute(DBRoute.permission, deleteDataRulesEntry.toString());

                // 清理 t_perm_roledatarule
                StringBuilder deleteRoleDataRuleSql = new StringBuilder()
                        .append(" DELETE FROM t_perm_roledatarule WHERE fappid IN ")
                        .append(appIds)
                        .append(" ");
                // Role data rules and their props are matched on fappid, while the other tables
                // here use fbizappid.
                DB.execute(DBRoute.permission, deleteRoleDataRuleSql.toString());

                // 清理 t_perm_roledatarule_prop
                StringBuilder deleteRoleDataRulePropSql = new StringBuilder()
                        .append(" DELETE FROM t_perm_roledatarule_prop WHERE fappid IN ")
                        .append(appIds)
                        .append(" ");
                DB.execute(DBRoute.permission, deleteRoleDataRulePropSql.toString());

                // Business role grants and their disabled-permission rows are removed last, under
                // the same app filter.
                DB.execute(DBRoute.permission, " DELETE FROM t_perm_bizroleperm WHERE fbizappid IN " + appIds);

                DB.execute(DBRoute.permission, " DELETE FROM t_perm_bizroledisperm WHERE fbizappid IN " + appIds);
            } catch (Exception ex) {
                // markRollback undoes every delete in this block; the message is appended to
                // processInfo and the exception is rethrown, so the cache clearing and log below
                // are skipped.
                txHandle.markRollback();
                logger.warn(ex);
                processInfo.append(ex.getMessage());
                throw ex;
            }
        }
        // 清除所有缓存
        CacheMrg.clearAllCache();
        // These run only when the transaction block exits normally, so caches are dropped after
        // all deletes have finished.
        CacheMrg.clearHasEnableOldAdmin();

        MultiLangEnumBridge opNameLangEnumBridge = new MultiLangEnumBridge("权限参数调整", "SysAuthorityUpgradeUtil_0", "bos-permission-cache");
        MultiLangEnumBridge opDescLangEnumBridge = new MultiLangEnumBridge("清理非管理员授权中的系统应用权限（系统服务云全部应用和基础服务云的部分应用的权限）","SysAuthorityUpgradeUtil_1", "bos-permission-cache");
        String[] opDescParam = null;
        String oldOpDescription =  ResManager.loadKDString("清理非管理员授权中的系统应用权限（系统服务云全部应用和基础服务云的部分应用的权限）", "SysAuthorityUpgradeUtil_1", "bos-permission-cache");
        // Writes one operation log entry for the bos_base_parameter form with the multilingual
        // name and description above; oldOpDescription carries the description text loaded through
        // ResManager.
        PermCommonUtil.addLog(null, "bos_base_parameter", null,"1", "donothing",opNameLangEnumBridge,opDescLangEnumBridge,opDescParam,oldOpDescription,null,null,null);
    }
}
