/*
 * Manages permission data in one shared distributed cache region, where every cache type name is a
 * fixed constant plus "_" and the current account id, which keeps entries of different accounts
 * apart. The getType helpers build those names. getAllCacheTypes gathers the names, plus any
 * registered by extension plugins, and clearAllCache removes them before handing entity metadata
 * cache clearing to two background tasks. Every read and write wrapper catches exceptions and logs
 * a warning, so a cache failure behaves like a miss or a skipped write instead of an error. A
 * marker value lets callers tell "loaded but empty" apart from "never loaded".
 */
package kd.bos.permission.cache;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.extplugin.PluginCall;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.permission.api.ext.IPermCacheExt;
import kd.bos.permission.cache.util.PermLocalCacheUtil;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.sdk.annotation.SdkInternal;

public class CacheMrg {
	/**
	 * Region name passed to the cache factory; every type and key used by this class lives inside
	 * this one region.
	 */
	private static final String BS_PERM_REGION = "PERMISSION";
	/**
	 * Created once when the class loads, with both policy flags set to true; every get, put,
	 * remove and expire call in this class goes through this single client.
	 */
	private static DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory()
			.getDistributeSessionlessCache(BS_PERM_REGION, new DistributeCacheHAPolicy(true, true));
	/**
	 * Two worker threads, one for each of the two halves that clearAllCache submits to
	 * asyncClearDataEntityCache.
	 */
	private static ThreadPool pool = ThreadPools.newFixedThreadPool("Perm_CacheMrg_Pool", 2);

	/**
	 * 缓存过期时间
	 */
	@SdkInternal
	public static final int expireTime = 86400;

	/**
	 * Prefix shared by the type constants below. A getType helper then appends "_" and the account
	 * id, so ROLE with account id "100" becomes "BS_PERM_ROLE_100".
	 */
	private static final String BS_PERM = "BS_PERM_";

	/**
	 * Each constant is only the base of a type name; callers should use the matching getType4
	 * method so the account suffix is present.
	 */
	@SdkInternal
	public static final String DATA_PERM_OBJ = BS_PERM + "DATA_PERM_OBJ";
	@SdkInternal
	public static final String DATA_RULE_OBJ = BS_PERM + "DATA_RULE_OBJ";
	@SdkInternal
	public static final String DATA_PERM = BS_PERM + "DATA_PERM";
	@SdkInternal
	public static final String DATA_RULE = BS_PERM + "DATA_RULE";
	@SdkInternal
	public static final String FIELD_PERM_OBJ = BS_PERM + "FIELD_PERM_OBJ";
	@SdkInternal
	public static final String FIELD_PERM = BS_PERM + "FIELD_PERM";
	@SdkInternal
	public static final String OPERATION_RULE_OBJ = BS_PERM + "OPERATION_RULE_OBJ";
	@SdkInternal
	public static final String OPERATION_RULE = BS_PERM + "OPERATION_RULE";
	@SdkInternal
	public static final String ROLE = BS_PERM + "ROLE";
	@SdkInternal
	public static final String ROLE_PERM = BS_PERM + "ROLE_PERM";
	@SdkInternal
	public static final String COMMROLE_FUNPERM_SERVICE = BS_PERM + "COMMROLE_FUNPERM_SERVICE";
	@SdkInternal
	public static final String BIZROLE_FUNPERM_SERVICE = BS_PERM + "BIZROLE_FUNPERM_SERVICE";
	@SdkInternal
	public static final String USERDIRECT_FUNPERM_SERVICE = BS_PERM + "USERDIRECT_FUNPERM_SERVICE";
	@SdkInternal
	public static final String USER = BS_PERM + "USER";
	@SdkInternal
	public static final String USER_PERM = BS_PERM + "USER_PERM";
	@SdkInternal
	public static final String USER_ROLE = BS_PERM + "USER_ROLE";
	@SdkInternal
	public static final String USER_ROLE_DIM = BS_PERM + "USER_ROLE_DIM";
	@SdkInternal
	public static final String EDITING_PERM_USERID = BS_PERM + "EDITING_PERM_USERID";
	@SdkInternal
	public static final String USRGRP_ROLE_DIM = BS_PERM + "USRGRP_ROLE_DIM";
	@SdkInternal
	public static final String DIS_FUN_PERM = BS_PERM + "DIS_FUN_PERM";
	@SdkInternal
	public static final String USER_DIRECT_FUN_PERM = BS_PERM + "USER_DIRECT_FUN_PERM";
	@SdkInternal
	public static final String USER_DIRECT_DISFUN_PERM = BS_PERM + "USER_DIRECT_DISFUN_PERM";
	@SdkInternal
	public static final String USER_APP = BS_PERM + "USER_APP";
	@SdkInternal
	public static final String USER_MENU = BS_PERM + "USER_MENU";

