package kd.bos.permission.cache.helper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.model.permbase.PermItem;
import kd.bos.permission.cache.util.DateUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.perm.ComRole;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class PermRoleHelper {

	/**
	 * Builds one query on t_perm_userrole from the param map and fills only the collections that
	 * belong to queryType. Each optional key adds a join or a condition only when it is non-null.
	 */
	private static Map<String, Object> getUserCommRoleInfoMap(Map<String, Object> param) {
		// 创建结果映射
		Map<String, Object> resultMap = new HashMap<>(8);

		// 初始化roleIdSet为null
		Set<String> roleIdSet = null;
		// 初始化allDimIdSet为null
		Set<Long> allDimIdSet = null;
		// 初始化includesubDimIdSet为null
		Set<Long> includesubDimIdSet = null;
		// 初始化dimIdIncludesubMap为null
		Map<Long, Boolean> dimIdIncludesubMap = null;
		// 初始化userIdSet为null，用于存储用户角色用户中的ID
		Set<Long> userIdSet = null;
		// 初始化roleUserIdSetMap为null，用于存储用户角色用户中的ID及其对应的角色ID
		Map<String, Set<Long>> roleUserIdSetMap = null;
		// 初始化permItemIdSet为null，用于存储permItemId的集合
		Set<String> permItemIdSet = null;
		// 初始化roleDimIncludeSubMap为null，用于存储用户角色用户中的角色ID及其对应的维度ID
		Map<String, Map<Long, Boolean>> roleDimIncludeSubMap = null;

		// 从param中获取queryType，用于确定查询类型
		String queryType = (String) param.get("queryType");
		// This query type is handled entirely by getUsrPermLevelHashMap and builds no SQL here.
		if ("getPermLevelHash".equals(queryType)) {
			return getUsrPermLevelHashMap(param);
		} else if ("getRoleIdSet".equals(queryType)) {
			resultMap.put("roleIdSet", new HashSet<>(8));
			roleIdSet = (Set<String>) resultMap.get("roleIdSet");
		} else if ("getDimIncludeSubInfo".equals(queryType)) {
			resultMap.put("allDimIdSet", new HashSet<>(8));
			resultMap.put("includesubDimIdSet", new HashSet<>(8));
			resultMap.put("dimIdIncludesubMap", new HashMap<>(8));
			allDimIdSet = (Set<Long>) resultMap.get("allDimIdSet");
			includesubDimIdSet = (Set<Long>) resultMap.get("includesubDimIdSet");
			dimIdIncludesubMap = (Map<Long, Boolean>) resultMap.get("dimIdIncludesubMap");
		} else if ("getUserIdSet".equals(queryType)) {
			resultMap.put("userIdSet", new HashSet<>(8));
			userIdSet = (Set<Long>) resultMap.get("userIdSet");
			resultMap.put("roleUserIdSetMap", new HashMap<>(8));
			roleUserIdSetMap = (Map<String, Set<Long>>) resultMap.get("roleUserIdSetMap");
		} else if ("getPermItemIdSet".equals(queryType)) {
			resultMap.put("permItemIdSet", new HashSet<>(8));
			permItemIdSet = (Set<String>) resultMap.get("permItemIdSet");
		} else if ("getRoleDimIncludeSubMap".equals(queryType)) {
			resultMap.put("roleDimIncludeSubMap", new HashMap<>(8));
			roleDimIncludeSubMap = (Map<String, Map<Long, Boolean>>) resultMap.get("roleDimIncludeSubMap");
		}

		// 初始化参数列表，用于存储SQL查询参数
		List<Object> paramList = new ArrayList<>(8);
		StringBuilder sb = new StringBuilder();
		// 根据查询类型拼接SQL，构建查询语句
		if ("getRoleIdSet".equals(queryType)) {
			sb.append("select distinct ").append("a.froleid ");
		} else if ("getDimIncludeSubInfo".equals(queryType)) {
			sb.append("select distinct ").append("a.forgid, a.fisincludesuborg ");
		} else if ("getUserIdSet".equals(queryType)) {
			sb.append("select distinct ").append("a.froleid, a.fuserid ");
		} else if ("getPermItemIdSet".equals(queryType)) {
			sb.append("select distinct ").append("c.fpermitemid ");
		} else if ("getRoleDimIncludeSubMap".equals(queryType)) {
			sb.append("select distinct ").append("a.froleid, a.forgid, a.fisincludesuborg ");
		}

		// 从param中获取enableValidateTime，用于判断是否启用验证时间
		boolean enableValidateTime = (boolean) param.get("enableValidateTime");
		if (enableValidateTime) {
			sb.append(", a.fstarttime, a.fendtime ");
		}

		// 在SQL语句中添加用户角色表t_perm_userrole
		sb.append("from t_perm_userrole a ");

		// 在SQL语句中添加角色表t_perm_role
		Object selectTPermRole = param.get("selectTPermRole");
		// Conditions on alias b (roleNumberList, enable) only work when this join is requested.
		// The same holds for alias c with appId, entityNum, permItemId and the getPermItemIdSet
		// select, os with orgView, and sc with userEnable.
		if (null != selectTPermRole) {
			sb.append("inner join t_perm_role b on b.fid = a.froleid  ");
		}

		// 在SQL语句中添加角色权限详细表t_perm_rolepermdetial
		Object selectTPermRolePermDetail = param.get("selectTPermRolePermDetail");
		if (null != selectTPermRolePermDetail) {
			sb.append("inner join t_perm_rolepermdetial c on c.froleid = a.froleid  ");
		}

		// 在SQL语句中添加组织结构表t_org_structure
		Object selectTOrgStructure = param.get("selectTOrgStructure");
		if (null != selectTOrgStructure) {
			sb.append("inner join t_org_structure os on os.forgid = a.forgid ");
		}

		// 在SQL语句中添加安全用户表t_sec_user
		Object selectTSecUser = param.get("selectTSecUser");
		if (null != selectTSecUser) {
			sb.append("inner join t_sec_user sc on sc.fid = a.fuserid ");
		}

		// "1=1" lets every optional condition below start with " and" regardless of which ones are
		// present. Placeholders are appended in the same order as paramList, so the two must be
		// extended together.
		sb.append("where 1=1 ");

		// 在SQL语句中添加用户ID条件
		Object userId = param.get("userId");
		if (null != userId) {
			sb.append(" and a.fuserid = ? ");
			paramList.add(userId);
		}
		// 在SQL语句中添加角色ID列表条件（使用占位符绑定参数）
		Object roleIdList = param.get("roleIdList");
		if (null != roleIdList) {
			List<String> roleIds = ((List<Object>) roleIdList).stream().map(String::valueOf).collect(Collectors.toList());
			// An empty list adds no condition at all, so it does not restrict the roles. The same
			// applies to the role number, dimension and dimension type lists.
			if (null != roleIds && !roleIds.isEmpty()) {
				String roleIdsStr = roleIds.stream().map(roleId -> "?").collect(Collectors.joining(","));
				sb.append(" and a.froleid in (").append(roleIdsStr).append(")");
				paramList.addAll(roleIds);
			}
		}
		// 在SQL语句中添加角色编码条件（使用占位符绑定参数）
		Object roleNumberList = param.get("roleNumberList");
		if (null != roleNumberList) {
			List<String> roleNumbers = ((List<Object>) roleNumberList).stream().map(String::valueOf).collect(Collectors.toList());
			if (null != roleNumbers && !roleNumbers.isEmpty()) {
				String roleNumbersStr = roleNumbers.stream().map(roleNumber -> "?").collect(Collectors.joining(","));
				sb.append(" and b.fnumber in (").append(roleNumbersStr).append(")");
				paramList.addAll(roleNumbers);
			}
		}
		// 在SQL语句中添加维度ID列表条件（使用占位符绑定参数）
		List<Long> dimIdList = (List<Long>) param.get("dimIdList");
		if (null != dimIdList && !dimIdList.isEmpty()) {
			List<String> dimIds = dimIdList.stream().map(String::valueOf).collect(Collectors.toList());
			if (null != dimIds && !dimIds.isEmpty()) {
				String dimIdsStr = dimIds.stream().map(dimId -> "?").collect(Collectors.joining(","));
				sb.append(" and a.forgid in (").append(dimIdsStr).append(")");
				paramList.addAll(dimIds);
			}
		}
		// 在SQL语句中添加是否包含子维度条件
		Object includeSub = param.get("includeSub");
		if (null != includeSub) {
			sb.append(" and a.fisincludesuborg = ? ");
			paramList.add(includeSub);
		}
		// 在SQL语句中添加维度类型列表条件（使用占位符绑定参数）
		List<String> dimTypeList = (List<String>) param.get("dimTypeList");
		if (null != dimTypeList && !dimTypeList.isEmpty()) {
			String dimTypeStr = dimTypeList.stream().map(dimType -> "?").collect(Collectors.joining(","));
			sb.append(" and a.fdimtype in (").append(dimTypeStr).append(")");
			paramList.addAll(dimTypeList);
		}
		// 在SQL语句中添加应用ID条件
		Object appId = param.get("appId");
		if (null != appId) {
			sb.append(" and c.fbizappid = ? ");
			paramList.add(appId);
		}
		// 在SQL语句中添加实体编码条件
		Object entityNum = param.get("entityNum");
		if (null != entityNum) {
			sb.append(" and c.fentitytypeid = ? ");
			paramList.add(entityNum);
		}
		// 在SQL语句中添加权限项ID条件
		Object permItemId = param.get("permItemId");
		if (null != permItemId) {
			sb.append(" and c.fpermitemid = ? ");
			paramList.add(permItemId);
		}
		// 在SQL语句中添加组织视图条件
		Object orgView = param.get("orgView");
		if (null != orgView) {
			sb.append(" and os.fviewid = ? ");
			String[] suitableViewId = OrgHelper.getSuitableViewId(String.valueOf(orgView));
			// Only the second element of the returned array is bound, and it must parse as a long.
			paramList.add(Long.valueOf(suitableViewId[1]));
		}
		// 在SQL语句中添加启用条件
		Object enable = param.get("enable");
		if (null != enable) {
			sb.append(" and b.fenable = ? ");
			paramList.add(enable);
		}
		// 在SQL语句中添加用户启用条件
		Object userEnable = param.get("userEnable");
		if (null != userEnable) {
			sb.append(" and sc.fenable = ? ");
			paramList.add(userEnable);
		}

		// 定义一个final变量finalRoleIdSet，用于存储角色ID的集合
		Set<String> finalRoleIdSet = roleIdSet;
		// 定义一个final变量finalAllDimIdSet，用于存储所有相关的维度ID集合
		Set<Long> finalAllDimIdSet = allDimIdSet;
		// 定义一个final变量finalIncludesubDimIdSet，用于存储包含子维度的维度ID集合
		Set<Long> finalIncludesubDimIdSet = includesubDimIdSet;
		// 定义一个final变量finalDimIdIncludesubMap，用于存储维度ID与是否包含子维度的映射关系
		Map<Long, Boolean> finalDimIdIncludesubMap = dimIdIncludesubMap;
		// 定义一个final变量finalUserIdSet，用于存储用户ID集合
		Set<Long> finalUserIdSet = userIdSet;
		// 定义一个final变量finalRoleUserIdSetMap，用于存储角色与用户ID集合的映射关系
		Map<String, Set<Long>> finalRoleUserIdSetMap = roleUserIdSetMap;
		// 定义一个final变量finalPermItemIdSet，用于存储权限项ID集合
		Set<String> finalPermItemIdSet = permItemIdSet;
		// 定义一个final变量finalRoleDimIncludeSubMap，用于存储角色与维度ID及是否包含子维度的映射关系
		Map<String, Map<Long, Boolean>> finalRoleDimIncludeSubMap = roleDimIncludeSubMap;

		// The handler writes into the collections already stored in resultMap through the final
		// copies, because an anonymous class can capture only effectively final locals.
		DB.query(DBRoute.permission, sb.toString(), paramList.toArray(new Object[paramList.size()]), new ResultSetHandler<Void>() {

			@Override
			public Void handle(ResultSet rs) throws SQLException {
				while (rs.next()) {
					// 根据启用时间是否生效决定下一步操作
					if (enableValidateTime) {
						// 从数据库结果集中获取开始时间和结束时间的字符串
						String startTimeStr = rs.getString("fstarttime");
						String endTimeStr = rs.getString("fendtime");

						// 将开始时间字符串解析为Date对象，如果字符串为空则设为null
						Date startTime = StringUtils.isEmpty(startTimeStr) ? null : DateUtil.toDate(startTimeStr.substring(0, 19), "yyyy-MM-dd HH:mm:ss");

						// 将结束时间字符串解析为Date对象，如果字符串为空则设为null
						Date endTime = StringUtils.isEmpty(endTimeStr) ? null : DateUtil.toDate(endTimeStr.substring(0, 19), "yyyy-MM-dd HH:mm:ss");

						// 如果当前时间不在有效时间段内，则跳过该行
						if (!PermCommonUtil.isInValidateTime(startTime, endTime)) {
							// Rows outside their validity window are skipped before any result set
							// is touched. With validity checking on, a user or role can therefore
							// be missing from the result even though its row matched the SQL.
							continue;
						}
					}

					if ("getRoleIdSet".equals(queryType)) {
						finalRoleIdSet.add(rs.getString("froleid"));
					} else if ("getDimIncludeSubInfo".equals(queryType)) {
						Long dimId = rs.getLong("forgid");
						finalAllDimIdSet.add(dimId);
						String includeSubStr = rs.getString("fisincludesuborg");
						// An empty value or "0" means false, and any other value means true.
						includeSubStr = StringUtils.isEmpty(includeSubStr) || "0".equals(includeSubStr) ? "0" : "1";
						Boolean includeSub = !StringUtils.isEmpty(includeSubStr) && !"0".equals(includeSubStr) ? Boolean.TRUE : Boolean.FALSE;
						if (Boolean.TRUE.equals(includeSub)) {
							finalIncludesubDimIdSet.add(dimId);
						}

						// Once a dimension is marked as including sub-orgs, later rows never reset
						// it to false. A false row followed by a true row is overwritten, so the
						// map holds true if any valid row for that dimension includes subs.
						if (null != finalDimIdIncludesubMap.get(dimId) && Boolean.TRUE.equals(finalDimIdIncludesubMap.get(dimId))) {
							continue;
						}
						finalDimIdIncludesubMap.put(dimId, includeSub);
					} else if ("getUserIdSet".equals(queryType)) {
						String froleid = rs.getString("froleid");
						long fuserid = rs.getLong("fuserid");
						finalUserIdSet.add(fuserid);
						// A user holding the same role more than once is collected once per role,
						// because the values are sets.
						finalRoleUserIdSetMap.computeIfAbsent(froleid, k -> new HashSet<>(8)).add(fuserid);
					} else if ("getPermItemIdSet".equals(queryType)) {
						finalPermItemIdSet.add(rs.getString("fpermitemid"));
					} else if ("getRoleDimIncludeSubMap".equals(queryType)) {
						String froleid = rs.getString("froleid");
						Long dimId = rs.getLong("forgid");
						String includeSubStr = rs.getString("fisincludesuborg");
						includeSubStr = StringUtils.isEmpty(includeSubStr) || "0".equals(includeSubStr) ? "0" : "1";
						Boolean includeSub = !StringUtils.isEmpty(includeSubStr) && !"0".equals(includeSubStr) ? Boolean.TRUE : Boolean.FALSE;
						// Same merge rule per role: true always overwrites, and false is stored
						// only when the dimension has no entry yet. Rows (r1, 100, "0") then (r1,
						// 100, "1") give r1 -> {100=true}.
						if (Boolean.TRUE.equals(includeSub)) {
							finalRoleDimIncludeSubMap.computeIfAbsent(froleid, k -> new HashMap<>(8)).put(dimId, includeSub);
						} else {
							finalRoleDimIncludeSubMap.computeIfAbsent(froleid, k -> new HashMap<>(8)).putIfAbsent(dimId, includeSub);
						}
					}
				}
				return null;
			}
		});

		return resultMap;
	}

	/**
	 * Returns one PermItem per detail row of the role, in query order. Cloud, app, entity and
	 * permission item names stay null when the lookup maps have no entry for the row's keys.
	 */
	public static List<PermItem> getRolePlainPermItemList(String roleId, String pageId) {
		// 初始化itemList，用于存储处理后的PermItem列表
		List<PermItem> itemList = new ArrayList<>(1280);

		// 构建查询角色权限数据集的键
		String algoKeyPrefix = new StringBuilder().append(PermRoleHelper.class).append(".getPlainPermItemList.").toString();

		// 构建SQL查询语句，查询角色权限细节表的相关信息
 		String sql = "select fbizappid, fentitytypeid, fpermitemid, fentryid, fid from t_perm_rolepermdetial where froleid = ?";
		// 使用algoKeyPrefix和sql查询角色权限数据集
		try (DataSet rolePermDS = DB.queryDataSet(algoKeyPrefix + "rolePermDS", DBRoute.permission, sql, new Object[] { roleId })) {
			// 获取所有的云数据
			Map<String, DynamicObject> allCloudMap = AppHelper.getAllCloudMap();

			// 获取应用信息映射
			Map<String, Map<String, Object>> appInfoMap = AppHelper.getAppInfoMap(new HashMap<>(1));

			// 获取所有权限项信息映射
			Map<String, Map<String, String>> allPermItemInfoMap = PermItemHelper.getAllPermItemInfoMap();

			// 获取实体表单设计信息映射
			Map<String, Map<String, Object>> entDesignInfoWithNumKey = FormHelper.getEntDesignInfoWithNumKey(null);

			// A new PermItem is created for every row, so list entries never share an instance.
			PermItem item = null;
			while (rolePermDS.hasNext()) {
				// a.读数据
				Row row = rolePermDS.next();
				String appId = row.getString("fbizappid");
				String entNum = row.getString("fentitytypeid");
				String permItemId = row.getString("fpermitemid");
				String rolepermId = row.getString("fid");
				String rolepermDetailId = row.getString("fentryid");

				// b.数据组装
				item = new PermItem();

				// 设置云信息
				DynamicObject cloudObj = allCloudMap.get(appId);
				if (null != cloudObj) {
					item.setCloudId(cloudObj.getString("bizcloud.id"));
					item.setCloudNumber(cloudObj.getString("bizcloud.number"));
					item.setCloudName(cloudObj.getString("bizcloud.name"));
				}

				// 设置应用ID
				item.setAppId(appId);

				// 根据应用ID从应用信息映射中获取详细信息
				Map<String, Object> appMap = appInfoMap.get(appId);
				if (null != appMap && !appMap.isEmpty()) {
					item.setAppNumber((String) appMap.get("number"));
					item.setAppName((String) appMap.get("name"));
				}

				// 设置实体编号
				item.setEntityNumber(entNum);

				// 根据实体编号从实体设计信息映射中获取详细信息
				Map<String, Object> entMap = entDesignInfoWithNumKey.get(entNum);
				if (null != entMap && !entMap.isEmpty()) {
					item.setEntityId((String) entMap.get("id"));
					item.setEntityName((String) entMap.get("name"));
				}

				// 设置权限项ID
				item.setPermItemId(permItemId);

				// 根据权限项ID从所有权限项信息映射中获取详细信息
				Map<String, String> permItemInfo = allPermItemInfoMap.get(permItemId);
				if (null != permItemInfo && !permItemInfo.isEmpty()) {
					item.setPermItemNumber(permItemInfo.get("number"));
					item.setPermItemName(permItemInfo.get("name"));
				}

				item.setRolepermId(rolepermId);
				item.setRolepermDetailId(rolepermDetailId);

				// 将组装好的PermItem添加到itemList中
				itemList.add(item);
			}
		}
		// 函数返回处理后的PermItem列表
		return itemList;
	}

	/**
	 * Numbers and names are not treated as unique, so each maps to the set of all role ids that
	 * carry it. No filter is applied, so every role is read.
	 */
	public static Map<String, Object> getAllRoleNumOrNameIdSetMap() {
		// 初始化结果集合
		Map<String, Object> resultMap = new HashMap<>(8);

		// 初始化角色代码到ID集合的映射
		Map<String, Set<String>> roleNumberIdSetMap = new HashMap<>(8);

		// 初始化角色名称到ID集合的映射
		Map<String, Set<String>> roleNameIdSetMap = new HashMap<>(8);

		// 将角色代码到ID集合的映射添加到结果集合中
		resultMap.put("roleNumberIdSetMap", roleNumberIdSetMap);

		// 将角色名称到ID集合的映射添加到结果集合中
		resultMap.put("roleNameIdSetMap", roleNameIdSetMap);

		// 查询角色信息数据集
		try (DataSet ds = QueryServiceHelper.queryDataSet("PermRoleHelper.getAllRoleNumOrNameIdSetMap", "perm_role", "id, number, name", null, "")) {
			while (ds.hasNext()) {
				Row row = ds.next();
				String id = row.getString("id");
				String number = row.getString("number");
				String name = row.getString("name");
				roleNumberIdSetMap.computeIfAbsent(number, k -> new HashSet<>()).add(id);
				roleNameIdSetMap.computeIfAbsent(name, k -> new HashSet<>()).add(id);
			}
		}

		return resultMap;
	}

	/**
	 * The filter applies only for keyType "id", "number" or "name" with a non-empty set. A null or
	 * empty set queries every role. Any other keyType still runs the query but leaves the map
	 * empty, because no branch below adds to it.
	 */
	public static Map<String, Set<ComRole>> getRoleIdOrNumOrNameComRoleMap(Set<String> idOrNumberOrNameSet, String keyType) {
		// 初始化map，用于存储查询结果，键为字符串，值为Set<ComRole>集合
		Map<String, Set<ComRole>> map = new HashMap<>(8);

		// 初始化列表qFilterList，用于存储过滤条件
		List<QFilter> qFilterList = new ArrayList<>(10);

		// 如果idOrNumberOrNameSet非空且不为空集合，并且keyType为"id"，则添加id过滤条件
		if (null != idOrNumberOrNameSet && !idOrNumberOrNameSet.isEmpty() && Objects.equals("id", keyType)) {
			qFilterList.add(new QFilter("id", "in", idOrNumberOrNameSet));
		}

		// 如果idOrNumberOrNameSet非空且不为空集合，并且keyType为"number"，则添加number过滤条件
		if (null != idOrNumberOrNameSet && !idOrNumberOrNameSet.isEmpty() && Objects.equals("number", keyType)) {
			qFilterList.add(new QFilter("number", "in", idOrNumberOrNameSet));
		}

		// 如果idOrNumberOrNameSet非空且不为空集合，并且keyType为"name"，则添加name过滤条件
		if (null != idOrNumberOrNameSet && !idOrNumberOrNameSet.isEmpty() && Objects.equals("name", keyType)) {
			qFilterList.add(new QFilter("name", "in", idOrNumberOrNameSet));
		}

		try (DataSet ds = QueryServiceHelper.queryDataSet("PermRoleHelper.getRoleIdOrNumOrNameComRoleMap", "perm_role", "id, number, name", qFilterList.toArray(new QFilter[qFilterList.size()]), "")) {
			ComRole one = null;
			while (ds.hasNext()) {
				Row row = ds.next();
				one = new ComRole();
				String id = row.getString("id");
				String number = row.getString("number");
				String name = row.getString("name");
				one.setId(id);
				one.setNumber(number);
				one.setName(name);
				if (Objects.equals("id", keyType)) {
					map.computeIfAbsent(id, k -> new HashSet<>()).add(one);
				}
				// Several roles can share a name or number, which is why each key maps to a set.
				if (Objects.equals("name", keyType)) {
					map.computeIfAbsent(name, k -> new HashSet<>()).add(one);
				} else if (Objects.equals("number", keyType)) {
					map.computeIfAbsent(number, k -> new HashSet<>()).add(one);
				}
			}
		}

		return map;
	}

	/**
	 * Returns four maps keyed as documented on their fields, always present even when empty. A
	 * null or empty roleIdSet returns them without querying.
	 */
	public static Map<String, Object> queryRolePermMap(Set<String> roleIdSet) {
		Map<String, Object> map = new HashMap<>(8);

		// 角色ID与角色权限ID的映射
		Map<String, Set<String>> roleRolePermFidMap = new HashMap<>(8);

		// 该Map存储了角色ID、应用ID、实体编码和权限项ID与对应的分录ID的映射关系
		Map<String, Set<String>> roleRolePermDetailFentryidMap = new HashMap<>(8);

		// 该Map存储了角色ID与权限的映射关系，其中权限包含应用ID、实体编码、权限项ID和分录ID
		Map<String, Set<String>> roleIdFuncPermMap = new HashMap<>(8);

		// 角色ID与角色权限分录ID的映射
		Map<String, Set<String>> roleIdFentryIdMap = new HashMap<>(8);

		map.put("roleRolePermFidMap", roleRolePermFidMap);
		map.put("roleRolePermDetailFentryidMap", roleRolePermDetailFentryidMap);
		map.put("roleIdFuncPermMap", roleIdFuncPermMap);
		map.put("roleIdFentryIdMap", roleIdFentryIdMap);

		if (null == roleIdSet || roleIdSet.isEmpty()) {
			return map;
		}
		// 每个角色ID对应一个占位符
		String roleIdStr = roleIdSet.stream().map(roleId -> "?").collect(Collectors.joining(","));
		StringBuilder sb = new StringBuilder();
		// rolepermid and bfid both read b.fid, so roleRolePermFidMap holds the same ids as the fid
		// column.
		sb.append("select b.fid rolepermid, a.fid afroleid, ");
		sb.append(" b.fid bfid, b.fentryid bfentryid, b.fpermitemid bfpermitemid, b.fentitytypeid bfentitytypeid, b.fbizappid bfbizappid, b.froleid bfroleid ");
		sb.append(" from t_perm_role a ");
		// With the left join, a role with no detail rows still yields one row whose b columns are
		// null. That role gets keys in every map, with null or "null"-joined values.
		sb.append(" left join t_perm_rolepermdetial b on a.fid = b.froleid ");
		sb.append(" where a.fid in (").append(roleIdStr).append(") ");
		// roleIdSet.toArray() supplies one value per placeholder, in the set's iteration order.
		DB.query(DBRoute.base, sb.toString(), roleIdSet.toArray(), new ResultSetHandler<Void>() {

			@Override
			public Void handle(ResultSet rs) throws Exception {
				while (rs.next()) {
					String afroleid = rs.getString("afroleid");
					String bfbizappid = rs.getString("bfbizappid");
					String bfentitytypeid = rs.getString("bfentitytypeid");
					String bfpermitemid = rs.getString("bfpermitemid");
					String bfentryid = rs.getString("bfentryid");
					String rolepermid = rs.getString("rolepermid");
					roleRolePermFidMap.computeIfAbsent(afroleid, k -> new HashSet<>(8)).add(rolepermid);
					// The key joins role, app, entity and permission item with "|", for example
					// "r1|app1|bill|item1". The value is the set of entry ids for that
					// combination.
					roleRolePermDetailFentryidMap.computeIfAbsent(afroleid + "|" + bfbizappid + "|" + bfentitytypeid + "|" + bfpermitemid, k -> new HashSet<>(8)).add(bfentryid);
					// Each element joins app, entity, permission item and entry id with "|", for
					// example "app1|bill|item1|e1".
					roleIdFuncPermMap.computeIfAbsent(afroleid, k -> new HashSet<>(8)).add(bfbizappid + "|" + bfentitytypeid + "|" + bfpermitemid + "|" + bfentryid);
					roleIdFentryIdMap.computeIfAbsent(afroleid, k -> new HashSet<>(8)).add(bfentryid);
				}
				return null;
			}
		});

		return map;
	}

}
