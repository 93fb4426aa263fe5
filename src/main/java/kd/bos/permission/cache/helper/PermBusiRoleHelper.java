/*
 * Reads business-role data from the permission tables and shapes it into lookup maps for
 * permission and cache callers: the users of a role, whether assigned directly or through user
 * groups; the common roles, dimension objects and function permissions attached to a role; and
 * per-role hashes of permission levels. Each public method builds one or more SQL or ORM queries
 * and folds the rows into maps keyed by role id or number, chosen by a keyType of "id" or "number"
 * ("name" is accepted in one place). Several methods then enrich the rows in a second pass, using
 * batch lookups from AppHelper, PermItemHelper, FormHelper or IsoDimHelper. Apart from the logger
 * the class keeps no state between calls, so methods can be called in any order. A method that
 * needs another's result calls it itself, as getCommRolePermLevelHash does with getCommRoleIdSet.
 */
package kd.bos.permission.cache.helper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.PermissionControlType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.BizRoleService;
import kd.bos.permission.cache.model.BizRoleUg;
import kd.bos.permission.cache.model.BizRoleUser;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.model.permbase.App;
import kd.bos.permission.cache.util.DateUtil;
import kd.bos.permission.model.perm.BusiRole;
import kd.bos.permission.model.perm.Dim;
import kd.bos.permission.model.perm.Entity;
import kd.bos.permission.model.perm.PermItem;
import kd.bos.permission.model.perm.PermLevelHash;
import kd.bos.permission.model.perm.busirole.BusiRoleBcFuncPerm;
import kd.bos.permission.model.perm.busirole.BusiRoleComRole;
import kd.bos.permission.model.perm.busirole.BusiRoleDimObj;
import kd.bos.permission.model.perm.busirole.BusiRoleDisFuncPerm;
import kd.bos.permission.model.perm.req.BusiRoleSearchReq;
import kd.bos.permission.model.perm.req.GetPermLevelHashReq;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * Holds only static methods and one static logger; the class itself caches nothing between calls,
 * so each call reads its sources again.
 */
@SdkInternal
public class PermBusiRoleHelper {

	/**
	 * Records warnings where a method swallows a failure or is handed no SQL text, as in
	 * getUserList and the private getRoleDimTypeEntityMap.
	 */
	private static Log logger = LogFactory.getLog(PermBusiRoleHelper.class);

	/**
	 * Delegates to BizRoleService for the direct user list of one role and copies it into a
	 * HashSet, which drops repeated ids; getUserList uses this as its id source.
	 */
	public static Set<Long> getUserIds(Long bizRoleId) {
		List<Long> userIdList = BizRoleService.getUsersByBizRoleID(bizRoleId);
		return new HashSet<>(userIdList);
	}

	/**
	 * Reads the direct user assignments of one role from t_perm_userbizrole, each with its
	 * optional validity window. The role id on each result comes from the argument rather than the
	 * row, which is the same value because of the where clause. A role with no rows gives an empty
	 * set.
	 */
	public static Set<BizRoleUser> getBizRoleUserSet(Long bizRoleId) {
		StringBuilder sb = new StringBuilder();
		sb.append("select fbizroleid, fuserid, fstarttime, fendtime");
		sb.append(" from t_perm_userbizrole");
		sb.append(" where fbizroleid = ? ");
		Object[] params = {bizRoleId};
		// The result set handler builds the whole set inside DB.query, so the set is complete when
		// the call returns.
		return DB.query(DBRoute.base, sb.toString(), params,
				new ResultSetHandler<Set<BizRoleUser>>() {

					@Override
					public Set<BizRoleUser> handle(ResultSet rs) throws Exception {
						Set<BizRoleUser> bizroleUserSet = new HashSet<>(8);
						BizRoleUser one = null;
						while (rs.next()) {
							one = new BizRoleUser();
							one.setFbizroleid(bizRoleId);
							one.setFuserid(rs.getLong("fuserid"));
							String startTimeStr = rs.getString("fstarttime");
							String endTimeStr = rs.getString("fendtime");
							// A null or empty time stays null. Otherwise only the first 19
							// characters are parsed, which is the length of the yyyy-MM-dd
							// HH:mm:ss pattern, so any fractional seconds in the driver's string
							// form are dropped. The text is assumed to hold at least those 19
							// characters.
							Date startTime = StringUtils.isEmpty(startTimeStr) ? null :
									DateUtil.toDate(startTimeStr.substring(0, 19), "yyyy-MM-dd HH:mm:ss");
							Date endTime = StringUtils.isEmpty(endTimeStr) ? null :
									DateUtil.toDate(endTimeStr.substring(0, 19), "yyyy-MM-dd HH:mm:ss");
							one.setFstarttime(startTime);
							one.setFendtime(endTime);
							bizroleUserSet.add(one);
						}
						return bizroleUserSet;
					}

				});
	}

	/**
	 * Reads role to user-group links. Each argument becomes a filter only when it is non-null and
	 * greater than zero. Passing null for both returns every link in the table, and passing only
	 * userGroupId returns all roles of that group.
	 */
	public static Set<BizRoleUg> getBizRoleUgSet(Long bizRoleId, Long userGroupId) {
		StringBuilder sb = new StringBuilder();
		sb.append("select fusrgrpid, fbizroleid ");
		sb.append(" from t_perm_usrgrpbizrole");
		// The always-true 1=1 lets each optional filter be appended with a leading and, whichever
		// of them is present.
		sb.append(" where 1=1 ");
		List<Object> paramList = new ArrayList<>(8);
		if (null != bizRoleId && bizRoleId > 0) {
			sb.append(" and fbizroleid = ? ");
			paramList.add(bizRoleId);
		}
		if (null != userGroupId && userGroupId > 0) {
			sb.append(" and fusrgrpid = ? ");
			paramList.add(userGroupId);
		}
		// The parameter list grows in the same order as the ? markers are appended, which keeps
		// the binding aligned with the filters.
		return DB.query(DBRoute.base, sb.toString(), paramList.toArray(new Object[paramList.size()]),
				new ResultSetHandler<Set<BizRoleUg>>() {

					@Override
					public Set<BizRoleUg> handle(ResultSet rs) throws Exception {
						Set<BizRoleUg> bizroleUserSet = new HashSet<>(8);
						BizRoleUg one = null;
						while (rs.next()) {
							one = new BizRoleUg();
							one.setBusiRoleId(rs.getLong("fbizroleid"));
							one.setUsrGrpId(rs.getLong("fusrgrpid"));
							bizroleUserSet.add(one);
						}
						return bizroleUserSet;
					}
				});
	}

	/**
	 * 获取该业务角色下所有用户
	 *
	 * @param bizRoleId 业务角色id
	 * @return 用户对象列表
	 */
	public static List<User> getUserList(Long bizRoleId, String langStr) {
		// A null or zero id returns an empty list without any query.
		if (null == bizRoleId || 0L == bizRoleId) {
			return new ArrayList<>(1);
		}
		// Any failure while fetching ids or building users is logged and turned into an empty
		// list, so a caller sees the same result for a failure as for a role with no users.
		try {
			Set<Long> userIdSet = getUserIds(bizRoleId);
			return UserHelper.getUserListBySet(userIdSet, langStr);
		} catch (Exception e) {
			logger.warn("PermBusiRoleHelper.getUserList error", e);
		}
		return new ArrayList<>(1);
	}

	/**
	 * 获取角色id或角色number与用户id的map
	 *
	 * @param roleIdOrNumberSet 业务角色id or number的集合
	 * @param keyType           key类型
	 * @return map  其中的set 存放的是某个业务角色下的用户的id集合
	 */
	public static Map<String, Set<Long>> getUserIdSetMap(Set<String> roleIdOrNumberSet, String keyType) {
		// Unions two sources of users per role: direct assignments from getUsrUserIdSetMap and
		// members of user groups linked to the role from getUsrGrpUserIdSetMap. Both helpers key
		// by the same keyType, so entries for one role merge under a single key. For example, a
		// role with direct user 5 and a group holding users 5 and 7 yields {5, 7}.
		Map<String, Set<Long>> map = new HashMap<>(8);
		// The two queries run one after the other; their order does not matter because the merge
		// below is a set union.
		Map<String, Set<Long>> usrUserIdSetMap = getUsrUserIdSetMap(roleIdOrNumberSet, keyType);
		Map<String, Set<Long>> usrGrpUserIdSetMap = getUsrGrpUserIdSetMap(roleIdOrNumberSet, keyType);
		for (Map.Entry<String, Set<Long>> one : usrUserIdSetMap.entrySet()) {
			map.computeIfAbsent(one.getKey(), k -> new HashSet<>()).addAll(one.getValue());
		}
		for (Map.Entry<String, Set<Long>> one : usrGrpUserIdSetMap.entrySet()) {
			map.computeIfAbsent(one.getKey(), k -> new HashSet<>()).addAll(one.getValue());
		}
		return map;
	}

	/**
	 * Joins roles to their direct user rows. With keyType "id" the strings are parsed as longs for
	 * the in filter, and with "number" they are used as they are. A null or empty set adds no
	 * filter, so all roles are read. Any other keyType adds no filter and puts nothing in the map,
	 * so the result is empty.
	 */
	private static Map<String, Set<Long>> getUsrUserIdSetMap(Set<String> roleIdOrNumberSet, String keyType) {
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append("select a.fid, a.fnumber, b.fuserid ");
		sqlBuilder.append(" from t_perm_bizrole a ");
		sqlBuilder.append(" inner join t_perm_userbizrole b on a.fid = b.fbizroleid ");
		sqlBuilder.append(" where 1=1 ");
		// For "id" every string must parse as a long, or Long.valueOf throws NumberFormatException
		// before the query runs.
		if (null != roleIdOrNumberSet && !roleIdOrNumberSet.isEmpty() && Objects.equals("id", keyType)) {
			sqlBuilder.appendIn(" and a.fid", roleIdOrNumberSet.stream().map(Long::valueOf).toArray());
		}
		if (null != roleIdOrNumberSet && !roleIdOrNumberSet.isEmpty() && Objects.equals("number", keyType)) {
			sqlBuilder.appendIn(" and a.fnumber", roleIdOrNumberSet.toArray());
		}
		Map<String, Set<Long>> map = new HashMap<>(8);
		// The handler fills the outer map and returns null; the value DB.query returns is not
		// used.
		DB.query(DBRoute.basedata, sqlBuilder, new ResultSetHandler<Void>() {
			@Override
			public Void handle(ResultSet rs) throws SQLException {
				while (rs.next()) {
					String bizRoleId = rs.getString("fid");
					String bizRoleNum = rs.getString("fnumber");
					// getLong returns 0 for a SQL NULL, so a missing user id would be recorded as
					// 0.
					Long userId = rs.getLong("fuserid");
					if (Objects.equals("id", keyType)) {
						map.computeIfAbsent(bizRoleId, k -> new HashSet<>()).add(userId);
					} else if (Objects.equals("number", keyType)) {
						map.computeIfAbsent(bizRoleNum, k -> new HashSet<>()).add(userId);
					}
				}
				return null;
			}
		});
		return map;
	}

