/*
 * Answers whether a user is an administrator, and of which type, from a per-user JSON map in
 * CacheMrg. On a missing or unparsable entry it loads the map from the permission database under a
 * distributed lock and caches it. The enableOldAdmin flag chooses between the admin-group tables
 * and the older admin table. Callers may pass that flag, the cache type ("type4Admin") and a
 * cached string ("strAdminInfo") in paraMap to skip those lookups. updateAdminChargeOrgs adds or
 * removes the org scope of admins or admin groups, then clears the permission caches. The put and
 * remove methods use the cache region chosen by the current flag.
 */
package kd.bos.permission.cache;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.AdminType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

// 管理员缓存实现类
@SdkInternal
public class AdminUserCache {

	private static Log logger = LogFactory.getLog(AdminUserCache.class);

	/**
	 *
	 * [方法描述]
	 * 是否管理员
	 * @param key
	 * @return true:是管理员
	 * @deprecated {@link #isAdminUserWithParaMap(String, Map)}
	 */
	@Deprecated
	public static boolean isAdminUser(String key) {
		// Each deprecated overload builds a fresh paraMap with only the flag, read from
		// PermCommonUtil on every call, so the cache type and cached string are always looked up
		// again.
		Map<String, Object> paraMap = new HashMap<>(8);
		paraMap.put("enableOldAdmin", PermCommonUtil.hasEnableOldAdmin());
		return isAdminUserWithParaMap(key, paraMap);
	}

	/**
	 * 是否管理员
	 * @param key 账号ID 或 代理人ID
	 * @param paraMap 参数MAP enableOldAdmin
	 *                true-使用老管理员表 false-使用新管理员组表 strAdminInfo 缓存信息
	 * @return true:是管理员
	 */
	public static boolean isAdminUserWithParaMap(String key, Map<String, Object> paraMap) {
		// A null type arises when the info map is empty (no admin row found) or when
		// AdminType.getAdminType returns null for the stored adminType string.
		return getAdminTypeWithParaMap(key, paraMap) != null;
	}

	/**
	 *
	 * [方法描述]
	 * 是否管理员(指定虚拟类型管理员)
	 * @param key
	 * @param virtualType
	 * @return true:是管理员
	 * @deprecated {@link #isAdminUserWithParaMap(String, String, Map)}
	 */
	@Deprecated
	public static boolean isAdminUser(String key, String virtualType) {
		Map<String, Object> paraMap = new HashMap<>(8);
		paraMap.put("enableOldAdmin", PermCommonUtil.hasEnableOldAdmin());
		return isAdminUserWithParaMap(key, virtualType, paraMap);
	}

	/**
	 * 是否管理员(指定虚拟类型管理员)
	 * @param key 账号ID 或 代理人ID
	 * @param virtualType 虚拟类型
	 * @param paraMap 参数MAP enableOldAdmin
	 *                true-使用老管理员表 false-使用新管理员组表 strAdminInfo 缓存信息
	 * @return true:是管理员
	 **/
	public static boolean isAdminUserWithParaMap(String key, String virtualType, Map<String, Object> paraMap) {
		// A null or empty virtualType returns false at once, without touching the cache or the
		// database.
		if (StringUtils.isNotEmpty(virtualType)) {
			// Compares against the stored adminRootType, so "10" matches only a user whose first
			// group, ordered by level, has level 1 (new tables), or whose FTYPE is "10" (old
			// table).
			return virtualType.equals(getVirtualTypeWithParaMap(key, virtualType, paraMap));
		}
		return false;
	}

	/**
	 * [方法描述] 是否管理员(指定虚拟类型管理员)
	 * @param key
	 * @param adminType
	 * @return true:是管理员
	 * @deprecated {@link #isAdminUserWithParaMap(String, AdminType, Map)}
	 */
	@Deprecated
	public static boolean isAdminUser(String key, AdminType adminType) {
		Map<String, Object> paraMap = new HashMap<>(8);
		paraMap.put("enableOldAdmin", PermCommonUtil.hasEnableOldAdmin());
		return isAdminUserWithParaMap(key, adminType, paraMap);
	}

