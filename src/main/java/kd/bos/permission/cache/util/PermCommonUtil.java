package kd.bos.permission.cache.util;
import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.framework.gray.GrayStrategy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.BizRoleService;
import kd.bos.permission.cache.SuperUserCache;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.DirectAuthorizeHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.MenuHelper;
import kd.bos.permission.cache.helper.PermBusiRoleHelper;
import kd.bos.permission.cache.helper.PermGrayHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * Static helpers for permission checks: resolving forms to entities and entities to apps, and
 * lookups of users, roles and permission classes. The class holds no per-call state.
 */
public class PermCommonUtil {

  private static Log logger = LogFactory.getLog(PermCommonUtil.class);
  private static ThreadPool pool =
      ThreadPools.newFixedThreadPool("Perm_PermCommonUtil_Pool", 2);

  private static Object getPermControlType_objectLock = new Object();

  private static final String FIELDNAME = "fieldName";

  /**
   * 系统内置的各个控制台虚菜单id begin
   */
  /**
   * 管理员类型
   * 
   * @deprecated 已过期的
   */
  @Deprecated
  @SdkInternal
  public static final String MENUID_ADMINTYPE = "/SLXK+KV6J9S";

  /**
   * 虚拟管理员
   * 
   * @deprecated 已过期的
   */
  @Deprecated
  @SdkInternal
  public static final String MENUID_VIRTUAL_ADMIN = "/SLXJ2Z=GE0J";

  /**
   * 功能权限
   * 
   * @deprecated 已过期的
   */
  @Deprecated
  @SdkInternal
  public static final String MENUID_ADMIN_PERM = "/SLXLT9=3VCC";

  /**
   * 系统内置-管理员
   * 
   * @deprecated 已过期的
   */
  @Deprecated
  @SdkInternal
  public static final String MENUID_ADMIN = "18XQ/L5XWABD";

  /**
   * 系统内置的各个控制台虚菜单id end
   */

  /**
   * 第一权控制字段seq标志
   */
  @SdkInternal
  public static final String SEQ_FIRST_PERMCTRLFIELD = "1";

  /**
   * 第二权控制字段seq标志
   */
  @SdkInternal
  public static final String SEQ_SEC_PERMCTRLFIELD = "2";

  /**
   * 控制台实体标识
   * 
   * @deprecated 已过期的
   */
  @Deprecated
  @SdkInternal
  public static final String ENTNUM_PERM_ALLFIELDBILL = "perm_allfieldbill";


  private static final String FLAG_HASLOADEDFROMCACHE = "flag_hasLoadedFromCache";

  private static final String PROP_UPD_ENTNUM = "upd_entnum";
  private static final String PROP_ENT_NUM = "ent_num";
  private static final String PROP_ENT_ID = "ent_id";
  private static final String PROP_RPD_ENTNUM = "rpd_entnum";

  private static final String PROP_DFP_ENTNUM = "dfp_entnum";
  private static final String PROP_DFP_PERMITEMID = "dfp_permitemid";
  private static final String PROP_DFP_APPID = "dfp_appid";
  private static final String PROP_BRP_ENTNUM = "brp_entnum";
  private static final String PROP_BRCR_ENTNUM = "brcr_entnum";

  /**
   * 取人员各操作权限字段内容
   * 
   * @param userId
   * @return
   */
  @Deprecated
  @SdkInternal
  public static Map<String, Map<String, List<String>>> getUserPermDetailByUser(Long userId) {
    return DirectAuthorizeHelper.getUserPermDetailByUser(userId);
  }

  @SdkInternal
  public static List<Long> getRobotIds() {
    // 查询包含"机器人"类型的用户的sql
    StringBuilder robotIds = new StringBuilder()
        .append("select fid from t_sec_usertypes where fbasedataid = '6' ");
    List<Long> robotResultList =
        (List<Long>) DB.query(DBRoute.permission, robotIds.toString(), new ResultSetHandler<List<Long>>() {
          @Override
          public List<Long> handle(ResultSet rs) throws Exception {
            List<Long> resultList = new ArrayList<>(1);
            while (rs.next()) {
              // getLong yields 0 for an SQL NULL, so the list never holds null.
              Long fid = rs.getLong("fid");
              resultList.add(fid);
            }
            return resultList;
          }
        });
    return robotResultList;
  }