	@SdkInternal
	public static final String USABLE_ENTITIES = BS_PERM + "USABLE_ENTITIES";
	@SdkInternal
	public static final String GETAPPIDBYFORMNUM = BS_PERM + "GETAPPIDBYFORMNUM";
	@SdkInternal
	public static final String GETEXTAPPANDORGNLAPPREL = BS_PERM + "GETEXTAPPANDORGNLAPPREL";
	/**
	 * The value is in mixed case ("BS_PERM_getPermControlType"). It is therefore a different
	 * string from LOCALCACHEKEY_GETPERMCONTROLTYPE, which ends in upper case.
	 */
	@SdkInternal
	public static final String GETPERMCONTROLTYPE = BS_PERM + "getPermControlType";
	// 用户所拥有的业务角色id集合 TYPE
	@SdkInternal
	public static final String USER_OWN_BUSIROLEIDS = BS_PERM + "USER_OWN_BUSIROLEIDS";
	// 用户所拥有的通用角色id集合 TYPE
	@SdkInternal
	public static final String USER_OWN_COMMROLEIDS = BS_PERM + "USER_OWN_COMMROLEIDS";

	// 用户所拥有的通用角色 中仅从 通用角色-用户、通用角色-用户组-用户的关系中的选择的集合
	@SdkInternal
	public static final String USER_OWN_JUSTCOMMROLEIDS = BS_PERM + "USER_OWN_JUSTCOMMROLEIDS";

	@SdkInternal
	public static final String ADMIN_CHARGE_USERS = BS_PERM + "ADMIN_CHARGE_USERS";

	@SdkInternal
	public static final String SUPERUSER = BS_PERM + "SUPERUSER";
	@SdkInternal
	public static final String ADMIN = BS_PERM + "ADMIN";
	@SdkInternal
	public static final String ADMIN_OLD = BS_PERM + "ADMIN_OLD";
	@SdkInternal
	public static final String ADMIN_GROUP = BS_PERM + "ADMIN_GROUP";
	@SdkInternal
	public static final String HAS_ENABLE_OLDADMIN = BS_PERM + "HAS_ENABLE_OLDADMIN";
	@SdkInternal
	public static final String HASPERMDIMOBJ = BS_PERM + "HASPERMDIMOBJ";
	@SdkInternal
	public static final String CUSTOMPERMSERV = BS_PERM + "CUSTOM_PERMSERV";
	@SdkInternal
	public static final String CUSTOM_DATARULE = BS_PERM + "CUSTOM_DATARULE";
	/**
	 * Carries no BS_PERM prefix because it is a stored value, not a type name: loaded() writes it,
	 * and isData/isLoaded recognise it.
	 */
	@SdkInternal
	public static final String DATA_LOADED = "PERM_DATA_LOADED";
	@SdkInternal
	public static final String USER_BIZROLE_SEL = BS_PERM + "USER_BIZROLE_SEL";
	@SdkInternal
	public static final String USER_BIZROLE_DEF = BS_PERM + "USER_BIZROLE_DEF";
	@SdkInternal
	public static final String USER_MAYCHANGE_LOGIN_ORG = BS_PERM + "USER_MAYCHANGE_LOGIN_ORG";

	@SdkInternal
	public static final String APP_USER = BS_PERM + "APP_USER";

	@SdkInternal
	public static final String ADMIN_CHARGE_ORGS = BS_PERM + "ADMIN_CHARGE_ORGS";

	/**
	 * 用户有权的权限项
	 */
	@SdkInternal
	public static final String USER_HASPERMITEMS = BS_PERM + "USER_HASPERMITEMS";

	@SdkInternal
	public static final String USER_HASPERMBTNS = BS_PERM + "USER_HASPERMBTNS";

	/**
	 * Its account-qualified name is built through the generic getType instead of a dedicated
	 * concatenation.
	 */
	@SdkInternal
	public static final String EXTRA_APPCHECKPERM = BS_PERM + "EXTRA_APPCHECKPERM";

	/**
	 * 本地缓存的key
	 */
	@SdkInternal
	public static final String LOCALCACHEKEY_GETAPPIDBYFORMNUM = BS_PERM + "LOCALCACHEKEY_GETAPPIDBYFORMNUM";

	@SdkInternal
	public static final String LOCALCACHEKEY_GETEXTAPPANDORGNLAPPREL = BS_PERM + "LOCALCACHEKEY_GETEXTAPPANDORGNLAPPREL";

	/**
	 * clearAllLocalCache removes this key with "_" and the request language appended, so only the
	 * entry for the current language is cleared there.
	 */
	@SdkInternal
	public static final String LOCALCACHEKEY_GETENTORIDS = BS_PERM + "LOCALCACHEKEY_GETENTORIDS";

	@SdkInternal
	public static final String LOCALCACHEKEY_GETPERMCONTROLTYPE = BS_PERM + "GETPERMCONTROLTYPE";

	private static Log logger = LogFactory.getLog(CacheMrg.class);

	/**
	 * Every getType method depends on this. When CacheKeyUtil yields null or an empty string it
	 * throws a RuntimeException with a localized message, so building a type name outside a
	 * context that has an account fails instead of producing "BS_PERM_X_".
	 */
	private static String getAcctId() {

		String acctId = CacheKeyUtil.getAcctId();
		if (acctId == null || acctId.length() == 0) {
			throw new RuntimeException(ResManager.loadKDString("当前数据中心为空。", "CacheMrg_0", "bos-permission-cache"));
		}
		return acctId;
	}

