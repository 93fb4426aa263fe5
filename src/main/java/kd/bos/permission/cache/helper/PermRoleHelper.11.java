package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.model.perm.UserDimFieldPerm;
import kd.bos.permission.model.perm.req.field.GetUserDimFieldPermReq;
import kd.bos.permission.model.perm.resp.field.GetUserDimFieldPermResp;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class PermRoleHelper{
    private static Log logger = LogFactory.getLog(PermRoleHelper.class);

	/* 个人角色的字段权限(按字段名) */
	private static GetUserDimFieldPermResp userComRoleFieldFps(GetUserDimFieldPermReq req){

		List<Object> paramList = new ArrayList<>(4);
		StringBuilder sb = new StringBuilder();

		sb.append("select a.fuserid, d.fappid, d.fentnum, a.fdimtype, a.forgid fdimid, a.fisincludesuborg fincludesub, f.ffieldname, f.fcontrolmode");
		sb.append(" from t_perm_userrole a ");
		sb.append(" inner join t_perm_rolefieldscheme d on d.froleid = a.froleid");
		sb.append(" inner join t_perm_fieldscheme e on e.fid = d.ffieldpermschemeid");
		// Detail rows share the scheme's fid, so each scheme yields one row per field name it
		// lists.
		sb.append(" inner join t_perm_fieldschemed f on f.fid = e.fid");
		// 只取已启用的角色
		sb.append(" inner join t_perm_role kk on kk.fid = a.froleid and kk.fenable='1' ");
		// The two placeholders here are bound by the first two entries of paramList. Any later ?
		// must be added after them, in the order it appears.
		sb.append(" where e.ffieldfrom = ? and e.fenable = ? ");

		/* 参数：字段来源，方案启用 */
		paramList.add("2");
		paramList.add("1");

		/* 筛选条件 */
		Set<Long> userIdSet = req.getUserIdSet();
		// A null or empty set adds no condition, so every user matches. The same holds for each
		// filter below.
		if (null != userIdSet && !userIdSet.isEmpty()){
			// Long ids are joined unquoted. For example, {5, 7} gives " and a.fuserid in (5,7)".
			List<String> userIdList = userIdSet.stream().map(String::valueOf).collect(Collectors.toList());
			String userIdStr = String.join(",", userIdList);
			if (StringUtils.isNotEmpty(userIdStr)) {
				sb.append(" and a.fuserid in (").append(userIdStr).append(")");
			}
		}
		Set<String> appIdSet = req.getAppIdSet();
		if (null != appIdSet && !appIdSet.isEmpty()){
			// String values are quoted and embedded single quotes are doubled. For example, {"ab",
			// "c'd"} gives " and d.fappid in ('ab','c''d')".
			String appIdSetStr = appIdSet.stream().map(s -> String.valueOf(s).replace("'", "''")).collect(Collectors.joining("','"));
			if (StringUtils.isNotEmpty(appIdSetStr)) {
				sb.append(" and d.fappid in ('").append(appIdSetStr).append("')");
			}
		}
		Set<String> entityNumSet = req.getEntityNumSet();
		if (null != entityNumSet && !entityNumSet.isEmpty()){
			String entityNumSetStr = entityNumSet.stream().map(s -> String.valueOf(s).replace("'", "''")).collect(Collectors.joining("','"));
			if (StringUtils.isNotEmpty(entityNumSetStr)) {
				sb.append(" and d.fentnum in ('").append(entityNumSetStr).append("')");
			}
		}
		Set<String> dimTypeSet = req.getDimTypeSet();
		if (null != dimTypeSet && !dimTypeSet.isEmpty()){
			String dimTypeSetStr = dimTypeSet.stream().map(s -> String.valueOf(s).replace("'", "''")).collect(Collectors.joining("','"));
			if (StringUtils.isNotEmpty(dimTypeSetStr)) {
				sb.append(" and a.fdimtype in ('").append(dimTypeSetStr).append("')");
			}
		}
		Set<Long> dimIdSet = req.getDimIdSet();
		if (null != dimIdSet && !dimIdSet.isEmpty()){
			List<String> dimIdList = dimIdSet.stream().map(String::valueOf).collect(Collectors.toList());
			String dimIdListStr = String.join(",", dimIdList);
			if (StringUtils.isNotEmpty(dimIdListStr)) {
				sb.append(" and a.forgid in (").append(dimIdListStr).append(")");
			}
		}

		return wrapUserDimFieldPermResult(req, "PermRoleHelper.userComRoleFieldFps", sb, paramList);
	}

	/* 业务角色-个人角色的字段权限(按字段名) */
	private static GetUserDimFieldPermResp userBizComRoleFieldFps(GetUserDimFieldPermReq req){

		List<Object> paramList = new ArrayList<>(4);
		StringBuilder sb = new StringBuilder();

		// Dimension type, org and sub-org flag come from the business role org row b, not from the
		// user's assignment a.
		sb.append("select a.fuserid, d.fappid, d.fentnum, b.fdimtype, b.forgid fdimid, b.fisincludesuborg fincludesub, f.ffieldname, f.fcontrolmode");
		sb.append(" from t_perm_userbizrole a");
		sb.append(" inner join t_perm_bizroleorg b on a.fbizroleid = b.fid");
		// The enabled check below is on the personal role linked to the business role (c.froleid),
		// not on the business role itself.
		sb.append(" inner join t_perm_bizrolecomrole c on c.fid = a.fbizroleid");
		sb.append(" inner join t_perm_rolefieldscheme d on d.froleid = c.froleid");
		sb.append(" inner join t_perm_fieldscheme e on e.fid = d.ffieldpermschemeid");
		sb.append(" inner join t_perm_fieldschemed f on f.fid = e.fid");
		// 只取已启用的角色
		sb.append(" inner join t_perm_role kk on kk.fid = c.froleid and kk.fenable='1' ");
		sb.append(" where e.ffieldfrom = ? and e.fenable = ? ");

		/* 参数：字段来源，方案启用 */
		paramList.add("2");
		paramList.add("1");

		/* 筛选条件 */
		/* 业务角色 */
		Long singleBizRoleId = req.getSingleBizRoleId();
		// The business role filter applies only when the id is positive; null, zero or negative
		// means all business roles. It is bound as a third parameter after the two fixed ones.
		if (null != singleBizRoleId && singleBizRoleId > 0) {
			sb.append(" and a.fbizroleid = ? ");
			paramList.add(singleBizRoleId);
		}
		Set<Long> userIdSet = req.getUserIdSet();
		if (null != userIdSet && !userIdSet.isEmpty()){
			List<String> userIdList = userIdSet.stream().map(String::valueOf).collect(Collectors.toList());
			String userIdStr = String.join(",", userIdList);
			if (StringUtils.isNotEmpty(userIdStr)) {
				sb.append(" and a.fuserid in (").append(userIdStr).append(")");
			}
		}
		Set<String> appIdSet = req.getAppIdSet();
		if (null != appIdSet && !appIdSet.isEmpty()){
			String appIdSetStr = appIdSet.stream().map(s -> String.valueOf(s).replace("'", "''")).collect(Collectors.joining("','"));
			if (StringUtils.isNotEmpty(appIdSetStr)) {
				sb.append(" and d.fappid in ('").append(appIdSetStr).append("')");
			}
		}
		Set<String> entityNumSet = req.getEntityNumSet();
		if (null != entityNumSet && !entityNumSet.isEmpty()){
			String entityNumSetStr = entityNumSet.stream().map(s -> String.valueOf(s).replace("'", "''")).collect(Collectors.joining("','"));
			if (StringUtils.isNotEmpty(entityNumSetStr)) {
				sb.append(" and d.fentnum in ('").append(entityNumSetStr).append("')");
			}
		}
		Set<String> dimTypeSet = req.getDimTypeSet();
		if (null != dimTypeSet && !dimTypeSet.isEmpty()){
			String dimTypeSetStr = dimTypeSet.stream().map(s -> String.valueOf(s).replace("'", "''")).collect(Collectors.joining("','"));
			if (StringUtils.isNotEmpty(dimTypeSetStr)) {
				// Dimension filters apply to b here, matching the selected columns, rather than to
				// a as in the personal role query.
				sb.append(" and b.fdimtype in ('").append(dimTypeSetStr).append("')");
			}
		}
		Set<Long> dimIdSet = req.getDimIdSet();
		if (null != dimIdSet && !dimIdSet.isEmpty()){
			List<String> dimIdList = dimIdSet.stream().map(String::valueOf).collect(Collectors.toList());
			String dimIdListStr = String.join(",", dimIdList);
			if (StringUtils.isNotEmpty(dimIdListStr)) {
				sb.append(" and b.forgid in (").append(dimIdListStr).append(")");
			}
		}

		return wrapUserDimFieldPermResult(req, "PermRoleHelper.userBizComRoleFieldFps", sb, paramList);
	}

	/* DB语句返回结果 */
	private static GetUserDimFieldPermResp wrapUserDimFieldPermResult(GetUserDimFieldPermReq req, String algoKey, StringBuilder sb, List<Object> paramList) {
		GetUserDimFieldPermResp response = new GetUserDimFieldPermResp();

		try {

			// udfpSet stays null unless returnType is 1; every later use is guarded by the same
			// check.
			Set<UserDimFieldPerm> udfpSet = null;
			Integer returnType = req.getReturnType();
			// A result set is built only when returnType is 1. For any other value, including
			// null, rows are still read but nothing is collected and udfpSet stays null.
			if (Objects.equals(Integer.valueOf(1), returnType)) {
				udfpSet = new HashSet<>(8);
			}

			// distinct() drops rows whose columns all match. One user can reach the same field and
			// control mode through several roles or schemes, and would otherwise get repeated
			// rows. The try block closes the DataSet even when reading a row throws.
			try (DataSet ds = DB.queryDataSet(algoKey, DBRoute.permission, sb.toString(), paramList.toArray(new Object[paramList.size()])).distinct()){
				UserDimFieldPerm one = null;
				while (ds.hasNext()){
					Row row = ds.next();
					Long fuserid = row.getLong("fuserid");
					String fappid = row.getString("fappid");
					String fentnum = row.getString("fentnum");
					String fdimtype = row.getString("fdimtype");
					Long fdimid = row.getLong("fdimid");
					String fincludesub = row.getString("fincludesub");
					// Sub-org inclusion is true only for the exact string "1". Null, empty or any
					// other value gives false.
					Boolean includeSub = StringUtils.isNotEmpty(fincludesub) && Objects.equals("1", fincludesub) ? Boolean.TRUE : Boolean.FALSE;

					String ffieldname = row.getString("ffieldname");
					String fcontrolmode = row.getString("fcontrolmode");

					if (Objects.equals(Integer.valueOf(1), returnType)) {
						// A new object is built per row and added to a set, so rows that are equal
						// by the set's rules appear once.
						one = new UserDimFieldPerm();
						one.setUserId(fuserid);
						one.setAppId(fappid);
						one.setEntityNumber(fentnum);
						one.setDimType(fdimtype);
						one.setDimId(fdimid);
						one.setIncludeSub(includeSub);
						one.setFieldName(ffieldname);
						one.setControlMode(fcontrolmode);
						udfpSet.add(one);
					}

				}
			}

			if (Objects.equals(Integer.valueOf(1), returnType)) {
				response.setUdfpSet(udfpSet);
			}

		}catch (Exception e){
			logger.warn("PermRoleHelper.wrapUserDimFieldPermResult error", e);
		}

		return response;
	}

	/* 用户组-个人角色的字段权限/类型设置 */
	private static GetUserDimFieldPermResp usrGrpComRoleFieldTypeFps(GetUserDimFieldPermReq req, Map<String, Map<String, Set<String>>> entItemClassFieldMap) {

		List<Object> paramList = new ArrayList<>(4);
		StringBuilder sb = new StringBuilder();

		// For user-group roles the user id comes from group membership b, so each member of a
		// group gets every row granted to that group.
		sb.append("select b.fuserid, d.fappid, d.fentnum, a.fdimtype, a.fdimid,  a.fincludesub, e.fcontrolfieldtype, e.fcontrolmode");
		// This table stores dimension id and sub-org flag as fdimid and fincludesub, so no column
		// aliases are needed, unlike the queries on t_perm_userrole.
		sb.append(" from t_perm_usrgrprole a");
		sb.append(" inner join t_sec_usergroupstaff b on a.fusrgrpid = b.fusergroupid");
		sb.append(" inner join t_perm_rolefieldscheme d on d.froleid = a.froleid");
		// The field-type queries stop at the scheme header e and read the control field type
		// there; there is no join to scheme details.
		sb.append(" inner join t_perm_fieldscheme e on e.fid = d.ffieldpermschemeid");
		// 只取已启用的角色
		sb.append(" inner join t_perm_role kk on kk.fid = a.froleid and kk.fenable='1' ");
		sb.append(" where e.ffieldfrom = ? and e.fenable = ? ");

		/* 参数：字段来源，方案启用 */
		paramList.add("1");
		paramList.add("1");

		/* 筛选条件 */
		Set<Long> userIdSet = req.getUserIdSet();
		if (null != userIdSet && !userIdSet.isEmpty()){
			List<String> userIdList = userIdSet.stream().map(String::valueOf).collect(Collectors.toList());
			String userIdStr = String.join(",", userIdList);
			if (StringUtils.isNotEmpty(userIdStr)) {
				// The user filter runs on group members b, not on the group.
				sb.append(" and b.fuserid in (").append(userIdStr).append(")");
			}
		}
		Set<String> appIdSet = req.getAppIdSet();
		if (null != appIdSet && !appIdSet.isEmpty()){
			String appIdSetStr = appIdSet.stream().map(s -> String.valueOf(s).replace("'", "''")).collect(Collectors.joining("','"));
			if (StringUtils.isNotEmpty(appIdSetStr)) {
				sb.append(" and d.fappid in ('").append(appIdSetStr).append("')");
			}
		}
		Set<String> entityNumSet = req.getEntityNumSet();
		if (null != entityNumSet && !entityNumSet.isEmpty()){
			String entityNumSetStr = entityNumSet.stream().map(s -> String.valueOf(s).replace("'", "''")).collect(Collectors.joining("','"));
			if (StringUtils.isNotEmpty(entityNumSetStr)) {
				sb.append(" and d.fentnum in ('").append(entityNumSetStr).append("')");
			}
		}
		Set<String> dimTypeSet = req.getDimTypeSet();
		if (null != dimTypeSet && !dimTypeSet.isEmpty()){
			String dimTypeSetStr = dimTypeSet.stream().map(s -> String.valueOf(s).replace("'", "''")).collect(Collectors.joining("','"));
			if (StringUtils.isNotEmpty(dimTypeSetStr)) {
				sb.append(" and a.fdimtype in ('").append(dimTypeSetStr).append("')");
			}
		}
		Set<Long> dimIdSet = req.getDimIdSet();
		if (null != dimIdSet && !dimIdSet.isEmpty()){
			List<String> dimIdList = dimIdSet.stream().map(String::valueOf).collect(Collectors.toList());
			String dimIdListStr = String.join(",", dimIdList);
			if (StringUtils.isNotEmpty(dimIdListStr)) {
				sb.append(" and a.fdimid in (").append(dimIdListStr).append(")");
			}
		}

		return wrapUserDimFieldPermResultWithFieldType("PermRoleHelper.usrGrpComRoleFieldTypeFps", req, paramList, sb, entItemClassFieldMap);

	}

	/* 用户组-业务角色的字段权限/类型设置 */
	private static GetUserDimFieldPermResp usrGrpBizComRoleFieldTypeFps(GetUserDimFieldPermReq req, Map<String, Map<String, Set<String>>> entItemClassFieldMap) {

		List<Object> paramList = new ArrayList<>(4);
		StringBuilder sb = new StringBuilder();

		// Dimension columns come from the business role org c and are aliased to the same names
		// the other queries use.
		sb.append("select b.fuserid, d.fappid, d.fentnum, c.fdimtype, c.forgid fdimid, c.fisincludesuborg fincludesub, e.fcontrolfieldtype, e.fcontrolmode");
		sb.append(" from t_perm_usrgrpbizrole a");
		sb.append(" inner join t_sec_usergroupstaff b on a.fusrgrpid = b.fusergroupid");
		sb.append(" inner join t_perm_bizroleorg c on a.fbizroleid = c.fid");
		sb.append(" inner join t_perm_bizrolecomrole bcr on bcr.fid = a.fbizroleid");
		sb.append(" inner join t_perm_rolefieldscheme d on d.froleid = bcr.froleid");
		sb.append(" inner join t_perm_fieldscheme e on e.fid = d.ffieldpermschemeid");
		// 只取已启用的角色
		sb.append(" inner join t_perm_role kk on kk.fid = bcr.froleid and kk.fenable='1' ");
		sb.append(" where e.ffieldfrom = ? and e.fenable = ? ");

		/* 参数：字段来源，方案启用 */
		paramList.add("1");
		paramList.add("1");

		/* 筛选条件 */
		/* 业务角色 */
		Long singleBizRoleId = req.getSingleBizRoleId();
		// Only a positive business role id narrows the query; it is bound right after the two
		// fixed parameters.
		if (null != singleBizRoleId && singleBizRoleId > 0) {
			sb.append(" and a.fbizroleid = ? ");
			paramList.add(singleBizRoleId);
		}

		Set<Long> userIdSet = req.getUserIdSet();
		if (null != userIdSet && !userIdSet.isEmpty()){
			List<String> userIdList = userIdSet.stream().map(String::valueOf).collect(Collectors.toList());
			String userIdStr = String.join(",", userIdList);
			if (StringUtils.isNotEmpty(userIdStr)) {
				sb.append(" and b.fuserid in (").append(userIdStr).append(")");
			}
		}
		Set<String> appIdSet = req.getAppIdSet();
		if (null != appIdSet && !appIdSet.isEmpty()){
			String appIdSetStr = appIdSet.stream().map(s -> String.valueOf(s).replace("'", "''")).collect(Collectors.joining("','"));
			if (StringUtils.isNotEmpty(appIdSetStr)) {
				sb.append(" and d.fappid in ('").append(appIdSetStr).append("')");
			}
		}
		Set<String> entityNumSet = req.getEntityNumSet();
		if (null != entityNumSet && !entityNumSet.isEmpty()){
			String entityNumSetStr = entityNumSet.stream().map(s -> String.valueOf(s).replace("'", "''")).collect(Collectors.joining("','"));
			if (StringUtils.isNotEmpty(entityNumSetStr)) {
				sb.append(" and d.fentnum in ('").append(entityNumSetStr).append("')");
			}
		}
		Set<String> dimTypeSet = req.getDimTypeSet();
		if (null != dimTypeSet && !dimTypeSet.isEmpty()){
			String dimTypeSetStr = dimTypeSet.stream().map(s -> String.valueOf(s).replace("'", "''")).collect(Collectors.joining("','"));
			if (StringUtils.isNotEmpty(dimTypeSetStr)) {
				sb.append(" and c.fdimtype in ('").append(dimTypeSetStr).append("')");
			}
		}
		Set<Long> dimIdSet = req.getDimIdSet();
		if (null != dimIdSet && !dimIdSet.isEmpty()){
			List<String> dimIdList = dimIdSet.stream().map(String::valueOf).collect(Collectors.toList());
			String dimIdListStr = String.join(",", dimIdList);
			if (StringUtils.isNotEmpty(dimIdListStr)) {
				sb.append(" and c.forgid in (").append(dimIdListStr).append(")");
			}
		}

		return wrapUserDimFieldPermResultWithFieldType("PermRoleHelper.usrGrpBizComRoleFieldTypeFps", req, paramList, sb, entItemClassFieldMap);

	}

	/* 个人角色的字段权限/类型设置 */
	private static GetUserDimFieldPermResp userComRoleFieldTypeFps(GetUserDimFieldPermReq req, Map<String, Map<String, Set<String>>> entItemClassFieldMap) {

		List<Object> paramList = new ArrayList<>(4);
		StringBuilder sb = new StringBuilder();

		// Same personal role source as userComRoleFieldFps, but it reads the scheme's field type
		// instead of per-field names. The field source parameter is "1" here, not "2".
		sb.append("select a.fuserid, d.fappid, d.fentnum, a.fdimtype, a.forgid fdimid, a.fisincludesuborg fincludesub, e.fcontrolfieldtype, e.fcontrolmode");
		sb.append(" from t_perm_userrole a");
		sb.append(" inner join t_perm_rolefieldscheme d on d.froleid = a.froleid");
		sb.append(" inner join t_perm_fieldscheme e on e.fid = d.ffieldpermschemeid");
		// 只取已启用的角色
		sb.append(" inner join t_perm_role kk on kk.fid = a.froleid and kk.fenable='1' ");
		sb.append(" where e.ffieldfrom = ? and e.fenable = ? ");

		/* 参数：字段来源，方案启用 */
		paramList.add("1");
		paramList.add("1");

		/* 筛选条件 */
		Set<Long> userIdSet = req.getUserIdSet();
		if (null != userIdSet && !userIdSet.isEmpty()){
			List<String> userIdList = userIdSet.stream().map(String::valueOf).collect(Collectors.toList());
			String userIdStr = String.join(",", userIdList);
			if (StringUtils.isNotEmpty(userIdStr)) {
				sb.append(" and a.fuserid in (").append(userIdStr).append(")");
			}
		}
		Set<String> appIdSet = req.getAppIdSet();
		if (null != appIdSet && !appIdSet.isEmpty()){
			String appIdSetStr = appIdSet.stream().map(s -> String.valueOf(s).replace("'", "''")).collect(Collectors.joining("','"));
			if (StringUtils.isNotEmpty(appIdSetStr)) {
				sb.append(" and d.fappid in ('").append(appIdSetStr).append("')");
			}
		}
		Set<String> entityNumSet = req.getEntityNumSet();
		if (null != entityNumSet && !entityNumSet.isEmpty()){
			String entityNumSetStr = entityNumSet.stream().map(s -> String.valueOf(s).replace("'", "''")).collect(Collectors.joining("','"));
			if (StringUtils.isNotEmpty(entityNumSetStr)) {
				sb.append(" and d.fentnum in ('").append(entityNumSetStr).append("')");
			}
		}
		Set<String> dimTypeSet = req.getDimTypeSet();
		if (null != dimTypeSet && !dimTypeSet.isEmpty()){
			String dimTypeSetStr = dimTypeSet.stream().map(s -> String.valueOf(s).replace("'", "''")).collect(Collectors.joining("','"));
			if (StringUtils.isNotEmpty(dimTypeSetStr)) {
				sb.append(" and a.fdimtype in ('").append(dimTypeSetStr).append("')");
			}
		}
		Set<Long> dimIdSet = req.getDimIdSet();
		if (null != dimIdSet && !dimIdSet.isEmpty()){
			List<String> dimIdList = dimIdSet.stream().map(String::valueOf).collect(Collectors.toList());
			String dimIdListStr = String.join(",", dimIdList);
			if (StringUtils.isNotEmpty(dimIdListStr)) {
				sb.append(" and a.forgid in (").append(dimIdListStr).append(")");
			}
		}

		return wrapUserDimFieldPermResultWithFieldType("PermRoleHelper.userComRoleFieldTypeFps", req, paramList, sb, entItemClassFieldMap);
	}

}
