package kd.bos.permission.cache.util;

import com.google.common.collect.Lists;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;
import kd.bos.extplugin.PluginCall;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.ext.IPermCtrlTypeExt;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.model.perm.req.permctrltype.GetSuitableDimTypeReq;
import kd.bos.permission.model.perm.resp.permctrltype.GetSuitableDimTypeResp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/** 
 * 维度类型帮助类
 * 
 */
public class PermCommonUtil {

	private static Log logger = LogFactory.getLog(PermCommonUtil.class);
	
	/** 
	 * 获取实体默认数据权限实体隔离类型
	 * @param pEntityNum 实体编码
	 * @param pMultiDim 是否多维度
	 * @return 维度类型编码
	 */
	@SdkInternal
	public static String getDimTypeByEntityNum(String pEntityNum, boolean pMultiDim) {
		PermissionControlType permControl = FormHelper.getPermissionControlType(pEntityNum);
		String dimType = permControl.getDimension();
		// With a single dimension, an empty setting falls back to the organisation entity number.
		// Index 1 of the result is the dimension's entity number. With pMultiDim true, an empty
		// setting yields "".
		if (!pMultiDim && StringUtils.isEmpty(dimType)) {
			dimType = "bos_org";
		}
		return getSuitableDimType(dimType, pMultiDim)[1];
	}

	/** 
	 * 根据实体编码获取默认维度类型编码
	 * @param pEntityNum 实体编码
	 * @return 维度类型编码
	 */
	@SdkInternal
	public static String getDimTypeNumByEntityNum(String pEntityNum) {
		PermissionControlType permControl = FormHelper.getPermissionControlType(pEntityNum);
		String dimType = permControl.getDimension();
		// Returns the raw setting, or the DIM_ORG number when empty. Unlike getDimTypeByEntityNum,
		// nothing is resolved through getSuitableDimType.
		if (StringUtils.isEmpty(dimType)) {
			dimType = "DIM_ORG";
		}
		return dimType;
	}

	/** 
	 * 判断单据是否有绑定功能权限
	 * @param pFormNum 单据编码
	 * @return 是否有绑定功能权限，若是返回true,否则返回false
	 */
	@SdkInternal
	public static boolean hasBindingFunctionPerm(String pFormNum) {
		// Only empty form numbers are screened before the metadata lookups.
		if (StringUtils.isEmpty(pFormNum)) {
			return false;
		}
		String entityNum = FormMetadataCache.getFormConfig(pFormNum).getEntityTypeId();
		PermissionControlType permControl = FormHelper.getPermissionControlType(entityNum);
		if (!permControl.isControlFunction()) {
			return false;
		}
		Set<String> permItemIDs = EntityMetadataCache.getPermissionItems(entityNum);
		if (CollectionUtils.isEmpty(permItemIDs)) {
			return false;
		}
		return true;
	}

	/** 
	 * 判断单据是否有指定绑定的功能权限
	 * @param pFormNum 单据编码
	 * @param pPermItemID 权限项id
	 * @return 是否有指定绑定功能权限，若是返回true,否则返回false
	 */
	@SdkInternal
	public static boolean hasBindingFunctionPerm(String pFormNum, String pPermItemID) {
		// Both ids must be non-empty. The item must belong to the form's entity, and that entity
		// must control functions.
		if (StringUtils.isEmpty(pFormNum) || StringUtils.isEmpty(pPermItemID)) {
			return false;
		}
		String entityNum = FormMetadataCache.getFormConfig(pFormNum).getEntityTypeId();
		PermissionControlType permControl = FormHelper.getPermissionControlType(entityNum);
		if (!permControl.isControlFunction()) {
			return false;
		}
		Set<String> permItemIDs = EntityMetadataCache.getPermissionItems(entityNum);
		if (CollectionUtils.isEmpty(permItemIDs)) {
			return false;
		}
		return permItemIDs.contains(pPermItemID);
	}