	/**
	 * Same shape as getUsrUserIdSetMap, but it reaches users through two joins: from role to user
	 * group in t_perm_usrgrpbizrole, then from group to member in t_sec_usergroupstaff. A user who
	 * sits in several groups of one role is counted once because the values are sets.
	 */
	private static Map<String, Set<Long>> getUsrGrpUserIdSetMap(Set<String> roleIdOrNumberSet, String keyType) {
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append("select a.fid, a.fnumber, c.fuserid ");
		sqlBuilder.append(" from t_perm_bizrole a ");
		sqlBuilder.append(" inner join t_perm_usrgrpbizrole b on b.fbizroleid = a.fid ");
		sqlBuilder.append(" inner join t_sec_usergroupstaff c on c.fusergroupid = b.fusrgrpid ");
		sqlBuilder.append(" where 1=1 ");
		if (null != roleIdOrNumberSet && !roleIdOrNumberSet.isEmpty() && Objects.equals("id", keyType)) {
			sqlBuilder.appendIn(" and a.fid", roleIdOrNumberSet.stream().map(Long::valueOf).toArray());
		}
		if (null != roleIdOrNumberSet && !roleIdOrNumberSet.isEmpty() && Objects.equals("number", keyType)) {
			sqlBuilder.appendIn(" and a.fnumber", roleIdOrNumberSet.toArray());
		}
		Map<String, Set<Long>> map = new HashMap<>(8);
		DB.query(DBRoute.basedata, sqlBuilder, new ResultSetHandler<Void>() {
			@Override
			public Void handle(ResultSet rs) throws SQLException {
				while (rs.next()) {
					String bizRoleId = rs.getString("fid");
					String bizRoleNum = rs.getString("fnumber");
					Long userId = rs.getLong("fuserid");
					if (Objects.equals("id", keyType)) {
						map.computeIfAbsent(bizRoleId, k -> new HashSet<>()).add(userId);
					} else if (Objects.equals("number", keyType)) {
						map.computeIfAbsent(bizRoleNum, k -> new HashSet<>()).add(userId);
					}
				}
				return null;
			}
		});
		return map;
	}

	/**
	 * Returns the number and display name of each role id for the given locale. An empty or null
	 * list returns an empty map without a query. The ids are joined into the in list as literal
	 * text, and the locale is the only bound parameter.
	 */
	public static Map<Long, Map<String, Object>> getRoleMap(List<Long> roleIdList, String langStr) {
		if (CollectionUtils.isEmpty(roleIdList)) {
			return new HashMap<>(1);
		}
		List<String> roleIds = roleIdList.stream().map(String::valueOf).collect(Collectors.toList());
		String roleIdsStr = String.join(",", roleIds);
		StringBuilder sb = new StringBuilder();
		sb.append("select a.fid, a.fnumber, a.fname aName, b.fname bName");
		sb.append(" from t_perm_bizrole a");
		// The left join keeps roles that have no row in the requested language; for those roles
		// bName is null.
		sb.append(" left join t_perm_bizrole_l b on a.fid = b.fid and b.flocaleid=?");
		// The in list is built from Long values, so it holds only digits, minus signs and commas.
		sb.append(" where a.fid in (").append(roleIdsStr).append(")");
		Object[] params = {langStr};
		return DB.query(DBRoute.base, sb.toString(), params,
				new ResultSetHandler<Map<Long, Map<String, Object>>>() {

					@Override
					public Map<Long, Map<String, Object>> handle(ResultSet rs) throws Exception {
						//角色id,角色number、角色名称
						Map<Long, Map<String, Object>> resultMap = new HashMap<>(roleIdList.size());
						Map<String, Object> map = null;
						while (rs.next()) {
							Long fid = rs.getLong("fid");
							String fnumber = rs.getString("fnumber");
							String aName = rs.getString("aName");
							String bName = rs.getString("bName");
							map = new HashMap<>(2);
							map.put("fnumber", fnumber);
							// Prefers the localized name and falls back to the main-table name
							// when the localized one is null or empty. Each inner map holds
							// exactly the keys fnumber and fname.
							map.put("fname", StringUtils.isEmpty(bName) ? aName : bName);
							resultMap.put(fid, map);
						}
						return resultMap;
					}

				});
	}

	/**
	 * 根据role_entry.roleid找到对应的业务角色number
	 *
	 * @param comRoleIdSet 通用角色的集合
	 * @return Map<通用角色id, Set < Number>>
	 */
	public static Map<String, Set<String>> getComRoleIdBizRoleNumMap(Set<String> comRoleIdSet) {
		// Maps each common role id to the numbers of the business roles that include it. A null or
		// empty set drops the filter, so every common role in t_perm_bizrolecomrole is mapped.
		// Because of the left join, a link whose business role row is missing adds a null number
		// to the set.
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append("select a.froleid, b.fnumber ");
		sqlBuilder.append(" from t_perm_bizrolecomrole a ");
		sqlBuilder.append(" left join t_perm_bizrole b on a.fid = b.fid ");
		sqlBuilder.append(" where 1=1 ");
		if (null != comRoleIdSet && !comRoleIdSet.isEmpty()) {
			sqlBuilder.appendIn(" and a.froleid", comRoleIdSet.toArray());
		}
		return DB.query(DBRoute.permission, sqlBuilder,
				new ResultSetHandler<Map<String, Set<String>>>() {
					@Override
					public Map<String, Set<String>> handle(ResultSet rs) throws Exception {
						//comRoleId,bizRoleNumSet
						Map<String, Set<String>> map = new HashMap<>(8);
						while (rs.next()) {
							String roleId = rs.getString("froleid");
							String bizRoleFnumber = rs.getString("fnumber");
							map.computeIfAbsent(roleId, k -> new HashSet<>()).add(bizRoleFnumber);
						}
						return map;
					}
				});
	}

	/**
	 * 获取业务角色id对应的数据权限维度类型的集合
	 * 如果 includeAssignedDim = true 且 includeFormDim = false, 说明只需要返回维度设定的数据权限维度类型;
	 * 如果 includeAssignedDim = false 且 includeFormDim = true, 说明只需要返回功能权限数据权限方案中的数据权限维度类型;
	 * 如果 includeAssignedDim = true 且 includeFormDim = true, 说明只需要返回维度设定的数据权限维度类型和功能权限数据权限方案中的数据权限维度类型;
	 *
	 * @param busiRoleIdSet 业务角色id的集合
	 * @return Map<业务角色id, Set < 数据权限维度类型>>
	 */
	public static Map<String, Set<String>> getRoleDimTypeSetMap(Set<String> busiRoleIdSet,
																boolean includeAssignedDim, boolean includeFormDim) {
		// A null or empty id set returns an empty map with no queries. If both flags are false the
		// result is also empty, since neither block runs.
		if (null == busiRoleIdSet || busiRoleIdSet.isEmpty()) {
			return new HashMap<>(1);
		}
		Map<String, Set<String>> resultMap = new HashMap<>(busiRoleIdSet.size());
		// Form dimensions come from the entities reachable through the role's permissions. Passing
		// null as the dimension filter keeps every dimension type, and only the type keys are kept
		// here, not the entities.
		if (includeFormDim) {
			Map<String, Map<String, Set<Entity>>> roleDimTypeEntityMap = getRoleDimTypeEntityMap(busiRoleIdSet, null);
			for (Map.Entry<String, Map<String, Set<Entity>>> roleDimTypeEntity : roleDimTypeEntityMap.entrySet()) {
				Map<String, Set<Entity>> value = roleDimTypeEntity.getValue();
				for (Map.Entry<String, Set<Entity>> dimTypeEntityMap : value.entrySet()) {
					resultMap.computeIfAbsent(roleDimTypeEntity.getKey(), k -> new HashSet<>(8))
							.add(dimTypeEntityMap.getKey());
				}
			}
		}
		// Assigned dimensions are read straight from t_perm_bizroleorg. addAll merges them with
		// any form dimension types already stored under the same role id.
		if (includeAssignedDim) {
			Map<String, Set<String>> roleDimTypeSetMapByAssinedDim = getRoleDimTypeSetMapByAssinedDim(busiRoleIdSet);
			for (Map.Entry<String, Set<String>> roleDimTypeEntity : roleDimTypeSetMapByAssinedDim.entrySet()) {
				resultMap.computeIfAbsent(roleDimTypeEntity.getKey(), k -> new HashSet<>(8))
						.addAll(roleDimTypeEntity.getValue());
			}
		}
		return resultMap;
	}