	/**
	 * 是否管理员(指定虚拟类型管理员)
	 * @param key 账号ID 或 代理人ID
	 * @param adminType 管理员类型
	 * @param paraMap 参数MAP enableOldAdmin
	 *                true-使用老管理员表 false-使用新管理员组表 strAdminInfo 缓存信息
	 * @return true:是管理员
	 */
	public static boolean isAdminUserWithParaMap(String key, AdminType adminType, Map<String, Object> paraMap) {
		// A null adminType short-circuits to false with no lookup; otherwise the resolved type is
		// compared with equals.
		if (adminType != null)
			return adminType.equals(getAdminTypeWithParaMap(key, paraMap));
		return false;
	}

	/**
	 * 
	 * [方法描述]
	 * 系统管理员的根类型
	 * @param userId
	 * @param virtualType
	 * @return null:不是管理员，10：系统管理员，20：业务管理员
	 * @deprecated {@link #getVirtualTypeWithParaMap(String, String, Map)}
	 */
	@Deprecated
	public static String getVirtualType(String userId, String virtualType) {
		Map<String, Object> paraMap = new HashMap<>(8);
		paraMap.put("enableOldAdmin", PermCommonUtil.hasEnableOldAdmin());
		return getVirtualTypeWithParaMap(userId, virtualType, paraMap);
	}

	/**
	 * 系统管理员的根类型
	 *
	 * @param userId
	 * @param virtualType
	 * @param paraMap
	 * @return null:不是管理员，10：系统管理员，20：业务管理员
	 */
	public static String getVirtualTypeWithParaMap(String userId, String virtualType, Map<String, Object> paraMap) {
		Map<String, String> adminInfo = getAdminInfoWithParaMap(userId, paraMap);
		// An empty map is how "not an admin" is represented, both when loaded from the database
		// and when read back from the cached JSON.
		if (adminInfo.isEmpty()) {
			return null;
		} else {
			return adminInfo.get("adminRootType");
		}
	}

	/**
	 * 管理员类型
	 * @param userId
	 * @return null:不是管理员
	 * @deprecated {{@link #getAdminTypeWithParaMap(String, Map)}}
	 */
	@Deprecated
	public static AdminType getAdminType(String userId) {
		Map<String, Object> paraMap = new HashMap<>(8);
		paraMap.put("enableOldAdmin", PermCommonUtil.hasEnableOldAdmin());
		return getAdminTypeWithParaMap(userId, paraMap);
	}

	/**
	 * 管理员类型
	 *
	 * @param userId
	 * @param paraMap
	 * @return null:不是管理员
	 */
	public static AdminType getAdminTypeWithParaMap(String userId, Map<String, Object> paraMap) {
		// Shares the same info map as the root-type check, so both answers stay consistent for one
		// cached entry.
		Map<String, String> adminInfo = getAdminInfoWithParaMap(userId, paraMap);
		if (adminInfo.isEmpty()) {
			return null;
		} else {
			return AdminType.getAdminType(adminInfo.get("adminType"));
		}
	}

	/**
	 * 管理员信息
	 * 
	 * @param userId
	 * @return adminInfo
	 */
	@Deprecated
	private static Map<String, String> getAdminInfo(String userId) {
		Map<String, Object> paraMap = new HashMap<>(8);
		paraMap.put("enableOldAdmin", PermCommonUtil.hasEnableOldAdmin());
		return getAdminInfoWithParaMap(userId, paraMap);
	}

	/**
	 * 管理员信息
	 *
	 * @param userId
	 * @param paraMap
	 * @return adminInfo
	 */
	private static Map<String, String> getAdminInfoWithParaMap(String userId, Map<String, Object> paraMap) {
		Map<String, String> adminInfo;
		// Explicit paraMap entries take priority over lookups; a present enableOldAdmin value must
		// be a Boolean for the cast. Otherwise the flag comes from
		// PermCommonUtil.hasEnableOldAdmin(paraMap).
		boolean enableOldAdmin = null != paraMap && null != paraMap.get("enableOldAdmin") ? (boolean)paraMap.get("enableOldAdmin") :
				PermCommonUtil.hasEnableOldAdmin(paraMap);
		// The cache region differs by schema, so entries written under the old table never answer
		// a lookup made for the group tables, and vice versa.
		String type4Admin = null != paraMap && null != paraMap.get("type4Admin") ? (String)paraMap.get("type4Admin") :
				enableOldAdmin ? CacheMrg.getType4AdminUserOld() : CacheMrg.getType4AdminGroupUser();
		// When the caller already holds the cached string, the cache read is skipped and that
		// string is parsed directly.
		String strAdminInfo = null != paraMap && null != paraMap.get("strAdminInfo") ? (String)paraMap.get("strAdminInfo") :
				CacheMrg.getCache(type4Admin, userId);
		logger.debug("[AdminUserCache][getAdminInfoWithParaMap]入参:key={}@, 出参查询:type={},field={},value={}", userId, type4Admin, userId, strAdminInfo);
		// A present string is parsed; an absent one, or one that fails to parse, falls through to
		// a database load, which re-reads the cache under the lock first.
		if (StringUtils.isNotNull(strAdminInfo)) {
			try {
				// Parsed as a raw Map whose values are read as strings by the callers:
				// adminRootType, adminType and, in group mode, group.
				adminInfo = SerializationUtils.fromJsonString(strAdminInfo, Map.class);// 管理员信息
			} catch (Exception e) {
				adminInfo = loadCacheWithParaMap(type4Admin, userId, paraMap);
			}
		} else {
			adminInfo = loadCacheWithParaMap(type4Admin, userId, paraMap);
		}

		return adminInfo;
	}