	/** 
	 * 判断应用是否在系统云
	 * @param pAppId 应用Id
	 * @return 是否在系统云，若是则返回true,否则返回false
	 */
	@SdkInternal
	public static boolean isInSysCloud(String pAppId) {
		if (StringUtils.isEmpty(pAppId)) {
			return false;
		}
		AppInfo appInfo = null;
		try {
			appInfo = AppHelper.getMetaAppInfo(pAppId);
		} catch (Exception e) {
			logger.warn(e);
			return false;
		}
		
		if (appInfo == null) {
			return false;
		}
		String cloudId = appInfo.getCloudId();
		// Two cloud ids count as the system cloud.
		if (!"83bfebc800000bac".equals(cloudId) && !"0QLCSO6KKZC9".equals(cloudId)) {
			return false;
		}
		return true;
	}
	
	/** 
	 * 判断应用是否在管理域范围内
	 * @param pAppId 应用Id
	 * @return 是否在管理域范围内
	 */
	public static boolean isAdminDomainApp(String pAppId) {
		Set<String> adminDomainAppIds = getAdminDomainAppIds();
		
		// Each call runs a database query; nothing is cached.
		if (StringUtils.isNotEmpty(pAppId) && adminDomainAppIds != null && adminDomainAppIds.contains(pAppId.toString())) {
			return true;
		}
		return false;
	}


	/** 
	 * 获取管理域范围内的应用Id
	 * @return 应用Id集合
	 */
	public static Set<String> getAdminDomainAppIds() {
		final Set<String> result = new HashSet<>(8);
		// Returns an empty set, never null, when the table has no rows.
		DB.query(DBRoute.permission,"SELECT distinct fappid FROM t_perm_admindomainrange",new ResultSetHandler<Void>() {
			@Override
			public Void handle(ResultSet rs) throws Exception {
				while (rs.next()) {
					result.add(rs.getString("fappid"));
				}
				return null;
			}

		});
		return result;
	}

	/** 
	 * 判断应用是否属于人事云
	 * @param pAppId 应用Id
	 * @return 是否属于人事云，若是则返回true,否则返回false
	 */
	@SdkInternal
	public static boolean inHrCloud(String pAppId) {
		if (StringUtils.isEmpty(pAppId)) {
			return false;
		}
		AppInfo appInfo = null;
		try {
			appInfo = AppHelper.getMetaAppInfo(pAppId);
		} catch (Exception e) {
			logger.warn(e);
			return false;
		}
		
		if (appInfo == null) {
			return false;
		}
		String cloudId = appInfo.getCloudId();
		
		List<String> cloudIds = new ArrayList<String>(10);
		cloudIds.add("0PEIU203SX4Y");
		return cloudIds.contains(cloudId);
	}

	/** 
	 * 获取管理员权限规则中不能配置的实体编码
	 * @return 不能配置的实体编码集合
	 */
	@SdkInternal
	public static List<String> getAdminPermExcludedEntities() {
		// Always returns a new, empty, mutable list.
		List<String> excludedEntities = new ArrayList<String>(10);
		return excludedEntities;
	}

	/** 
	 * 根据当前应用Id和实体编码，获取检查权限的应用Id
	 * @param pCurAppId 当前应用Id
	 * @param pEntityNum 实体编码
	 * @return 检查权限的应用Id
	 */
	@SdkInternal
	public static String getCheckPermAppId_old(String pCurAppId, String pEntityNum) {
		
		// Builds both relation maps here for a single entity. Callers handling many entities can
		// build them once and call the three-argument overload with the same two keys.
		Map<String,String> extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(new HashSet<String>(1));
		
		Map<String,Object> extAppAndOrgnlAppRelParamMap = new HashMap<String,Object>(8);
		extAppAndOrgnlAppRelParamMap.put("entityNumList", Lists.newArrayList(pEntityNum));
		extAppAndOrgnlAppRelParamMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
		
		Map<String, String> entOriAppIdMap = FormHelper.getAppIdByFormNum(extAppAndOrgnlAppRelParamMap);
		
		Map<String,Object> paramMap = new HashMap<String,Object>(8);
		paramMap.put("entOriAppIdMap", entOriAppIdMap);
		paramMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
		
		return PermCommonUtil.getCheckPermAppId_old(pCurAppId, pEntityNum,paramMap);
	}