	/**
	 * Lists the dimension types set on each role's dimension rows. The ids are bound as long
	 * parameters through toLongParams and placeholders, so the in list holds one ? per id.
	 */
	private static Map<String, Set<String>> getRoleDimTypeSetMapByAssinedDim(Set<String> busiRoleIdSet) {
		if (null == busiRoleIdSet || busiRoleIdSet.isEmpty()) {
			return new HashMap<>(1);
		}
		List<Object> idParams = toLongParams(busiRoleIdSet);
		String busiRoleIdSetStr = placeholders(idParams.size());
		StringBuilder sb = new StringBuilder();
		sb.append("select fid, fdimtype from t_perm_bizroleorg ");
		sb.append(" where fid in (").append(busiRoleIdSetStr).append(") ");
		return DB.query(DBRoute.basedata, sb.toString(), idParams.toArray(new Object[idParams.size()]),
				new ResultSetHandler<Map<String, Set<String>>>() {

					@Override
					public Map<String, Set<String>> handle(ResultSet rs) throws Exception {
						Map<String, Set<String>> map = new HashMap<>(8);
						while (rs.next()) {
							map.computeIfAbsent(rs.getString("fid"), k -> new HashSet<>(8))
									.add(rs.getString("fdimtype"));
						}
						return map;
					}
				});
	}

	/**
	 * 获取业务角色id 与 保安维度 之间的map关系
	 * Map< 业务角色id, Map< 权限数据维度类型, Set < 实体对象 > > >
	 *
	 * @param busiRoleIdSet 业务角色id集合
	 * @param dimTypeSet    维度类型集合,等同于本地化权限控制类型，若其中有重复element，会自动将其去除
	 * @return Map< 业务角色id, Map< 权限数据维度类型, Set < 实体对象 > > >
	 */
	public static Map<String, Map<String, Set<Entity>>> getRoleDimTypeEntityMap
	(
			Set<String> busiRoleIdSet,
			Set<String> dimTypeSet
	) {
		// A null or empty id set returns before any lookup map is built.
		if (null == busiRoleIdSet || busiRoleIdSet.isEmpty()) {
			return new HashMap<>(1);
		}
		// The lookup maps below are built once and passed through paraMap to each of the three
		// queries, so resolving cloud, app, entity name and dimension type per row costs no extra
		// queries. The keys put here must match those the private overload reads: sql, paramsList,
		// dimTypeSet, permCtrlTypeMap, allCloudMap, appInfoMap and entityNameMap.
		Map<String, Object> paraMap = new HashMap<>(8);
		paraMap.put("busiRoleIdSet", busiRoleIdSet);
		paraMap.put("dimTypeSet", dimTypeSet);
		//本地权限控制类型map
		Map<String, String> permCtrlTypeMap = IsoDimHelper.permCtrlTypeMap();
		paraMap.put("permCtrlTypeMap", permCtrlTypeMap);
		//云map
		Map<String, DynamicObject> allCloudMap = AppHelper.getAllCloudMap();
		paraMap.put("allCloudMap", allCloudMap);
		//应用map
		Map<String, Map<String, Object>> appInfoMap = AppHelper.getAppInfoMap(new HashMap<>(1));
		paraMap.put("appInfoMap", appInfoMap);
		//表单map
		Map<String, String> entityNameMap = FormHelper.getAllEntityNameMap(RequestContext.get().getLang().name());
		paraMap.put("entityNameMap", entityNameMap);
		// Each id string is trimmed and parsed to a long; a non-numeric id throws
		// NumberFormatException before any query. The same placeholder text and parameter list
		// serve all three queries, since each one filters on the same id list.
		List<Object> idParams = toLongParams(busiRoleIdSet);
		String busiRoleIdSetStr = placeholders(idParams.size());

		Map<String, Map<String, Set<Entity>>> resultMap = new HashMap<>(8);
		StringBuilder sb = new StringBuilder();
		// First source: permissions held through common roles, found by joining the role link
		// table to the common role's permission detail rows.
		sb.append("select a.fid bizRoleId, b.fbizappid , b.fentitytypeid ");
		sb.append(" from t_perm_bizrolecomrole a ");
		sb.append(" inner join t_perm_rolepermdetial b on a.froleid =b.froleid ");
		sb.append(" where a.fid in (").append(busiRoleIdSetStr).append(") ");
		paraMap.put("sql", sb.toString());
		paraMap.put("paramsList", idParams);
		// The private overload turns each row into an Entity under its dimension type. The loop
		// then merges that result into resultMap, so later sources add to the entity sets of a
		// role rather than replace them.
		Map<String, Map<String, Set<Entity>>> commRoleDimTypeEntityMap = PermBusiRoleHelper.getRoleDimTypeEntityMap(paraMap);
		for (Map.Entry<String, Map<String, Set<Entity>>> roleDimTypeEntity : commRoleDimTypeEntityMap.entrySet()) {
			String busiRoleId = roleDimTypeEntity.getKey();
			Map<String, Set<Entity>> value = roleDimTypeEntity.getValue();
			for (Map.Entry<String, Set<Entity>> dimTypeEntity : value.entrySet()) {
				String dimType = dimTypeEntity.getKey();
				Set<Entity> entitySet = dimTypeEntity.getValue();
				resultMap.computeIfAbsent(busiRoleId, k -> new HashMap<>(8)).computeIfAbsent(dimType,
						k -> new HashSet<>(8)).addAll(entitySet);
			}
		}

		// Second source: the role's own function permissions. setLength(0) clears the builder for
		// the new SQL text, and the sql and paramsList keys in paraMap are overwritten before the
		// next call.
		sb.setLength(0);
		sb.append("select fid bizRoleId, fbizappid , fentitytypeid ");
		sb.append(" from t_perm_bizroleperm  ");
		sb.append(" where fid in (").append(busiRoleIdSetStr).append(") ");
		paraMap.put("sql", sb.toString());
		paraMap.put("paramsList", idParams);
		Map<String, Map<String, Set<Entity>>> bcDimTypeEntityMap = PermBusiRoleHelper.getRoleDimTypeEntityMap(paraMap);
		for (Map.Entry<String, Map<String, Set<Entity>>> roleDimTypeEntity : bcDimTypeEntityMap.entrySet()) {
			String busiRoleId = roleDimTypeEntity.getKey();
			Map<String, Set<Entity>> value = roleDimTypeEntity.getValue();
			for (Map.Entry<String, Set<Entity>> dimTypeEntity : value.entrySet()) {
				String dimType = dimTypeEntity.getKey();
				Set<Entity> entitySet = dimTypeEntity.getValue();
				resultMap.computeIfAbsent(busiRoleId, k -> new HashMap<>(8)).computeIfAbsent(dimType,
						k -> new HashSet<>(8)).addAll(entitySet);
			}
		}

		// Third source: the role's disabled permissions, which also contribute entities and
		// dimension types.
		sb.setLength(0);
		sb.append("select fid bizRoleId, fbizappid , fentitytypeid ");
		sb.append(" from t_perm_bizroledisperm  ");
		sb.append(" where fid in (").append(busiRoleIdSetStr).append(") ");
		paraMap.put("sql", sb.toString());
		paraMap.put("paramsList", idParams);
		Map<String, Map<String, Set<Entity>>> forbidDimTypeEntityMap = PermBusiRoleHelper.getRoleDimTypeEntityMap(paraMap);
		for (Map.Entry<String, Map<String, Set<Entity>>> roleDimTypeEntity : forbidDimTypeEntityMap.entrySet()) {
			String busiRoleId = roleDimTypeEntity.getKey();
			Map<String, Set<Entity>> value = roleDimTypeEntity.getValue();
			for (Map.Entry<String, Set<Entity>> dimTypeEntity : value.entrySet()) {
				String dimType = dimTypeEntity.getKey();
				Set<Entity> entitySet = dimTypeEntity.getValue();
				resultMap.computeIfAbsent(busiRoleId, k -> new HashMap<>(8)).computeIfAbsent(dimType,
						k -> new HashSet<>(8)).addAll(entitySet);
			}
		}
		return resultMap;
	}

	/**
	 * Trims and parses each id; for example {" 12", "34 "} becomes [12L, 34L]. The order follows
	 * the set's iteration order, which does not matter because the ids only fill an in list.
	 */
	private static List<Object> toLongParams(Set<String> idSet) {
		return idSet.stream().map(x -> (Object) Long.valueOf(x.trim())).collect(Collectors.toList());
	}

	/**
	 * Builds the markers for an in clause; for example a count of 3 gives ?,?,?. Callers pass a
	 * non-empty set, so the count is at least 1.
	 */
	private static String placeholders(int count) {
		return String.join(",", Collections.nCopies(count, "?"));
	}

