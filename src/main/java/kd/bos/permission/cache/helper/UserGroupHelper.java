/*
 * Looks up user-group data for permission checks: the users in a group, group details,
 * group-to-role and group-to-dimension grants, and the apps and entities that a group can reach
 * through its roles. Some methods build SQL directly against the permission tables. Others load
 * through the ORM query and cache helpers. Every method is static and stateless except
 * getUserListBySet, which splits its input into batches and runs them on the shared two-thread
 * pool. getUsrGrpIdAppEntSetMap chains the role lookups further down the file and merges three
 * sources into one result map.
 */
package kd.bos.permission.cache.helper;

import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.helper.callable.GetUserIdsByGroupIds;
import kd.bos.permission.cache.model.UgRoleDim;
import kd.bos.permission.cache.model.log.UsrGrpUser;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.model.perm.usrgrp.UsrGrp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class UserGroupHelper {
	/**
	 * Used only to log the failure in getUserListBySet.
	 */
	private static Log logger = LogFactory.getLog(UserGroupHelper.class);
	
	/**
	 * Shared by every call to getUserListBySet, so at most two batch queries run at once across
	 * all callers; extra batches wait in the pool's queue.
	 */
	private static ThreadPool pool = ThreadPools.newFixedThreadPool("Perm_UserGroupHelper_Pool", 2);
	
	public static Set<Long> getUserListBySet(Set<Long> userGroupIdSet) {
		// Both null and empty input return a new empty set, so callers never get null.
		if (CollectionUtils.isEmpty(userGroupIdSet)) {
			return new HashSet<>(1);
		}
		
		Set<Long> set = null;
		try {
			int size = userGroupIdSet.size();
			// The number of batches is derived from the configured IN-list limit and the input
			// size, so each batch stays within that limit.
			int m = SqlUtil.getBatchCount(PermHelperConst.SQL_IN_QUERY_NUM, size);
			List<Future<List<Long>>> futureList = new ArrayList<>(m);
			List<Long> userGroupdIdList = new ArrayList<>(userGroupIdSet);
			// The ids are copied into a list only so they can be split; each sub-list becomes a
			// separate set for one callable.
			List<List<Long>> listAvg = ListUtil.averageAssign(userGroupdIdList, m);
			for (int i = 0; i < listAvg.size(); i++) {
				List<Long> userGroupdIds = listAvg.get(i);
				Future<List<Long>> oneList = pool.submit(new GetUserIdsByGroupIds(new HashSet<Long>(userGroupdIds)));
				futureList.add(oneList);
			}
			
			// A set removes users who belong to more than one group or who were returned by more
			// than one batch.
			set = new HashSet<>(size);
			for (Future<List<Long>> listFuture : futureList) {
				// Futures are awaited in submit order; get() blocks, and any failure jumps to the
				// catch below.
				set.addAll(listFuture.get());
			}
			return set;
		} catch (Exception e) {
			// Any exception, including one thrown from a batch, is logged, and the results already
			// gathered are dropped.
			logger.warn("UserGroupHelper.getUserListBySet error", e);
		}
		
		// Reached only after a failure, so an error and a group with no users look the same to the
		// caller.
		return new HashSet<>(1);
	}

	/**
	 * Runs one query for the whole set with no batching, so the caller must keep the set within
	 * the database's IN-list limit; getUserListBySet does this.
	 */
	public static List<Long> getUserIdsByGroupIds(Set<Long> userGroupdIdSet) {
		if (CollectionUtils.isEmpty(userGroupdIdSet)) {
			return new ArrayList<>(1);
		}
		
		List<String> userGroupIdList = userGroupdIdSet.stream().map(String::valueOf).collect(
				Collectors.toList());
		// The ids are Long values, so they are joined straight into the IN list rather than bound
		// as parameters; for example, {3, 7} becomes "3,7".
		String userGroupIdStr = String.join(",", userGroupIdList);
		
		StringBuilder sb = new StringBuilder();
		sb.append("select a.fuserid");
		sb.append(" from t_sec_usergroupstaff a");
		sb.append(" where a.fusergroupid in (").append(userGroupIdStr).append(")");
		
		return DB.query(DBRoute.base, sb.toString(), null, new ResultSetHandler<List<Long>>() {

			@Override
			public List<Long> handle(ResultSet rs) throws Exception {
				// The group count is only a capacity hint. The list is not de-duplicated, so a
				// user in two of the groups appears twice.
				List<Long> innerList = new ArrayList<>(userGroupdIdSet.size());
				while (rs.next()) {
					innerList.add(rs.getLong("fuserid"));
				}
				return innerList;
			}
			
		});
	}
	
	/**
	 * 根据用户或者用户组查询用户组用户对应关系.<br>
	 * <b>注：</b>两个参数不可同时为空，否则返回长度为0的set
	 *
	 * @param usrGrpIdSet 用户组ID集合，可选
	 * @param userIdSet 用户ID集合，可选
	 * @return 用户组用户对应关系集合
	 */
	public static Set<UsrGrpUser> getUsrGrpUserList(Set<Long> usrGrpIdSet,
			Set<Long> userIdSet) {
		// Only when both sets are null or empty does it return early; otherwise at least one
		// filter is built below.
		if ((null == usrGrpIdSet  || usrGrpIdSet.isEmpty()) 
				&& (null == userIdSet || userIdSet.isEmpty())) {
			return new HashSet<>(1);
		}
		
		List<QFilter> qFilterList = new ArrayList<>(8);
		// Each non-empty set adds its own filter. When both are given, both filters are passed
		// together to the cached load.
		if (null != usrGrpIdSet  && !usrGrpIdSet.isEmpty()) {
			qFilterList.add(new QFilter("usergroup", "in", usrGrpIdSet));
		}
		if (null != userIdSet && !userIdSet.isEmpty()) {
			qFilterList.add(new QFilter("user", "in", userIdSet));
		}

		Map<Object, DynamicObject> usrGrpUserMap = BusinessDataServiceHelper.loadFromCache("bos_usergroupstaff",
				"usergroup_id, user_id, from_type",
				qFilterList.toArray(new QFilter[qFilterList.size()]));
		// Treats a null map like an empty one, so the result is never null.
		if (null == usrGrpUserMap || usrGrpUserMap.isEmpty()) {
			return new HashSet<>(1);
		}
		
		Set<UsrGrpUser> result = new HashSet<>(usrGrpUserMap.size());
		UsrGrpUser usrGrpUser = null;
		for (Map.Entry<Object, DynamicObject> entry : usrGrpUserMap.entrySet()) {
			DynamicObject value = entry.getValue();
			// Null entries in the cached map are skipped rather than turned into empty rows.
			if (null == value) {
				continue;
			}
			
			usrGrpUser = new UsrGrpUser();
			usrGrpUser.setUsrGrpId(value.getLong("usergroup_id"));
			usrGrpUser.setUserId(value.getLong("user_id"));
			usrGrpUser.setFromType(value.getString("from_type"));
			
			result.add(usrGrpUser);
		}
		
		return result;
	}
	
	/**
	 * 根据用户组ID集合查询用户组信息.<br>
	 * <b>注：</b>参数为空时返回长度为0的map
	 *
	 * @param usrGrpIdSet 用户组ID集合
	 * @return key为用户组ID，value为用户组信息的map
	 */
	public static Map<Long, UsrGrpUser> getUsrGrpInfoMapByIds(Set<Long> usrGrpIdSet) {
		if (null == usrGrpIdSet || usrGrpIdSet.isEmpty()) {
			return new HashMap<>(1);
		}
		
		List<QFilter> qFilterList = new ArrayList<>(8);
		// This always passes after the guard above, so exactly one id filter is built.
		if (null != usrGrpIdSet  && !usrGrpIdSet.isEmpty()) {
			qFilterList.add(new QFilter("id", "in", usrGrpIdSet));
		}

		StringBuilder selectProp = new StringBuilder();
		selectProp.append("id");
		selectProp.append(", ").append("name");
		selectProp.append(", ").append("number");
		// Both the standard's id and the reference object are selected: the id fills the model
		// directly, and the object supplies the standard's name.
		selectProp.append(", usrgrpstd_id");
		selectProp.append(", usrgrpstd");
		
		Map<Object, DynamicObject> usrGrpUserMap = BusinessDataServiceHelper.loadFromCache("bos_usrgrp",
				selectProp.toString(),
				qFilterList.toArray(new QFilter[qFilterList.size()]));
		if (null == usrGrpUserMap || usrGrpUserMap.isEmpty()) {
			return new HashMap<>(1);
		}
		
		Map<Long, UsrGrpUser> result = new HashMap<>(usrGrpUserMap.size());
		UsrGrpUser usrGrpUser = null;
		for (Map.Entry<Object, DynamicObject> entry : usrGrpUserMap.entrySet()) {
			DynamicObject value = entry.getValue();
			if (null == value) {
				continue;
			}
			
			usrGrpUser = new UsrGrpUser();
			long usrGrpId = value.getLong("id");
			usrGrpUser.setUsrGrpId(usrGrpId);
			usrGrpUser.setUsrGrpName(value.getString("name"));
			usrGrpUser.setUsrGrpNumber(value.getString("number"));
			usrGrpUser.setUsrGrpStdId(value.getLong("usrgrpstd_id"));
			DynamicObject usrgrpstd = value.getDynamicObject("usrgrpstd");
			// When the group has no standard object, the description stays unset while the id is
			// still copied.
			if (null != usrgrpstd) {
				usrGrpUser.setUsrGrpStdDesc(usrgrpstd.getString("name"));
			}
			
			// Keyed by the id read from the row, not by the cache map's own key.
			result.put(usrGrpId, usrGrpUser);
		}
		
		return result;
	}

	/**
	 * 根据角色、包含下级标识、用户组ID、ORG ID、维度类型查询授权用户组、角色与ORG信息.<br>
	 * @param roleIdSet 角色ID集合
	 * @param includeSubSet 包含下级标识集合
	 * @param usrGrpIdSet 用户组ID集合
	 * @param dimIdSet 数据权限维度(组织) ID集合
	 * @param dimType 数据权限维度(组织) 类型 ，可选
	 * @return 授权用户组、角色组与ORG信息
	 */
	public static List<UgRoleDim> getUsrGrpRoleList(Set<String> roleIdSet,
			Set<String> includeSubSet, Set<Long> usrGrpIdSet, Set<Long> dimIdSet, String dimType) {
		// A given type is wrapped into a one-element set, and an empty one is handed on as no type.
		// When that type is an org dimension, the set overload then takes its join path.
		return getUsrGrpRoleList(roleIdSet, includeSubSet, usrGrpIdSet, dimIdSet, StringUtils.isEmpty(dimType) ? null : Sets.newHashSet(dimType));
	}
	
	/**
	 * 根据角色、包含下级标识、用户组ID、ORG ID、维度类型查询授权用户组、角色与ORG信息.<br>
	 * @param roleIdSet 角色ID集合
	 * @param includeSubSet 包含下级标识集合
	 * @param usrGrpIdSet 用户组ID集合
	 * @param dimIdSet 数据权限维度(组织) ID集合
	 * @param dimTypeSet 数据权限维度(组织) 类型 ，可选
	 * @return 授权用户组、角色组与ORG信息
	 */
	public static List<UgRoleDim> getUsrGrpRoleList(Set<String> roleIdSet,
			Set<String> includeSubSet, Set<Long> usrGrpIdSet, Set<Long> dimIdSet, Set<String> dimTypeSet) {
		// The org-dimension join is applied only when exactly one non-empty type is given and
		// IsoDimHelper accepts it; with two or more types it stays false.
		boolean isOrgDim = false;
		// size() is boxed to Integer, so this compares a value and not a reference.
		if (null != dimTypeSet && !dimTypeSet.isEmpty() && Objects.equals(Integer.valueOf(1), dimTypeSet.size()) 
				&& StringUtils.isNotEmpty(dimTypeSet.stream().findFirst().get())) {
			isOrgDim = IsoDimHelper.checkOrgDim(dimTypeSet.stream().findFirst().get());
		}
		StringBuilder sql = new StringBuilder("select a.froleid, a.fdimtype, a.fincludesub, a.fusrgrpid, a.fdimid, a.fstarttime, a.fendtime");
		sql.append(" from t_perm_usrgrprole a");
		if (isOrgDim) {
			// The inner joins keep only grants whose user group and dimension id both exist in the
			// group and org tables.
			sql.append(" inner join t_sec_usergroup b on a.fusrgrpid = b.fid ");
			sql.append(" inner join t_org_org c on a.fdimid = c.fid ");
		}
		sql.append(" where 1=1 ");
		List<Object> paramList = new ArrayList<>(8);
		// With no roles, the condition falls back to a comparison against a single space instead
		// of an IN list, so every branch adds an "and" after "1=1".
		if (CollectionUtils.isEmpty(roleIdSet)) {
			sql.append(" and a.froleid > ' ' ");
		} else {
			// wrapInParam adds the values to paramList and returns the placeholders, so the
			// parameter order follows the order of these appends: roles, then dimension types,
			// then include-sub flags.
			String roleInStr = SqlUtil.wrapInParam(roleIdSet, paramList);
			sql.append(" and a.froleid in (").append(roleInStr).append(")");
		}
		if (null != dimTypeSet && !dimTypeSet.isEmpty()) {
			// The identity map only copies the types into a new set before they are wrapped as
			// parameters.
			String inStr = SqlUtil.wrapInParam(dimTypeSet.stream().map(x -> {
				return x;
			}).collect(Collectors.toSet()), paramList);
			// If no placeholder text comes back, no type condition is added and the query is not
			// limited by type.
			if (StringUtils.isNotEmpty(inStr)) {
				sql.append(" and a.fdimtype in (").append(inStr).append(") ");
			}
		}
		if (CollectionUtils.isEmpty(includeSubSet)) {
			// With no include-sub flags given, the query is limited to the two flag values '0' and
			// '1'.
			sql.append(" and a.fincludesub in('0','1')");
		} else {
			String includeSubInStr = SqlUtil.wrapInParam(includeSubSet, paramList);
			sql.append(" and a.fincludesub in (").append(includeSubInStr).append(")");
		}
		if (CollectionUtils.isEmpty(usrGrpIdSet)) {
			sql.append(" and a.fusrgrpid > 0");
		} else {
			List<String> collect = usrGrpIdSet.stream().map(String::valueOf).collect(Collectors.toList());
			String usrGrpIdStr = String.join(",", collect);
			// User group ids are Long values and are joined straight into the SQL, not bound, so
			// they add nothing to paramList.
			sql.append(" and a.fusrgrpid in (").append(usrGrpIdStr).append(")");
		}
		// Dimension ids filter only when given; an empty set leaves every dimension in the result.
		if (!CollectionUtils.isEmpty(dimIdSet)) {
			List<String> dimIds = dimIdSet.stream().map(String::valueOf).collect(Collectors.toList());
			String dimIdStr = String.join(",", dimIds);
			sql.append(" and a.fdimid in (").append(dimIdStr).append(")");
		}
		//结果集按照维度ID降序
		sql.append(" order by a.fdimid desc ");
		
		// The parameters are turned into a String array for the query, so every bound value here
		// is text.
		String[] params = paramList.toArray(new String[paramList.size()]);
		
		// The DataSet is closed by try-with-resources even if mapping a row throws.
		try (DataSet ds = DB.queryDataSet(UserGroupHelper.class.getName(),
				DBRoute.basedata, sql.toString(), params)) {
			List<UgRoleDim> list = new ArrayList<>(32);
			UgRoleDim one = null;
			while (ds.hasNext()) {
				Row rs = ds.next();
				one = new UgRoleDim();
				one.setUsrGrpId(rs.getLong("fusrgrpid"));
				one.setRoleId(rs.getString("froleid"));
				one.setDimId(rs.getLong("fdimid"));
				one.setIncludeSub(rs.getString("fincludesub"));
				one.setDimType(rs.getString("fdimtype"));
				// Start and end times are read as dates and copied as they are; this query does
				// not filter by them.
				one.setStarttime(rs.getDate("fstarttime"));
				one.setEndtime(rs.getDate("fendtime"));

				list.add(one);
			}

			return list;
		}
	}
	
	/**
	 * 根据角色ID统计是否有用户组在使用.
	 *
	 * @param roleId 角色ID
	 * @return 使用数量
	 */
	public static Long getCountByRoleId(String roleId) {
		// Passes no dimension type, so grants of every type are counted.
		return getCount("froleid", roleId, null);
	}
	
	/**
	 * 根据用户组ID统计是否有角色在使用。
	 *
	 * @param ugId 用户组ID
	 * @return 使用数量
	 */
	public static Long getCountByUgId(Long ugId, String dimType) {
		// A null or empty dimType counts across all types; otherwise only grants of that type are
		// counted.
		return getCount("fusrgrpid", ugId, dimType);
	}

	private static Long getCount(String queryFieldKey, Object queryFieldV, String dimType) {
		// Only queryFieldKey is joined into the SQL text. Both callers pass fixed column names,
		// and the value is bound as a parameter.
		StringBuilder sql = new StringBuilder("select count(*) num from t_perm_usrgrprole where ")
				.append(queryFieldKey).append(" = ? ");
		List<Object> paramList = new ArrayList<>(2);
		paramList.add(queryFieldV);
		if (StringUtils.isNotEmpty(dimType)) {
			sql.append(" and fdimtype = ? ");
			paramList.add(dimType);
		}
		Object[] params = paramList.toArray(new Object[paramList.size()]);
		return DB.query(DBRoute.base, sql.toString(), params, 
				new ResultSetHandler<Long>() {

			@Override
			public Long handle(ResultSet rs) throws Exception {
				// An aggregate count returns one row, and 0 is the result if no row comes back.
				if (rs.next()) {
					return rs.getLong("num");
				}
				return 0L;
			}
			
		});
	}
	
	/**
	 * 获取用户组下功能权限列表，key为用户组ID，value的key为应用ID，value的value为实体ID集合。
	 * @param usrGrpIdSet 用户组ID集合
	 * @return 功能权限列表
	 */
	public static Map<Long, Map<String, Set<String>>> getUsrGrpIdAppEntSetMap(Set<Long> usrGrpIdSet) {
		// Null or empty input returns an empty map without running any query.
		if (null == usrGrpIdSet || usrGrpIdSet.isEmpty()) {
			return new HashMap<>(1);
		}
		Map<Long, Map<String, Set<String>>> map = new HashMap<>(8);
		// This joined id list is used only by the third query below; the two helpers take the set
		// itself.
		String usrGrpIdSetStr = usrGrpIdSet.stream()
				.map(String::valueOf).collect(Collectors.joining(","));

		//用户组普通角色与业务对象关系
		usrgrp_comrole_appentsetmap(usrGrpIdSet, map);

		//用户组业务角色与业务对象关系，业务角色与业务对象关系、业务角色与用户组关系
		usrgrp_busirole_appentsetmap(usrGrpIdSet, map);
		
		//用户组相关业务角色与业务对象关系表查询
		StringBuilder busiRolePermSb = new StringBuilder();
		// Reads the business-role permission rows directly, so entities granted on a business role
		// itself are included along with those reached through its roles.
		busiRolePermSb.append("select a.fusrgrpid, b.fbizappid, b.fentitytypeid ");
		busiRolePermSb.append(" from t_perm_usrgrpbizrole a ");
		busiRolePermSb.append(" inner join t_perm_bizroleperm b on  b.fid = a.fbizroleid ");
		busiRolePermSb.append(" where a.fusrgrpid in (").append(usrGrpIdSetStr).append(')');
		
		DB.query(DBRoute.base, busiRolePermSb.toString(),
				new ResultSetHandler<Void>() {

					@Override
					public Void handle(ResultSet rs) throws Exception {
						while (rs.next()) {
							// Builds the nested map on demand: the group, then the app, then the
							// entity added to that app's set.
							map.computeIfAbsent(rs.getLong("fusrgrpid"),
									k -> (new HashMap<String, Set<String>>()))
								.computeIfAbsent(rs.getString("fbizappid"),
											k -> (new HashSet<String>()))
								.add(rs.getString("fentitytypeid"));
						}
						
						return null;
					}
			
		});
		
		return map;
	}

	/**
	 * 用户组业务角色与业务对象关系，业务角色与业务对象关系、业务角色与用户组关系
	 */
	private static void usrgrp_busirole_appentsetmap(Set<Long> usrGrpIdSet, Map<Long, Map<String, Set<String>>> map) {
		//查询用户组与业务角色
		Map<Long, Set<Long>> usrGrpBusiRoleIdSetMap = getUsrGrpBusiRoleIdSetMap(usrGrpIdSet);
		// Each lookup in the chain can end it early; the caller's map is then left as it was, with
		// whatever earlier passes added.
		if (null == usrGrpBusiRoleIdSetMap || usrGrpBusiRoleIdSetMap.isEmpty()) {
			return;
		}
		//用户组关联的业务角色ID集合
		Set<Long> busiRoleIdSet = usrGrpBusiRoleIdSetMap.values().stream()
			.flatMap(x -> x.stream())
			.collect(Collectors.toSet());
		if (null == busiRoleIdSet || busiRoleIdSet.isEmpty()) {
			return;
		}

		//查询业务角色与普通角色集合map
		Map<Long, Set<String>> busiRoleComRoleIdSetMap = PermBusiRoleHelper.getBusiRoleComRoleIdSetMap(busiRoleIdSet);
		if (null == busiRoleComRoleIdSetMap || busiRoleComRoleIdSetMap.isEmpty()) {
			return;
		}
		//业务角色关联的普通角色ID集合用于查询关联的应用和业务对象
		Set<String> comRoleIdSet = busiRoleComRoleIdSetMap.values().stream()
			.flatMap(x -> x.stream())
			.collect(Collectors.toSet());
		if (null == comRoleIdSet || comRoleIdSet.isEmpty()) {
			return;
		}
		// Maps each ordinary role to its apps and their entity ids, and is shared by every group
		// in the loop below.
		Map<String, Map<String, Set<String>>> roleAppEntIdSetMap = PermRoleHelper.getRoleAppEntIdSetMap(comRoleIdSet);

		if (null == roleAppEntIdSetMap || roleAppEntIdSetMap.isEmpty()) {
			return;
		}
		for (Map.Entry<Long, Set<Long>> usrGrpRoleIdSet : usrGrpBusiRoleIdSetMap.entrySet()) {
			//用户组ID
			Long usrgrpId = usrGrpRoleIdSet.getKey();
			//业务角色ID集合
			Set<Long> busiRoleIdSetValue = usrGrpRoleIdSet.getValue();
			// Skips a null or zero group id, or a group with no business roles.
			if (null == usrgrpId || Objects.equals(Long.valueOf(0), usrgrpId) ||
				null == busiRoleIdSetValue || busiRoleIdSetValue.isEmpty()) {
				continue;
			}

			// The chain runs group to business role to ordinary role to app and entities. For
			// example, if group 10 has business role 5, role 5 maps to roles {"R1"}, and R1 maps
			// "app1" to {"e1","e2"}, then map[10]["app1"] gains e1 and e2.
			for (Long busiRoleIdV : busiRoleIdSetValue) {
				//业务角色关联的普通角色
				Set<String> comRoleIdVSet = busiRoleComRoleIdSetMap.get(busiRoleIdV);
				if (null == comRoleIdVSet || comRoleIdVSet.isEmpty()) {
					continue;
				}
				for (String comRoleIdV : comRoleIdVSet) {
					//普通角色相关的应用，key为应用ID
					Map<String, Set<String>> appEntSet = roleAppEntIdSetMap.get(comRoleIdV);
					if (null == appEntSet || appEntSet.isEmpty()) {
						continue;
					}
					for (Map.Entry<String, Set<String>> appEnt : appEntSet.entrySet()) {
						//应用ID
						String appId = appEnt.getKey();
						//实体ID集合
						Set<String> value = appEnt.getValue();
						// Apps with an empty id or no entities are skipped, so no empty inner sets
						// are created.
						if (StringUtils.isEmpty(appId) || null == value || value.isEmpty()) {
							continue;
						}

						map.computeIfAbsent(usrgrpId, k -> new HashMap<String, Set<String>>(8))
							.computeIfAbsent(appId, k -> new HashSet<String>(8))
							.addAll(value);
					}
				}
			}
		}
	}

	/**
	 * 用户组普通角色与业务对象关系
	 * @param usrGrpIdSet 用户组ID集合
	 * @param map 结果map，key为用户组ID，value的key为应用ID，value的value为实体ID集合
	 */
	private static void usrgrp_comrole_appentsetmap(Set<Long> usrGrpIdSet, Map<Long, Map<String, Set<String>>> map) {
		// Without a bulk role lookup the per-group loop has nothing to resolve, so an empty or
		// null result ends this pass.
		Map<Long, Set<String>> usrGrpRoleIdSetMap = getUsrGrpRoleIdSetMap(usrGrpIdSet);
		if (null == usrGrpRoleIdSetMap || usrGrpRoleIdSetMap.isEmpty()) {
			return;
		}
		//用户组关联的角色ID
		Set<String> comRoleIdSet = usrGrpRoleIdSetMap.values().stream()
			.flatMap(x -> x.stream())
			.collect(Collectors.toSet());
		if (null == comRoleIdSet || comRoleIdSet.isEmpty()) {
			return;
		}
		
		// A single lookup covers the roles of all the groups; the loop then reads from it for each
		// group.
		Map<String, Map<String, Set<String>>> roleAppEntIdSetMap = PermRoleHelper.getRoleAppEntIdSetMap(comRoleIdSet);
		if (null == roleAppEntIdSetMap || roleAppEntIdSetMap.isEmpty()) {
			return;
		}
		
		for (Map.Entry<Long, Set<String>> usrGrpRoleIdSet : usrGrpRoleIdSetMap.entrySet()) {
			//用户组ID
			Long usrgrpId = usrGrpRoleIdSet.getKey();
			//角色ID集合
			Set<String> roleIdSetValue = usrGrpRoleIdSet.getValue();
			// Skips a null or zero group id, or a group with no role ids.
			if (null == usrgrpId || Objects.equals(Long.valueOf(0), usrgrpId) ||
				null == roleIdSetValue || roleIdSetValue.isEmpty()) {
				continue;
			}
			
			for (String roleIdV : roleIdSetValue) {
				//角色相关的应用，key为应用ID
				Map<String, Set<String>> appEntSet = roleAppEntIdSetMap.get(roleIdV);
				if (null == appEntSet || appEntSet.isEmpty()) {
					continue;
				}
				for (Map.Entry<String, Set<String>> appEnt : appEntSet.entrySet()) {
					//应用ID
					String appId = appEnt.getKey();
					//实体ID集合
					Set<String> value = appEnt.getValue();
					if (StringUtils.isEmpty(appId) || null == value || value.isEmpty()) {
						continue;
					}
					
					// Sets are created with capacity 8 on first use; later roles that share the
					// app add to the same set.
					map.computeIfAbsent(usrgrpId, k -> new HashMap<String, Set<String>>(8))
						.computeIfAbsent(appId, k -> new HashSet<String>(8))
						.addAll(value);
				}
			}
		}
	}
	
	/**
	 * 查询用户组与角色关系集合map
	 *
	 * @param usrGrpIdSet 用户组ID集合
	 * @return map，key为用户组ID，value为关联的角色ID集合
	 */
	public static Map<Long, Set<String>> getUsrGrpRoleIdSetMap(Set<Long> usrGrpIdSet) {
		// A null or empty set adds no filter, so every group-role row is read and mapped.
		List<QFilter> filterList = new ArrayList<>(10);
		if (null != usrGrpIdSet && !usrGrpIdSet.isEmpty()) {
			filterList.add(new QFilter("usrgrpid", "in", usrGrpIdSet));
		}

		try (DataSet dataSet = QueryServiceHelper.queryDataSet("UserGroupHelper.getUsrGrpRoleIdSetMap",
				"perm_usrgrprole",
				"usrgrpid_id, role_id",
				filterList.toArray(filterList.toArray(new QFilter[filterList.size()])),
				"")) {
			Map<Long, Set<String>> map = new HashMap<>(8);
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				Long usrgrpid_id = row.getLong("usrgrpid_id");
				String role_id = row.getString("role_id");

				// Rows with a null or zero group or an empty role id are dropped, and duplicate
				// roles fold into the set.
				if (null != usrgrpid_id && !Objects.equals(Long.valueOf(0), usrgrpid_id) && !StringUtils.isEmpty(role_id)) {
					map.computeIfAbsent(usrgrpid_id, k -> new HashSet<>(8)).add(role_id);
				}
			}

			return map;
		}
	}

	/**
	 * 查询用户组与业务角色关系集合map
	 *
	 * @param usrGrpIdSet 用户组ID集合
	 * @return map，key为用户组ID，value为关联的业务角色ID集合
	 */
	public static Map<Long, Set<Long>> getUsrGrpBusiRoleIdSetMap(Set<Long> usrGrpIdSet) {
		// As with the role map, no filter means every row of the group-to-business-role entity is
		// read.
		List<QFilter> filterList = new ArrayList<>(10);
		if (null != usrGrpIdSet && !usrGrpIdSet.isEmpty()) {
			filterList.add(new QFilter("usergroup", "in", usrGrpIdSet));
		}

		try (DataSet dataSet = QueryServiceHelper.queryDataSet("UserGroupHelper.getUsrGrpBusiRoleIdSetMap",
				"perm_usrgrpbusirole",
				"usergroup_id, bizrole_id",
				filterList.toArray(filterList.toArray(new QFilter[filterList.size()])),
				"")) {
			Map<Long, Set<Long>> map = new HashMap<>(8);
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				Long usergroup_id = row.getLong("usergroup_id");
				Long bizrole_id = row.getLong("bizrole_id");

				// Both ids must be present and non-zero; rows with a zero business role are
				// ignored.
				if (null != usergroup_id && !Objects.equals(Long.valueOf(0), usergroup_id) &&
					null != bizrole_id && !Objects.equals(Long.valueOf(0), bizrole_id)) {
					map.computeIfAbsent(usergroup_id, k -> new HashSet<>(8)).add(bizrole_id);
				}
			}

			return map;
		}
	}

	/**
	 * paramMap must not be null. Its "userId" value must be a Long for the cast below, and when it
	 * is absent the query runs for user id 0.
	 */
	public static Set<Long> getUsrGrpIdSet(Map<String, Object> paramMap) {
		Long userId = 0L;
		if (null != paramMap.get("userId")) {
			userId = (Long) paramMap.get("userId");
		}
		// distinct removes duplicate membership rows before they reach the set.
		StringBuilder setSql = new StringBuilder("select distinct fusergroupid from t_sec_usergroupstaff where fuserid = ? ");

		return DB.query(DBRoute.basedata, setSql.toString(), new Object[]{userId},
				new ResultSetHandler<Set<Long>>() {
					@Override
					public Set<Long> handle(ResultSet rs) throws Exception {
						Set<Long> set = new HashSet<>(8);
						while(rs.next()) {
							set.add(rs.getLong("fusergroupid"));
						}
						
						return set;
					}
				});
	}
	
	/**
	 * 根据角色集合、包含下级标识集合、用户组、维度ID集合、维度类型集合或逻辑查询是否存在授权用户组、角色组与ORG信息.<br>
	 * @param roleIdSet 角色ID集合，可选
	 * @param includeSubSet 包含下级标识集合，可选
	 * @param usrGrpIdSet 用户组ID集合，可选
	 * @param dimIdSet 数据权限维度(组织) ID集合，可选
	 * @param dimTypeSet 数据权限维度(组织) 类型集合，可选
	 * @param roleAssignUsrGrp 角色分配用户组或者用户组分配角色维度标识
	 * @return 查询是否存在授权用户组、角色组与ORG信息
	 */
	public static List<UgRoleDim> getPURList(Set<String> roleIdSet, Set<String> includeSubSet,
			Set<Long> usrGrpIdSet, Set<Long> dimIdSet, Set<String> dimTypeSet, boolean roleAssignUsrGrp) {

		// The role and user-group fields are ANDed in the WHERE clause. The other given conditions
		// are ORed together inside one bracket added after it.
		StringBuilder sql = new StringBuilder("select a.froleid, a.fdimtype, a.fincludesub, a.fusrgrpid, a.fdimid, a.fstarttime, a.fendtime ");
		sql.append(" from t_perm_usrgrprole a");
		// where or 特殊性，创建为 (
		StringBuilder whereStr = new StringBuilder("and (");
		List<Object> paramList = new ArrayList<>(8);
		if (roleAssignUsrGrp) {
			if (roleIdSet == null || roleIdSet.isEmpty()) {
				// With no roles here the IN list holds only an empty string, so only rows whose
				// role id is an empty string can match.
				sql.append(" where a.froleid in ('') ");
			} else {
				String roleInStr = SqlUtil.wrapInParam(roleIdSet, paramList);
				sql.append(" where a.froleid in (").append(roleInStr).append(") ");
			}
			if (usrGrpIdSet != null && !usrGrpIdSet.isEmpty()) {
				List<String> collect = usrGrpIdSet.stream().map(String::valueOf).collect(Collectors.toList());
				String usrGrpIdStr = String.join(",", collect);
				// In this mode the user groups become one of the OR alternatives and not a
				// required filter.
				whereStr.append(" a.fusrgrpid in (").append(usrGrpIdStr).append(") or");
			}
		} else {
			// The opposite mode needs a non-null usrGrpIdSet; the groups are inlined as the fixed
			// WHERE condition and the roles become an OR alternative.
			List<String> collect = usrGrpIdSet.stream().map(String::valueOf).collect(Collectors.toList());
			String usrGrpIdStr = String.join(",", collect);
			sql.append(" where a.fusrgrpid in (").append(usrGrpIdStr).append(") ");
			if (roleIdSet != null && !roleIdSet.isEmpty()) {
				String roleInStr = SqlUtil.wrapInParam(roleIdSet, paramList);
				whereStr.append(" a.froleid in (").append(roleInStr).append(") or");
			}
		}

		if (null != dimTypeSet && !dimTypeSet.isEmpty()) {
			String dimTypeInStr = SqlUtil.wrapInParam(dimTypeSet, paramList);
			whereStr.append(" a.fdimtype in (").append(dimTypeInStr).append(") or");
		}



		if (null != includeSubSet && !includeSubSet.isEmpty()) {
			String includeSubInStr = SqlUtil.wrapInParam(includeSubSet, paramList);
			whereStr.append(" a.fincludesub in (").append(includeSubInStr).append(") or");
		}

		if (null != dimIdSet && !dimIdSet.isEmpty()) {
			List<String> dimIds = dimIdSet.stream().map(String::valueOf).collect(Collectors.toList());
			String dimIdStr = String.join(",", dimIds);
			whereStr.append(" a.fdimid in (").append(dimIdStr).append(") or");
		}
		
		// If nothing was added, whereStr still ends in "(" and is left out. Otherwise two deletes
		// remove the trailing "or" and ")" is appended. For example, "and ( a.fdimtype in (?) or"
		// becomes "and ( a.fdimtype in (?) )".
		if (!Objects.equals(Character.valueOf('('), Character.valueOf(whereStr.charAt(whereStr.length() - 1)))) {
			whereStr.deleteCharAt(whereStr.length() - 1).deleteCharAt(whereStr.length() - 1)
					.append(')');
			sql.append(whereStr);
		}
		
		// The parameter order matches the order of the appends above: roles first, then dimension
		// types, then include-sub flags.
		String[] params = paramList.toArray(new String[paramList.size()]);
		
		// The query is labelled with OrgUserHelper's class name, not this class's.
		try (DataSet urDs = DB.queryDataSet(OrgUserHelper.class.getName(),
				DBRoute.basedata, sql.toString(), params)) {
			List<UgRoleDim> list = new ArrayList<>(32);
			UgRoleDim one = null;
			while (urDs.hasNext()) {
				Row rs = urDs.next();
				one = new UgRoleDim();
				one.setRoleId(rs.getString("froleid"));
				one.setDimType(rs.getString("fdimtype"));
				one.setIncludeSub(rs.getString("fincludesub"));
				one.setUsrGrpId(rs.getLong("fusrgrpid"));
				one.setDimId(rs.getLong("fdimid"));
				one.setStarttime(rs.getDate("fstarttime"));
				one.setEndtime(rs.getDate("fendtime"));
				list.add(one);
			}
			
			return list;
		}
		
	}

	/**
	 * 根据用户组ID或者用户组编码或者用户组名称查询用户组列表map.<br>
	 * <b>注：</b>若ID、编码或名称重复，则对应的用户组列表会有多个用户组，直接返回
	 * @param idOrNumberOrNameSet ID或编码或名称集合
	 * @param keyType ID或编码或名称
	 * @return key为ID或编码或名称，value为相应的用户组列表的map
	 */
	public static Map<String, Set<UsrGrp>> getUsrGrpMap(Set<String> idOrNumberOrNameSet, String keyType) {
		// An empty or null input set adds no filter, so every user group is read and keyed.
		Map<String, Set<UsrGrp>> map = new HashMap<>(8);
		List<QFilter> qFilterList = new ArrayList<>(10);
		if (null != idOrNumberOrNameSet && !idOrNumberOrNameSet.isEmpty() && Objects.equals("id", keyType)) {
			// For "id" the strings are parsed as Long before filtering, so a non-numeric entry
			// throws NumberFormatException.
			qFilterList.add(new QFilter("id", "in", idOrNumberOrNameSet.stream()
					.map(Long::valueOf).collect(Collectors.toSet())));
		}
		if (null != idOrNumberOrNameSet && !idOrNumberOrNameSet.isEmpty() && Objects.equals("number", keyType)) {
			qFilterList.add(new QFilter("number", "in", idOrNumberOrNameSet));
		}
		if (null != idOrNumberOrNameSet && !idOrNumberOrNameSet.isEmpty() && Objects.equals("name", keyType)) {
			qFilterList.add(new QFilter("name", "in", idOrNumberOrNameSet));
		}

		// The standard's number and name are read through the reference in one query, not loaded
		// separately.
		try (DataSet ds = QueryServiceHelper.queryDataSet("UserGroupHelper.getUsrGrpMap",
				"bos_usrgrp",
				"id, number, name, usrgrpstd_id, usrgrpstd.number, usrgrpstd.name",
				qFilterList.toArray(new QFilter[qFilterList.size()]),
				"")) {
			UsrGrp one = null;
			while (ds.hasNext()) {
				Row row = ds.next();
				one = new UsrGrp();
				Long id = row.getLong("id");
				String number = row.getString("number");
				String name = row.getString("name");
				Long usrGrpStdId = row.getLong("usrgrpstd_id");
				String usrGrpStdNum = row.getString("usrgrpstd.number");
				String usrGrpStdName = row.getString("usrgrpstd.name");
				
				one.setUserGroupId(id);
				one.setUserGroupNum(number);
				one.setUserGroupName(name);
				one.setUsrGrpStdId(usrGrpStdId);
				one.setUsrGrpStdNum(usrGrpStdNum);
				one.setUsrGrpStdName(usrGrpStdName);
				// The key matches the filter type: the id as a string, the name, or the number.
				// Any other keyType filters nothing and leaves the map empty.
				if (Objects.equals("id", keyType)) {
					map.computeIfAbsent(String.valueOf(id), k -> new HashSet<>()).add(one);
				}
				if (Objects.equals("name", keyType)) {
					// Groups that share a name or number collect in one set under that key. The
					// set's de-duplication rests on UsrGrp's equality.
					map.computeIfAbsent(name, k -> new HashSet<>()).add(one);
				} else if (Objects.equals("number", keyType)) {
					map.computeIfAbsent(number, k -> new HashSet<>()).add(one);
				}
			}
		}
		return map;
	}

}