	/** 
	 * 根据当前应用Id和实体编码，获取检查权限的应用Id
	 * @param pCurAppId 当前应用Id
	 * @param pEntityNum 实体编码
	 * @param pParamMap 参数
	 * @return 检查的应用Id
	 */
	@SdkInternal
	public static String getCheckPermAppId_old(String pCurAppId, String pEntityNum, Map<String, Object> pParamMap) {
		List<String> entityNums = new ArrayList<String>(10);
		entityNums.add(pEntityNum);
		Map<String, String> checkPermEntityAppMap = PermCommonUtil.getCheckPermEntityAppMapNew(pCurAppId, entityNums, pParamMap);
		// Null when the mapping has no entry for the entity.
		String checkPermAppId = checkPermEntityAppMap.get(pEntityNum);
		return checkPermAppId;
	}

	/** 
	 * 根据当前应用Id和实体编码，获取检查权限的应用Id
	 * @param pCurAppId 当前应用Id
	 * @param pEntityNum 实体编码
	 * @return 检查权限的应用Id
	 */
	@Deprecated
	@SdkInternal
	public static String getCheckPermAppId(String pCurAppId, String pEntityNum) {
		
		Map<String,String> extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(new HashSet<String>(1));
		
		Map<String,Object> extAppAndOrgnlAppRelParamMap = new HashMap<String,Object>(8);
		extAppAndOrgnlAppRelParamMap.put("entityNumList", Lists.newArrayList(pEntityNum));
		extAppAndOrgnlAppRelParamMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
		
		Map<String, String> entOriAppIdMap = FormHelper.getAppIdByFormNum(extAppAndOrgnlAppRelParamMap);
		
		Map<String,Object> paramMap = new HashMap<String,Object>(8);
		paramMap.put("entOriAppIdMap", entOriAppIdMap);
		paramMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
		
		return PermCommonUtil.getCheckPermAppId(pCurAppId, pEntityNum,paramMap);
	}

	/** 
	 * 根据当前应用Id和实体编码获取检查权限的应用Id
	 * @param pCurAppId 当前应用Id
	 * @param pEntityNum 实体编码
	 * @param pParamMap 参数 
	 * @return 检查权限的应用Id
	 */
	@SdkInternal
	public static String getCheckPermAppId(String pCurAppId, String pEntityNum, Map<String, Object> pParamMap) {
		List<String> entityNums = new ArrayList<String>(10);
		entityNums.add(pEntityNum);
		Map<String, String> checkPermEntityAppMap = PermCommonUtil.getCheckPermEntityAppMap3New(pCurAppId, entityNums, pParamMap);
		String checkPermAppId = checkPermEntityAppMap.get(pEntityNum);
		// Logs only when the permission check is redirected to a different app.
		if (!Objects.equals(pCurAppId, checkPermAppId)) {
			logger.debug("PermCommonUtil.getCheckPermAppId(): curAppId:" + pCurAppId + ", checkPermAppId:" + checkPermAppId);
		}
		return checkPermAppId;
	}

	/** 
	 * 根据当前应用Id和实体编码获取检查权限的应用Id
	 * @param pCurAppId 当前应用Id
	 * @param pEntityNum 实体编码
	 * @return 检查权限的应用Id
	 */
	@SdkInternal
	public static String getCheckPermAppId2(String pCurAppId, String pEntityNum) {
		
		Map<String,String> extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(new HashSet<String>(1));
		
		Map<String,Object> extAppAndOrgnlAppRelParamMap = new HashMap<String,Object>(8);
		extAppAndOrgnlAppRelParamMap.put("entityNumList", Lists.newArrayList(pEntityNum));
		extAppAndOrgnlAppRelParamMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
		
		Map<String, String> entOriAppIdMap = FormHelper.getAppIdByFormNum(extAppAndOrgnlAppRelParamMap);
		
		Map<String,Object> paramMap = new HashMap<String,Object>(8);
		paramMap.put("entOriAppIdMap", entOriAppIdMap);
		paramMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
		
		return PermCommonUtil.getCheckPermAppId2(pCurAppId, pEntityNum, paramMap);
	}

	/** 
	 * 根据当前应用Id和实体编码获取检查权限的应用Id
	 * @param pCurAppId 当前应用Id
	 * @param pEntityNum 实体编码
	 * @param pParamMap  参数
	 * @return 检查权限的应用Id
	 */
	@SdkInternal
	public static String getCheckPermAppId2(String pCurAppId, String pEntityNum, Map<String, Object> pParamMap) {
		List<String> entityNums = new ArrayList<String>();
		entityNums.add(pEntityNum);
		Map<String, String> checkPermEntityAppMap = PermCommonUtil.getCheckPermEntityAppMap2New(pCurAppId, entityNums, pParamMap);
		String checkPermAppId = checkPermEntityAppMap.get(pEntityNum);
		return checkPermAppId;
	}