	/**
	 * Runs one query whose text and parameters come from paraMap, and groups its rows as role id
	 * to dimension type to Entity set. The SQL must expose the columns bizRoleId, fbizappid and
	 * fentitytypeid. Missing lookup maps fall back to empty maps, except the permission control
	 * type map, which is reloaded from IsoDimHelper.
	 */
	private static Map<String, Map<String, Set<Entity>>> getRoleDimTypeEntityMap(Map<String, Object> paraMap) {
		Object sql = paraMap.get("sql");
		// Without SQL there is nothing to run, so the method logs a warning and returns an empty
		// map.
		if (null == sql) {
			logger.warn("PermBusiRoleHelper.getCommRoleDimTypeEntityMap, sql could not be null.");
			return new HashMap<>(1);
		}
		String exeSql = (String) sql;
		Object[] exeParams = null;
		Object paramsList = paraMap.get("paramsList");
		if (null != paramsList) {
			List<Object> params = (List<Object>) paramsList;
			exeParams = params.toArray(new Object[params.size()]);
		}
		Set<String> dimTypeSet = null == paraMap || null == paraMap.get("dimTypeSet") ? new HashSet<>(8) :
				(Set<String>) paraMap.get("dimTypeSet");
		// An empty or absent filter keeps every dimension type; a non-empty filter keeps only the
		// types it lists.
		final boolean dimTypeSetEmpty = null == dimTypeSet || dimTypeSet.isEmpty();
		Map<String, String> permCtrlTypeMap = null == paraMap || null == paraMap.get("permCtrlTypeMap") ? IsoDimHelper.permCtrlTypeMap() :
				(Map<String, String>) paraMap.get("permCtrlTypeMap");
		Map<String, DynamicObject> allCloudMap = null == paraMap || null == paraMap.get("allCloudMap") ? new HashMap<>(8) :
				(Map<String, DynamicObject>) paraMap.get("allCloudMap");
		Map<String, Map<String, Object>> appInfoMap = null == paraMap || null == paraMap.get("appInfoMap") ? new HashMap<>(8) :
				(Map<String, Map<String, Object>>) paraMap.get("appInfoMap");
		Map<String, String> entityNameMap = null == paraMap || null == paraMap.get("entityNameMap") ? new HashMap<>(8) :
				(Map<String, String>) paraMap.get("entityNameMap");
		return DB.query(DBRoute.basedata, exeSql, exeParams,
				new ResultSetHandler<Map<String, Map<String, Set<Entity>>>>() {

					@Override
					public Map<String, Map<String, Set<Entity>>> handle(ResultSet rs) throws Exception {
						//业务角色id, 权限类型, 实体
						Map<String, Map<String, Set<Entity>>> map = new HashMap<>(8);
						Entity one = null;
						while (rs.next()) {
							// The cloud fields default to empty strings for apps that have no
							// entry in the cloud map.
							String cloudId = "";
							String cloudNumber = "";
							String cloudName = "";
							//业务应用、单据类型（表单标识）、数据实体标识
							String fbizappid = rs.getString("fbizappid");
							String fentitytypeid = rs.getString("fentitytypeid");
							one = new Entity();
							//云
							DynamicObject cloudObj = allCloudMap.get(fbizappid);
							if (null != cloudObj) {
								cloudId = cloudObj.getString("bizcloud.id");
								cloudNumber = cloudObj.getString("bizcloud.number");
								cloudName = cloudObj.getString("bizcloud.name");
							}
							one.setCloudId(cloudId);
							one.setCloudNumber(cloudNumber);
							one.setCloudName(cloudName);
							//应用
							one.setAppId(fbizappid);
							// The app number and name are set only when the app info map has a
							// non-empty entry for this id; otherwise they stay unset.
							Map<String, Object> appMap = appInfoMap.get(fbizappid);
							if (null != appMap && !appMap.isEmpty()) {
								one.setAppNumber((String) appMap.get("number"));
								one.setAppName((String) appMap.get("name"));
							}
							//实体
							one.setEntityNumber(fentitytypeid);
							one.setEntityName(entityNameMap.get(fentitytypeid));
							// Entities without a permission control type are skipped, and so are
							// those whose dimension has no mapped security type. An empty
							// dimension maps to bos_objecttype, so an entity that has a control
							// type but no dimension is still kept under that type.
							PermissionControlType permissionControlType = FormHelper.getPermissionControlType(fentitytypeid);
							if (null == permissionControlType) {
								continue;
							}
							String curDim = permissionControlType.getDimension();
							//权限数据维度保安类型
							String dimType = StringUtils.isEmpty(curDim) ? "bos_objecttype" : permCtrlTypeMap.get(curDim);
							if (null == dimType) {
								continue;
							}
							// Rows are grouped by the bizRoleId alias, which every caller's SQL
							// must provide. A new Entity is created for each row, so whether two
							// rows for the same entity collapse into one set element depends on
							// Entity's equality.
							if (dimTypeSetEmpty) {
								map.computeIfAbsent(rs.getString("bizRoleId"), k -> new HashMap<>(8))
										.computeIfAbsent(dimType, k -> new HashSet<>(8))
										.add(one);
							} else {
								if (dimTypeSet.contains(dimType)) {
									map.computeIfAbsent(rs.getString("bizRoleId"), k -> new HashMap<>(8))
											.computeIfAbsent(dimType, k -> new HashSet<>(8))
											.add(one);
								}
							}
						}
						return map;
					}

				});
	}

	/**
	 * 根据角色number获取角色id
	 *
	 * @param numSet 角色number的集合
	 * @return map
	 */
	public static Map<String, Long> getNumIdMap(Set<String> numSet) {
		// Null or empty input returns an empty map without a query. Numbers that match no role are
		// simply absent from the result, and if two rows shared a number, the row read last would
		// win.
		if (null == numSet || numSet.isEmpty()) {
			return new HashMap<>(1);
		}
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append("select fnumber, fid from t_perm_bizrole");
		sqlBuilder.append(" where 1=1 ");
		sqlBuilder.appendIn(" and fnumber", numSet.toArray());
		return DB.query(DBRoute.basedata, sqlBuilder,
				new ResultSetHandler<Map<String, Long>>() {

					@Override
					public Map<String, Long> handle(ResultSet rs) throws Exception {
						//角色Number，角色id
						Map<String, Long> map = new HashMap<>(8);
						while (rs.next()) {
							map.put(rs.getString("fnumber"), rs.getLong("fid"));
						}
						return map;
					}

				});
	}

	/**
	 * 获取业务角色关联的通用角色id的集合
	 *
	 * @param busiRoleIdSet 业务角色id的集合
	 * @return 通用角色id的集合
	 */
	public static Set<String> getCommRoleIdSet(Set<Long> busiRoleIdSet) {
		// Returns only common roles whose fenable flag is '1', so links to disabled common roles
		// are dropped. The business role ids are inlined into the in list as text. distinct keeps
		// one entry per common role even when several business roles share it.
		if (null == busiRoleIdSet || busiRoleIdSet.isEmpty()) {
			return new HashSet<>(1);
		}
		StringBuilder sb = new StringBuilder();
		sb.append("select distinct a.fid ");
		sb.append(" from t_perm_role a ");
		sb.append(" inner join t_perm_bizrolecomrole b on a.fid = b.froleid ");
		//有效的通用角色
		sb.append(" where a.fenable = '1' ");
		List<String> busiRoleIdList = busiRoleIdSet.stream().map(String::valueOf).collect(Collectors.toList());
		String busiRoleIdStr = String.join(",", busiRoleIdList);
		sb.append(" and b.fid in (").append(busiRoleIdStr).append(')');
		return DB.query(DBRoute.permission, sb.toString(),
				new ResultSetHandler<Set<String>>() {

					@Override
					public Set<String> handle(ResultSet rs) throws Exception {
						Set<String> set = new HashSet<>(8);
						while (rs.next()) {
							set.add(rs.getString("fid"));
						}
						return set;
					}
				});
	}

	/**
	 * 获取通用角色权限层级map
	 *
	 * @param req 查询参数
	 * @return map
	 */
	public static PermLevelHash getCommRolePermLevelHash(GetPermLevelHashReq req) {
		// Works in two steps: it first resolves the enabled common roles of the given business
		// roles, then reads those roles' permission detail rows. An empty business role set, or
		// one with no enabled common role, yields a PermLevelHash with the include-sub flag false
		// and an empty map.
		Set<Long> busiRoleIdSet = req.getBusiRoleIdSet();
		if (null == busiRoleIdSet || busiRoleIdSet.isEmpty()) {
			return new PermLevelHash(false, new HashMap(1));
		}
		//获取业务角色关联的有效通用角色
		Set<String> commRoleIdSet = PermBusiRoleHelper.getCommRoleIdSet(busiRoleIdSet);
		if (null == commRoleIdSet || commRoleIdSet.isEmpty()) {
			return new PermLevelHash(false, new HashMap(1));
		}
		List<Object> paramList = new ArrayList<>(10);
		boolean justPermItem = req.isJustPermItem();
		StringBuilder sb = new StringBuilder();
		sb.append("select a.fbizappid, a.fentitytypeid, a.fpermitemid ");
		// When justPermItem is set, neither the dimension columns nor the join to
		// t_perm_bizroleorg is added, so the handler must not read fdimtype, fdimid or fincludesub
		// in that mode.
		if (!justPermItem) {
			sb.append(", c.fdimtype, c.forgid fdimid, c.fisincludesuborg fincludesub ");
		}
		sb.append(" from t_perm_rolepermdetial a ");
		sb.append(" inner join t_perm_bizrolecomrole b on b.froleid = a.froleid ");
		if (!justPermItem) {
			sb.append(" inner join t_perm_bizroleorg c on c.fid = b.fid ");
		}
		List<String> busiRoleIdList = busiRoleIdSet.stream().map(String::valueOf).collect(Collectors.toList());
		String busiRoleIdStr = String.join(",", busiRoleIdList);
		// Business role ids go in as literal text, while common role ids are bound through
		// placeholders. paramList therefore holds the common role ids first and then the optional
		// app id, which matches the order of the ? markers.
		sb.append(" where b.fid in (").append(busiRoleIdStr).append(')');
		List<String> commRoleIdList = commRoleIdSet.stream().map(String::valueOf).collect(Collectors.toList());
		String commRoleIdStr = placeholders(commRoleIdList.size());
		sb.append(" and a.froleid in (").append(commRoleIdStr).append(")");
		paramList.addAll(commRoleIdList);
		String appId = req.getAppId();
		if (StringUtils.isNotEmpty(appId)) {
			sb.append(" and a.fbizappid = ? ");
			paramList.add(appId);
		}
		return DB.query(DBRoute.permission, sb.toString(),
				paramList.toArray(new Object[paramList.size()]), new ResultSetHandler<PermLevelHash>() {

					@Override
					public PermLevelHash handle(ResultSet rs) throws Exception {
						// funcDimMap maps each app@@entity@@item key to the set of dimension
						// strings found for it.
						Map<String, Set<String>> funcDimMap = new HashMap<>(8);
						boolean hasIncludeSub = false;
						//appId@@entNum@@permItem
						String key = null;
						//dimType@@dimId@@isIncludeSub
						String value = null;
						while (rs.next()) {
							// Rows missing an app, entity or permission item are skipped because
							// they cannot form a key. The key joins the three with @@; for example
							// app A1, entity bd_x and item P9 give A1@@bd_x@@P9.
							String appId = rs.getString("fbizappid");
							String entNum = rs.getString("fentitytypeid");
							String permItemID = rs.getString("fpermitemid");
							if (StringUtils.isEmpty(appId) || StringUtils.isEmpty(entNum) ||
									StringUtils.isEmpty(permItemID)) {
								continue;
							}
							key = new StringBuilder(appId).append("@@").append(entNum)
									.append("@@").append(permItemID).toString();
							// In justPermItem mode the first row of a key records it with an empty
							// set, and later rows with the same key are skipped, so the map only
							// tells which permission items exist.
							if (justPermItem && !funcDimMap.containsKey(key)) {
								funcDimMap.put(key, new HashSet<>(1));
								continue;
							}
							if (justPermItem) {
								continue;
							}
							String fdimtype = rs.getString("fdimtype");
							// getLong returns 0 for a SQL NULL, so the zero test is what drops
							// rows with no dimension id. Together with the empty type and flag
							// tests, this means only complete dimension rows add a value.
							Long fdimid = rs.getLong("fdimid");
							String fincludesub = rs.getString("fincludesub");
							if (StringUtils.isEmpty(fdimtype) || null == fdimid || Objects.equals(0L, fdimid) ||
									StringUtils.isEmpty(fincludesub)) {
								continue;
							}
							// hasIncludeSub turns true if any kept row includes sub-organizations
							// and never goes back to false.
							if (Objects.equals("1", fincludesub)) {
								hasIncludeSub = true;
							}
							// The value joins type, id and flag with @@; for example type bos_org,
							// id 100 and flag 1 give bos_org@@100@@1. In this mode a key whose
							// rows all lack dimension data does not appear in the map at all.
							value = new StringBuilder(fdimtype).append("@@").append(fdimid).append("@@")
									.append(fincludesub).toString();
							funcDimMap.computeIfAbsent(key, k -> new HashSet<>(8)).add(value);
						}
						return new PermLevelHash(hasIncludeSub, funcDimMap);
					}
				});
	}

