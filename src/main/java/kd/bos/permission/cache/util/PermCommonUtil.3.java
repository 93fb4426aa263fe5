package kd.bos.permission.cache.util;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.cache.UserBizRoleCache;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * 一些公共方法。
 */
public class PermCommonUtil {

	/**
	 * 获取当前用户没有组织（所有）特征实体点的字段的权限。
	 * 注意返回结果仅用于数据包过滤相关的界面显示，无实际意义。
	 * 避免调用方拿到此权限以其他方式使用（比如真正的界面显示/数据包含过滤）
	 * *** 无组织模型(字段特征)用这个 ***
	 *
	 * @param userId              人员ID
	 * @param pAppId              应用ID
	 * @param formNumEntityNumMap 表单编码与实体编码的对应关系
	 * @return map<应用id,map<实体编码,权限项集合>>
	 */
	@SdkInternal
	public static Map<String, Map<String, Set<String>>> getUserPermWithNoOrg(Long userId, String pAppId, Map<String, String> formNumEntityNumMap) {
		//应用下用户有权限的实体以及对应的权限点
		Map<String, Map<String, Set<String>>> appEntityPermMap = new HashMap<>(16);
		Map<String, Object> entityNumDsAndSqlInEntNumMap = getEntityNumDsAndSqlInEntNumMap(formNumEntityNumMap);
		String sqlIn_EntNum = (String) entityNumDsAndSqlInEntNumMap.get("sqlIn_EntNum");

		//判断是否启用单一业务角色
		boolean enableSingleBizRole = isEnableSingleBizRole();
		// With single business role enabled, only that path's result is returned and the role and
		// disabled-function tables below are not read.
		if (enableSingleBizRole) {
			return getUserPermWithNoOrgBySingleBizRole(userId, pAppId, sqlIn_EntNum);
		}
		DataSet entityNumDs = (DataSet) entityNumDsAndSqlInEntNumMap.get("entityNumDs");
		Map<String, Object> appEntRelDS2_3Map;
		// entityNumDs is only needed to build the app-entity datasets, so it is closed right after
		// that call.
		try(DataSet entityNumDs2 = entityNumDs) {
			appEntRelDS2_3Map = getAppEntRelDS2_3Map(sqlIn_EntNum, pAppId, appEntityPermMap, userId, entityNumDs2);
		}

		//配置在应用下的实体，应用权限过滤时需关联这个集合过滤
		DataSet appEntRelDS2 = (null == appEntRelDS2_3Map.get("appEntRelDS2") ? null : (DataSet) appEntRelDS2_3Map.get("appEntRelDS2"));
		// try-with-resources does not close a null resource, so a null appEntRelDS2 or
		// appEntRelDS3 is allowed here.
		try(DataSet userRoleDs = appEntRelDS2){

			//配置在应用下的实体，应用权限过滤时需关联这个集合过滤
			DataSet appEntRelDS3 = (null == appEntRelDS2_3Map.get("appEntRelDS3") ? null : (DataSet) appEntRelDS2_3Map.get("appEntRelDS3"));
			try(DataSet disfunDs = appEntRelDS3) {

				//1. 获取用户有权限的创建 编辑 查看的单据列表
				fullAppEntityPermMapByRoleAuth(userId, pAppId, appEntityPermMap, sqlIn_EntNum, userRoleDs);

				//2. 获取禁用功能表的单据列表 - 去掉用户有权限的创建 编辑 查看的单据列表中禁用的单据
				fullAppEntityPermMapByDisFuncPerm(userId, pAppId, appEntityPermMap, sqlIn_EntNum, disfunDs);

				// Returning inside the nested try closes both joined datasets once the map is
				// complete.
				return appEntityPermMap;
			}
		}
	}