	/** 
	 * 根据表单编码获取所有检查权限的应用Id
	 * @param pFormNum 表单编码
	 * @return 应用Id集合
	 */
	@SdkInternal
	public static List<String> getAllCheckPermAppIds(String pFormNum) {
		List<String> allCheckPermAppIds = new ArrayList<String>(8);
		
		String entityNum = "";
		// Any failure while resolving the form config yields an empty list.
		try {
			entityNum = FormMetadataCache.getFormConfig(pFormNum).getEntityTypeId();
		} catch (Exception e) {
			logger.warn(e);
			return allCheckPermAppIds;
		}
		
		Map<String,String> extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel();
		
		// Exactly one owning app is added first, either the mapped original app or the form's own
		// app. Publish apps follow it.
		String originalAppId = BizAppServiceHelp.getAppIdByFormNum(entityNum);
		String newOriginalAppId = extAppOrgnlAppMap.get(originalAppId);
		if (StringUtils.isEmpty(newOriginalAppId)) {
			// If the first map has no entry, it is fetched again with these arguments before
			// falling back to the form's own app id.
			extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(null, true);
			newOriginalAppId = extAppOrgnlAppMap.get(originalAppId);
			if (StringUtils.isEmpty(newOriginalAppId)) {
				allCheckPermAppIds.add(originalAppId);
			} else {
				allCheckPermAppIds.add(newOriginalAppId);
			}
		} else {
			allCheckPermAppIds.add(newOriginalAppId);
		}
		
		PermissionControlType permissionControlType = FormHelper.getPermissionControlType(entityNum);
		List<String> publishAppIds = permissionControlType.getPublishApps();
		if (publishAppIds != null && !publishAppIds.isEmpty()) {
			// Duplicates with the owning app are kept.
			allCheckPermAppIds.addAll(publishAppIds);
		}
		
		// Drops empty ids and ids for which getAppInfo throws. Its return value is ignored, so an
		// id it resolves to null without throwing stays in.
		Iterator<String> iterator = allCheckPermAppIds.iterator();
		while (iterator.hasNext()) {
			String appId = iterator.next();
			if (StringUtils.isEmpty(appId)) {
				iterator.remove();
			} else {
				try {
					AppMetadataCache.getAppInfo(appId);
				} catch (Exception e) {
					iterator.remove();
				}
			}
		}
		logger.debug("PermCommonUtil.getAllCheckPermAppIds(" + pFormNum + "):" + allCheckPermAppIds);
		return allCheckPermAppIds;
	}

	/** 
	 * 将以逗号分隔的字符串转换成集合
	 * @param str 以逗号分隔的字符串
	 * @return 集合
	 */
	@SdkInternal
	public static List<String> str2List(String str) {
		List<String> list = new ArrayList<String>();
		// A null str throws. split drops trailing empties and the loop drops inner ones, so
		// "a,,b," gives [a, b]. Spaces are kept: "a, b" gives ["a", " b"].
		String[] strArray = str.split(",");
		for(String s : strArray) {
			if (s != null && s.length() > 0) {
				list.add(s);
			}
		}
		return list;
	}

	/** 
	 * 将集合转换成字符串并以逗号分隔
	 * @param list 集合
	 * @return 字符串
	 */
	@SdkInternal
	public static String list2Str(List<String> list) {
		// Null or empty gives "". [a, b] gives "a,b". A null element is written as "null", and
		// elements containing commas do not survive a round trip through str2List.
		if (list == null || list.isEmpty()) {
			return "";
		}
		StringBuilder sbStr = new StringBuilder();
		for(String s : list) {
			if (sbStr.length() > 0) {
				sbStr.append(',');
			}
			sbStr.append(s);
		}
		return sbStr.toString();
	}

