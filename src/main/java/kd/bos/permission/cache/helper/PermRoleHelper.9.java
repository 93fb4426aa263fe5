package kd.bos.permission.cache.helper;

import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.UserBizRoleCache;
import kd.bos.permission.cache.util.DateUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.perm.ComRoleFieldPermScheme;
import kd.bos.permission.model.perm.PermLevelHash;
import kd.bos.permission.model.perm.UserDimFieldPerm;
import kd.bos.permission.model.perm.req.field.ComRoleFieldPermSchemeReq;
import kd.bos.permission.model.perm.req.field.GetUserDimFieldPermReq;
import kd.bos.permission.model.perm.resp.field.GetUserDimFieldPermResp;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class PermRoleHelper {

	private static Log logger = LogFactory.getLog(PermRoleHelper.class);

	//字段权限及用户维度权限线程池
	private static ThreadPool fieldPermPool = ThreadPools.newFixedThreadPool("Perm_PermRoleHelper_FieldPermPool", 4);


	/**
	 * 获取用户所在用户组的组合权限级别哈希（功能与维度的对应关系）
	 * @param param
	 *            用户ID(userId),应用ID(appId)
	 * @return 键为permLevelHash的结果map
	 */
	private static Map<String, Object> getUsrGrpPermLevelHashMap(Map<String, Object> param) {
		// Every return path puts a "permLevelHash" entry; any early exit holds no include-sub flag
		// and an empty map.
		Map<String, Object> resultMap = new HashMap<String, Object>(8);

		Object userIdObj = param.get("userId");
		Object appIdObj = param.get("appId");
		if(null == userIdObj || null == appIdObj) {
			resultMap.put("permLevelHash", new PermLevelHash(false, new HashMap<>(1)));
			return resultMap;
		}


		// User group IDs are Longs, so they are written into the in list as digits.
		Long userId = (Long)userIdObj;
		Set<Long> usrGrpIdSet  = UserHelper.getUsrGrpId(userId);
		if(null == usrGrpIdSet || usrGrpIdSet.isEmpty()) {
			resultMap.put("permLevelHash", new PermLevelHash(false, new HashMap<>(1)));
			return resultMap;
		}

		//从数据库查询用户用户组对象关系数据()
		StringBuilder sb = new StringBuilder();
		sb.append("select distinct a.froleid , a.fdimtype, a.fdimid, a.fincludesub ");

		//是否开启角色授权有效期
		boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
		if(enableValidateTime) {
			sb.append(", a.fstarttime, a.fendtime ");
		}

		sb.append(" from t_perm_role b");
		sb.append(" inner join t_perm_usrgrprole a on a.froleid = b.fid");
		sb.append(" where b.fenable ='1' ");
		List<String> usrGrpIdList = usrGrpIdSet.stream().map(String::valueOf).collect(Collectors.toList());
		String usrGrpIdStr = String.join(",",usrGrpIdList);
		sb.append(" and a.fusrgrpid in(").append(usrGrpIdStr).append(')');

		final boolean[] hasIncludeSubArr = {false};
		final Map<String, Set<String>> dimIncludeMap = new HashMap<>(8);
		DB.query(DBRoute.permission, sb.toString(), null, new ResultSetHandler<Void>() {
			@Override
			public Void handle(ResultSet rs) throws Exception {
				String value = null;
				String froleid = null;

				String fdimtype = null;
				Long fdimid = null;
				String fincludesub = null;

				while(rs.next()) {

					froleid = rs.getString("froleid");

					fdimtype = rs.getString("fdimtype");
					// getLong returns 0 for SQL NULL, so the zero check is what skips rows without
					// a dimension.
					fdimid = rs.getLong("fdimid");
					fincludesub = rs.getString("fincludesub");

					if(StringUtils.isEmpty(fdimtype) || null == fdimid || Objects.equals(0L, fdimid) || StringUtils.isEmpty(fincludesub)) {
						continue;
					}

					if(enableValidateTime) {
						String startTimeStr = rs.getString("fstarttime");
						String endTimeStr = rs.getString("fendtime");
						// Only the first 19 characters, the length of "yyyy-MM-dd HH:mm:ss", are
						// parsed, which drops a trailing fraction such as ".0"; a stored value
						// must be at least that long.
						Date startTime = StringUtils.isEmpty(startTimeStr) ? null : DateUtil.toDate(startTimeStr.substring(0,19),"yyyy-MM-dd HH:mm:ss");
						Date endTime = StringUtils.isEmpty(endTimeStr) ? null : DateUtil.toDate(endTimeStr.substring(0,19),"yyyy-MM-dd HH:mm:ss");
						if (!PermCommonUtil.isInValidateTime(startTime, endTime)) {
							continue;//如果不在有效期时间内无效
						}
					}


					// Set only for rows that passed the checks and the validity window.
					if(Objects.equals("1", fincludesub)) {
						hasIncludeSubArr[0] = true;
					}

					// Key form is type@@id@@flag, e.g. "T@@100@@1".
					value = new StringBuilder(fdimtype).append("@@").append(fdimid).append("@@").append(fincludesub).toString();
					dimIncludeMap.computeIfAbsent(froleid, k -> new HashSet<>(8)).add(value);
				}
				return null;
			}
		});

		Set<String> dimIncludeRoleIdSet = dimIncludeMap.keySet();
		if(null == dimIncludeRoleIdSet || dimIncludeRoleIdSet.isEmpty()) {
			resultMap.put("permLevelHash", new PermLevelHash(false, new HashMap<>(1)));
			return resultMap;
		}

		//查询组合权限数据角色功能关系明细表()
		sb.setLength(0);

		List<Object> paramList = new ArrayList<>(6);
		// Not filtered by role; the role ID intersection below keeps only roles from the first
		// query.
		sb.append("select distinct d.fbizappid, d.fentitytypeid, d.fpermitemid, d.froleid ");
		sb.append(" from t_perm_rolepermdetial d ");
		// 1=1 lets the optional filter start with "and".
		sb.append(" where 1=1");

		String appId = (String)appIdObj;
		// An empty app ID loads details for every app.
		if(StringUtils.isNotEmpty(appId)) {
			sb.append(" and d.fbizappid = ? ");
			paramList.add(appId);
		}

		final Map<String, Set<String>> roleFunMap = new HashMap<>(8);
		DB.query(DBRoute.permission, sb.toString(), paramList.toArray(new Object[paramList.size()]), new ResultSetHandler<Void>() {
			@Override
			public Void handle(ResultSet rs) throws Exception {
				String value = null;
				String froleid = null;
				String appId = null;
				String entNum = null;
				String permItemID = null;

				while(rs.next()) {

					froleid = rs.getString("froleid");
					appId = rs.getString("fbizappid");
					entNum = rs.getString("fentitytypeid");
					permItemID = rs.getString("fpermitemid");

					if(StringUtils.isEmpty(appId) || StringUtils.isEmpty(entNum) || StringUtils.isEmpty(permItemID)) {
						continue;
					}

					// Key form is app@@entity@@permItem.
					value = appId + "@@" + entNum + "@@" + permItemID;
					roleFunMap.computeIfAbsent(froleid, k -> new HashSet<>(8)).add(value);
				}
				return null;
			}
		});

		Set<String> roleFunRoleIdSet = roleFunMap.keySet();
		if(null == roleFunRoleIdSet || roleFunRoleIdSet.isEmpty()) {
			resultMap.put("permLevelHash", new PermLevelHash(false, new HashMap<>(1)));
			return resultMap;
		}


		// A live view of both key sets; it stays valid because neither map changes afterwards.
		Set<String> roleIdSet = Sets.intersection(dimIncludeRoleIdSet, roleFunRoleIdSet);
		if(null == roleIdSet || roleIdSet.isEmpty()) {
			resultMap.put("permLevelHash", new PermLevelHash(false, new HashMap<>(1)));
			return resultMap;
		}


		//根据权限项加载到的维度列表
		Map<String, Set<String>> funcDimMap = new HashMap<>(8);
		for(String roleId:roleIdSet) {
			Set<String> dimIncludeSet = dimIncludeMap.get(roleId);
			if(null == dimIncludeSet || dimIncludeSet.isEmpty()) {
				continue;
			}

			Set<String> roleFunSet = roleFunMap.get(roleId);
			if(null == roleFunSet || roleFunSet.isEmpty()) {
				continue;
			}

			//每个功能权限项汇总该角色的维度
			for(String roleFun:roleFunSet) {
				// A function granted by several roles gets the union of their dimensions, e.g. R1
				// with {A} and R2 with {B} on function F gives F -> {A, B}.
				funcDimMap.computeIfAbsent(roleFun, k -> new HashSet<>(8)).addAll(dimIncludeSet);
			}
		}

		boolean hasIncludeSub = hasIncludeSubArr[0];
		PermLevelHash permLevelHash = new PermLevelHash(hasIncludeSub, funcDimMap);
		resultMap.put("permLevelHash", permLevelHash);
		return resultMap;
	}

	/**
	 * 查询角色关联的字段权限方案
	 * @param req
	 * @return 角色为空时返回null
	 */
	private static DataSet getFieldPermSchemeDataSet(ComRoleFieldPermSchemeReq req){
		// Without roles there is nothing to match, so null is returned before any query runs.
		Set<String> roleIdSet = req.getRoleIdSet();
		if(null == roleIdSet || roleIdSet.isEmpty()) {
			return null;
		}

		List<Object> paramList = new ArrayList<>(8);
		StringBuilder sb = new StringBuilder();
		sb.append("select a.froleid, a.fappid, a.fentnum, ");
		sb.append(" b.fid, b.fnumber, b.fname bName, b.ffieldfrom, b.fsensitive, b.fcontrolfieldtype, b.fcontrolmode, b.fenable, b.fdesc, ");
		sb.append(" b.fcreatorid, b.fcreatetime, b.fmodifierid, b.fmodifytime, ");
		sb.append(" c.fname cName ");
		sb.append(" from t_perm_rolefieldscheme a ");
		sb.append(" inner join t_perm_fieldscheme b on b.fid = a.ffieldpermschemeid  ");
		sb.append(" inner join t_perm_fieldscheme_l c on c.fid = b.fid and c.flocaleid = ? ");

		String roleIdSetStr = String.join(",", Collections.nCopies(roleIdSet.size(), "?"));
		sb.append(" where a.froleid in (").append(roleIdSetStr).append(")");
		paramList.addAll(roleIdSet);

		Set<String> appIdSet = req.getAppIdSet();
		if(null !=  appIdSet && !appIdSet.isEmpty()) {
			String appIdSetStr = String.join(",", Collections.nCopies(appIdSet.size(), "?"));
			sb.append(" and a.fappid in (").append(appIdSetStr).append(")");
			paramList.addAll(appIdSet);
		}

		Set<String> entNumSet = req.getEntNumSet();
		if(null !=  entNumSet && !entNumSet.isEmpty()) {
			String entNumSetStr = String.join(",", Collections.nCopies(entNumSet.size(), "?"));
			sb.append(" and a.fentnum in (").append(entNumSetStr).append(")");
			paramList.addAll(entNumSet);
		}

		Set<String> fieldFromSet = req.getFieldFromSet();
		if(null !=  fieldFromSet && !fieldFromSet.isEmpty()) {
			String fieldFromSetStr = String.join(",", Collections.nCopies(fieldFromSet.size(), "?"));
			sb.append(" and b.ffieldfrom in (").append(fieldFromSetStr).append(")");
			paramList.addAll(fieldFromSet);
		}

		Set<String> enableSet = req.getEnableSet();
		if(null !=  enableSet && !enableSet.isEmpty()) {
			String enableSetStr = String.join(",", Collections.nCopies(enableSet.size(), "?"));
			sb.append(" and b.fenable in (").append(enableSetStr).append(")");
			paramList.addAll(enableSet);
		}

		Set<String> sensitiveSet = req.getSensitiveSet();
		if(null !=  sensitiveSet && !sensitiveSet.isEmpty()) {
			String sensitiveSetStr = String.join(",", Collections.nCopies(sensitiveSet.size(), "?"));
			sb.append(" and b.fsensitive in (").append(sensitiveSetStr).append(")");
			paramList.addAll(sensitiveSet);
		}

		// Callers that keep insertion order see schemes by number, highest first.
		sb.append(" ORDER BY b.fnumber desc ");//按编码倒序


		// 语言参数对应SQL中第一个占位符
		paramList.add(0, RequestContext.get().getLang().name());
		return DB.queryDataSet("PermRoleHelper.getFieldPermSchemeDataSet", DBRoute.basedata, sb.toString(), paramList.toArray(new Object[paramList.size()]));
	}


	/**
	 * 查询实体对应的字段权限方案
	 * @param req
	 * @return 键为 实体编码@应用ID，值为字段权限方案ID集合
	 */
	public static Map<String, Set<String>> getEntAppIdFpsIdSetMap(ComRoleFieldPermSchemeReq req){
		try(DataSet ds = getFieldPermSchemeDataSet(req)){
			// A null data set means no role IDs were given.
			if(null == ds) {
				return new HashMap<>(1);
			}

			Map<String, Set<String>> map = new HashMap<>(8);
			while (ds.hasNext()) {
				Row row = ds.next();

				String fentnum =  row.getString("fentnum");
				String fappid = row.getString("fappid");
				Long fpsId = row.getLong("fid");

				// The key uses a single @, e.g. "entNum@appId". LinkedHashSet keeps the query's
				// number-descending order.
				map.computeIfAbsent(fentnum + "@" + fappid,  k -> new LinkedHashSet<>(8)).add(String.valueOf(fpsId));
			}
			return map;
		}
	}
	/**
	 * 查询普通角色字段权限方案
	 * @param fpdIdSet
	 * @return 键为字段权限方案ID，值为关联的角色
	 */
	public static Map<Long, Set<ComRoleFieldPermScheme>> getFpsComRoleMap(Set<Long> fpdIdSet){
		if(null == fpdIdSet || fpdIdSet.isEmpty()) {
			return new HashMap<>(1);
		}

		Map<Long, Set<ComRoleFieldPermScheme>> map = new HashMap<>(8);
		List<Object> paramList = new ArrayList<>(8);
		StringBuilder sb = new StringBuilder();
		sb.append("select a.froleid, a.ffieldpermschemeid, b.fnumber fpsNumber, c.fnumber roleNum, c.fname cName, cL.fname cLName ");
		sb.append(" from t_perm_rolefieldscheme a ");
		sb.append(" inner join t_perm_fieldscheme b on b.fid = a.ffieldpermschemeid ");
		sb.append(" inner join t_perm_role c on c.fid = a.froleid ");
		sb.append(" inner join t_perm_role_l cL on cL.fid = c.fid and cL.flocaleid=? ");
		// The IDs are Longs written into the SQL as digits, so the locale is the only bound
		// parameter.
		Set<String> collect = fpdIdSet.stream().map(String::valueOf).collect(Collectors.toSet());
		String fpdIdSetStr = String.join(",", collect);
		sb.append(" where a.ffieldpermschemeid in (").append(fpdIdSetStr).append(")");
		paramList.add(RequestContext.get().getLang().name());
		try(DataSet dataSet = DB.queryDataSet("PermRoleHelper.getFpsComRoleIdSetMap", DBRoute.basedata, sb.toString(), paramList.toArray(new Object[paramList.size()]))) {
			ComRoleFieldPermScheme one = null;
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				one = new ComRoleFieldPermScheme();
				one.setRoleId(row.getString("froleid"));
				one.setRoleNumber(row.getString("roleNum"));
				String cName = row.getString("cName");
				String cLName = row.getString("cLName");
				// Use the base name when the localized name is empty.
				one.setRoleName(StringUtils.isEmpty(cLName) ? cName : cLName);
				one.setNumber(row.getString("fpsNumber"));
				map.computeIfAbsent(row.getLong("ffieldpermschemeid"), k -> new HashSet<>(8)).add(one);
			}
		}

		return map;
	}


	/**
	 * 并行汇总用户及用户组各类角色的维度字段权限
	 * @param req
	 * @return 出错时返回空结果
	 */
	public static GetUserDimFieldPermResp getUserDimFieldPermResp(GetUserDimFieldPermReq req,
																  Map<String, Map<String, Set<String>>> entItemClassFieldMap) {
		String classMethodStr = "PermRoleHelper.getUserDimFieldPermResp";
		try {
			Set<Long> userIdSet = req.getUserIdSet();
			if(PermCommonUtil.isEnableSingleBizRole()){//单个用户，按当前选择的业务角色进行计算权限
				// The selected business role applies only when exactly one user is queried; no
				// selection is stored as 0.
				if (null != userIdSet && !userIdSet.isEmpty() && Objects.equals(1, userIdSet.size())) {
					String selBizRoleId = UserBizRoleCache.getSelBizRole(new ArrayList<>(userIdSet).get(0));
					req.setSingleBizRoleId(StringUtils.isEmpty(selBizRoleId) ? 0L :Long.parseLong(selBizRoleId));
				}
			}

			// The pool has 4 threads, so these 12 tasks run at most four at a time; this thread
			// blocks on the latch until all have called countDown.
			List<Future<GetUserDimFieldPermResp>> futureList = new ArrayList<>(12);

			// The count must equal the number of tasks submitted below (12); adding or removing a
			// task without changing it leaves await blocked or returns early.
			CountDownLatch countDownLatch = new CountDownLatch(12);

			futureList.add(fieldPermPool.submit(new Callable<GetUserDimFieldPermResp>() {
				@Override
				public GetUserDimFieldPermResp call() throws Exception {
					return getUserDimFieldPermRespCall(userBizComRoleFieldTypeFps(req, entItemClassFieldMap),
							classMethodStr + ".userBizComRoleFieldTypeFps.call error.", countDownLatch);
				}
			}));

			futureList.add(fieldPermPool.submit(new Callable<GetUserDimFieldPermResp>() {
				@Override
				public GetUserDimFieldPermResp call() throws Exception {
					return getUserDimFieldPermRespCall(userComRoleFieldTypeFps(req, entItemClassFieldMap),
							classMethodStr + ".userComRoleFieldTypeFps.call error.", countDownLatch);
				}
			}));

			futureList.add(fieldPermPool.submit(new Callable<GetUserDimFieldPermResp>() {
				@Override
				public GetUserDimFieldPermResp call() throws Exception {
					return getUserDimFieldPermRespCall(usrGrpBizComRoleFieldTypeFps(req, entItemClassFieldMap),
							classMethodStr + ".usrGrpBizComRoleFieldTypeFps.call error.", countDownLatch);
				}
			}));

			futureList.add(fieldPermPool.submit(new Callable<GetUserDimFieldPermResp>() {
				@Override
				public GetUserDimFieldPermResp call() throws Exception {
					return getUserDimFieldPermRespCall(usrGrpComRoleFieldTypeFps(req, entItemClassFieldMap),
							classMethodStr + ".usrGrpComRoleFieldTypeFps.call error.", countDownLatch);
				}
			}));

			futureList.add(fieldPermPool.submit(new Callable<GetUserDimFieldPermResp>() {
				@Override
				public GetUserDimFieldPermResp call() throws Exception {
					return getUserDimFieldPermRespCall(userBizComRoleFieldFps(req),
							classMethodStr + ".userBizComRoleFieldFps.call error.", countDownLatch);
				}
			}));

			futureList.add(fieldPermPool.submit(new Callable<GetUserDimFieldPermResp>() {
				@Override
				public GetUserDimFieldPermResp call() throws Exception {
					return getUserDimFieldPermRespCall(userComRoleFieldFps(req),
							classMethodStr + ".userComRoleFieldFps.call error.", countDownLatch);
				}
			}));

			futureList.add(fieldPermPool.submit(new Callable<GetUserDimFieldPermResp>() {
				@Override
				public GetUserDimFieldPermResp call() throws Exception {
					return getUserDimFieldPermRespCall(usrGrpBizComRoleFieldFps(req),
							classMethodStr + ".usrGrpBizComRoleFieldFps.call error.", countDownLatch);
				}
			}));

			futureList.add(fieldPermPool.submit(new Callable<GetUserDimFieldPermResp>() {
				@Override
				public GetUserDimFieldPermResp call() throws Exception {
					return getUserDimFieldPermRespCall(usrGrpComRoleFieldFps(req),
							classMethodStr + ".usrGrpComRoleFieldFps.call error.", countDownLatch);
				}
			}));

			futureList.add(fieldPermPool.submit(new Callable<GetUserDimFieldPermResp>() {
				@Override
				public GetUserDimFieldPermResp call() throws Exception {
					return getUserDimFieldPermRespCall(userBizComRoleMx(req),
							classMethodStr + ".userBizComRoleMx.call error.", countDownLatch);
				}
			}));

			futureList.add(fieldPermPool.submit(new Callable<GetUserDimFieldPermResp>() {
				@Override
				public GetUserDimFieldPermResp call() throws Exception {
					return getUserDimFieldPermRespCall(userComRoleMx(req),
							classMethodStr + ".userComRoleMx.call error.", countDownLatch);
				}
			}));

			futureList.add(fieldPermPool.submit(new Callable<GetUserDimFieldPermResp>() {
				@Override
				public GetUserDimFieldPermResp call() throws Exception {
					return getUserDimFieldPermRespCall(usrGrpBizComRoleMx(req),
							classMethodStr + ".usrGrpBizComRoleMx.call error.", countDownLatch);
				}
			}));

			futureList.add(fieldPermPool.submit(new Callable<GetUserDimFieldPermResp>() {
				@Override
				public GetUserDimFieldPermResp call() throws Exception {
					return getUserDimFieldPermRespCall(usrGrpComRoleMx(req),
							classMethodStr + ".usrGrpComRoleMx.call error.", countDownLatch);
				}
			}));

			countDownLatch.await();

			Integer returnType = req.getReturnType();

			GetUserDimFieldPermResp resp = new GetUserDimFieldPermResp();
			Set<UserDimFieldPerm> finalUdfpSet = new HashSet<>(8);
			for(int i=0; i<futureList.size(); i++) {

				try {
					Future<GetUserDimFieldPermResp> future = futureList.get(i);
					GetUserDimFieldPermResp part = future.get();

					if(null == part) {
						continue;
					}

					Set<UserDimFieldPerm> partUdfpSet = part.getUdfpSet();
					// Only return type 1 collects permission entries; any other value yields an
					// empty set.
					if(Objects.equals(1, returnType) && null != partUdfpSet && !partUdfpSet.isEmpty()) {
						finalUdfpSet.addAll(partUdfpSet);
					}
				} catch (Exception e) {
					logger.warn("{}.futureList.for error", classMethodStr, e);
				}
			}

			resp.setUdfpSet(finalUdfpSet);
			return resp;
		} catch (Exception e) {
			logger.warn("{} error", classMethodStr, e);
			return new GetUserDimFieldPermResp();
		}
	}


	/**
	 * The work runs while the argument is being evaluated, before this method is entered; this
	 * method only hands the result back and counts the latch down in finally, once per call.
	 */
	private static GetUserDimFieldPermResp getUserDimFieldPermRespCall(GetUserDimFieldPermResp req, String errorMsg, CountDownLatch countDownLatch) {
		try {
			return req;
		} catch (Exception e) {
			logger.warn(errorMsg, e);
			throw e;
		} finally {
			if (null != countDownLatch) {
				countDownLatch.countDown();
			}
		}
	}


}