	/**
	 * 获取用户禁用功能权限。
	 */
	@SdkInternal
	private static void fullAppEntityPermMapByDisFuncPerm(Long userId, String pAppId, Map<String, Map<String, Set<String>>> appEntityPermMap, String sqlIn_EntNum,
			DataSet appEntRelDS3) {
		StringBuilder sbDisfuncPermSql = new StringBuilder()
				.append("SELECT distinct dfp.fbizappid dfp_appid, dfp.fentitytypeid dfp_entnum, dfp.fpermitemid dfp_permitemid")
				.append(" FROM t_perm_disfunperm dfp ").append(" WHERE dfp.fuserid = ? ");
		if(StringUtils.isNotEmpty(sqlIn_EntNum)) {
			sbDisfuncPermSql.append(" and dfp.fentitytypeid in ").append(sqlIn_EntNum);
		}

		DataSet disfuncPermDS = getDisfuncPermDS(userId, pAppId, appEntRelDS3, sbDisfuncPermSql);
		try(DataSet disfuncPermDs1 = disfuncPermDS) {
			while (disfuncPermDs1.hasNext()) {
				Row row = disfuncPermDs1.next();
				String appId = row.getString("dfp_appid");
				String entityNum = row.getString("dfp_entnum");
				String permItemId = row.getString("dfp_permitemid");

				// Disabled items for an app or entity with no granted items have nothing to
				// remove.
				Map<String, Set<String>> formPermMap = appEntityPermMap.get(appId);
				if (formPermMap == null) { //如果没有,直接下一条循环
					continue;
				}
				Set<String> valueSet = formPermMap.get(entityNum);
				// Emptied sets and app maps are dropped, so callers never see an entity or app
				// with no permission items.
				if (valueSet != null) {
					valueSet.remove(permItemId);
					if (valueSet.size() == 0) {
						formPermMap.remove(entityNum);
					}
				}
				if (formPermMap.size() == 0) {
					appEntityPermMap.remove(appId);
				}
			}
		}
	}

	@SdkInternal
	private static DataSet getDisfuncPermDS(Long userId, String pAppId, DataSet appEntRelDS3, StringBuilder sbDisfuncPermSql) {
		DataSet disfuncPermDS = DB.queryDataSet("PermCommonUtil.fullAppEntityPermMapByDisFuncPerm_getDisfuncPermDS", DBRoute.permission,
				sbDisfuncPermSql.toString(), new Object[] { userId });
		// The join only runs when an app id is given and the app's entity set was built. Otherwise
		// the raw query result is used.
		if (StringUtils.isNotEmpty(pAppId) && null != appEntRelDS3) {
			disfuncPermDS = disfuncPermDS.join(appEntRelDS3, JoinType.LEFT).on("dfp_entnum", "ent_num")
					.select(new String[] { "dfp_appid", "dfp_entnum", "dfp_permitemid" }, new String[] { "ent_id", "ent_num" })
					.finish();
		}
		return disfuncPermDS;
	}

	@SdkInternal
	private static void fullAppEntityPermMapByRoleAuth(Long userId, String pAppId, Map<String, Map<String, Set<String>>> appEntityPermMap, String sqlIn_EntNum,
			DataSet appEntRelDS2) {
		String sqlPart = "";
		boolean enableValidateTime = isEnableValidateTime();
		if (enableValidateTime) {
			// A role assignment counts when now lies within its start and end time. A null bound
			// is open on that side, and both null means it never expires.
			sqlPart = " and (now() between ur.fstarttime and ur.fendtime or (ur.fstarttime is null and  ur.fendtime is null) or " +
					" (now() >= ur.fstarttime and ur.fendtime is null) or (ur.fstarttime is null and now() <=  ur.fendtime ))";
		}
		//1.1 权限项
		StringBuilder sbUserRoleSql = new StringBuilder()
				.append("SELECT distinct rpd.fbizappid rpd_appid, rpd.fentitytypeid rpd_entnum, rpd.fpermitemid rpd_permitemid")
				.append(" FROM t_perm_rolepermdetial rpd ").append(" INNER JOIN (")
				.append("   SELECT DISTINCT ur.froleid FROM T_PERM_USERROLE ur ")
				.append("     INNER JOIN T_PERM_ROLE r ON r.fid = ur.FROLEID ")
				.append("   WHERE ur.fuserid = ? AND r.fenable = '1' ").append(sqlPart)
				.append(" ) urr on (urr.froleid = rpd.froleid) ")
				.append(" INNER JOIN t_perm_role r ON r.fid = urr.froleid ").append(" WHERE r.fenable = '1' ");

		// An empty sqlIn_EntNum adds no entity filter, so every entity the user has rights on is
		// returned. sqlIn_EntNum is appended as a ready-made IN list such as ('a','b').
		if(StringUtils.isNotEmpty(sqlIn_EntNum)) {
			sbUserRoleSql.append(" and rpd.fentitytypeid in ").append(sqlIn_EntNum);
		}
		DataSet userRolePermDS = getUserRolePermDS(userId, pAppId, appEntRelDS2, sbUserRoleSql);

		try(DataSet userRolePermDS2 = userRolePermDS) {
			while (userRolePermDS2.hasNext()){
				while (userRolePermDS2.hasNext()) {
					Row row = userRolePermDS2.next();
					String appId = row.getString("rpd_appid"); //当岗位配置在应用下的实体时，可以获取到实际应用id
					String entityNum = row.getString("rpd_entnum");
					String permItemId = row.getString("rpd_permitemid");
					// Rows with an empty app id, entity number or permission item are skipped, so
					// no blank keys enter the map.
					if (!StringUtils.isEmpty(appId) && !StringUtils.isEmpty(entityNum) && !StringUtils.isEmpty(permItemId)) {
						appEntityPermMap.computeIfAbsent(appId, k -> new HashMap<>(16))
								.computeIfAbsent(entityNum, k -> new HashSet<>()).add(permItemId);
					}
				}
			}
		}

	}
	@SdkInternal
	private static DataSet getUserRolePermDS(Long userId, String pAppId, DataSet appEntRelDS2, StringBuilder sbUserRoleSql) {
		DataSet userRolePermDS = DB.queryDataSet("PermCommonUtil.fullAppEntityPermMap", DBRoute.permission,
				sbUserRoleSql.toString(), new Object[] { userId });
		if (StringUtils.isNotEmpty(pAppId) && null != appEntRelDS2) {
			userRolePermDS = userRolePermDS.join(appEntRelDS2, JoinType.LEFT).on("rpd_entnum", "ent_num")
					.select(new String[] { "rpd_appid", "rpd_entnum", "rpd_permitemid" }, new String[] { "ent_id", "ent_num" })
					.finish();
		}
		return userRolePermDS;
	}