	/** 
	 * 获取全员应用id
	 * @return 全员应用Id
	 */
	@SdkInternal
	public static List<String> getAllUserAppIds() {
		final StringBuilder sql = new StringBuilder();
		sql.append("select a.fid, a.falluserapp aAllUserApp, b.falluserapp bAllUserApp");
		sql.append(" from t_meta_bizapp a");
		// The left join keeps apps that have no runtime row.
		sql.append(" left join t_meta_appruntime b on a.fid = b.fid ");
		
		ResultSetHandler<List<String>> resultHandler = new ResultSetHandler<List<String>>() {
			
			@Override
			public List<String> handle(ResultSet rs) throws SQLException {
				List<String> list = new ArrayList<String>(20);
				
				while (rs.next()) {
					String appId = rs.getString("fid");
					String aAllUserApp = rs.getString("aAllUserApp");
					String bAllUserApp = rs.getString("bAllUserApp");
					// A non-empty runtime value overrides the design value. For example, a = "1"
					// and b = "0" is not an all-user app, while a = "1" and b = null is.
					String allUserApp = StringUtils.isEmpty(bAllUserApp) ? aAllUserApp : bAllUserApp;
					if (Objects.equals("1", allUserApp)) { // 运行时配置优先，falluserapp = 1 表示全员应用
						list.add(appId);
					}
				}
				return list;
			}
		};
		
		List<String> result = DB.query(DBRoute.meta, sql.toString(), null, resultHandler);
		
		return result;
	}