	// 获取第三方产品扩展清理缓存的类型列表
	private static List<String> getExtendCacheTypeList() {
		// Collects the type names from all plugins in call order; duplicates are kept here and
		// collapse later in the TreeMap of getAllCacheTypes.
		List<String> result = new ArrayList<>();
		try {
			PluginProxy<IPermCacheExt> pluginProxy =
					PluginProxy.create(null, IPermCacheExt.class, "kd.bos.permission.api.ext.IPermCacheExt", null);
			// The lambda guards against a null extension and a null or empty registered list,
			// returning an empty list for either.
			PluginCall<IPermCacheExt, List<String>> call = ext -> {
				List<String> tempResult = new ArrayList<>();
				if (ext != null) {
					List<String> tempCacheTypes = ext.registerCacheTypeList();
					if (tempCacheTypes != null && !tempCacheTypes.isEmpty()) {
						tempResult.addAll(tempCacheTypes);
					}
				}
				return tempResult;
			};
			// The result holds one list per plugin call; null or empty lists are skipped and the
			// rest are appended as they come.
			List<List<String>> pluginResults = pluginProxy.callReplaceIfPresent(call);
			if (pluginResults != null && !pluginResults.isEmpty()) {
				for (List<String> pluginResultList : pluginResults) {
					if (pluginResultList != null && !pluginResultList.isEmpty()) {
						result.addAll(pluginResultList);
					}
				}
			}
		} catch (Exception e) {
			logger.warn(e);
		}
		return result;
	}

	/**
	 * Same proxy pattern as getExtendCacheTypeList, but collects entity numbers from
	 * registerMetaDataList; getClearDataEntityArr appends them to the built-in list.
	 */
	private static List<String> getExtendMetaDataList() {
		List<String> result = new ArrayList<>();
		try {
			PluginProxy<IPermCacheExt> pluginProxy =
					PluginProxy.create(null, IPermCacheExt.class, "kd.bos.permission.api.ext.IPermCacheExt", null);
			PluginCall<IPermCacheExt, List<String>> call = ext -> {
				List<String> tempResult = new ArrayList<>();
				if (ext != null) {
					List<String> extMetaDataList = ext.registerMetaDataList();
					if (extMetaDataList != null && !extMetaDataList.isEmpty()) {
						tempResult.addAll(extMetaDataList);
					}
				}
				return tempResult;
			};
			List<List<String>> pluginResults = pluginProxy.callReplaceIfPresent(call);
			if (pluginResults != null && !pluginResults.isEmpty()) {
				for (List<String> pluginResultList : pluginResults) {
					if (pluginResultList != null && !pluginResultList.isEmpty()) {
						result.addAll(pluginResultList);
					}
				}
			}
		} catch (Exception e) {
			logger.warn(e);
		}
		return result;
	}


	/**
	 * Like every getType4 helper below, returns the constant, "_" and the account id, and throws
	 * through getAcctId when no account is set.
	 */
	@SdkInternal
	public static String getType4CommRoleFunPermService() {
		return COMMROLE_FUNPERM_SERVICE + "_" + getAcctId();
	}

	@SdkInternal
	public static String getType4BizRoleFunPermService() {
		return BIZROLE_FUNPERM_SERVICE + "_" + getAcctId();
	}

	@SdkInternal
	public static String getType4UserDirectFunPermService() {
		return USERDIRECT_FUNPERM_SERVICE + "_" + getAcctId();
	}

	public static String getType4DataPermObj() {
		return DATA_PERM_OBJ + "_" + getAcctId();
	}

	public static String getType4DataRuleObj() {
		return DATA_RULE_OBJ + "_" + getAcctId();
	}

	public static String getType4DataRule() {
		return DATA_RULE + "_" + getAcctId();
	}

	public static String getType4DataPerm() {
		return DATA_PERM + "_" + getAcctId();
	}

	@SdkInternal
	public static String getType4FieldPermObj() {
		return FIELD_PERM_OBJ + "_" + getAcctId();
	}

	@SdkInternal
	public static String getType4FieldPerm() {
		return FIELD_PERM + "_" + getAcctId();
	}

	public static String getType4OperationRuleObj() {
		return OPERATION_RULE_OBJ + "_" + getAcctId();
	}

	public static String getType4OperationRule() {
		return OPERATION_RULE + "_" + getAcctId();
	}

	@SdkInternal
	public static String getType4Role() {
		return ROLE + "_" + getAcctId();
	}

	public static String getType4RolePerm() {
		return ROLE_PERM + "_" + getAcctId();
	}

	public static String getType4User() {
		return USER + "_" + getAcctId();
	}

	@SdkInternal
	public static String getType4UserPerm() {
		return USER_PERM + "_" + getAcctId();
	}

	public static String getType4UserRole() {
		return USER_ROLE + "_" + getAcctId();
	}

	@SdkInternal
	public static String getType4UserRoleDim() {
		return USER_ROLE_DIM + "_" + getAcctId();
	}

	@SdkInternal
	public static String getType4EditingPermUserId() {
		return EDITING_PERM_USERID + "_" + getAcctId();
	}

	/**
	 * 用户组用户的角色隔离维度（配置了对应岗位和角色隔离维度的用户组下的用户的角色隔离维度）
	 * 
	 * @return
	 */
	@SdkInternal
	public static String getType4UsrGrpRoleDim() {
		return USRGRP_ROLE_DIM + "_" + getAcctId();
	}

	@SdkInternal
	public static String getType4SuperUser() {
		return SUPERUSER + "_" + getAcctId();
	}

	@SdkInternal
	public static String getType4AdminUser() {
		return ADMIN + "_" + getAcctId();
	}