	@SdkInternal
	private static Map<String, Object> getAppEntRelDS2_3MapSingleBizRole(String pAppId, String bizRoleId, String sqlIn_EntNum, Map<String, Map<String, Set<String>>> appEntityPermMap){
		// Both keys start as null, so when pAppId is empty the caller's lookups return null and
		// its try-with-resources blocks skip closing.
		Map<String, Object> map = new HashMap<>(2);
		map.put("appEntRelDS2", null);
		map.put("appEntRelDS3", null);
		DataSet bizRolePermDS = getBizRolePermDS(pAppId, bizRoleId, sqlIn_EntNum, map);
		try(DataSet bizRolePermDS2 = bizRolePermDS){
			//1.1
			while (bizRolePermDS2.hasNext()) {
				Row row = bizRolePermDS2.next();
				String appId = row.getString("brp_appid"); //当岗位配置在应用下的实体时，可以获取到实际应用id
				String entNum = row.getString("brp_entnum");
				String permItemId = row.getString("brp_permitemid");
				// Rows here are added without the empty-value check used in the role path.
				appEntityPermMap.computeIfAbsent(appId, k -> new HashMap<>(16))
						.computeIfAbsent(entNum, k -> new HashSet<>()).add(permItemId);
			}
		}
		return map;
	}
	@SdkInternal
	private static DataSet getBizRolePermDS(String pAppId, String bizRoleId, String sqlIn_EntNum, Map<String, Object> map) {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT a.fbizappid brp_appid, a.fentitytypeid brp_entnum, a.fpermitemid brp_permitemid FROM t_perm_bizroleperm a ");
		sql.append(" WHERE a.fid = ? ");
		if(StringUtils.isNotEmpty(sqlIn_EntNum)) {
			sql.append(" AND a.fentitytypeid in ").append(sqlIn_EntNum);
		}
		DataSet bizRolePermDS = DB.queryDataSet("PermCommonUtil.getAppEntRelDS2_3MapSingleBizRole", DBRoute.permission,
				sql.toString(), new Object[] { Long.valueOf(bizRoleId) });
		try(DataSet ds = bizRolePermDS){
			if (StringUtils.isNotEmpty(pAppId)) {
				DataSet appEntRelDS1 = queryAppEntNums(pAppId);
				try(DataSet appEntNumsDS = appEntRelDS1){
					//复制1个赋值给 appEntRelDS2
					//复制1个赋值给 appEntRelDS3
					map.put("appEntRelDS2", appEntNumsDS.copy());
					map.put("appEntRelDS3", appEntNumsDS.copy());
					return bizRolePermDS.join(appEntNumsDS, JoinType.LEFT).on("brp_entnum", "ent_num")
							.select(new String[] { "brp_appid", "brp_entnum", "brp_permitemid" }, new String[] { "ent_id", "ent_num" })
							.finish();
				}
			}
			return ds;
		}
	}