	/**
	 * 获取业务角色权限层级map
	 *
	 * @param req 查询参数
	 * @return map
	 */
	public static PermLevelHash getBcPermLevelHash(GetPermLevelHashReq req) {
		// Same result shape as getCommRolePermLevelHash, but read from the role's own permissions
		// in t_perm_bizroleperm rather than through common roles, so no common-role lookup is
		// needed first. distinct removes repeated rows from the join.
		Set<Long> busiRoleIdSet = req.getBusiRoleIdSet();
		if (null == busiRoleIdSet || busiRoleIdSet.isEmpty()) {
			return new PermLevelHash(false, new HashMap(1));
		}
		List<Object> paramList = new ArrayList<>(10);
		boolean justPermItem = req.isJustPermItem();
		StringBuilder sb = new StringBuilder();
		sb.append("select distinct a.fbizappid, a.fentitytypeid, a.fpermitemid ");
		if (!justPermItem) {
			sb.append(", b.fdimtype, b.forgid fdimid, b.fisincludesuborg fincludesub ");
		}
		sb.append(" from t_perm_bizroleperm a ");
		if (!justPermItem) {
			sb.append(" inner join t_perm_bizroleorg b on a.fid = b.fid ");
		}
		List<String> busiRoleIdList = busiRoleIdSet.stream().map(String::valueOf).collect(Collectors.toList());
		String busiRoleIdStr = String.join(",", busiRoleIdList);
		// Only the optional app id is bound; the role ids are inlined as text.
		sb.append(" where a.fid in (").append(busiRoleIdStr).append(')');
		String appId = req.getAppId();
		if (StringUtils.isNotEmpty(appId)) {
			sb.append(" and a.fbizappid = ? ");
			paramList.add(appId);
		}
		return DB.query(DBRoute.permission, sb.toString(),
				paramList.toArray(new Object[paramList.size()]), new ResultSetHandler<PermLevelHash>() {

					@Override
					public PermLevelHash handle(ResultSet rs) throws Exception {
						Map<String, Set<String>> funcDimMap = new HashMap<>(8);
						boolean hasIncludeSub = false;
						//appId@@entNum@@permItem
						String key = null;
						//dimType@@dimId@@isIncludeSub
						String value = null;
						while (rs.next()) {
							String appId = rs.getString("fbizappid");
							String entNum = rs.getString("fentitytypeid");
							String permItemID = rs.getString("fpermitemid");
							if (StringUtils.isEmpty(appId) || StringUtils.isEmpty(entNum) ||
									StringUtils.isEmpty(permItemID)) {
								continue;
							}
							key = new StringBuilder(appId).append("@@").append(entNum)
									.append("@@").append(permItemID).toString();
							// The key handling matches the common-role version: justPermItem
							// records each key with an empty set and ignores later repeats.
							if (justPermItem && !funcDimMap.containsKey(key)) {
								funcDimMap.put(key, new HashSet<>(1));
								continue;
							}
							if (justPermItem) {
								continue;
							}
							String fdimtype = rs.getString("fdimtype");
							Long fdimid = rs.getLong("fdimid");
							String fincludesub = rs.getString("fincludesub");
							if (StringUtils.isEmpty(fdimtype) || null == fdimid || Objects.equals(0L, fdimid) ||
									StringUtils.isEmpty(fincludesub)) {
								continue;
							}
							if (Objects.equals("1", fincludesub)) {
								hasIncludeSub = true;
							}
							value = new StringBuilder(fdimtype).append("@@").append(fdimid).append("@@")
									.append(fincludesub).toString();
							funcDimMap.computeIfAbsent(key, k -> new HashSet<>(8)).add(value);
						}
						return new PermLevelHash(hasIncludeSub, funcDimMap);
					}
				});
	}

	/**
	 * 获取业务角色禁用权限层级map
	 *
	 * @param req 查询参数
	 * @return map
	 */
	public static PermLevelHash getDisPermLevelHash(GetPermLevelHashReq req) {
		// Same shape again, read from the disabled permissions in t_perm_bizroledisperm, so the
		// keys name permission items the role has disabled.
		Set<Long> busiRoleIdSet = req.getBusiRoleIdSet();
		if (null == busiRoleIdSet || busiRoleIdSet.isEmpty()) {
			return new PermLevelHash(false, new HashMap(1));
		}
		List<Object> paramList = new ArrayList<>(10);
		boolean justPermItem = req.isJustPermItem();
		StringBuilder sb = new StringBuilder();
		sb.append("select distinct a.fbizappid, a.fentitytypeid, a.fpermitemid ");
		if (!justPermItem) {
			sb.append(", b.fdimtype, b.forgid fdimid, b.fisincludesuborg fincludesub ");
		}
		sb.append(" from t_perm_bizroledisperm a ");
		if (!justPermItem) {
			sb.append(" inner join t_perm_bizroleorg b on a.fid = b.fid ");
		}
		List<String> busiRoleIdList = busiRoleIdSet.stream().map(String::valueOf).collect(Collectors.toList());
		String busiRoleIdStr = String.join(",", busiRoleIdList);
		sb.append(" where a.fid in (").append(busiRoleIdStr).append(')');
		String appId = req.getAppId();
		if (StringUtils.isNotEmpty(appId)) {
			sb.append(" and a.fbizappid = ? ");
			paramList.add(appId);
		}
		return DB.query(DBRoute.permission, sb.toString(),
				paramList.toArray(new Object[paramList.size()]), new ResultSetHandler<PermLevelHash>() {

					@Override
					public PermLevelHash handle(ResultSet rs) throws Exception {
						Map<String, Set<String>> funcDimMap = new HashMap<>(8);
						boolean hasIncludeSub = false;
						//appId@@entNum@@permItem
						String key = null;
						//dimType@@dimId@@isIncludeSub
						String value = null;
						while (rs.next()) {
							String appId = rs.getString("fbizappid");
							String entNum = rs.getString("fentitytypeid");
							String permItemID = rs.getString("fpermitemid");
							if (StringUtils.isEmpty(appId) || StringUtils.isEmpty(entNum) ||
									StringUtils.isEmpty(permItemID)) {
								continue;
							}
							key = new StringBuilder(appId).append("@@").append(entNum)
									.append("@@").append(permItemID).toString();
							// Keys and values use the same formats as the other two
							// permission-level methods, so their maps line up key by key.
							if (justPermItem && !funcDimMap.containsKey(key)) {
								funcDimMap.put(key, new HashSet<>(1));
								continue;
							}
							if (justPermItem) {
								continue;
							}
							String fdimtype = rs.getString("fdimtype");
							Long fdimid = rs.getLong("fdimid");
							String fincludesub = rs.getString("fincludesub");
							if (StringUtils.isEmpty(fdimtype) || null == fdimid || Objects.equals(0L, fdimid) ||
									StringUtils.isEmpty(fincludesub)) {
								continue;
							}
							if (Objects.equals("1", fincludesub)) {
								hasIncludeSub = true;
							}
							value = new StringBuilder(fdimtype).append("@@").append(fdimid).append("@@")
									.append(fincludesub).toString();
							funcDimMap.computeIfAbsent(key, k -> new HashSet<>(8)).add(value);
						}
						return new PermLevelHash(hasIncludeSub, funcDimMap);
					}
				});
	}

	/**
	 * 获取role标识id或角色编码number或角色名称，对应的业务角色集合
	 *
	 * @param idOrNumberOrNameSet id或code或name的集合
	 * @param keyType             key类型
	 * @return map
	 */
	public static Map<String, Set<BusiRole>> getRoleIdOrNumOrNameBusiRoleMap(Set<String> idOrNumberOrNameSet, String keyType) {
		// Looks roles up through the ORM entity perm_busirole rather than raw SQL. keyType selects
		// the filter field: id (parsed to longs), number or name. A null or empty set, or any
		// other keyType, adds no filter; with another keyType rows are read but none is added, so
		// the map is empty.
		Map<String, Set<BusiRole>> map = new HashMap<>(8);
		List<QFilter> qFilterList = new ArrayList<>(10);
		if (null != idOrNumberOrNameSet && !idOrNumberOrNameSet.isEmpty() && Objects.equals("id", keyType)) {
			qFilterList.add(new QFilter("id", "in", idOrNumberOrNameSet.stream().map(Long::valueOf).collect(Collectors.toSet())));
		}
		if (null != idOrNumberOrNameSet && !idOrNumberOrNameSet.isEmpty() && Objects.equals("number", keyType)) {
			qFilterList.add(new QFilter("number", "in", idOrNumberOrNameSet));
		}
		if (null != idOrNumberOrNameSet && !idOrNumberOrNameSet.isEmpty() && Objects.equals("name", keyType)) {
			qFilterList.add(new QFilter("name", "in", idOrNumberOrNameSet));
		}
		// try-with-resources closes the DataSet even if reading a row fails.
		try (DataSet ds = QueryServiceHelper.queryDataSet("PermBusiRoleHelper.getRoleIdOrNumOrNameBusiRoleMap", "perm_busirole", "id, number, name", qFilterList.toArray(new QFilter[qFilterList.size()]), "")) {
			BusiRole one = null;
			while (ds.hasNext()) {
				Row row = ds.next();
				one = new BusiRole();
				Long id = row.getLong("id");
				String number = row.getString("number");
				String name = row.getString("name");
				one.setId(id);
				one.setNumber(number);
				one.setName(name);
				// The values are sets because several roles can share a name. The continue after
				// the name branch skips the number check; the id branch needs none, since only one
				// keyType can match.
				if (Objects.equals("id", keyType)) {
					map.computeIfAbsent(String.valueOf(id), k -> new HashSet<>()).add(one);
				}
				if (Objects.equals("name", keyType)) {
					map.computeIfAbsent(name, k -> new HashSet<>()).add(one);
					continue;
				}
				if (Objects.equals("number", keyType)) {
					map.computeIfAbsent(number, k -> new HashSet<>()).add(one);
				}
			}
		}
		return map;
	}