	@SdkInternal
	public static String getType4AdminUserOld() {
		return ADMIN_OLD + "_" + getAcctId();
	}

	@SdkInternal
	public static String getType4AdminGroupUser() {
		return ADMIN_GROUP + "_" + getAcctId();
	}

	@SdkInternal
	public static String getType4HasEnableOldAdmin() {
		return HAS_ENABLE_OLDADMIN + "_" + getAcctId();
	}

	public static String getHasPermDimObjs() {
		return HASPERMDIMOBJ + "_" + getAcctId();
	}

	@SdkInternal
	public static String getCustomPermServ() {
		return CUSTOMPERMSERV + "_" + getAcctId();
	}

	@SdkInternal
	public static String getType4CustomDataRule() {
		return CUSTOM_DATARULE + "_" + getAcctId();
	}

	@SdkInternal
	public static String getType4DisFunPerm() {
		return DIS_FUN_PERM + "_" + getAcctId();
	}

	@SdkInternal
	public static String getType4UserDirectFunPerm() {
		return USER_DIRECT_FUN_PERM + "_" + getAcctId();
	}

	@SdkInternal
	public static String getType4UserDirectDisFunPerm() {
		return USER_DIRECT_DISFUN_PERM + "_" + getAcctId();
	}

	public static String getType4UserApp() {
		return USER_APP + "_" + getAcctId();
	}

	public static String getType4UserMenu() {
		return USER_MENU + "_" + getAcctId();
	}

	@SdkInternal
	public static String getType4UsableEntities() {
		return USABLE_ENTITIES + "_" + getAcctId();
	}

	@SdkInternal
	public static String getType4GetAppIdByFormNum() {
		return GETAPPIDBYFORMNUM + "_" + getAcctId();
	}

	@SdkInternal
	public static String getType4GetExtAppAndOrgnlAppRel() {
		return GETEXTAPPANDORGNLAPPREL + "_" + getAcctId();
	}

	@SdkInternal
	public static String getType4GetPermControlType() {
		return GETPERMCONTROLTYPE + "_" + getAcctId();
	}

	@SdkInternal
	public static String getType4UserOwnBusiRoleIds() {
		return USER_OWN_BUSIROLEIDS + "_" + getAcctId();
	}

	@SdkInternal
	public static String getType4UserOwnCommRoleIds() {
		return USER_OWN_COMMROLEIDS + "_" + getAcctId();
	}

	@SdkInternal
	public static String getType4UserOwnJustCommRoleIds() {
		return USER_OWN_JUSTCOMMROLEIDS + "_" + getAcctId();
	}

	@SdkInternal
	public static String getTypeAdminChargeUsers() {
		return ADMIN_CHARGE_USERS + "_" + getAcctId();
	}

	@SdkInternal
	public static String getType4UserBizRoleSel() {
		return USER_BIZROLE_SEL + "_" + getAcctId();
	}

	@SdkInternal
	public static String getType4UserBizRoleDef() {
		return USER_BIZROLE_DEF + "_" + getAcctId();
	}

	@SdkInternal
	public static String getType4UserMayChangeLoginOrg() {
		return USER_MAYCHANGE_LOGIN_ORG + "_" + getAcctId();
	}

	@SdkInternal
	public static String getType4UserHasPermItems() {
		return USER_HASPERMITEMS + "_" + getAcctId();
	}

	@SdkInternal
	public static String getType4UserHasPermBtns() {
		return USER_HASPERMBTNS + "_" + getAcctId();
	}

	@SdkInternal
	public static String getType4AppUser() {
		return APP_USER + "_" + getAcctId();
	}

	@SdkInternal
	public static String getType4AdminChargeOrgs() {
		return ADMIN_CHARGE_ORGS + "_" + getAcctId();
	}

	@SdkInternal
	public static String getType4ExtraAppCheckPerm() {
		return getType(EXTRA_APPCHECKPERM);
	}

	/**
	 * General form behind the helpers: getType("X") with account id "100" gives "X_100".
	 */
	@SdkInternal
	public static String getType(String typeKey) {
		return typeKey + "_" + getAcctId();
	}

	/**
	 * 需要清理的元数据
	 */
	private static String[] clearDataEntityArr = new String[]{"perm_admin", "perm_adminscheme", "perm_busirole",
			"perm_dataperm", "perm_datarule", "perm_datarules", "perm_disfunperm", "perm_fieldperm",
			"perm_operationrule", "perm_director","perm_operationruleobj", "perm_exceptrole", "perm_exceptuser", "perm_exceptusrgrp", "perm_ctrltype",
			"perm_role", "perm_roledataperm", "perm_roledatarules", "perm_rolefieldperm", "perm_roleperm",
			"perm_superuser", "perm_userdataperm", "perm_userdatarules", "perm_userfieldperm", "perm_userperm",
			"perm_userrole", "perm_custompermserv", "perm_userdefbizrole", "perm_bizrole", "perm_admingroup",
			"bos_user", "bos_usergroupstaff", "perm_alluserappent", "perm_userbizrole", "perm_olddataruleenable"};