	/**
	 * 启用单一业务角色
	 */
	@SdkInternal
	public static Map<String, Map<String, Set<String>>> getUserPermWithNoOrgBySingleBizRole(Long userId, String pAppId, String sqlIn_EntNum) {
		//应用下用户有权限的实体以及对应的权限点
		Map<String, Map<String, Set<String>>> appEntityPermMap = new HashMap<>(16);

		//获取当前用户的业务角色的id
		String bizRoleId = UserBizRoleCache.getSelBizRole(userId);
		// A user with no selected business role gets an empty map and no queries run.
		if (StringUtils.isEmpty(bizRoleId)) {
			return appEntityPermMap;
		}
		// Filling the map runs in three steps: this call adds the business role's own permission
		// items, 2.1 adds items from its linked common roles, and 2.2 removes disabled items.
		// Removal must run last, or items added afterwards would survive.
		Map<String, Object> appEntRelDS2_3Map = getAppEntRelDS2_3MapSingleBizRole(pAppId, bizRoleId, sqlIn_EntNum, appEntityPermMap);

		//配置在应用下的实体，应用权限过滤时需关联这个集合过滤
		DataSet appEntRelDS2 = (null == appEntRelDS2_3Map.get("appEntRelDS2") ? null : (DataSet) appEntRelDS2_3Map.get("appEntRelDS2"));
		try(DataSet bizRoleComRolePermDS = appEntRelDS2){

			//配置在应用下的实体，应用权限过滤时需关联这个集合过滤
			DataSet appEntRelDS3 = (null == appEntRelDS2_3Map.get("appEntRelDS3") ? null : (DataSet) appEntRelDS2_3Map.get("appEntRelDS3"));
			try(DataSet disfunDs = appEntRelDS3){

				//2.1      业务角色 计算权限，业务角色对应普通角色的权限点明细 过滤 普通角色对应实体权限 
				fullAppEntityPermMapByRoleInSingleBizRole(pAppId, sqlIn_EntNum, appEntityPermMap, bizRoleId, bizRoleComRolePermDS);
				//2.2 业务角色禁用功能权限
				fullAppEntityPermMapByDisFuncPermInSingleBizRole(pAppId, sqlIn_EntNum, appEntityPermMap, bizRoleId, disfunDs);

				return appEntityPermMap;
			}
		}
	}

	/**
	 * 2.2 业务角色禁用功能权限，从已有权限中去掉禁用的权限项
	 */
	private static void fullAppEntityPermMapByDisFuncPermInSingleBizRole(String pAppId, String sqlIn_EntNum, Map<String, Map<String, Set<String>>> appEntityPermMap,
			String bizRoleId, DataSet disfunDs) {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT a.fbizappid dfp_appid, a.fentitytypeid dfp_entnum, a.fpermitemid dfp_permitemid ").append(" FROM t_perm_bizroledisperm a ").append(" WHERE a.fid = ? ");
		if(StringUtils.isNotEmpty(sqlIn_EntNum)) {
			sql.append(" AND a.fentitytypeid in ").append(sqlIn_EntNum);
		}
		DataSet disfuncPermDS = getDisfuncPermDSInSingleBizRole(pAppId, bizRoleId, disfunDs, sql);
		try(DataSet disfuncPermDs1 = disfuncPermDS){
			while (disfuncPermDs1.hasNext()) {
				Row row = disfuncPermDs1.next();
				String appId = row.getString("dfp_appid");
				String entNum = row.getString("dfp_entnum");
				String permItemId = row.getString("dfp_permitemid");

				Map<String, Set<String>> formPermMap = appEntityPermMap.get(appId);
				if (formPermMap == null) { //如果没有,直接下一条循环
					continue;
				}
				Set<String> valueSet = formPermMap.get(entNum);
				if (valueSet != null) {
					valueSet.remove(permItemId);
					if (valueSet.size() == 0) {
						formPermMap.remove(entNum);
					}
				}
				if (formPermMap.size() == 0) {
					appEntityPermMap.remove(appId);
				}
			}
		}
	}
	private static DataSet getDisfuncPermDSInSingleBizRole(String pAppId, String bizRoleId, DataSet disfunDs, StringBuilder sql) {
		DataSet disfuncPermDS = DB.queryDataSet("PermCommonUtil.fullAppEntityPermMapByDisFuncPermInSingleBizRole", DBRoute.permission,
				sql.toString(), new Object[] { Long.valueOf(bizRoleId) });
		// No null check is needed here: getBizRolePermDS puts two copies into the map whenever
		// pAppId is non-empty, so disfunDs is set on every path that reaches this join.
		if (StringUtils.isNotEmpty(pAppId)) {
			disfuncPermDS = disfuncPermDS.join(disfunDs, JoinType.LEFT).on("dfp_entnum", "ent_num")
					.select(new String[] { "dfp_appid", "dfp_entnum", "dfp_permitemid" }, new String[] { "ent_id", "ent_num" })
					.finish();
		}
		return disfuncPermDS;
	}