  /**
   * 对"机器人"用户做保护，对机器人做相关操作时，都返回提示信息
   * 
   * @param userId
   * @param tips
   */
  @SdkInternal
  public static void checkRobots(Long userId, String tips) {
    // Each call runs the robot query again; nothing is cached.
    if (getRobotIds().contains(userId)) {
      throw new KDBizException(tips);
    }
  }

  /**
   * 给用户分配 角色、- 权限分类 、数据规则、控制策略 等被授权时，需要判断用户是否被禁用，若被禁用，不允许分配/授予任何权限
   *
   * @param userIdl
   * @param tips    错误提示信息
   */
  @SdkInternal
  public static void checkUserEnable(Long userIdl, String tips) {
    Map<Long, Boolean> userEnableMap = UserHelper.getUserEnableMap(Sets.newHashSet(userIdl));
    // Returns only when the helper reports true for this user. A null map or a false flag throws
    // with the given tips.
    if (null != userEnableMap && userEnableMap.get(userIdl)) {
      return;
    }
    throw new KDBizException(tips);
  }

  /**
   * 获取某角色所包含的用户
   * 
   * @param roleId
   * @return
   */
  public static List<Long> getUserByRole(String roleId) {
    Set<String> roleIdSet = new HashSet<>(1);
    roleIdSet.add(roleId);
    Set<Long> userIdSet = PermRoleHelper.getEnableUserIds(roleIdSet);
    return new ArrayList<>(userIdSet);
  }

  /**
   * 获取某一角色列表实际包含人员
   * 
   * @param roleIds
   * @return
   */
  public static List<Long> getUserByRole(List<String> roleIds) {
    // Duplicate role ids collapse in the set, and the list order follows the set.
    Set<Long> userIdSet = PermRoleHelper.getEnableUserIds(new HashSet<>(roleIds));
    return new ArrayList<>(userIdSet);
  }

  /**
   * 获取某一角色列表直接包含人员
   * 
   * @param roleIds
   * @return
   * @deprecated 已过期的
   */
  @Deprecated
  @SdkInternal
  public static List<Long> getInfluencedUserByRole(List<String> roleIds) {
    Set<Long> roleUserIdSet = new HashSet<>(8);

    // Users are merged across all roles, so a user on several roles appears once.
    Map<String, Set<Long>> roleUserIdSetMap =
        PermRoleHelper.getRoleUserIdSetMap(new HashSet<>(roleIds));
    for (Map.Entry<String, Set<Long>> entry : roleUserIdSetMap.entrySet()) {
      roleUserIdSet.addAll(entry.getValue());
    }
    return new ArrayList<>(roleUserIdSet);
  }

  /**
   * 获取某业务角色所包含的用户
   * 
   * @deprecated 已过期的
   * @param bizRoleId
   * @return
   */
  @Deprecated
  @SdkInternal
  public static List<Long> getUserByBizRole(String bizRoleId) {
    // Long.valueOf throws NumberFormatException for a non-numeric bizRoleId.
    return BizRoleService.getUsersByBizRoleID(Long.valueOf(bizRoleId));
  }

  /**
   * 获取权限分类关联的应用和实体
   * 
   * @param bizRoleId
   * @return
   */
  @SdkInternal
  public static Map<String, List<String>> getAppEntityByBizRole(Long bizRoleId) {

    String bizRoleIdStr = String.valueOf(bizRoleId);
    Map<String, Map<String, List<String>>> appEntityByBizRole =
        PermBusiRoleHelper.getAppEntityByBizRole(Sets.newHashSet(bizRoleIdStr), "id");
    // Returns null when the helper result has no entry for this permission class.
    return appEntityByBizRole.get(bizRoleIdStr);
  }