	/**
	 * Returns the built-in array itself when no extension entries exist. Otherwise it builds a new
	 * array with the 35 built-ins first and the extension entries after them, so 2 extra entries
	 * give a length of 37. Plugins are queried again on every call.
	 */
	private static String[] getClearDataEntityArr() {
		String[] result = clearDataEntityArr;
		List<String> extendMetaDataList = getExtendMetaDataList();
		if (extendMetaDataList != null && !extendMetaDataList.isEmpty()) {
			List<String> orgnlClearList = new ArrayList<>(Arrays.asList(clearDataEntityArr));
			orgnlClearList.addAll(extendMetaDataList);
			result = orgnlClearList.toArray(new String[orgnlClearList.size()]);
		}
		return result;
	}

	public static void clearAllCache() {
		StringBuilder info = new StringBuilder();
		info.append("[clearAllCache]has cleaned redis type = \n ");
		try {
			// 清除当前租户所有缓存
			Map<String, String> cacheTypeMap = getAllCacheTypes();
			int i = 1;
			for (Map.Entry<String, String> entry : cacheTypeMap.entrySet()) {
				info.append(i++).append(".[").append(entry.getKey()).append("] \n");
			}
			// The collected type names go to the array overload of clearCache, which passes them
			// to CACHE.remove in one call.
			clearCache(cacheTypeMap.keySet().toArray(new String[0]));
			info.append("has cleaned. \r\n");
			// 清除元数据缓存，分两批异步执行
			int length = getClearDataEntityArr().length;
			// The split is by integer division: 35 entries give half = 17, so the first task
			// handles indexes 0 to 16 (17 entries) and the second handles 17 to 34 (18 entries).
			int half = length / 2;
			// Counted down once per entity and reaches zero when both tasks finish; nothing here
			// awaits it, so this method returns before the metadata caches are actually cleared.
			CountDownLatch countDownLatch = new CountDownLatch(length);
			// Shared by both tasks to number their log lines from 1; with two threads running, the
			// numbers can interleave in any order.
			AtomicInteger atomicInteger = new AtomicInteger(1);
			asyncClearDataEntityCache(0, half, countDownLatch, atomicInteger);
			asyncClearDataEntityCache(half, length, countDownLatch, atomicInteger);
		} catch (Exception e) {
			logger.warn("[clearAllCache]清空权限缓存过程中发生异常：{} ", e.getMessage(), e);
		} finally {
			logger.debug(info.toString());
		}
	}