	/**
	 * 管理员信息
	 *
	 * @param type
	 * @param userId
	 * @return adminInfo{adminRootType,adminType}
	 */
	@Deprecated
	private static Map<String, String> loadCache(String type, String userId) {
		Map<String, Object> paraMap = new HashMap<>(8);
		paraMap.put("enableOldAdmin", PermCommonUtil.hasEnableOldAdmin());
		return loadCacheWithParaMap(type, userId, paraMap);
	}

	/**
	 * 管理员信息
	 *
	 * @param type
	 * @param userId
	 * @param paraMap
	 * @return adminInfo{adminRootType,adminType}
	 */
	private static Map<String, String> loadCacheWithParaMap(String type, String userId, Map<String, Object> paraMap) {
		// Unlike the caller, the fallback here calls hasEnableOldAdmin() without paraMap when the
		// map holds no flag.
		boolean enableOldAdmin = null != paraMap && null != paraMap.get("enableOldAdmin") ? (boolean)paraMap.get("enableOldAdmin") :
				PermCommonUtil.hasEnableOldAdmin();
		DLock dl = null;
		try {
			// The lock name includes the user id, so concurrent loads for one user run one at a
			// time, while loads for different users do not wait on each other.
			dl = DLock.create("loadAdminVirtualType_" + userId);
			dl.lock();
			final Map<String, String> result;
			String strAdminInfo = null;
			try {
				// Re-reads the cache after acquiring the lock: another thread may have filled it
				// while this one waited, and returning that entry avoids a second query. The
				// finally block still unlocks on this early return.
				strAdminInfo = CacheMrg.getCache(type, userId);
				if (StringUtils.isNotNull(strAdminInfo)) {
					return SerializationUtils.fromJsonString(strAdminInfo, Map.class);
				}
			} catch (Exception e) {
				// 反序列化失败时继续从数据库加载并重建缓存
				logger.warn("[AdminUserCache][loadCache]反序列化数据异常 strAdminInfo = " + strAdminInfo, e);
			}

			// 查询管理员表，查询可用方案
			// 查询该用户是否存在于可用方案对应的管理员类型中
			if (!enableOldAdmin) {
				// Joins the user's group memberships to their groups and to schemes with fenable =
				// '1'. Rows come back in ascending level, so the most senior group (level 1) comes
				// first.
				String newSql = " SELECT uap.fuserid, uap.fadmingroupid, ug.flevel, ug.fadmintype FROM t_perm_useradmingroup uap "
						+ " INNER JOIN t_perm_admingroup ug ON uap.fadmingroupid = ug.fid "
						+ " INNER JOIN t_perm_adminscheme sch ON sch.fid = ug.fadminscheme "
						+ " WHERE uap.fuserid = ? AND sch.fenable = '1' ORDER BY ug.flevel ";
				// The handler writes the map to the cache before returning it, even when empty, so
				// a non-admin is not queried again until the entry is cleared.
				result = DB.query(DBRoute.permission, newSql, new Object[]{userId}, new ResultSetHandler<Map<String, String>>() {
					@Override
					public Map<String, String> handle(ResultSet rs) throws SQLException {
						Map<String, String> adminInfo = new HashMap<>(3);

						// Only the first row per user id sets the root type and admin type, while
						// every row adds its group id. For example, rows at level 1 (type B) and
						// level 2 (type A) give adminRootType "10", adminType B and both group
						// ids.
						Set<String> userIds = new HashSet<>(16);
						Set<Long> adminGroupIds = new HashSet<>(16);
						// The query filters on one user id, so in practice this set holds at most
						// one element and only the first row is used for the types.
						String userID = "";
						while (rs.next()) {
							userID = rs.getString("FUSERID");
							long adminGroupId = rs.getLong("FADMINGROUPID");
							adminGroupIds.add(adminGroupId);
							if (userIds.contains(userID)) {
								continue;
							}
							userIds.add(userID);
							String adminRootType;
							// Level 1 groups are recorded as root type "10"; every other level
							// becomes "20".
							if (rs.getLong("FLEVEL") == 1L) {
								adminRootType = "10";
							} else {
								adminRootType = "20";
							}
							String adminType = rs.getString("FADMINTYPE");

							adminInfo.put("adminRootType", adminRootType);// 管理员根类型
							adminInfo.put("adminType", adminType);// 管理员类型
						}
						// The group key is added only when at least one row was read, so an empty
						// result stays an empty map.
						if (adminGroupIds.size() > 0) {
							adminInfo.put("group", SerializationUtils.toJsonString(adminGroupIds));
						}

						// The cache write happens while the per-user lock is still held, so
						// waiting threads find the entry on their own re-read.
						CacheMrg.putCache(type, userId, SerializationUtils.toJsonString(adminInfo));
						return adminInfo;
					}
				});
			} else {
				// 查询老式管理员表
				String sql = "select FUSERID, FTYPE, FADMINTYPE from T_PERM_Admin" + "  where fuserid = ?"
						+ " AND fadmintype in (" + "  select e.fadmintype from t_perm_adminscheme m"
						+ " inner join t_perm_adminschemeentry e on (m.fid =e.fid and m.FENABLE = '1')) ";

				// The old table is filtered to admin types listed in an enabled scheme's entries.
				// Each row overwrites both keys, so the map ends with the values of the last row
				// returned.
				result = DB.query(DBRoute.permission, sql, new Object[]{userId}, new ResultSetHandler<Map<String, String>>() {
					@Override
					public Map<String, String> handle(ResultSet rs) throws SQLException {
						Map<String, String> adminInfo = new HashMap<>(3);

						String adminRootType = null;
						String adminType = null;
						while (rs.next()) {
							adminRootType = rs.getString("FTYPE");
							adminType = rs.getString("FADMINTYPE");
							adminInfo.put("adminRootType", adminRootType);// 管理员根类型
							adminInfo.put("adminType", adminType);// 管理员类型
						}
						// As in group mode, an empty map is cached too, marking the user as not an
						// admin.
						CacheMrg.putCache(type, userId, SerializationUtils.toJsonString(adminInfo));
						return adminInfo;
					}
				});
			}

			return result;
		} catch (Exception e) {
			// Logs with the user id and rethrows, so callers see the failure; nothing is cached in
			// that case.
			logger.warn("[AdminUserCache]初始化管理员[" + userId + "]信息异常：", e);
			throw e;
		} finally {
			// The lock is null only if DLock.create failed, in which case there is nothing to
			// release.
			if (dl != null) {
				dl.unlock();
			}
		}
	}