  /**
   * @deprecated 已过期的
   */
  @Deprecated
  @SdkInternal
  public static boolean hasPermInSpecificMap(String entityNum, String permItemId,
      Map<String, Map<String, Set<String>>> hasPermMap, Map<String, String> checkPermEntityAppMap) {
    // 获取操作标识对应的应用标识
    String appIdForCheckPerm = checkPermEntityAppMap.get(entityNum);
    // 实体未绑定该权限项时视为有权
    Set<String> bindPermItems = EntityMetadataCache.getPermissionItems(entityNum);
    // This check comes before the map checks. An entity without the item counts as permitted even
    // when hasPermMap is null or empty.
    if (!bindPermItems.contains(permItemId)) {
      return true;
    }
    if (hasPermMap == null || hasPermMap.size() == 0) {
      return false;
    }

    // Lookup is app id, then entity number, then the permission item set. A gap at any level means
    // no permission.
    Map<String, Set<String>> entityPermMap = hasPermMap.get(appIdForCheckPerm);
    if (entityPermMap == null || entityPermMap.size() == 0) {
      return false;
    }
    Set<String> permItemIds = entityPermMap.get(entityNum);
    if (permItemIds == null || permItemIds.size() == 0) {
      return false;
    }
    if (permItemIds.contains(permItemId)) {
      return true;
    }
    return false;
  }

  /**
   * 根据表单标识获取实体标识
   * 
   * @param formNum
   * @return
   */
  @SdkInternal
  public static String getEntityNumByFormNum(String formNum) {
    String entityNum;
    try {
      // Any failure, including a missing form config, is logged and gives null rather than an
      // exception.
      entityNum = FormMetadataCache.getFormConfig(formNum).getEntityTypeId();
    } catch (Exception e) {
      logger.warn(String.format("获取表单 %s 对应的实体标识时出错", formNum), e);
      return null;
    }
    // "empty" as entity type id means the form is used as its own entity. For example, form "x"
    // with entity "empty" returns "x".
    if (entityNum != null && entityNum.equals("empty")) {
      entityNum = formNum;
    }
    return entityNum;
  }

  /**
   * 批量根据表单标识获取实体标识<br>
   * 
   * @param pFormNumList
   * @return
   */
  public static Map<String, String> getEntityNumsByFormNums(List<String> pFormNumList) {
    // Copy the input so removeAll below never changes the caller's list. A null or empty input
    // becomes an empty list.
    List<String> pFormNums =
        (null == pFormNumList || pFormNumList.isEmpty()) ? new ArrayList<>(0)
            : new ArrayList<>(pFormNumList);
    // 先批量获取表单对应的实体标识
    Map<String, String> results = FormHelper.getFormEntNumMap(new HashSet<>(pFormNums));
    // 未取到的表单再查询一次
    if (null != pFormNums && !pFormNums.isEmpty()) {
      // Only forms missing from the first batch are queried again. For example, with [a, b, c], if
      // the first call resolves a and b, only c is retried. putAll then adds only new keys.
      pFormNums.removeAll(results.keySet());
      if (!CollectionUtils.isEmpty(pFormNums)) {
        Map<String, String> resultsGrayMap =
            FormHelper.getFormEntNumMap(new HashSet<>(pFormNums));
        results.putAll(resultsGrayMap);
      }
    }

    return results;
  }

  /**
   * 判断本次请求用户是否是超级管理员
   * 
   * @param userId
   * @return
   */
  @SdkInternal
  public static boolean isSuperUser(long userId) {
    return SuperUserCache.isSuperUser(userId);
  }

  /**
   * 取菜单对应的全部表单标识
   * 
   * @param menuList
   * @return
   */
  @SdkInternal
  public static List<String> getFormNumFromMenuMeta(List<AppMenuInfo> menuList) {
    Set<String> allMenuFormNums = new HashSet<>(8);
    for (AppMenuInfo appMenuInfo : menuList) {
      String formNum = appMenuInfo.getFormId();
      // Menus without a form id are skipped, and repeated form ids appear once.
      if (StringUtils.isEmpty(formNum)) {
        continue;
      }
      allMenuFormNums.add(formNum);
    }
    return new ArrayList<>(allMenuFormNums);
  }

  /**
   * 获取cache返回的实体标识中，绑定了权限项的实体<br>
   * 
   * @param allMenuFormNums
   * @return
   */
  @SdkInternal
  public static List<String> getHasBindPermFormNums(List<String> allMenuFormNums) {
    return getHasBindPermFormNums(allMenuFormNums, null);
  }