	/**
	 * 获取业务角色对应的通用角色map
	 *
	 * @param idOrNumberSet 业务角色的id或number集合
	 * @param keyType       key类型
	 * @return Map<id/number, set>
	 */
	public static Map<String, Set<BusiRoleComRole>> getComRoleSetMap(Set<String> idOrNumberSet, String keyType) {

		// Lists each role's common-role entries with the common role's number, localized name and
		// enable flag. The left joins keep an entry even when the common role or its name in the
		// current language is missing, and leave those fields null. The locale is bound through
		// SqlBuilder.append.
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append("select a.fid bizRoleId, a.fnumber bizRoleNum, b.froleid comRoleId, c.fnumber comRoleNum,");
		sqlBuilder.append(" cL.fname comRoleName, c.fenable comRoleEnable, b.fentryid");
		sqlBuilder.append(" from t_perm_bizrole a ");
		sqlBuilder.append(" inner join t_perm_bizrolecomrole b on b.fid = a.fid ");
		sqlBuilder.append(" left join t_perm_role c on c.fid  = b.froleid ");
		sqlBuilder.append(" left join t_perm_role_l cL on cL.fid  = c.fid ").append(" and cL.flocaleid = ? ",
				new Object[]{RequestContext.get().getLang().name()});
		sqlBuilder.append(" where 1=1 ");
		if (null != idOrNumberSet && !idOrNumberSet.isEmpty() && Objects.equals("id", keyType)) {
			sqlBuilder.appendIn(" and a.fid", idOrNumberSet.stream().map(Long::valueOf).toArray());
		}
		if (null != idOrNumberSet && !idOrNumberSet.isEmpty() && Objects.equals("number", keyType)) {
			sqlBuilder.appendIn(" and a.fnumber", idOrNumberSet.toArray());
		}
		return DB.query(DBRoute.basedata, sqlBuilder, new ResultSetHandler<Map<String, Set<BusiRoleComRole>>>() {

			@Override
			public Map<String, Set<BusiRoleComRole>> handle(ResultSet rs) throws SQLException {
				Map<String, Set<BusiRoleComRole>> map = new HashMap<>(8);
				BusiRoleComRole one = null;
				while (rs.next()) {
					String bizRoleId = rs.getString("bizRoleId");
					String bizRoleNum = rs.getString("bizRoleNum");
					String comRoleId = rs.getString("comRoleId");
					String comRoleNum = rs.getString("comRoleNum");
					String comRoleName = rs.getString("comRoleName");
					String comRoleEnable = rs.getString("comRoleEnable");
					one = new BusiRoleComRole();
					one.setBusiRoleId(bizRoleId);
					one.setBusiRoleNum(bizRoleNum);
					one.setEntryId(rs.getString("fentryid"));
					one.setComRoleId(comRoleId);
					one.setComRoleNumber(comRoleNum);
					one.setComRoleName(comRoleName);
					one.setComRoleEnable(comRoleEnable);
					// Only the id and number keyTypes add entries; any other keyType yields an
					// empty map.
					if (Objects.equals("id", keyType)) {
						map.computeIfAbsent(bizRoleId, k -> new HashSet<>()).add(one);
						continue;
					}
					if (Objects.equals("number", keyType)) {
						map.computeIfAbsent(bizRoleNum, k -> new HashSet<>()).add(one);
					}
				}
				return map;
			}
		});
	}

	/**
	 * 获取业务角色对应的数据权限维度对象map
	 *
	 * @param idOrNumberSet 业务角色的id或number集合
	 * @param keyType       key类型
	 * @return Map<id/number, set>
	 */
	public static Map<String, Set<BusiRoleDimObj>> getDimObjSetMap(Set<String> idOrNumberSet, String
			keyType) {
		// Reads each role's dimension rows, then fills in each row's dimension number with one
		// batch lookup per dimension type. The first pass collects every dimension id seen for
		// each small dimension type. For example, rows (bos_org, 100) and (bos_org, 200) lead to a
		// single lookup of bos_org with ids 100 and 200.
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append("select a.fid, a.fnumber, b.fdimtype, b.forgid,  b.fisincludesuborg, b.fentryid ");
		sqlBuilder.append(" from t_perm_bizrole a ");
		sqlBuilder.append(" inner join t_perm_bizroleorg b on b.fid = a.fid ");
		sqlBuilder.append(" where 1=1 ");
		if (null != idOrNumberSet && !idOrNumberSet.isEmpty() && Objects.equals("id", keyType)) {
			sqlBuilder.appendIn(" and a.fid", idOrNumberSet.stream().map(Long::valueOf).toArray());
		}
		if (null != idOrNumberSet && !idOrNumberSet.isEmpty() && Objects.equals("number", keyType)) {
			sqlBuilder.appendIn(" and a.fnumber", idOrNumberSet.toArray());
		}
		// The big dimension type of each row comes from this map, keyed by the small type; a small
		// type that is not in the map leaves the big type null.
		Map<String, String> permCtrlTypeBigMap = IsoDimHelper.permCtrlTypeBigMap();
		Map<String, Set<BusiRoleDimObj>> map = new HashMap<>(8);
		Map<String, Set<Long>> dimTypeSmallDimIdSetMap = new HashMap<>(8);
		// The handler writes into map and dimTypeSmallDimIdSetMap, which are declared outside it,
		// so both are filled once DB.query returns; the returned value is not used.
		DB.query(DBRoute.basedata, sqlBuilder, new ResultSetHandler<Map<String, Set<BusiRoleDimObj>>>() {

			@Override
			public Map<String, Set<BusiRoleDimObj>> handle(ResultSet rs) throws SQLException {
				BusiRoleDimObj one = null;
				while (rs.next()) {
					String busiRoleNum = rs.getString("fnumber");
					String fdimtype = rs.getString("fdimtype");
					Long forgid = rs.getLong("forgid");
					// getBoolean reads the include-sub flag, and a SQL NULL becomes false.
					Boolean fisincludesuborg = rs.getBoolean("fisincludesuborg");
					one = new BusiRoleDimObj();
					one.setBusiRoleNum(busiRoleNum);
					one.setEntryId(rs.getString("fentryid"));
					one.setDimTypeSmall(fdimtype);
					one.setDimTypeBig(permCtrlTypeBigMap.get(fdimtype));
					one.setDimId(forgid);
					one.setIncludeSub(fisincludesuborg);
					if (Objects.equals("id", keyType)) {
						map.computeIfAbsent(rs.getString("fid"), k -> new HashSet<>()).add(one);
					} else if (Objects.equals("number", keyType)) {
						map.computeIfAbsent(busiRoleNum, k -> new HashSet<>()).add(one);
					}
					dimTypeSmallDimIdSetMap.computeIfAbsent(fdimtype, k -> new HashSet<>(8)).add(forgid);
				}
				return map;
			}
		});
		// With no role rows there is nothing to enrich, so no dimension lookups are made.
		if (null == map || map.isEmpty()) {
			return map;
		}
		Map<String, Map<String, Set<Dim>>> dimTypeDimIdDimMap = new HashMap<>(8);
		if (null != dimTypeSmallDimIdSetMap && !dimTypeSmallDimIdSetMap.isEmpty()) {
			for (final Map.Entry<String, Set<Long>> dimTypeSmallDimIdSet : dimTypeSmallDimIdSetMap.entrySet()) {
				String dimTypeSmall = dimTypeSmallDimIdSet.getKey();
				Set<Long> dimIdSet = dimTypeSmallDimIdSet.getValue();
				// Types with an empty name or no ids are skipped, and their rows get no dimension
				// number.
				if (StringUtils.isEmpty(dimTypeSmall) || kd.bos.util.CollectionUtils.isEmpty(dimIdSet)) {
					continue;
				}
				// The lookup takes ids as strings and returns sets keyed by id string, which is
				// why the loop below converts dimId with String.valueOf.
				Map<String, Set<Dim>> dimIdDimSetMap = IsoDimHelper.getDimSetMap(dimIdSet.stream().map(String::valueOf).collect(Collectors.toSet()), "id", dimTypeSmall);
				dimTypeDimIdDimMap.put(dimTypeSmall, dimIdDimSetMap);
			}
		}

		for (final Map.Entry<String, Set<BusiRoleDimObj>> one : map.entrySet()) {
			Set<BusiRoleDimObj> value = one.getValue();
			if (null == value || value.isEmpty()) {
				continue;
			}
			for (BusiRoleDimObj inner : value) {
				String dimTypeSmall = inner.getDimTypeSmall();
				Long dimId = inner.getDimId();
				Map<String, Set<Dim>> dimIdDimMap = dimTypeDimIdDimMap.get(dimTypeSmall);
				if (null == dimIdDimMap || dimIdDimMap.isEmpty()) {
					continue;
				}
				// Rows whose id is not found for their type are left without a dimension number.
				Set<Dim> dims = dimIdDimMap.get(String.valueOf(dimId));
				if (null == dims || dims.isEmpty()) {
					continue;
				}
				// Only the first Dim of the set supplies the number.
				Dim dim = dims.stream().findFirst().orElseGet(null);
				if (null == dim) {
					continue;
				}
				inner.setDimNum(dim.getDimNumber());
			}
		}
		return map;
	}