	/**
	 * 更新管理员授权范围
	 *
	 * @param parentOrgId
	 *            父节点组织Id
	 * @param forUpdateOrgIds
	 *            业务单元id
	 * @param isAdd
	 *            新增组织范围
	 * @return 是否执行成功
	 */
	public static boolean updateAdminChargeOrgs(Long parentOrgId, List<Long> forUpdateOrgIds, boolean isAdd) {
		// Defaults to view type "15", which selects the business-unit tables below.
		return updateAdminChargeOrgs(parentOrgId, forUpdateOrgIds, "15", isAdd);
	}

	/**
	 * 更新管理员授权范围
	 * 
	 * @param parentOrgId
	 *            父节点组织Id
	 * @param forUpdateOrgIds
	 *            待更新组织id
	 * @param orgViewType
	 *            组织视图类型
	 * @param isAdd
	 *            新增组织范围
	 * @return 是否执行成功
	 */
	public static boolean updateAdminChargeOrgs(Long parentOrgId, List<Long> forUpdateOrgIds, String orgViewType, boolean isAdd) {
		// The flag is read once, and every table and query choice in this call follows from it.
		boolean enableOldAdmin = PermCommonUtil.hasEnableOldAdmin();
		// 参数前置校验
		if (parentOrgId == null && isAdd) {
			logger.warn(ResManager.loadKDString("parentOrgId不能为空，更新管理员管辖范围失败。", "AdminUserCache_1",
					"bos-permission-cache"));
			return false;
		}
		// 获取组织树视图
		String viewId = "";
		// Maps the view type to fviewid: "15" stays "15" and "01" becomes "1". Any other value is
		// logged and rejected with false.
		if ("15".equals(orgViewType)) {
			viewId = "15";
		} else if ("01".equals(orgViewType)) {
			viewId = "1";
		} else {
			logger.warn(ResManager.loadKDString(
					"更新管理员管辖范围：组织视图类型不为业务单元或行政组织，orgViewType = %1。",
					"AdminUserCache_4",
					"bos-permission-cache", orgViewType));
			return false;
		}
		// 检查传递信息在视图中是否存在
		String checkSql = "";
		// For a given parent, a count of 0 in the chosen view means it does not exist, and the
		// call returns false before any lock is taken.
		if (parentOrgId != null) {
			checkSql = "SELECT count(0) from t_org_structure where forgid = " + parentOrgId +
					" and fviewid = " + viewId;
			boolean notExist = DB.query(DBRoute.basedata, checkSql, rs -> {
				int count = 0;
				while (rs.next()) {
					count = rs.getInt(1);
				}
				return count == 0;
			});
			if (notExist) {
				logger.warn(ResManager.loadKDString(
						"parentOrgId=%1不存在当前视图viewType=%2，更新管理员管辖范围失败。",
						"AdminUserCache_2",
						"bos-permission-cache", parentOrgId, orgViewType));
				return false;
			}
		}
		if (forUpdateOrgIds == null || forUpdateOrgIds.isEmpty()) {
			logger.warn(ResManager.loadKDString(
					"forUpdateOrgIds不能为空或者所传组织不存在当前视图viewType=%1，更新管理员管辖范围失败。",
					"AdminUserCache_3",
					"bos-permission-cache", orgViewType));
			return false;
		}
		// 确认传递的组织ID在组织视图中是否存在
		StringBuilder checkUpdateOrgIds = new StringBuilder();
		// Builds a comma list such as "101,102". The trailing comma is removed next, which is
		// valid only because the list was checked as non-empty above.
		for (Long forUpdateOrgId : forUpdateOrgIds) {
			checkUpdateOrgIds.append(forUpdateOrgId).append(",");
		}
		checkUpdateOrgIds.deleteCharAt(checkUpdateOrgIds.length() - 1);
		StringBuilder checkSqlSb = new StringBuilder();
		checkSqlSb.append("SELECT DISTINCT forgid FROM t_org_structure WHERE forgid IN (").append(checkUpdateOrgIds)
				.append(") AND fviewid = ").append(viewId);
		// Replaces the input with the distinct ids that exist in the view. Unknown ids are dropped
		// silently, and if none remain the call fails.
		forUpdateOrgIds = DB.query(DBRoute.basedata, checkSqlSb.toString(), rs -> {
			List<Long> orgIds = new ArrayList<>(10);
			while (rs.next()) {
				orgIds.add(rs.getLong(1));
			}
			return orgIds;
		});
		if (forUpdateOrgIds == null || forUpdateOrgIds.isEmpty()) {
			logger.warn(ResManager.loadKDString(
					"forUpdateOrgIds不能为空或者所传组织不存在当前视图viewType=%1，更新管理员管辖范围失败。",
					"AdminUserCache_3",
					"bos-permission-cache", orgViewType));
			return false;
		}
		logger.debug(String.format("AdminUserCache.updateAdminChargeOrgs() param: %s, %s, %s, %s", parentOrgId,
				Arrays.toString(forUpdateOrgIds.toArray()), orgViewType, isAdd));

		String tableName = "";
		String idField = "";
		String entryKey = "";
		// Picks table, id column and, for the old schema, the entity entry key. Only "15" and "01"
		// reach this point, so one branch always sets them.
		if ("15".equals(orgViewType)) {
			if (!enableOldAdmin) {
				tableName = "t_perm_admingroup" + "bizunit";
				idField = "forgid";
			} else {
				tableName = "t_perm_adminbizentry";
				idField = "fbizorgid";
				entryKey = "bizlist";
			}
		} else if ("01".equals(orgViewType)) {
			if (!enableOldAdmin) {
				tableName = "t_perm_admingrouporg";
				idField = "forgid";
			} else {
				tableName = "t_perm_adminorgentry";
				idField = "fadminorgid";
				entryKey = "entry_adminorg";
			}
		}

		DLock dl = null;
		try {
			// The lock name combines view type, direction and parent, so identical requests run
			// one at a time; requests differing in any part are not serialized against each other.
			dl = DLock.create("updateAdminChargeOrgs_" + orgViewType + "_" + isAdd + "_" + parentOrgId);
			dl.lock();

			// 拼接待更新组织ID
			StringBuilder updateOrgIds = new StringBuilder();// 拼串
			// Rebuilds the id list from the filtered ids, so later queries use only orgs confirmed
			// to exist in the view.
			for (int i = 0; i < forUpdateOrgIds.size(); i++) {
				updateOrgIds.append(forUpdateOrgIds.get(i));
				// 排除最后一次，不加“,”
				if (i != forUpdateOrgIds.size() - 1) {
					updateOrgIds.append(',');
				}
			}

			// 全量数据拼装格式为 fid|forgid
			Set<String> pendingData = null;
			// The builder is reused for each query; its last content is appended to the debug
			// message when nothing is pending.
			StringBuilder sb = new StringBuilder();
			if (!enableOldAdmin) {
				// 查询出指定父节点对应的所有管理员组
				if (isAdd) {
					// Finds every admin group that already holds the parent org; new orgs are
					// granted to exactly those groups.
					sb.append(" SELECT fusergroupid FROM ").append(tableName).append(" WHERE ").append(idField)
							.append(" = ").append(parentOrgId);
					// 查询父节点组织所属的管理员组
					Set<String> userGroupIds = DB.query(DBRoute.permission, sb.toString(), rs -> {
						Set<String> ids = new HashSet<>(16);
						while (rs.next()) {
							ids.add(rs.getString(1));
						}
						return ids;
					});
					// With no groups the pending set stays empty, and the call returns true
					// further down without writing anything.
					if (CollectionUtils.isEmpty(userGroupIds)) {
						pendingData = new HashSet<>(16);
					} else {
						pendingData = new HashSet<>(16);
						// Forms every group and org pair as "group|org". For example, groups {7,
						// 8} and orgs [101, 102] give "7|101", "7|102", "8|101" and "8|102".
						for (String userGroupId : userGroupIds) {
							for (Long forUpdateOrgId : forUpdateOrgIds) {
								pendingData.add(userGroupId + "|" + forUpdateOrgId.toString());
							}
						}
						sb.setLength(0);
						String userGroupParam = String.join(",", userGroupIds);
						sb.append(" SELECT fusergroupid, forgid FROM ").append(tableName).append(" WHERE fusergroupid IN (")
								.append(userGroupParam).append(") AND ").append(idField)
								.append(" IN (").append(updateOrgIds).append(") ");
						// Pairs that already exist are read in the same "group|org" form and
						// removed, so only missing pairs are inserted.
						Set<String> existData = DB.query(DBRoute.permission, sb.toString(), null, (ResultSet rs) -> {
							Set<String> result = new HashSet<>(16);
							while (rs.next()) {
								result.add(rs.getString(1) + "|" + rs.getString(2));
							}
							return result;
						});

						pendingData.removeAll(existData);
					}

				} else {
					// 删除组织范围：查询待删除的数据
					sb.append(" SELECT fid, fusergroupid FROM ").append(tableName).append(" WHERE ")
							.append(idField).append(" IN (").append(updateOrgIds).append(") ");
					// For removal, only the first column (the row fid) is kept, and each value
					// becomes one delete key below.
					pendingData = DB.query(DBRoute.basedata, sb.toString(), (ResultSet rs) -> {
						Set<String> result = new HashSet<>(16);
						while (rs.next()) {
							result.add(rs.getString(1));
						}
						return result;
					});
				}
			} else {
				// 查询出指定父节点对应的所有管理员
				if (isAdd) {
					// Old schema: finds the admin ids whose entries already include the parent
					// org.
					sb.append(" SELECT fid FROM ").append(tableName).append(" WHERE ").append(idField).append(" = ")
							.append(parentOrgId);
					// 查询父节点组织所属的管理员
					Set<String> adminIds = DB.query(DBRoute.permission, sb.toString(), rs -> {
						Set<String> ids = new HashSet<>(16);
						while (rs.next()) {
							ids.add(rs.getString(1));
						}
						return ids;
					});
					if (CollectionUtils.isEmpty(adminIds)) {
						pendingData = new HashSet<>(16);
					} else {
						pendingData = new HashSet<>(16);
						for (String adminId : adminIds) {
							for (Long forUpdateOrgId : forUpdateOrgIds) {
								pendingData.add(adminId + "|" + forUpdateOrgId.toString());
							}
						}
						sb.setLength(0);
						// Old admin ids are strings, so each is quoted in the IN list; the
						// trailing comma is removed, which is valid because the set is non-empty
						// here.
						StringBuilder adminIdParam = new StringBuilder();
						for (String adminId : adminIds) {
							adminIdParam.append("'").append(adminId).append("',");
						}
						adminIdParam.deleteCharAt(adminIdParam.length() - 1);
						sb.append(" SELECT fid, ").append(idField).append(" FROM ").append(tableName).append(" WHERE fid IN (")
								.append(adminIdParam).append(") AND ").append(idField)
								.append(" IN (").append(updateOrgIds).append(") ");
						// Existing "admin|org" entries are removed, so only missing entries are
						// inserted.
						Set<String> existData = DB.query(DBRoute.permission, sb.toString(), null, (ResultSet rs) -> {
							Set<String> result = new HashSet<>(16);
							while (rs.next()) {
								result.add(rs.getString(1) + "|" + rs.getString(2));
							}
							return result;
						});

						pendingData.removeAll(existData);
					}

				} else {
					// 删除组织范围：查询待删除的数据
					sb.append(" SELECT FID, FENTRYID FROM ").append(tableName).append(" WHERE ")
							.append(idField).append(" IN (").append(updateOrgIds).append(") ");
					// Old-schema removal keeps "fid|fentryid" pairs, so the admin records and
					// their entries can be edited through the entity layer.
					pendingData = DB.query(DBRoute.basedata, sb.toString(), null, (ResultSet rs) -> {
						Set<String> result = new HashSet<>(16);
						while (rs.next()) {
							result.add(rs.getString(1) + "|" + rs.getString(2));
						}
						return result;
					});
				}

			}

			// Nothing to add or remove counts as success: the call logs the last query at debug
			// level and returns true, skipping the cache clear.
			if (pendingData == null || pendingData.isEmpty()) {
				StringBuilder sbErrInfo = new StringBuilder();
				sbErrInfo.append(ResManager.loadKDString("更新管理员管辖范围失败：未查到需要更新的数据 ",
						"AdminUserCache_0",
						"bos-permission-cache")).append(sb);
				logger.debug(sbErrInfo.toString());
				return true;
			}

			String sql = "";
			if (isAdd) {
				// 执行新增
				int pendingDataSize = pendingData.size();
				if (!enableOldAdmin) {
					// One generated id per pending pair; idsIndex advances once per row, so it
					// never passes pendingDataSize.
					long[] genEntryIds = DB.genLongIds(tableName, pendingDataSize);
					int idsIndex = 0;
					List<Object[]> params = new ArrayList<>(pendingDataSize);
					sql = "INSERT INTO " + tableName + " (FID, FUSERGROUPID, FORGID) VALUES (?,?,?)";
					for (String data : pendingData) {
						// Splits on a literal pipe: the first part is the admin group id and the
						// second the org id, both parsed as longs.
						String[] dataInfo = data.split("\\|");
						Long adminGroupId = Long.parseLong(dataInfo[0]);
						Long orgId = Long.parseLong(dataInfo[1]);
						params.add(new Object[]{genEntryIds[idsIndex++],adminGroupId,orgId});
					}
					DB.executeBatch(DBRoute.permission, sql, params);
				} else {
					// The old table uses string ids for FENTRYID, with FID set to the admin id and
					// FSEQ fixed at 0.
					String[] genEntryIds = DB.genStringIds(tableName, pendingDataSize);
					int idsIndex = 0;
					List<Object[]> params = new ArrayList<>(pendingDataSize);
					sql = "INSERT INTO " + tableName + " (FID, FENTRYID, FSEQ, " + idField + ") VALUES (?,?,?,?)";
					for (String data : pendingData) {
						String[] dataInfo = data.split("\\|");
						String adminId = dataInfo[0];
						Long orgId = Long.parseLong(dataInfo[1]);
						params.add(new Object[]{adminId,genEntryIds[idsIndex++],0,orgId});
					}
					DB.executeBatch(DBRoute.permission, sql, params);
				}
				logger.debug(sql);
			} else {
				// 执行删除
				if (!enableOldAdmin) { // 新管理员体系
					// Each pending value is a row fid and is deleted by that id in a single batch.
					List<Object[]> params = new ArrayList<>(pendingData.size());
					for (String data : pendingData) {
						params.add(new Object[]{Long.valueOf(data)});
					}
					String deleteSql = " DELETE FROM " + tableName + " WHERE fid = ? ";
					DB.executeBatch(DBRoute.permission, deleteSql, params);
				} else {
					// Old-schema removal loads perm_admin with only its id and the entry ids,
					// removes matching entries and saves, so the entity layer handles the delete.
					Set<String> ids = new HashSet<>(1000);
					Set<String> entryIds = new HashSet<>(1000);
					for (String data : pendingData) {
						String[] idArr = data.split("\\|");
						ids.add(idArr[0]);
						entryIds.add(idArr[1]);
					}
					DynamicObject[] adminObjs = BusinessDataServiceHelper.load("perm_admin", "id," + entryKey + "." + "id", new QFilter[] {new QFilter("id", "in",
							ids)});
					if (ArrayUtils.isNotEmpty(adminObjs)) {
						boolean ifChangeData = false;
						for (DynamicObject adminObj : adminObjs) {
							DynamicObjectCollection orgs = adminObj.getDynamicObjectCollection(entryKey);
							Iterator<DynamicObject> iterator = orgs.iterator();
							while (iterator.hasNext()) {
								DynamicObject orgDObj = iterator.next();
								// Entries are matched only by entry id, collected from rows found
								// for the requested orgs.
								if (entryIds.contains(orgDObj.getString("id"))) {
									iterator.remove();
									ifChangeData = true;
								}
							}
						}
						// Saves only when at least one entry was removed, avoiding a write for
						// unchanged admins.
						if (ifChangeData) {
							SaveServiceHelper.save(adminObjs);
						}
					}
				}
			}

			// 清除全部权限缓存
			PermissionServiceHelper.clearAllCache();
			logger.debug(ResManager.loadKDString(
					"更新管理员管辖范围成功。",
					"AdminUserCache_5",
					"bos-permission-cache"));
			// Returns true only after all permission caches have been cleared, so the new scope is
			// read fresh.
			return true;
		} catch (Exception e) {
			logger.warn(ResManager.loadKDString(
					"更新管理员管辖范围时出现异常。",
					"AdminUserCache_6",
					"bos-permission-cache"), e);
			// Any failure in the locked section is logged and reported as false rather than
			// thrown; writes already done by earlier batch statements are not rolled back here.
			return false;
		} finally {
			if (dl != null) {
				dl.unlock();
			}
		}
	}

