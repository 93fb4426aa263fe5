package kd.bos.permission.cache.helper;

import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.permission.cache.util.DateUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class PermRoleHelper {

	/**
	 * Dispatches on "queryType". "getPermLevelHash" is delegated, "getRoleIdSet" returns key
	 * "roleIdSet", and the other four each return only their own collections under the keys put
	 * below. Every SQL filter is optional and is added only when its parameter is non-null.
	 */
	private static Map<String, Object> getUsrGrpCommRoleInfoMap(Map<String, Object> param) {
		String queryType = (String)param.get("queryType");
		if ("getPermLevelHash".equals(queryType)) {
			return getUsrGrpPermLevelHashMap(param);
		} else {
			Map<String, Object> resultMap = new HashMap(8);
			if ("getRoleIdSet".equals(queryType)) {
				// 获取所有人员角色分配的角色ID
				Set<String> usrGrpRoleIdSet = getUsrGrpRoleIdSet(param);
				// Any of appId, entityNum or permItemId narrows the user's group roles to those
				// also matched by app, entity or permission item. Guava's intersection is a live
				// view over both sets. An empty group-role set always gives an empty result.
				if (null != param.get("appId") || null != param.get("entityNum") || null != param.get("permItemId")) {
					Set<String> roleIdByAppEntPermItem = getRoleIdByAppEntPermItem(param);
					usrGrpRoleIdSet = Sets.intersection(usrGrpRoleIdSet, roleIdByAppEntPermItem);
				}
				resultMap.put("roleIdSet", usrGrpRoleIdSet);
				return resultMap;
			}

			Set<Long> allDimIdSet = null;
			Set<Long> includesubDimIdSet = null;
			Map<Long, Boolean> dimIdIncludesubMap = null;
			Set<Long> userIdSet = null;
			Map<String, Set<Long>> roleUserIdSetMap = null;
			Set<String> permItemIdSet = null;
			Map<String, Map<Long, Boolean>> roleDimIncludeSubMap = null;
			if ("getDimIncludeSubInfo".equals(queryType)) {
				resultMap.put("allDimIdSet", new HashSet<Long>(8));
				resultMap.put("includesubDimIdSet", new HashSet<Long>(8));
				resultMap.put("dimIdIncludesubMap", new HashMap<Long, Boolean>(8));
				allDimIdSet = (Set)resultMap.get("allDimIdSet");
				includesubDimIdSet = (Set)resultMap.get("includesubDimIdSet");
				dimIdIncludesubMap = (Map)resultMap.get("dimIdIncludesubMap");
			} else if ("getUserIdSet".equals(queryType)) {
				resultMap.put("userIdSet", new HashSet<Long>(8));
				userIdSet = (Set)resultMap.get("userIdSet");

				resultMap.put("roleUserIdSetMap", new HashMap<String, Set<Long>>(8));
				roleUserIdSetMap = (Map)resultMap.get("roleUserIdSetMap");
			} else if ("getPermItemIdSet".equals(queryType)) {
				resultMap.put("permItemIdSet", new HashSet<String>(8));
				permItemIdSet = (Set)resultMap.get("permItemIdSet");
			} else if ("getRoleDimIncludeSubMap".equals(queryType)) {
				resultMap.put("roleDimIncludeSubMap", new HashMap<String, Map<Long, Boolean>>(8));
				roleDimIncludeSubMap = (Map)resultMap.get("roleDimIncludeSubMap");
			}

			// Values must be added in the same order as their "?" placeholders are appended.
			List<Object> paramList = new ArrayList(8);
			StringBuilder sb = new StringBuilder();
			if ("getDimIncludeSubInfo".equals(queryType)) {
				sb.append("select distinct a.fdimid, a.fincludesub ");
			} else if ("getUserIdSet".equals(queryType)) {
				sb.append("select distinct a.froleid, c.fuserid ");
			} else if ("getPermItemIdSet".equals(queryType)) {
				sb.append("select distinct d.fpermitemid ");
			} else if ("getRoleDimIncludeSubMap".equals(queryType)) {
				sb.append("select distinct a.froleid, a.fdimid, a.fincludesub ");
			}

			// "enableValidateTime" must be present, because unboxing a null Boolean throws
			// NullPointerException.
			boolean enableValidateTime = (Boolean)param.get("enableValidateTime");
			if (enableValidateTime) {
				sb.append(", a.fstarttime, a.fendtime ");
			}
			sb.append("from t_perm_usrgrprole a ");
			// Later filters refer to joined aliases, so callers must set the matching select flag.
			// b needs selectTPermRole, c needs selectTSecUserGroupStaff, d needs
			// selectTPermRolePermDetail, os needs selectTOrgStructure and sc needs selectTSecUser.
			Object selectTPermRole = param.get("selectTPermRole");
			if (null != selectTPermRole) {
				sb.append("inner join t_perm_role b on b.fid = a.froleid  ");
			}

			Object selectTSecUserGroupStaff = param.get("selectTSecUserGroupStaff");
			if (null != selectTSecUserGroupStaff) {
				sb.append("inner join t_sec_usergroupstaff c on c.fusergroupid = a.fusrgrpid ");
			}

			Object selectTPermRolePermDetail = param.get("selectTPermRolePermDetail");
			if (null != selectTPermRolePermDetail) {
				sb.append("inner join t_perm_rolepermdetial d on d.froleid = a.froleid ");
			}

			Object selectTOrgStructure = param.get("selectTOrgStructure");
			if (null != selectTOrgStructure) {
				sb.append("inner join t_org_structure os on os.forgid = a.fdimid ");
			}

			Object selectTSecUser = param.get("selectTSecUser");
			// This join reads c.fuserid, so it needs the usergroupstaff join as well.
			if (null != selectTSecUser) {
				sb.append("inner join t_sec_user sc on sc.fid = c.fuserid ");
			}

			// Lets every optional filter start with " and".
			sb.append("where 1=1 ");
			Object userId = param.get("userId");
			if (null != userId) {
				sb.append(" and c.fuserid = ? ");
				paramList.add(userId);
			}

			Object roleIdList = param.get("roleIdList");
			if (null != roleIdList) {
				// single quotes are doubled so the values stay inside the SQL string literals
				List<String> roleIds = (List)((List)roleIdList).stream().map(String::valueOf).map(s -> ((String)s).replace("'", "''")).collect(Collectors.toList());
				if (null != roleIds && !roleIds.isEmpty()) {
					String roleIdsStr = String.join("','", roleIds);
					sb.append(" and a.froleid in ('").append(roleIdsStr).append("')");
				}
			}

			Object roleNumberList = param.get("roleNumberList");
			if (null != roleNumberList) {
				List<String> roleNumbers = (List)((List)roleNumberList).stream().map(String::valueOf).map(s -> ((String)s).replace("'", "''")).collect(Collectors.toList());
				if (null != roleNumbers && !roleNumbers.isEmpty()) {
					String roleNumbersStr = String.join("','", roleNumbers);
					sb.append(" and b.fnumber in ('").append(roleNumbersStr).append("')");
				}
			}

			List<Long> dimIdList = (List)param.get("dimIdList");
			if (null != dimIdList && !dimIdList.isEmpty()) {
				List<String> dimIds = (List)dimIdList.stream().map(String::valueOf).collect(Collectors.toList());
				if (null != dimIds && !dimIds.isEmpty()) {
					String dimIdsStr = String.join("','", dimIds);
					sb.append(" and a.fdimid in ('").append(dimIdsStr).append("')");
				}
			}

			Object includeSub = param.get("includeSub");
			if (null != includeSub) {
				sb.append(" and a.fincludesub = ? ");
				paramList.add(includeSub);
			}

			List<String> dimTypeList = (List)param.get("dimTypeList");
			if (null != dimTypeList && !dimTypeList.isEmpty()) {
				String dimTypeStr = dimTypeList.stream().map(s -> s.replace("'", "''")).collect(Collectors.joining("','"));
				sb.append(" and a.fdimtype in ('").append(dimTypeStr).append("')");
			}

			Object appId = param.get("appId");
			if (null != appId) {
				sb.append(" and d.fbizappid = ? ");
				paramList.add(appId);
			}

			Object entityNum = param.get("entityNum");
			if (null != entityNum) {
				sb.append(" and d.fentitytypeid = ? ");
				paramList.add(entityNum);
			}

			Object permItemId = param.get("permItemId");
			if (null != permItemId) {
				sb.append(" and d.fpermitemid = ? ");
				paramList.add(permItemId);
			}

			Object orgView = param.get("orgView");
			if (null != orgView) {
				sb.append(" and os.fviewid = ? ");
				String[] suitableViewId = OrgHelper.getSuitableViewId(String.valueOf(orgView));
				// Binds element [1] of the returned view id array, parsed as a Long.
				paramList.add(Long.valueOf(suitableViewId[1]));
			}

			Object enable = param.get("enable");
			if (null != enable) {
				sb.append(" and b.fenable = ? ");
				paramList.add(enable);
			}

			Object userEnable = param.get("userEnable");
			if (null != userEnable) {
				sb.append(" and sc.fenable = ? ");
				paramList.add(userEnable);
			}

			Object usrGrpIdSet = param.get("usrGrpIdSet");
			if (null != usrGrpIdSet) {
				Set<String> usrGrpIds = (Set)((Set)usrGrpIdSet).stream().map(String::valueOf).collect(Collectors.toSet());
				if (null != usrGrpIds && !usrGrpIds.isEmpty()) {
					String usrGrpIdStr = String.join(",", usrGrpIds);
					sb.append(" and a.fusrgrpid in (").append(usrGrpIdStr).append(")");
				}
			}

			// Effectively final copies so the anonymous handler can capture them. Only the ones
			// for the current queryType are non-null.
			Set<Long> finalAllDimIdSet = allDimIdSet;
			Set<Long> finalIncludesubDimIdSet = includesubDimIdSet;
			Map<Long, Boolean> finalDimIdIncludesubMap = dimIdIncludesubMap;
			Set<Long> finalUserIdSet = userIdSet;
			Map<String, Set<Long>> finalRoleUserIdSetMap = roleUserIdSetMap;
			Set<String> finalPermItemIdSet = permItemIdSet;
			Map<String, Map<Long, Boolean>> finalRoleDimIncludeSubMap = roleDimIncludeSubMap;
			DB.query(DBRoute.permission, sb.toString(), paramList.toArray(new Object[paramList.size()]), new ResultSetHandler<Void>() {
				public Void handle(ResultSet rs) throws SQLException {
					// The outer loop runs once. It returns after the inner loop drains the result
					// set.
					while(true) {
						while(rs.next()) {
							if (enableValidateTime) {
								String startTimeStr = rs.getString("fstarttime");
								String endTimeStr = rs.getString("fendtime");
								// Only the first 19 characters, the "yyyy-MM-dd HH:mm:ss" part,
								// are parsed, so any trailing fraction is dropped. A non-empty
								// value shorter than 19 characters throws. An empty value becomes
								// null.
								Date startTime = StringUtils.isEmpty(startTimeStr) ? null : DateUtil.toDate(startTimeStr.substring(0, 19), "yyyy-MM-dd HH:mm:ss");
								Date endTime = StringUtils.isEmpty(endTimeStr) ? null : DateUtil.toDate(endTimeStr.substring(0, 19), "yyyy-MM-dd HH:mm:ss");
								// Rows outside their validity window are skipped.
								if (!PermCommonUtil.isInValidateTime(startTime, endTime)) {
									continue;
								}
							}

							if ("getDimIncludeSubInfo".equals(queryType)) {
								// JDBC getLong returns 0 for SQL NULL.
								Long dimId = rs.getLong("fdimid");
								finalAllDimIdSet.add(dimId);
								String includeSubStr = rs.getString("fincludesub");
								// Null, empty and "0" mean false. Any other value means true.
								includeSubStr = !StringUtils.isEmpty(includeSubStr) && !"0".equals(includeSubStr) ? "1" : "0";
								Boolean includeSub = !StringUtils.isEmpty(includeSubStr) && !"0".equals(includeSubStr) ? Boolean.TRUE : Boolean.FALSE;
								if (Boolean.TRUE.equals(includeSub)) {
									finalIncludesubDimIdSet.add(dimId);
								}

								// True wins per dimension. Rows (5,"0") then (5,"1") leave 5
								// mapped to true. Rows (5,"1") then (5,"0") also keep true.
								if (null != finalDimIdIncludesubMap.get(dimId) && Boolean.TRUE.equals(finalDimIdIncludesubMap.get(dimId))) {
									continue;
								}

								finalDimIdIncludesubMap.put(dimId, includeSub);
								continue;
							}

							if ("getUserIdSet".equals(queryType)) {
								String froleid = rs.getString("froleid");
								long fuserid = rs.getLong("fuserid");
								finalUserIdSet.add(fuserid);
								((Set)finalRoleUserIdSetMap.computeIfAbsent(froleid, (k) -> {
									return new HashSet(8);
								})).add(fuserid);
								continue;
							}

							if ("getPermItemIdSet".equals(queryType)) {
								finalPermItemIdSet.add(rs.getString("fpermitemid"));
								continue;
							}

							if ("getRoleDimIncludeSubMap".equals(queryType)) {
								String froleid = rs.getString("froleid");
								Long dimId = rs.getLong("fdimid");
								String includeSubStr = rs.getString("fincludesub");
								includeSubStr = !StringUtils.isEmpty(includeSubStr) && !"0".equals(includeSubStr) ? "1" : "0";
								Boolean includeSub = !StringUtils.isEmpty(includeSubStr) && !"0".equals(includeSubStr) ? Boolean.TRUE : Boolean.FALSE;
								// Same rule per role and dimension: true overwrites, while false
								// is only stored when no entry exists yet.
								if (Boolean.TRUE.equals(includeSub)) {
									((Map)finalRoleDimIncludeSubMap.computeIfAbsent(froleid, (k) -> {
										return new HashMap(8);
									})).put(dimId, includeSub);
								} else {
									((Map)finalRoleDimIncludeSubMap.computeIfAbsent(froleid, (k) -> {
										return new HashMap(8);
									})).putIfAbsent(dimId, includeSub);
								}
							}
						}

						return null;
					}
				}
			});
			return resultMap;
		}
	}

	/**
	 * Returns ids of enabled roles assigned to any user group of "userId". The result is empty,
	 * with no query, when userId is null or the user has no groups.
	 */
	private static Set<String> getUsrGrpRoleIdSet(Map<String, Object> param) {
		Object userIdObj = param.get("userId");
		if (null == userIdObj) {
			return new HashSet(1);
		} else {
			// "userId" must be a Long, or the cast fails.
			Long userId = (Long)userIdObj;
			Set<Long> usrGrpIdSet = UserHelper.getUsrGrpId(userId);
			if (null != usrGrpIdSet && !usrGrpIdSet.isEmpty()) {
				List<Object> paramList = new ArrayList(8);
				StringBuilder sb = new StringBuilder();
				sb.append("select distinct a.froleid ");
				boolean enableValidateTime = (Boolean)param.get("enableValidateTime");
				if (enableValidateTime) {
					sb.append(", a.fstarttime, a.fendtime ");
				}

				// The role table is always joined here, since the filter below uses b.fenable.
				sb.append(" from t_perm_role b");
				sb.append(" inner join t_perm_usrgrprole a on a.froleid = b.fid");
				Object selectTOrgStructure = param.get("selectTOrgStructure");
				if (null != selectTOrgStructure) {
					sb.append(" inner join t_org_structure os on os.forgid = a.fdimid ");
				}

				sb.append(" where b.fenable ='1' ");
				List<String> dimTypeList = (List)param.get("dimTypeList");
				if (null != dimTypeList && !dimTypeList.isEmpty()) {
					String dimTypeStr = dimTypeList.stream().map(s -> s.replace("'", "''")).collect(Collectors.joining("','"));
					sb.append(" and a.fdimtype in ('").append(dimTypeStr).append("')");
				}

				List<Long> dimIdList = (List)param.get("dimIdList");
				if (null != dimIdList && !dimIdList.isEmpty()) {
					List<String> dimIds = (List)dimIdList.stream().map(String::valueOf).collect(Collectors.toList());
					if (null != dimIds && !dimIds.isEmpty()) {
						String dimIdsStr = String.join(",", dimIds);
						sb.append(" and a.fdimid in (").append(dimIdsStr).append(")");
					}
				}

				Object includeSub = param.get("includeSub");
				if (null != includeSub) {
					sb.append(" and a.fincludesub = ? ");
					paramList.add(includeSub);
				}

				List<String> usrGrpIdList = (List)usrGrpIdSet.stream().map(String::valueOf).collect(Collectors.toList());
				String usrGrpIdStr = String.join(",", usrGrpIdList);
				// Group ids are written unquoted as a comma list. Example: groups {11, 12} give
				// "in(11,12)".
				sb.append(" and a.fusrgrpid in(").append(usrGrpIdStr).append(')');
				Object orgView = param.get("orgView");
				if (null != orgView) {
					sb.append(" and os.fviewid = ? ");
					String[] suitableViewId = OrgHelper.getSuitableViewId(String.valueOf(orgView));
					paramList.add(Long.valueOf(suitableViewId[1]));
				}

				return (Set)DB.query(DBRoute.permission, sb.toString(), paramList.toArray(new Object[paramList.size()]), new ResultSetHandler<Set<String>>() {
					public Set<String> handle(ResultSet rs) throws Exception {
						Set<String> set = new HashSet(8);

						while(true) {
							while(rs.next()) {
								if (enableValidateTime) {
									String startTimeStr = rs.getString("fstarttime");
									String endTimeStr = rs.getString("fendtime");
									Date startTime = StringUtils.isEmpty(startTimeStr) ? null : DateUtil.toDate(startTimeStr.substring(0, 19), "yyyy-MM-dd HH:mm:ss");
									Date endTime = StringUtils.isEmpty(endTimeStr) ? null : DateUtil.toDate(endTimeStr.substring(0, 19), "yyyy-MM-dd HH:mm:ss");
									if (!PermCommonUtil.isInValidateTime(startTime, endTime)) {
										continue;
									}
								}

								String froleid = rs.getString("froleid");
								set.add(froleid);
							}

							return set;
						}
					}
				});
			} else {
				return new HashSet(1);
			}
		}
	}

}