	/**
	 * 获取业务角色对应的基础功能权限map
	 *
	 * @param idOrNumberSet 业务角色的id或number集合
	 * @param keyType       key类型
	 * @return Map<id/number, set>
	 */
	public static Map<String, Set<BusiRoleBcFuncPerm>> getBcFuncPermSetMap(Set<String> idOrNumberSet, String
			keyType) {
		// Reads each role's own function permission rows and adds app and permission item numbers
		// afterwards. App ids and item ids are collected during the scan, so each lookup helper is
		// called once with the whole set rather than once per row.
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append("select a.fid, a.fnumber, b.fbizappid, b.fentitytypeid,  b.fpermitemid, b.fentryid ");
		sqlBuilder.append(" from t_perm_bizrole a ");
		sqlBuilder.append(" inner join t_perm_bizroleperm b on b.fid = a.fid ");
		sqlBuilder.append(" where 1=1 ");
		if (null != idOrNumberSet && !idOrNumberSet.isEmpty() && Objects.equals("id", keyType)) {
			sqlBuilder.appendIn(" and a.fid", idOrNumberSet.stream().map(Long::valueOf).toArray());
		}
		if (null != idOrNumberSet && !idOrNumberSet.isEmpty() && Objects.equals("number", keyType)) {
			sqlBuilder.appendIn(" and a.fnumber", idOrNumberSet.toArray());
		}
		Map<String, Set<BusiRoleBcFuncPerm>> map = new HashMap<>(8);
		Set<String> appIdSet = new HashSet<>(8);
		Set<String> permItemIdSet = new HashSet<>(8);
		// The handler fills the outer map and the two id sets; the value DB.query returns is not
		// used.
		DB.query(DBRoute.basedata, sqlBuilder, new ResultSetHandler<Map<String, Set<BusiRoleBcFuncPerm>>>() {

			@Override
			public Map<String, Set<BusiRoleBcFuncPerm>> handle(ResultSet rs) throws SQLException {
				BusiRoleBcFuncPerm one = null;
				while (rs.next()) {
					one = new BusiRoleBcFuncPerm();
					Long busiRoleId = rs.getLong("fid");
					String busiRoleNum = rs.getString("fnumber");
					String fbizappid = rs.getString("fbizappid");
					String fpermitemid = rs.getString("fpermitemid");
					one.setBusiRoleId(busiRoleId);
					one.setBusiRoleNum(busiRoleNum);
					one.setEntryId(rs.getString("fentryid"));
					one.setAppId(fbizappid);
					one.setEntityNumber(rs.getString("fentitytypeid"));
					one.setPermItemId(fpermitemid);
					if (Objects.equals("id", keyType)) {
						map.computeIfAbsent(String.valueOf(busiRoleId), k -> new HashSet<>()).add(one);
					} else if (Objects.equals("number", keyType)) {
						map.computeIfAbsent(busiRoleNum, k -> new HashSet<>()).add(one);
					}
					appIdSet.add(fbizappid);
					permItemIdSet.add(fpermitemid);
				}
				return map;
			}
		});
		// An empty result returns early and skips both lookups.
		if (null == map || map.isEmpty()) {
			return map;
		}
		Map<String, App> appMap = AppHelper.getAppMap(appIdSet);
		Map<String, PermItem> permItemMap = PermItemHelper.getPermItemMap(permItemIdSet);
		for (final Map.Entry<String, Set<BusiRoleBcFuncPerm>> one : map.entrySet()) {
			Set<BusiRoleBcFuncPerm> value = one.getValue();
			if (null == value || value.isEmpty()) {
				continue;
			}
			for (BusiRoleBcFuncPerm funcPerm : value) {
				String appId = funcPerm.getAppId();
				// Ids missing from a lookup leave the matching number unset instead of failing.
				App app = appMap.get(appId);
				if (null != app) {
					funcPerm.setAppNumber(app.getAppNumber());
				}
				String permItemId = funcPerm.getPermItemId();
				PermItem permItem = permItemMap.get(permItemId);
				if (null != permItem) {
					funcPerm.setPermItemNumber(permItem.getPermItemNumber());
				}
			}
		}
		return map;
	}

	/**
	 * 获取业务角色对应的禁用功能权限map
	 *
	 * @param idOrNumberSet 业务角色的id或number集合
	 * @param keyType       key类型
	 * @return Map<id/number, set>
	 */
	public static Map<String, Set<BusiRoleDisFuncPerm>> getDisFuncPermSetMap(Set<String> idOrNumberSet, String
			keyType) {
		// Same two-pass flow as getBcFuncPermSetMap, applied to the disabled permissions in
		// t_perm_bizroledisperm.
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append("select a.fid, a.fnumber, b.fbizappid, b.fentitytypeid,  b.fpermitemid, b.fentryid ");
		sqlBuilder.append(" from t_perm_bizrole a ");
		sqlBuilder.append(" inner join t_perm_bizroledisperm b on b.fid = a.fid ");
		sqlBuilder.append(" where 1=1 ");
		if (null != idOrNumberSet && !idOrNumberSet.isEmpty() && Objects.equals("id", keyType)) {
			sqlBuilder.appendIn(" and a.fid", idOrNumberSet.stream().map(Long::valueOf).toArray());
		}
		if (null != idOrNumberSet && !idOrNumberSet.isEmpty() && Objects.equals("number", keyType)) {
			sqlBuilder.appendIn(" and a.fnumber", idOrNumberSet.toArray());
		}
		Map<String, Set<BusiRoleDisFuncPerm>> map = new HashMap<>(8);
		Set<String> appIdSet = new HashSet<>(8);
		Set<String> permItemIdSet = new HashSet<>(8);
		DB.query(DBRoute.basedata, sqlBuilder, new ResultSetHandler<Map<String, Set<BusiRoleDisFuncPerm>>>() {

			@Override
			public Map<String, Set<BusiRoleDisFuncPerm>> handle(ResultSet rs) throws SQLException {
				BusiRoleDisFuncPerm one = null;
				while (rs.next()) {
					one = new BusiRoleDisFuncPerm();
					Long busiRoleId = rs.getLong("fid");
					String busiRoleNum = rs.getString("fnumber");
					String fbizappid = rs.getString("fbizappid");
					String fpermitemid = rs.getString("fpermitemid");
					one.setBusiRoleId(busiRoleId);
					one.setBusiRoleNum(busiRoleNum);
					one.setEntryId(rs.getString("fentryid"));
					one.setAppId(fbizappid);
					one.setEntityNumber(rs.getString("fentitytypeid"));
					one.setPermItemId(fpermitemid);
					if (Objects.equals("id", keyType)) {
						map.computeIfAbsent(String.valueOf(busiRoleId), k -> new HashSet<>()).add(one);
					} else if (Objects.equals("number", keyType)) {
						map.computeIfAbsent(busiRoleNum, k -> new HashSet<>()).add(one);
					}
					appIdSet.add(fbizappid);
					permItemIdSet.add(fpermitemid);
				}
				return map;
			}
		});
		if (null == map || map.isEmpty()) {
			return map;
		}
		Map<String, App> appMap = AppHelper.getAppMap(appIdSet);
		Map<String, PermItem> permItemMap = PermItemHelper.getPermItemMap(permItemIdSet);
		for (final Map.Entry<String, Set<BusiRoleDisFuncPerm>> one : map.entrySet()) {
			Set<BusiRoleDisFuncPerm> value = one.getValue();
			if (null == value || value.isEmpty()) {
				continue;
			}
			for (BusiRoleDisFuncPerm funcPerm : value) {
				String appId = funcPerm.getAppId();
				App app = appMap.get(appId);
				if (null != app) {
					funcPerm.setAppNumber(app.getAppNumber());
				}
				String permItemId = funcPerm.getPermItemId();
				PermItem permItem = permItemMap.get(permItemId);
				if (null != permItem) {
					funcPerm.setPermItemNumber(permItem.getPermItemNumber());
				}
			}
		}
		return map;
	}

	/**
	 * 根据角色id获取原始信息
	 *
	 * @param busiRoleIdSet 业务角色id集合
	 * @return 原始信息集合
	 */
	public static Map<Long, BusiRole> getBusiRoleBaseMap(Set<Long> busiRoleIdSet, BusiRoleSearchReq req) {
		// Reads the base fields of roles in the current request language. Because the locale table
		// is inner joined, a role with no row in that language is left out. A null or empty id set
		// drops the id filter, so every role that has a row in that language is returned.
		List<Object> paramList = new ArrayList<>(8);
		StringBuilder sb = new StringBuilder();
		sb.append("select a.fid, a.fnumber,  a.fusertype, a.fstatus, a.fenable, ");
		// Only b.fname is selected, so "fname" is the name of the joined locale row.
		sb.append(" a.fcreatetime, a.fcreatorid, a.fmodifytime, a.fmodifierid, a.fdisablerid, a.fdisabledate, a.fdescription, a.fgroupid, ");
		sb.append(" b.fname");
		sb.append(" from t_perm_bizrole a ");
		sb.append(" inner join t_perm_bizrole_l b on a.fid = b.fid ");
		sb.append(" where b.flocaleid = ? ");
		paramList.add(RequestContext.get().getLang().name());
		if (null != busiRoleIdSet && !busiRoleIdSet.isEmpty()) {
			// The ids are inlined as text, and only the locale is bound.
			String roleIdStr = busiRoleIdSet.stream().map(String::valueOf).collect(Collectors.joining(","));
			sb.append(" and a.fid in (").append(roleIdStr).append(") ");
		}
		return DB.query(DBRoute.basedata, sb.toString(), paramList.toArray(new Object[paramList.size()]),
				new ResultSetHandler<Map<Long, BusiRole>>() {

					@Override
					public Map<Long, BusiRole> handle(ResultSet rs) throws Exception {

						// LinkedHashMap keeps the order in which the database returned the rows.
						Map<Long, BusiRole> map = new LinkedHashMap<>(8);
						BusiRole one = null;
						while (rs.next()) {
							one = new BusiRole();
							//id
							long fid = rs.getLong("fid");
							one.setId(fid);
							//角色类型
							String fusertype = rs.getString("fusertype");
							one.setType(fusertype);
							//角色number
							String fnumber = rs.getString("fnumber");
							one.setNumber(fnumber);
							//名字
							String fname = rs.getString("fname");
							one.setName(fname);
							//备注
							String fdescription = rs.getString("fdescription");
							one.setRemark(fdescription);
							//创建时间
							String fcreatetime = rs.getString("fcreatetime");
							// Times are cut to their first 19 characters before parsing, as in
							// getBizRoleUserSet; a null or empty value stays null.
							one.setCreateTime(StringUtils.isEmpty(fcreatetime) ? null : DateUtil.toDate(fcreatetime.substring(0, 19), "yyyy-MM-dd HH:mm:ss"));
							//创建人
							one.setCreatorId(rs.getString("fcreatorid"));
							//修改时间
							String fmodifytime = rs.getString("fmodifytime");
							one.setModifyTime(StringUtils.isEmpty(fmodifytime) ? null : DateUtil.toDate(fmodifytime.substring(0, 19), "yyyy-MM-dd HH:mm:ss"));
							//修改人
							one.setModifierId(rs.getString("fmodifierid"));
							//状态
							one.setStatus(rs.getString("fstatus"));
							//是否启用
							String fenable = rs.getString("fenable");
							// A role counts as enabled unless the flag is null, empty, a single
							// space or "0"; for example "1" gives true and " " gives false.
							one.setEnable(!StringUtils.isEmpty(fenable) && !" ".equals(fenable) && !"0".equals(fenable));
							//所属组
							one.setGroupId(rs.getString("fgroupid"));
							map.put(fid, one);
						}
						return map;
					}

				});

	}