	/**
	 * Maps each account-qualified type name to a localized description. The TreeMap sorts the keys
	 * and merges duplicates. Types such as the editing user id and the old-admin flag are not
	 * added here; they are cleared through their own methods below.
	 */
	public static Map<String, String> getAllCacheTypes() {
		Map<String, String> cacheTypeMap = new TreeMap<>();
		cacheTypeMap.put(getType4CommRoleFunPermService(),
				ResManager.loadKDString("用户的通用角色鉴权方法结果", "CacheMrg_1", "bos-permission-cache"));
		cacheTypeMap.put(getType4BizRoleFunPermService(),
				ResManager.loadKDString("用户的业务角色鉴权方法结果", "CacheMrg_2", "bos-permission-cache"));
		cacheTypeMap.put(getType4UserDirectFunPermService(),
				ResManager.loadKDString("用户的直接授权鉴权方法结果", "CacheMrg_3", "bos-permission-cache"));
		cacheTypeMap.put(getType4DataPermObj(), ResManager.loadKDString("授权对象分配的数据权限", "CacheMrg_4", "bos-permission-cache"));
		cacheTypeMap.put(getType4DataRuleObj(), ResManager.loadKDString("业务对象分配的数据规则", "CacheMrg_5", "bos-permission-cache"));
		cacheTypeMap.put(getType4DataRule(), ResManager.loadKDString("数据规则", "CacheMrg_6", "bos-permission-cache"));
		cacheTypeMap.put(getType4DataPerm(), ResManager.loadKDString("数据权限", "CacheMrg_7", "bos-permission-cache"));
		cacheTypeMap.put(getType4FieldPerm(), ResManager.loadKDString("字段权限", "CacheMrg_8", "bos-permission-cache"));
		cacheTypeMap.put(getType4FieldPermObj(), ResManager.loadKDString("授权对象分配的字段权限", "CacheMrg_9", "bos-permission-cache"));
		cacheTypeMap.put(getType4OperationRuleObj(),
				ResManager.loadKDString("操作规则分配的业务对象", "CacheMrg_10", "bos-permission-cache"));
		cacheTypeMap.put(getType4OperationRule(), ResManager.loadKDString("操作规则", "CacheMrg_11", "bos-permission-cache"));
		cacheTypeMap.put(getType4Role(), ResManager.loadKDString("通用角色", "CacheMrg_12", "bos-permission-cache"));
		cacheTypeMap.put(getType4RolePerm(), ResManager.loadKDString("通用角色权限", "CacheMrg_13", "bos-permission-cache"));
		cacheTypeMap.put(getType4User(), ResManager.loadKDString("用户", "CacheMrg_14", "bos-permission-cache"));
		cacheTypeMap.put(getType4UserPerm(), ResManager.loadKDString("用户权限", "CacheMrg_15", "bos-permission-cache"));
		cacheTypeMap.put(getType4UserRole(), ResManager.loadKDString("用户角色", "CacheMrg_16", "bos-permission-cache"));
		cacheTypeMap.put(getType4SuperUser(), ResManager.loadKDString("全功能用户", "CacheMrg_17", "bos-permission-cache"));
		cacheTypeMap.put(getType4AdminUser(), ResManager.loadKDString("管理员", "CacheMrg_18", "bos-permission-cache"));
		cacheTypeMap.put(getType4DisFunPerm(), ResManager.loadKDString("禁用权限", "CacheMrg_19", "bos-permission-cache"));
		cacheTypeMap.put(getType4UserApp(),
				ResManager.loadKDString("用户有权的应用", "CacheMrg_20", "bos-permission-cache"));
		cacheTypeMap.put(getType4UserMenu(),
				ResManager.loadKDString("用户有权的菜单", "CacheMrg_21", "bos-permission-cache"));
		cacheTypeMap.put(getType4UsableEntities(),
				ResManager.loadKDString("用户有权使用的实体", "CacheMrg_22", "bos-permission-cache"));
		cacheTypeMap.put(getType4GetAppIdByFormNum(),
				ResManager.loadKDString("根据表单获取应用ID", "CacheMrg_23", "bos-permission-cache"));
		cacheTypeMap.put(getType4GetExtAppAndOrgnlAppRel(),
				ResManager.loadKDString("应用ID-原生应用ID", "CacheMrg_24", "bos-permission-cache"));
		cacheTypeMap.put(getType4GetPermControlType(),
				ResManager.loadKDString("实体表单权限控制类型", "CacheMrg_25", "bos-permission-cache"));

		cacheTypeMap.put(getType4UserOwnBusiRoleIds(),
				ResManager.loadKDString("用户拥有的业务角色ID", "CacheMrg_26", "bos-permission-cache"));
		cacheTypeMap.put(getType4UserOwnCommRoleIds(), ResManager
				.loadKDString("用户拥有的通用角色ID(通用角色+业务角色中的通用角色)", "CacheMrg_27", "bos-permission-cache"));
		cacheTypeMap.put(getType4UserOwnJustCommRoleIds(),
				ResManager.loadKDString(
						"用户拥有的通用角色ID（只包含通用角色-用户、通用角色-用户组-用户的关系中关联的已启用的通用角色，不包含业务角色）",
						"CacheMrg_28", "bos-permission-cache"));

		cacheTypeMap.put(getTypeAdminChargeUsers(),
				ResManager.loadKDString("管理员管辖范围下的用户", "CacheMrg_29", "bos-permission-cache"));
		cacheTypeMap.put(getHasPermDimObjs(),
				ResManager.loadKDString("有权限的隔离维度缓存", "CacheMrg_30", "bos-permission-cache"));
		cacheTypeMap.put(getCustomPermServ(),
				ResManager.loadKDString("自定义权限服务", "CacheMrg_31", "bos-permission-cache"));
		cacheTypeMap.put(getType4UserBizRoleSel(),
				ResManager.loadKDString("用户当前选中的业务角色", "CacheMrg_32", "bos-permission-cache"));
		cacheTypeMap.put(getType4UserBizRoleDef(),
				ResManager.loadKDString("用户默认选中的业务角色", "CacheMrg_33", "bos-permission-cache"));
		cacheTypeMap.put(getType4UserMayChangeLoginOrg(), ResManager
				.loadKDString("标记用户可能需要更新一下当前登录组织以及默认登录组织", "CacheMrg_34", "bos-permission-cache"));
		cacheTypeMap.put(getType4CustomDataRule(),
				ResManager.loadKDString("自定义数据规则", "CacheMrg_35", "bos-permission-cache"));
		cacheTypeMap.put(getType4AdminGroupUser(),
				ResManager.loadKDString("管理员分组", "CacheMrg_36", "bos-permission-cache"));
		cacheTypeMap.put(getType4AdminUserOld(), ResManager.loadKDString("旧管理员", "CacheMrg_37", "bos-permission-cache"));
		cacheTypeMap.put(getType4UserHasPermBtns(),
				ResManager.loadKDString("用户有权的按钮的集合", "CacheMrg_38", "bos-permission-cache"));
		cacheTypeMap.put(getType4UserHasPermItems(),
				ResManager.loadKDString("用户有权的权限项的集合", "CacheMrg_39", "bos-permission-cache"));
		cacheTypeMap.put(getType4AppUser(),
				ResManager.loadKDString("APP分配了使用权的用户", "CacheMrg_40", "bos-permission-cache"));
		cacheTypeMap.put(getType4AdminChargeOrgs(),
				ResManager.loadKDString("管理员业务单元管辖范围", "CacheMrg_41", "bos-permission-cache"));
		cacheTypeMap.put(getType4UsrGrpRoleDim(),
				ResManager.loadKDString("用户组角色隔离维度", "CacheMrg_42", "bos-permission-cache"));
		cacheTypeMap.put(getType4ExtraAppCheckPerm(),
				ResManager.loadKDString("额外追加的应用验权信息记录", "CacheMrg_43", "bos-permission-cache"));
		// 业务扩展点注册的缓存类型也加入到这里
		List<String> extendCacheTypeList = getExtendCacheTypeList();
		extendCacheTypeList.forEach(cacheType -> {
			cacheTypeMap.put(cacheType,
					ResManager.loadKDString("通过业务扩展点获取注册进来的缓存", "CacheMrg_44", "bos-permission-cache"));
		});
		return cacheTypeMap;
	}