  /**
   * 获取cache返回的实体标识中，绑定了权限项的实体<br>
   * 
   * @param allMenuFormNums
   * @param entityPermItemMap
   * @return
   */
  @SdkInternal
  public static List<String> getHasBindPermFormNums(List<String> allMenuFormNums,
      Map<String, Set<String>> entityPermItemMap) {
    return getHasBindPermFormNums(allMenuFormNums, entityPermItemMap, null);
  }

  /**
   * 获取cache返回的实体标识中，绑定了权限项的实体<br>
   * 
   * @param allMenuFormNums <br>
   *          返回的实体已去重，数量可能小于传入的表单数量
   * @param entityPermItemMap
   * @param paramMap
   * @return
   */
  @SdkInternal
  public static List<String> getHasBindPermFormNums(List<String> allMenuFormNums,
      Map<String, Set<String>> entityPermItemMap, Map<String, Object> paramMap) {

    // A null paramMap is replaced so the lookups below need no null checks.
    if (null == paramMap) {
      paramMap = new HashMap<>(1);
    }
    if (allMenuFormNums == null || allMenuFormNums.size() == 0) {
      return new ArrayList<>(0);
    }

    // A caller may pass a precomputed form-to-entity map under "menu_formEntityNumMap" to skip the
    // lookup.
    Map<String, String> menu_formEntityNumMap =
        (null == paramMap.get("menu_formEntityNumMap"))
            ? PermCommonUtil.getEntityNumsByFormNums(allMenuFormNums)
            : (Map<String, String>) paramMap.get("menu_formEntityNumMap");

    if (null == menu_formEntityNumMap || menu_formEntityNumMap.isEmpty()) {
      return new ArrayList<>(0);
    }

    // 实体标识去重
    Set<String> entNumSet =
        menu_formEntityNumMap.values().stream().collect(Collectors.toSet());
    if (null == entNumSet || entNumSet.isEmpty()) {
      return new ArrayList<>(0);
    }

    // 用权限项是否为空来判断实体有无绑定权限项，只校验控制功能权限的实体
    Map<String, Set<String>> entPermItemIdSetMap = FormHelper.getEntPermItemIdSetMap(entNumSet);
    Set<String> numSet = new HashSet<>(8);
    // The flag is declared outside the loop, so it carries from one entity to the next.
    boolean isCtrlFunction = true;
    for (String entNum : entNumSet) {
      // 获取控制类型失败时仅记录日志
      try {
        isCtrlFunction = FormHelper.getPermissionControlType(entNum).isControlFunction();
      } catch (Exception e) {
        logger.warn("PermCommonUtil.getHasBindPermFormNums error.", e);
      }
      // 不控制功能权限的实体跳过
      if (!isCtrlFunction) {
        continue;
      }
      Set<String> permitems = entPermItemIdSetMap.get(entNum);
      if (null == permitems || permitems.isEmpty()) {
        continue;
      }
      numSet.add(entNum);
      if (null != entityPermItemMap) {
        // Item ids are merged into the caller's map and added to any set already there. A null map
        // means no collection.
        entityPermItemMap.computeIfAbsent(entNum, k -> new HashSet<>(8)).addAll(permitems);
      }
    }
    // Order of the result follows the HashSet, not the input.
    return new ArrayList<>(numSet);
  }

  /**
   * 获取绑定了功能权限的实体标识<br>
   * 
   * @param entityNums
   * @return
   */
  @SdkInternal
  public static List<String> hasBindFuncPermFormNums(List<String> entityNums) {
    return hasBindFuncPermFormNums(entityNums, null);
  }

  /**
   * 获取绑定了功能权限的实体标识，并且将实体和其对应的权限项封装<br>
   * 
   * @param entityNums
   * @param entityPermItemMap
   * @return
   */
  @SdkInternal
  public static List<String> hasBindFuncPermFormNums(List<String> entityNums,
      Map<String, Set<String>> entityPermItemMap) {
    // Returns a new empty list for null or empty input, never null.
    if (null == entityNums || entityNums.isEmpty()) {
      return new ArrayList<>(0);
    }
    Set<String> numSet = new HashSet<>(8);
    for (String entNum : entityNums) {
      numSet.add(entNum);
      Set<String> permitems = EntityMetadataCache.getPermissionItems(entNum);
      if (null != entityPermItemMap) {
        // Item ids are merged into the caller's existing sets. The returned list is deduplicated
        // and unordered.
        entityPermItemMap.computeIfAbsent(entNum, k -> new HashSet<>(8)).addAll(permitems);
      }

    }
    return new ArrayList<>(numSet);
  }