	/**
	 * 根据角色id或角色编码number，获取表单列表，表单列表对应的权限对象
	 *
	 * @param roleIdOrNumberSet 业务角色的id或number集合
	 * @param keyType           key类型
	 * @return resultMap
	 */
	public static Map<String, Map<String, List<String>>> getAppEntityByBizRole(Set<String> roleIdOrNumberSet, String
			keyType) {
		// Null or empty input, or an empty keyType, returns an empty map without queries.
		// Otherwise every requested key gets an entry, with an empty inner map when the role has
		// no permission items.
		Map<String, Map<String, List<String>>> resultMap = new HashMap<>(8);
		if (null == roleIdOrNumberSet || roleIdOrNumberSet.isEmpty() || StringUtils.isEmpty(keyType)) {
			return resultMap;
		}
		//取到Map<id/number, Set<PermItem>>
		Map<String, Set<PermItem>> permItemSetMap = getPermItemSetMap(roleIdOrNumberSet, keyType);
		// Looping over the input rather than over the query result is what puts keys with no items
		// into the result.
		for (String roleIdOrNumber : roleIdOrNumberSet) {
			Set<PermItem> permItems = permItemSetMap.get(roleIdOrNumber);
			if (null == permItems || permItems.isEmpty()) {
				resultMap.put(roleIdOrNumber, new HashMap<>(0));
				continue;
			}
			Map<String, List<String>> innerMap = new HashMap<>(8);
			// Groups entity numbers by app id; for example items (A1, e1), (A1, e2) and (B2, e3)
			// give {A1: [e1, e2], B2: [e3]}. Each list follows the set's iteration order.
			permItems.stream().forEach(x -> innerMap.computeIfAbsent(x.getAppId(), k -> new ArrayList<>(10)).add(x.getEntityNumber()));
			resultMap.put(roleIdOrNumber, innerMap);
		}
		return resultMap;
	}

	/**
	 * Unions the items reached through common roles with the role's own permission items, both
	 * keyed by the same keyType.
	 */
	private static Map<String, Set<PermItem>> getPermItemSetMap(Set<String> roleIdOrNumberSet, String keyType) {
		Map<String, Set<PermItem>> map = new HashMap<>(8);
		Map<String, Set<PermItem>> comRolePermItemSetMap = getComRolePermItemSetMap(roleIdOrNumberSet, keyType);
		Map<String, Set<PermItem>> bcPermItemSetMap = getBcPermItemSetMap(roleIdOrNumberSet, keyType);
		for (Map.Entry<String, Set<PermItem>> one : comRolePermItemSetMap.entrySet()) {
			map.computeIfAbsent(one.getKey(), k -> new HashSet<>()).addAll(one.getValue());
		}
		for (Map.Entry<String, Set<PermItem>> one : bcPermItemSetMap.entrySet()) {
			map.computeIfAbsent(one.getKey(), k -> new HashSet<>()).addAll(one.getValue());
		}
		return map;
	}

	/**
	 * Goes from the role to its common-role links and on to each common role's permission detail
	 * rows; only the app and entity are kept, not the permission item.
	 */
	private static Map<String, Set<PermItem>> getComRolePermItemSetMap(Set<String> roleIdOrNumberSet, String keyType) {
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append("select a.fid, a.fnumber, c.fbizappid, c.fentitytypeid ");
		sqlBuilder.append(" from t_perm_bizrole a ");
		sqlBuilder.append(" inner join t_perm_bizrolecomrole b on b.fid = a.fid ");
		sqlBuilder.append(" inner join t_perm_rolepermdetial c on c.froleid = b.froleid  ");
		sqlBuilder.append(" where 1=1 ");
		if (null != roleIdOrNumberSet && !roleIdOrNumberSet.isEmpty() && Objects.equals("id", keyType)) {
			sqlBuilder.appendIn(" and a.fid", roleIdOrNumberSet.stream().map(Long::valueOf).toArray());
		}
		if (null != roleIdOrNumberSet && !roleIdOrNumberSet.isEmpty() && Objects.equals("number", keyType)) {
			sqlBuilder.appendIn(" and a.fnumber", roleIdOrNumberSet.toArray());
		}
		return DB.query(DBRoute.basedata, sqlBuilder, new ResultSetHandler<Map<String, Set<PermItem>>>() {

			@Override
			public Map<String, Set<PermItem>> handle(ResultSet rs) throws SQLException {
				Map<String, Set<PermItem>> map = new HashMap<>(8);
				PermItem one = null;
				while (rs.next()) {
					String bizRoleId = rs.getString("fid");
					String bizRoleNum = rs.getString("fnumber");
					one = new PermItem();
					one.setAppId(rs.getString("fbizappid"));
					one.setEntityNumber(rs.getString("fentitytypeid"));
					if (Objects.equals("id", keyType)) {
						map.computeIfAbsent(bizRoleId, k -> new HashSet<>()).add(one);
						continue;
					}
					if (Objects.equals("number", keyType)) {
						map.computeIfAbsent(bizRoleNum, k -> new HashSet<>()).add(one);
					}
				}
				return map;
			}
		});
	}

	/**
	 * Reads the role's own permission rows; like the common-role variant, it keeps only the app
	 * and entity.
	 */
	private static Map<String, Set<PermItem>> getBcPermItemSetMap(Set<String> roleIdOrNumberSet, String keyType) {
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append("select a.fid, a.fnumber, b.fbizappid, b.fentitytypeid");
		sqlBuilder.append(" from t_perm_bizrole a ");
		sqlBuilder.append(" inner join t_perm_bizroleperm b on b.fid = a.fid ");
		sqlBuilder.append(" where 1=1 ");
		if (null != roleIdOrNumberSet && !roleIdOrNumberSet.isEmpty() && Objects.equals("id", keyType)) {
			sqlBuilder.appendIn(" and a.fid", roleIdOrNumberSet.stream().map(Long::valueOf).toArray());
		}
		if (null != roleIdOrNumberSet && !roleIdOrNumberSet.isEmpty() && Objects.equals("number", keyType)) {
			sqlBuilder.appendIn(" and a.fnumber", roleIdOrNumberSet.toArray());
		}
		return DB.query(DBRoute.basedata, sqlBuilder, new ResultSetHandler<Map<String, Set<PermItem>>>() {

			@Override
			public Map<String, Set<PermItem>> handle(ResultSet rs) throws SQLException {
				Map<String, Set<PermItem>> map = new HashMap<>(8);
				PermItem one = null;
				while (rs.next()) {
					String bizRoleId = rs.getString("fid");
					String bizRoleNum = rs.getString("fnumber");
					one = new PermItem();
					one.setAppId(rs.getString("fbizappid"));
					one.setEntityNumber(rs.getString("fentitytypeid"));
					if (Objects.equals("id", keyType)) {
						map.computeIfAbsent(bizRoleId, k -> new HashSet<>()).add(one);
						continue;
					}
					if (Objects.equals("number", keyType)) {
						map.computeIfAbsent(bizRoleNum, k -> new HashSet<>()).add(one);
					}
				}
				return map;
			}
		});
	}

	/**
	 * Maps each role id to the role_visible_id values of its role_entry rows, read through the
	 * ORM. A null or empty set reads every role. Rows with a null or zero id or an empty value are
	 * skipped, so a role with no entries is absent from the map.
	 */
	public static Map<Long, Set<String>> getBusiRoleComRoleIdSetMap(Set<Long> busiRoleIdSet) {
		List<QFilter> filterList = new ArrayList<>(10);
		if (null != busiRoleIdSet && !busiRoleIdSet.isEmpty()) {
			filterList.add(new QFilter("id", "in", busiRoleIdSet));
		}
		// An empty filter list gives the query no conditions.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("PermBusiRoleHelper.getRoleAppEntIdSetMap", "perm_busirole", "id, role_entry.role_visible_id", filterList.toArray(filterList.toArray(new QFilter[filterList.size()])), "")) {
			Map<Long, Set<String>> map = new HashMap<>(8);
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				Long busiRoleId = row.getLong("id");
				String comRoleId = row.getString("role_entry.role_visible_id");
				if (null == busiRoleId || Objects.equals(0L, busiRoleId) || StringUtils.isEmpty(comRoleId)) {
					continue;
				}
				map.computeIfAbsent(busiRoleId, k -> new HashSet<>(8)).add(comRoleId);
			}
			return map;
		}
	}

}