	/**
	 * Drops the whole editing-user-id type for the current account through the single-string
	 * clearCache, which calls removeType.
	 */
	@SdkInternal
	public static void clearType4EditingPermUserId() {
		String type4EditingPermUserId = getType4EditingPermUserId();
		clearCache(type4EditingPermUserId);
	}

	/**
	 * Removes four local cache keys in one call. The entity id key is language-specific, so only
	 * the variant for the current request's language is removed. Any failure, including one from
	 * reading the request context, is logged and not thrown.
	 */
	@SdkInternal
	public static void clearAllLocalCache() {
		StringBuilder info = new StringBuilder();
		try {
			String langStr = RequestContext.get().getLang().name();
			PermLocalCacheUtil.removeLocalCacheByKey(LOCALCACHEKEY_GETAPPIDBYFORMNUM,
					LOCALCACHEKEY_GETEXTAPPANDORGNLAPPREL, LOCALCACHEKEY_GETENTORIDS + "_" + langStr,
					LOCALCACHEKEY_GETPERMCONTROLTYPE);
		} catch (Exception e) {
			logger.warn("CacheMrg.clearAllLocalCache error", e);
		} finally {
			logger.debug(info.toString());
		}
	}

	/**
	 * Submits a task that clears the half-open index range [startIndex, endIndex) and returns at
	 * once; the work runs later on the two-thread pool.
	 */
	private static void asyncClearDataEntityCache(int startIndex, int endIndex, CountDownLatch countDownLatch,
			AtomicInteger index) {
		pool.execute(() -> {
			StringBuilder info = new StringBuilder("DataEntityCache.entityNum = \r\n");
			// Fetches the array again inside the task instead of sharing the caller's copy; see
			// the bound note in clearAllCache.
			String[] clearArr = getClearDataEntityArr();
			for (int i = startIndex; i < endIndex; i++) {
				String entityNum = clearArr[i];
				clearDataEntityCache(entityNum);
				info.append(index.getAndIncrement()).append(".[").append(entityNum).append("] \r\n");
				// Counted after each entity even though clearDataEntityCache swallows its own
				// failures, so a failed entity still advances the latch.
				countDownLatch.countDown();
			}
			logger.debug(info.toString());
		});
	}

	/**
	 * Resets the old-admin flag type, then clears the perm_oldadminenable entity cache only when
	 * that form is found in the metadata table. The whole method logs any failure instead of
	 * throwing.
	 */
	public static void clearHasEnableOldAdmin() {
		try {
			String cleanType = getType4HasEnableOldAdmin();
			// The flag type name is wrapped as a one-element array and sent to the array overload
			// of clearCache.
			List<String> delKey = new ArrayList<String>(1);
			delKey.add(cleanType);
			clearCache(delKey.toArray(new String[0]));
			// 存在启用旧管理员的表单时，清理其实体缓存
			String sql = "select FID from T_META_FORMDESIGN where FNUMBER = 'perm_oldadminenable'";
			ResultSetHandler<Void> action = new ResultSetHandler<Void>() {
				@Override
				public Void handle(ResultSet rs) throws Exception {
					// Only the existence of a first row matters; the FID value itself is not read.
					if (rs.next()) {
						clearDataEntityCache("perm_oldadminenable");
					}
					return null;
				}

			};
			// Runs against the metadata database route, where the form design table is queried.
			DB.query(DBRoute.meta, sql, action);
		} catch (Exception e) {
			logger.warn("[clearHasEnableOldAdmin]清空启用管理员状态标识, 发生异常", e);
		}
	}

	/**
	 * Resolves the entity type from the metadata cache and removes its cached data entities. Any
	 * exception, including one for an unknown entity number, is logged and the method returns
	 * normally.
	 */
	@SdkInternal
	public static void clearDataEntityCache(String pEntityNum) {
		DataEntityCacheManager cacheManager = null;
		try {
			cacheManager =
					new DataEntityCacheManager(EntityMetadataCache.getDataEntityType(pEntityNum));
			cacheManager.removeByDt();
		} catch (Exception e) {
			logger.warn(e);
			return;
		}
	}

	/**
	 * Passes the array straight to CACHE.remove; like every clearCache overload, failures are
	 * logged and ignored.
	 */
	public static void clearCache(String[] arrKeys) {
		try {
			CACHE.remove(arrKeys);
		} catch (Exception e) {
			logger.warn(e);
			return;
		}
	}

	/**
	 * Removes the entire type partition, including every key in it.
	 */
	public static void clearCache(String type) {
		try {
			CACHE.removeType(type);
		} catch (Exception e) {
			logger.warn(e);
			return;
		}
	}

	/**
	 * Removes one key inside the given type.
	 */
	public static void clearCache(String type, String key) {
		try {
			CACHE.remove(type, key);
		} catch (Exception e) {
			logger.warn(e);
			return;
		}
	}

	/**
	 * Removes several keys of one type in a single call.
	 */
	public static void clearCache(String type, String[] arrkeys) {
		try {
			CACHE.remove(type, arrkeys);
		} catch (Exception e) {
			logger.warn(e);
			return;
		}
	}

	/**
	 * 根据前缀删除key为前缀的到缓存
	 * 
	 * @param type
	 * @param prefixkey
	 */
	@SdkInternal
	public static void clearCacheByPrekey(String type, String prefixkey) {
		// Asks the cache for keys starting with the prefix; a lookup failure yields an empty list,
		// so nothing is removed.
		List<String> keyList = getCacheKeyListByPrefixKey(type, prefixkey);
		if (keyList == null || keyList.isEmpty()) {
			return;
		}
		String[] arrKey = keyList.toArray(new String[0]);
		if (arrKey == null || arrKey.length <= 0) {
			return;
		}
		clearCache(type, arrKey);
	}