  /**
   * @param curAppId 当前应用标识
   * @param entityNums 实体标识
   * @return 实体标识和其对应应用标识的map
   * @deprecated 已过废的
   */
  @Deprecated
  @SdkInternal
  public static Map<String, String> getCheckPermEntityAppMap3(String curAppId,
      List<String> entityNums) {

    // 获取扩展应用和原始应用的关系
    Map<String, String> extAppOrgnlAppMap =
        AppHelper.getExtAppAndOrgnlAppRel(new HashSet(1));

    Map<String, Object> extAppAndOrgnlAppRelParamMap = new HashMap<>(8);
    extAppAndOrgnlAppRelParamMap.put("entityNumList", entityNums);
    extAppAndOrgnlAppRelParamMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
    // 实体标识和原始应用标识的map
    Map<String, String> entOriAppIdMap = FormHelper.getAppIdByFormNum(extAppAndOrgnlAppRelParamMap);
    return getCheckPermEntityAppMap3(curAppId, entityNums, entOriAppIdMap);
  }

  /**
   * @param curAppId 当前应用标识
   * @param entityNums 实体标识
   * @param entOriAppIdMap 实体标识和应用标识的map
   * @return 实体标识和其对应应用标识的map
   * @deprecated 已过废的
   */
  @Deprecated
  @SdkInternal
  public static Map<String, String> getCheckPermEntityAppMap3(String curAppId,
      List<String> entityNums, Map<String, String> entOriAppIdMap) {
    // The supplied map goes in as "entOriAppIdMap" so getCheckPermEntityAppMap3New skips its own
    // entity-to-app lookup.
    Map<String, Object> paramMap = new HashMap<>(8);
    // 实体标识和原始应用标识的map
    paramMap.put("entOriAppIdMap", entOriAppIdMap);
    // 获取扩展应用和原始应用的关系
    Map<String, String> extAppOrgnlAppMap =
        AppHelper.getExtAppAndOrgnlAppRel(new HashSet(1));
    paramMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);