	/** 
	 * 获取维度类型名称
	 * @param dimType 维度类型编码
	 * @return 维度类型名称
	 */
	@SdkInternal
	public static String getDimTypeName(String dimType) {
		// Index 0 is the control type number, so an entity number passed in still finds its name.
		String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimType);
		dimType = suitableDimType[0];
		return IsoDimHelper.getPermCtrlTypeName(dimType);
	}

	/** 
	 * 根据维度类型编码获取适用的维度类型编码集合
	 * @param pDimType 维度类型编码
	 * @return 适用的维度类型编码集合
	 */
	public static String[] getSuitableDimType(String pDimType) {
		return getSuitableDimType(pDimType, false);
	}

	/** 
	 * 根据是否多维度和维度类型编码获取适用的维度类型编码集合
	 * @param pDimType 维度类型编码
 	 * @param pMultiDim 是否多维度
	 * @return 适用的维度类型编码集合
	 */
	public static String[] getSuitableDimType(String pDimType, boolean pMultiDim) {
		try {
			// Extensions may replace the built-in resolution. Null responses are dropped and the
			// first remaining one wins.
			PluginProxy<IPermCtrlTypeExt> pluginProxy = PluginProxy.create(null, IPermCtrlTypeExt.class,
					"kd.bos.permission.api.ext.IPermCtrlTypeExt", null);
			PluginCall<IPermCtrlTypeExt, GetSuitableDimTypeResp> call = (pluginExt) -> 
			 pluginExt.getSuitableDimType(new GetSuitableDimTypeReq(pDimType, pMultiDim));
			 
			List<GetSuitableDimTypeResp> pluginResults = pluginProxy.callReplaceIfPresent(call);
			if (null != pluginResults && !pluginResults.isEmpty()) {
				pluginResults.removeIf(x -> null == x);
				if (null != pluginResults && !pluginResults.isEmpty()) {
					return pluginResults.get(0).getSuitableDimType();
				}
			}
		} catch (Exception e) {
			logger.warn("PermCommonUtil.getSuitableDimType error.", e);
		}
		// Any plugin failure is logged and falls through to the built-in lookup, so a broken
		// extension never stops resolution. The array layout is [0] control type number, [1]
		// dimension entity number, [2] id, [3] name.
		return getGetSuitableDimTypeResp(new GetSuitableDimTypeReq(pDimType, pMultiDim)).getSuitableDimType();
	}

	/** 
	 * 根据维度类型编码获取适用的维度类型信息
	 * @param req 维度类型
	 * @return 维度类型信息
	 */
	private static GetSuitableDimTypeResp getGetSuitableDimTypeResp(GetSuitableDimTypeReq req) {
		String dimType = req.getExtIdentity();
		if (StringUtils.isEmpty(dimType)) {
			// Four empty strings rather than null, so callers can index [0] or [1] without a null
			// or bounds check.
			return new GetSuitableDimTypeResp(new String[] { "", "", "", "" });
		}
		boolean multiDim = req.isMultiDim();
		// Only single-dimension requests turn DIM_NULL into the organisation defaults. With
		// pMultiDim true, DIM_NULL goes to the table lookups like any other value.
		if (!multiDim && dimType.equals("DIM_NULL")) {
			return new GetSuitableDimTypeResp(new String[] { "DIM_ORG", "bos_org", "DIM_ORG",
					ResManager.loadKDString("组织", "PermCommonUtil_0", "bos-permission-cache", new Object[0]) });
		}
		// First treat the input as a control type number. Failing that, treat it as the
		// dimension's entity number. Either form comes back in the same array order.
		DynamicObject dObj = BusinessDataServiceHelper.loadSingleFromCache("perm_ctrltype", "bizobjectid.id,id,name",
				new QFilter[] { new QFilter("number", "=", dimType) });
		if (dObj != null) {
			String dimTypeEntNum = dObj.getString("bizobjectid.id");
			String id = dObj.getString("id");
			String name = dObj.getString("name");
			return new GetSuitableDimTypeResp(new String[] { dimType, dimTypeEntNum, id, name });
		}
		dObj = BusinessDataServiceHelper.loadSingleFromCache("perm_ctrltype", "number,id,name",
				new QFilter[] { new QFilter("bizobjectid", "=", dimType) });
		if (dObj != null) {
			String newDimType = dObj.getString("number");
			String id = dObj.getString("id");
			String name = dObj.getString("name");
			return new GetSuitableDimTypeResp(new String[] { newDimType, dimType, id, name });
		}
		// Unknown values give four empty strings, the same as empty input.
		return new GetSuitableDimTypeResp(new String[] { "", "", "", "" });
	}

	/** 
	 * 实体类型是否需要维度控制
	 * @param entityNum 实体编码
	 * @return 需要维度控制则返回true,否则返回false
	 */
	@SdkInternal
	public static boolean needDimControl(String entityNum) {
		if (StringUtils.isEmpty(entityNum)) {
			return false;
		}
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
		if (dataEntityType == null) {
			return false;
		}
		PermissionControlType permissionControlType = dataEntityType.getPermissionControlType();
		boolean controlFunction = permissionControlType.isControlFunction();
		// Returns false unless functions are controlled, the dimension is not DIM_NULL, and a
		// dimension field exists. For DIM_ORG, the main org field is accepted in place of the
		// dimension field.
		if (!controlFunction) { // 不控制功能，则后面可不再验证维度信息
			return false;
		}
		String dimension = permissionControlType.getDimension();
		if ("DIM_NULL".equals(dimension)) {
			return false;
		}
		if ("DIM_ORG".equals(dimension)) {
			String dataDimensionField = permissionControlType.getDataDimensionField();
			String mainOrg = dataEntityType.getMainOrg();
			if (StringUtils.isEmpty(dataDimensionField) && StringUtils.isEmpty(mainOrg)) {
				return false;
			}
		} else { // 其他类型的维度，至少应该要有维度字段
			String dataDimensionField = permissionControlType.getDataDimensionField();
			if (StringUtils.isEmpty(dataDimensionField)) {
				return false;
			}
		}
		return true;
	}

	/** 
	 * 根据实体编码获取当前实体默认视图方案
	 * @param entityNum 实体编码
	 * @return 当前实体默认视图方案id
	 */
	public static String getPermOrgViewScheme(String entityNum) {
		return getPermOrgViewScheme(entityNum, "1");
	}

	/** 
	 * 根据实体编码获取原始新权限组织功能id
	 * @param entityNum 实体编码
	 * @return 原始新权限组织功能Id
	 */
	public static String getOriginalOrgFuncId(String entityNum) {
		return getPermOriginalOrgFuncId(entityNum, "1");
	}

	/** 
	 * 根据实体编码获取新权限组织建模对应的功能Id
	 * @param entityNum 实体编码
	 * @return 新权限组织建模对应的功能Id
	 */
	public static String getPermOrgFuncId(String entityNum) {
		return getPermOrgFuncId(entityNum, "1");
	}

	/** 
	 * 根据组织视图集合获取对应的组织视图名称
	 * @param orgViewSet 组织视图集合
	 * @return  <组织视图编码,组织视图名称>形式的集合  
	 */
	@SdkInternal
	public static Map<String, String> getPermOrgFuncNameMap(Set<String> orgViewSet) {
		if (null == orgViewSet || orgViewSet.isEmpty()) {
			return new HashMap<String, String>(1);
		}
		// Result is keyed by number, not by primary key. Numbers that are not found are absent. If
		// two rows share a number, the one iterated last wins.
		Map<Object, DynamicObject> bos_org_biz = BusinessDataServiceHelper.loadFromCache("bos_org_biz",
				"fnumber, fname", new QFilter[] { new QFilter("fnumber", "in", orgViewSet) });
		if (null == bos_org_biz || bos_org_biz.isEmpty()) {
			return new HashMap<String, String>(1);
		}
		Map<String, String> map = new HashMap<String, String>(8);
		for (Map.Entry<Object, DynamicObject> mm : bos_org_biz.entrySet()) {
			DynamicObject value = mm.getValue();
			// Skips null rows in the cached result.
			if (null == value) {
				continue;
			}
			map.put(value.getString("fnumber"), value.getString("fname"));
		}
		return map;
	}

	/** 
	 * 根据实体编码和权限控制字段序号获取维度类型为组织的字段key
	 * @param entityNum 实体编码
	 * @param permCtrlFieldSeq 权限控制字段序号
	 * @return 维度类型为组织的字段key
	 */
	public static String getCheckPermOrg(String entityNum, String permCtrlFieldSeq) {
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
		return getCheckPermOrg(dataEntityType, permCtrlFieldSeq);
	}

	/** 
	 * 根据实体编码获取已控制权限的，且维度类型为组织的字段key
	 * @param entityNum 实体编码
	 * @return 维度类型为组织的字段key
	 */
	public static String getCheckPermOrg(String entityNum) {
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
		// "1" selects the main dimension field.
		return getCheckPermOrg(dataEntityType, "1");
	}

	/** 
	 * 根据实体类型获取维度类型为组织的字段key
	 * @param dataEntityType 实体类型
	 * @return 维度类型为组织的字段key
	 */
	public static String getCheckPermOrg(MainEntityType dataEntityType) {
		return getCheckPermOrg(dataEntityType, "1");
	}

	/** 
	 * 获取已控制权限的（包括管控维度配置、控制功能、控制记录），且维度类型为组织的字段key
	 * @param dataEntityType 实体类型
	 * @param permCtrlFieldSeq 权限控制字段序号
	 * @return 维度类型为组织的字段key
	 */
	public static String getCheckPermOrg(MainEntityType dataEntityType, String permCtrlFieldSeq) {
		PermissionControlType permCtrlType = dataEntityType.getPermissionControlType();
		String entityNum = dataEntityType.getName();
		// Only "1" (main dimension field) and "2" (assist dimension field) are accepted. Anything
		// else, including null, returns null.
		if (!"1".equals(permCtrlFieldSeq) && !"2".equals(permCtrlFieldSeq)) {
			return null;
		}
		if (!needDimControl(entityNum)) {
			return null;
		}
		// Only organisation dimensions produce a key.
		if (!"DIM_ORG".equals(permCtrlType.getDimension())) {
			return null;
		}
		String orgFieldKey = null;
		if ("2".equals(permCtrlFieldSeq)) {
			// The assist field has no main-org fallback.
			String assistDimField = permCtrlType.getDataAssistDimensionField();
			if (StringUtils.isEmpty(assistDimField)) {
				return null;
			}
			orgFieldKey = assistDimField;
		} else {
			String mainDimField = permCtrlType.getDataDimensionField();
			// The main sequence falls back to the entity's main org when no dimension field is
			// configured.
			if (StringUtils.isEmpty(mainDimField)) {
				String mainOrg = dataEntityType.getMainOrg();
				if (StringUtils.isEmpty(mainOrg)) {
					return null;
				}
				orgFieldKey = mainOrg;
			} else {
				orgFieldKey = mainDimField;
			}
		}

		// A literal "null" in any case becomes "". Callers therefore get "" here, not null, after
		// all checks pass.
		if ("null".equalsIgnoreCase(orgFieldKey)) {
			orgFieldKey = "";
		}
		return orgFieldKey;
	}

	/** 
	 * 获取已控制权限的（包括管控维度配置、控制功能、控制记录）的字段key
	 * @param entityNum 实体编码
	 * @return 已控制权限的维度类型的字段key
	 */
	@SdkInternal
	public static String getCheckPermDimObjFieldKey(String entityNum) {

		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
		return getCheckPermDimObjFieldKey(dataEntityType, "1");
	}
}