	/**
	 * 重置缓存
	 * 
	 * @param key
	 */
	public static void putCache(String key, String value) {
		// Writes the raw value into the region chosen by the current flag; it should be a JSON map
		// in the form getAdminInfoWithParaMap parses.
		String type = !PermCommonUtil.hasEnableOldAdmin() ? CacheMrg.getType4AdminGroupUser() :
				CacheMrg.getType4AdminUserOld();
		CacheMrg.putCache(type, key, value);
	}
	
	/**
	 * 
	 * [方法描述]
	 * 清除缓存
	 * @param key
	 */
	public static void removeCache(String key) {
		// Clears one user's entry only in the region for the current flag; an entry under the
		// other schema's region is left in place.
		String type = !PermCommonUtil.hasEnableOldAdmin() ? CacheMrg.getType4AdminGroupUser() :
				CacheMrg.getType4AdminUserOld();
		CacheMrg.clearCache(type, key);
	}

	public static void removeCache(List<String> userIds) {
		String type = !PermCommonUtil.hasEnableOldAdmin() ? CacheMrg.getType4AdminGroupUser() :
				CacheMrg.getType4AdminUserOld();
		// The list is turned into an array, so all given users are cleared in one call.
		CacheMrg.clearCache(type, userIds.toArray(new String[0]));
	}

	public static void removeAllCache() {
		String type = !PermCommonUtil.hasEnableOldAdmin() ? CacheMrg.getType4AdminGroupUser() :
				CacheMrg.getType4AdminUserOld();
		// Clears the admin-user region for the current flag, then the charge-orgs region as well.
		CacheMrg.clearCache(type);
		type = CacheMrg.getType4AdminChargeOrgs();
		CacheMrg.clearCache(type);
	}
}