	/**
	 * 获取type对应的分区里所有<key,value>
	 * 
	 * @param type
	 * @return
	 */
	@SdkInternal
	public static Map<String, String> getMapByType(String type) {
		// Returns every key/value pair of the type. A failure yields an empty map, but a null from
		// the cache is passed through, so callers check for both.
		Map<String, String> kvs = null;
		try {
			kvs = CACHE.getAll(type);
		} catch (Exception e) {
			logger.warn(e);
			kvs = new HashMap<String, String>(0);
		}
		return kvs;
	}

	/**
	 * Unlike clearCacheByPrekey, this loads every entry of the type and filters the keys locally
	 * with startsWith. The prefix "u1" removes both "u1_a" and "u10", and an empty prefix removes
	 * every key.
	 */
	public static void clearCacheWithPrefix(String type, String keyPrefix) {
		Map<String, String> kvs = getMapByType(type);
		List<String> list = new ArrayList<String>();
		if (kvs == null || kvs.isEmpty()) {
			return;
		}
		for (String key : kvs.keySet()) {
			if (key.startsWith(keyPrefix)) {
				list.add(key);
			}
		}
		if (list.isEmpty()) {
			return;
		}
		clearCache(type, list.toArray(new String[list.size()]));
	}

	@SdkInternal
	public static String getCache(String type, String key) {
		try {
			// The cast sits inside the try, so a failed lookup or a value that is not a String
			// both give null after a warning.
			return (String) CACHE.get(type, key);
		} catch (Exception e) {
			logger.warn(e);
			return null;
		}
	}

	@SdkInternal
	public static List<String> getCacheKeyListByPrefixKey(String type, String prefixKey) {
		try {
			return CACHE.getKeysWithPrefix(type, prefixKey);

		} catch (Exception e) {
			logger.warn(e);
			// A failed lookup returns an empty list instead of null, so callers can iterate the
			// result directly.
			return new ArrayList<String>(0);
		}
	}

	@SdkInternal
	public static void putCache(String type, String key, String value) {
		try {
			CACHE.put(type, key, value, expireTime);
		} catch (Exception e) {
			logger.warn(e);
			return;
		}
	}

	/**
	 * Bulk form that applies the default lifetime to every entry of the map.
	 */
	@SdkInternal
	public static void putCache(String type, Map<String, String> values) {
		try {
			CACHE.put(type, values, expireTime);
		} catch (Exception e) {
			logger.warn(e);
			return;
		}
	}

	/**
	 * Same as the three-argument form, but with a caller-chosen lifetime in seconds.
	 */
	@SdkInternal
	public static void putCache(String type, String key, String value, int pExpireTime) {
		try {
			CACHE.put(type, key, value, pExpireTime);
		} catch (Exception e) {
			logger.warn(e);
			return;
		}
	}

	@SdkInternal
	public static void putCache(String type, Map<String, String> values, int pExpireTime) {
		try {
			CACHE.put(type, values, pExpireTime);
		} catch (Exception e) {
			logger.warn(e);
			return;
		}
	}

	/**
	 * Delegates to getMapByType, which already catches cache failures; the extra catch here
	 * returns an empty map for anything else thrown.
	 */
	@SdkInternal
	public static Map<String, String> getCache(String type) {
		try {
			return CacheMrg.getMapByType(type);
		} catch (Exception e) {
			logger.warn(e);
			return new HashMap<String, String>(0);
		}
	}

	/**
	 * Writes the marker so later reads can tell "loaded, nothing found" from "never loaded". This
	 * put passes no expiry, so it uses whatever expiry the cache applies by default rather than
	 * expireTime.
	 */
	@SdkInternal
	public static void loaded(String type, String key) {
		try {
			CACHE.put(type, key, DATA_LOADED);
		} catch (Exception e) {
			logger.warn(e);
			return;
		}
	}

	/**
	 * True only for real data: null gives false, "" gives false, the DATA_LOADED marker gives
	 * false, and "[]" gives true.
	 */
	@SdkInternal
	public static boolean isData(String value) {
		if (value == null || value.length() == 0)
			return false;
		return !value.equals(DATA_LOADED);
	}

	/**
	 * True for the marker and for real data alike; together with isData this supports the flow "if
	 * not loaded, query and then put data or call loaded()".
	 */
	@SdkInternal
	public static boolean isLoaded(String value) {
		return value != null && value.length() != 0;
	}

	@SdkInternal
	public static boolean isNotLoaded(String value) {
		return !isLoaded(value);
	}

	/**
	 * Resets the remaining lifetime of the whole type to the given number of seconds; failures are
	 * only logged.
	 */
	@SdkInternal
	public static void expireAfter(String type, int seconds) {
		try {
			CACHE.expireAfter(type, seconds);
		} catch (Exception e) {
			logger.warn(e);
		}
	}

	/**
	 * Returns the default lifetime of 86400 seconds used by the putCache overloads that take no
	 * expiry.
	 */
	@SdkInternal
	public static int getExpireTime() {
		return expireTime;
	}
}