	/**
	 * 2.1 业务角色 计算权限，业务角色对应普通角色的权限点明细 过滤 普通角色对应实体权限
	 */
	private static void fullAppEntityPermMapByRoleInSingleBizRole(String pAppId, String sqlIn_EntNum, Map<String, Map<String, Set<String>>> appEntityPermMap,
			String bizRoleId, DataSet bizRoleComRolePermDS) {
		StringBuilder sql = new StringBuilder();
		sql.append("select distinct d.fbizappid brcr_appid, d.fentitytypeid brcr_entnum, d.fpermitemid brcr_permitemid ")
				.append("from t_perm_bizrolecomrole a ").append("join t_perm_role b on a.froleid=b.fid ")
				.append("join t_perm_rolepermdetial d on b.fid=d.froleid ").append("where a.fid = ? ").append("and b.fenable = '1' ");
		if(StringUtils.isNotEmpty(sqlIn_EntNum)) {
			sql.append(" AND d.fentitytypeid in ").append(sqlIn_EntNum);
		}
		DataSet ds = getBizRoleComRolePermDSInSingleBizRole(pAppId, bizRoleId, bizRoleComRolePermDS, sql);
		try(DataSet ds2 = ds) {
			while (ds2.hasNext()) {
				Row row = ds2.next();
				String appId = row.getString("brcr_appid");
				String entNum = row.getString("brcr_entnum");
				String permItemId = row.getString("brcr_permitemid");
				appEntityPermMap.computeIfAbsent(appId, k -> new HashMap<>(16))
						.computeIfAbsent(entNum, k -> new HashSet<>()).add(permItemId);
			}
		}
	}
	private static DataSet getBizRoleComRolePermDSInSingleBizRole(String pAppId, String bizRoleId, DataSet bizRoleComRolePermDS, StringBuilder sql) {
		DataSet ds = DB.queryDataSet("PermCommonUtil.getBizRoleComRolePermDSInSingleBizRole", DBRoute.permission,
				sql.toString(), new Object[] { Long.valueOf(bizRoleId) });
		// Same rule as above: bizRoleComRolePermDS is non-null whenever pAppId is non-empty,
		// because getBizRolePermDS stored the copies under the same condition.
		if (StringUtils.isNotEmpty(pAppId)) {
			ds = ds.join(bizRoleComRolePermDS, JoinType.LEFT).on("brcr_entnum", "ent_num")
					.select(new String[] { "brcr_appid", "brcr_entnum", "brcr_permitemid" },
							new String[] { "ent_id", "ent_num" })
					.finish();
		}
		return ds;
	}

	private static DataSet queryAppEntNums(String pAppId) {
		StringBuilder sbAppEntRelSql = new StringBuilder()
				.append("SELECT ent.fid ent_id, ent.fnumber ent_num from t_meta_entitydesign ent ")
				.append(" INNER JOIN t_meta_bizunitrelform burf ON burf.fformid = ent.fid ")
				.append(" WHERE burf.fbizappid = ? ");
		// Entity-to-app relations are read through the metadata route, while all permission tables
		// use DBRoute.permission.
		return DB.queryDataSet(PermCommonUtil.class.getName() + ".queryAppEntNums", DBRoute.meta, sbAppEntRelSql.toString(), new Object[] { pAppId });
	}

	@SdkInternal
	public static String getDimTypeByEntityNum(String entityNum) {
		return getDimTypeByEntityNum(entityNum, false);
	}

}