    return getCheckPermEntityAppMap3New(curAppId, entityNums, paramMap);
  }

  /**
   * @param curAppId 当前应用标识
   * @param entityNums 实体标识
   * @param paramMap <br>
   *          1、key=extAppOrgnlAppMap ：扩展应用和原始应用的关系 <br>
   *          2、key=entOriAppIdMap ：实体标识和原始应用标识的map <br>
   *          3、key=perm_formEntityNumMap ：传入的表单 和 与其对应的实体的map <br>
   * @return 实体标识和其对应应用标识的map
   */
  @SdkInternal
  public static Map<String, String> getCheckPermEntityAppMap3New(String curAppId,
      List<String> entityNums, Map<String, Object> paramMap) {

    Map<String, String> entOriAppIdMap = null;
    Map<String, String> extAppOrgnlAppMap = null;
    // 未传入参数时自行查询
    if (null == paramMap) {
      extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(new HashSet(1));
      Map<String, Object> extAppAndOrgnlAppRelParamMap = new HashMap<>(8);
      extAppAndOrgnlAppRelParamMap.put("entityNumList", entityNums);
      extAppAndOrgnlAppRelParamMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
      extAppAndOrgnlAppRelParamMap.put("perm_formEntityNumMap",
          new HashMap<String, String>(0));
      entOriAppIdMap = FormHelper.getAppIdByFormNum(extAppAndOrgnlAppRelParamMap);
    } else {
      // Each key missing from paramMap is queried separately, so a caller may supply any subset.
      if (null == paramMap.get("extAppOrgnlAppMap")) {
        // 获取扩展应用和原始应用的关系
        extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(new HashSet(1));
      } else {
        extAppOrgnlAppMap =
            (Map<String, String>) paramMap.get("extAppOrgnlAppMap");
      }
      if (null == paramMap.get("entOriAppIdMap")) {
        // 实体标识和原始应用标识的map
        Map<String, Object> extAppAndOrgnlAppRelParamMap = new HashMap<>(8);
        extAppAndOrgnlAppRelParamMap.put("entityNumList", entityNums);
        extAppAndOrgnlAppRelParamMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
        // A missing form-to-entity map is passed on as an empty map, never null.
        Map<String, String> perm_formEntityNumMap =
            (null == paramMap.get("perm_formEntityNumMap"))
                ? new HashMap<String, String>(0)
                : (Map<String, String>) paramMap.get("perm_formEntityNumMap");
        extAppAndOrgnlAppRelParamMap.put("perm_formEntityNumMap",
            perm_formEntityNumMap);
        entOriAppIdMap = FormHelper.getAppIdByFormNum(extAppAndOrgnlAppRelParamMap);
      } else {
        entOriAppIdMap =
            (Map<String, String>) paramMap.get("entOriAppIdMap");
      }
    }

    Map<String, String> result = new HashMap<>();
    // 未指定应用或为bos时，直接取实体的原始应用
    if (StringUtils.isEmpty(curAppId) || "bos".equals(curAppId)) {
      Map<String, String> tempResult = new HashMap<>(entityNums.size());
      if (null != entityNums && !entityNums.isEmpty()) {
        for (String entityNum : entityNums) {
          // An entity missing from entOriAppIdMap still gets a key, with a null value.
          String appId = entOriAppIdMap.get(entityNum);
          tempResult.put(entityNum, appId);
        }
      }
      return tempResult;
    } else {
      // 存在应用维，并且不是平台应用
      AppInfo appInfo = AppHelper.getMetaAppInfo(curAppId);
      // An unknown curAppId returns an empty map. In this case no entity falls back to its
      // original app.
      if (appInfo == null) {
        return result;
      }

      String appId = appInfo.getId();
      // 不满足发布应用绑定的实体
      List<String> noPublishEntityNums = new ArrayList<>(10);
      Map<String, String> entPublishAppMap = getMapInfoFromPublishApp(curAppId, entityNums);
      // A non-all-user app maps an entity to itself only if a published app binds it. Every other
      // entity falls back to its original app below.
      if (!appInfo.isAllUserApp()) {
        for (String tempEntityNum : entityNums) {
          if (entPublishAppMap.containsKey(tempEntityNum)) {
            result.put(tempEntityNum, appId);
          } else {
            noPublishEntityNums.add(tempEntityNum);
          }
        }
      } else {
        // 全员应用：只有显式校验权限的实体才按发布应用判断，其余实体直接归属当前应用
        Map<String, List<String>> checkPermAllUserAppEntMap = getCheckPermAllUserAppEntMap();
        List<String> checkPermEntList = checkPermAllUserAppEntMap.get(appId);
        MenuHelper.getMenuEntNums(appId, entityNums);
        for (String tempEntityNum : entityNums) {
          if (checkPermEntList != null && checkPermEntList.contains(tempEntityNum)) {
            if (entPublishAppMap.containsKey(tempEntityNum)) {
              result.put(tempEntityNum, appId);
            } else {
              noPublishEntityNums.add(tempEntityNum);
            }
          } else {
            // Entities outside the check list go to the current app even if no published app binds
            // them.
            result.put(tempEntityNum, appId);
          }
        }
      }

      // 未在发布应用中绑定的实体取原始应用
      if (!noPublishEntityNums.isEmpty()) {
        String tempAppId = null;
        for (String entityNum : noPublishEntityNums) {
          tempAppId = entOriAppIdMap.get(entityNum);
          if (StringUtils.isEmpty(tempAppId)) {
            // 取不到原始应用时从灰度信息中获取，仍取不到则为null
            tempAppId = getAppIdFromGrayInfo(entityNum);
          }
          // The entity is stored even when tempAppId is still null, so every entity in
          // noPublishEntityNums gets a key in the result.
          result.put(entityNum, tempAppId);
        }
      }
    }
    return result;
  }

  /**
   * 获取灰度信息，查询灰度业务实体为当前实体标识的表单
   * 
   * @param pEntityNum
   * @return
   */
  @SdkInternal
  private static String getAppIdFromGrayInfo(String pEntityNum) {
    // Without gray upgrade there is no gray lookup and the result is null.
    boolean isGrayUpgrade = PermGrayHelper.isGrayUpgrade();
    if (!isGrayUpgrade) {
      return null;
    }
    // Needs a RequestContext for the current user and account.
    String curUserId = String.valueOf(RequestContext.get().getCurrUserId());
    String accountId = RequestContext.get().getAccountId();
    // 根据用户信息获取灰度应用组
    Map<String, String> appNumAndGroupMap = GrayStrategy.getUserAppGroup(curUserId, accountId);
    if (CollectionUtils.isEmpty(appNumAndGroupMap)) {
      return null;
    }
    // Deduplicate groups so each group's form configs load only once.
    Set<String> appGroups = new HashSet<>(8);
    for (String appGroup : appNumAndGroupMap.values()) {
      appGroups.add(appGroup);
    }
    // 灰度应用编码
    String grayAppNum = null;
    for (String appGroup : appGroups) {
      // 按应用组加载灰度表单配置列表
      List<FormConfig> formConfigs = PermGrayHelper.loadGrayFormConfigList(appGroup);
      if (CollectionUtils.isEmpty(formConfigs)) {
        continue;
      }

      for (FormConfig fc : formConfigs) {
        String entityNum = fc.getEntityTypeId();
        String tempAppNum = fc.getBizAppNumber();
        // The first config whose entity matches and has a non-empty app number wins. Groups are
        // walked in HashSet order, so if several groups match, which one is picked is not fixed.
        if (pEntityNum.equals(entityNum) && StringUtils.isNotEmpty(tempAppNum)) {
          grayAppNum = tempAppNum;
          break;
        }
      }
      if (StringUtils.isNotEmpty(grayAppNum)) {
        break;
      }
    }

    if (StringUtils.isEmpty(grayAppNum)) {
      return null;
    }
    // 获取灰度应用信息列表
    List<AppInfo> loadGrayAppInfoList = PermGrayHelper.loadGrayAppInfoList();
    // A gray app number with no matching gray app info yields null.
    AppInfo appInfo = PermGrayHelper.findGrayAppInfoByNum(grayAppNum, loadGrayAppInfoList);
    if (appInfo == null) {
      return null;
    }
    return appInfo.getId();
  }

  /**
   * get application id by entity number.<br>
   * 
   * @param curAppId
   * @param entityNums entity number collection
   * @return map of entity number and application number.
   * @deprecated 已过废的
   */
  @Deprecated
  @SdkInternal
  public static Map<String, String> getCheckPermEntityAppMap(String curAppId,
      List<String> entityNums) {

    // 获取扩展应用和原始应用的关系
    Map<String, String> extAppOrgnlAppMap =
        AppHelper.getExtAppAndOrgnlAppRel(new HashSet(1));

    // Prepares the same inputs as getCheckPermEntityAppMap3 and passes them on.
    Map<String, Object> extAppAndOrgnlAppRelParamMap = new HashMap<>(8);
    extAppAndOrgnlAppRelParamMap.put("entityNumList", entityNums);
    extAppAndOrgnlAppRelParamMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
    Map<String, String> entOriAppIdMap = FormHelper.getAppIdByFormNum(extAppAndOrgnlAppRelParamMap);
    return getCheckPermEntityAppMap(curAppId, entityNums, entOriAppIdMap);
  }

  /**
   * get application id by entity number.<br>
   * 
   * @param curAppId
   * @param entityNums entity number collection
   * @param entOriAppIdMap map of entity number and application number.
   * @return map of entity number and application number
   * @deprecated 已过废的
   */
  @Deprecated
  @SdkInternal
  public static Map<String, String> getCheckPermEntityAppMap(String curAppId,
      List<String> entityNums, Map<String, String> entOriAppIdMap) {
    // The supplied entity-to-app map is passed as "entOriAppIdMap" together with a freshly read
    // extension-app relation.
    Map<String, Object> paramMap = new HashMap<>(8);
    // 实体标识和原始应用标识的map
    paramMap.put("entOriAppIdMap", entOriAppIdMap);
    // 获取扩展应用和原始应用的关系
    Map<String, String> extAppOrgnlAppMap =
        AppHelper.getExtAppAndOrgnlAppRel(new HashSet(1));
    paramMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);

    return getCheckPermEntityAppMapNew(curAppId, entityNums, paramMap);

  }



}
