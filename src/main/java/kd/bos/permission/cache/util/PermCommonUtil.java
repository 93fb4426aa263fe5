/*
 * Serves the permission layer as one static helper class with no per-call state of its own. It
 * resolves forms to entity numbers and entities to the app whose grants apply, using original-app
 * maps, publish lists, all-user app lists, menus and gray-release data. It builds a user's
 * function permissions as app, entity and permission-item maps: first from direct grants and roles
 * (or one selected business role), then removing disabled functions. It also derives dimension
 * types and org field keys from entity permission-control metadata, and turns filter JSON and data
 * rule results into QFilter objects or filter scripts. System parameters are memoised per request
 * through ThreadCache, and permission control types through a local cache that is parsed on a
 * shared two-thread pool.
 */
package kd.bos.permission.cache.util;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;
import kd.bos.entity.RuntimeMetaType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FieldName;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterBuilderParameter;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.FilterObject;
import kd.bos.entity.filter.FilterRow;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.list.JoinProperty;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.entity.property.org.OrgViewSchemeProp;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginCall;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.framework.gray.GrayStrategy;
import kd.bos.license.api.ILicenseService;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.mvc.report.ReportView;
import kd.bos.org.api.IOrgService;
import kd.bos.org.model.BizViewQueryParam;
import kd.bos.orm.query.MultiBaseDataFilterValue;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.param.ParameterOrgUtils;
import kd.bos.param.service.IParameterHelperService;
import kd.bos.permission.api.DataRuleResult;
import kd.bos.permission.api.DataRuleSingleResult;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.api.ext.IPermCtrlTypeExt;
import kd.bos.permission.cache.BizRoleService;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.SuperUserCache;
import kd.bos.permission.cache.UserBizRoleCache;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.DirectAuthorizeHelper;
import kd.bos.permission.cache.helper.DrHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.MenuHelper;
import kd.bos.permission.cache.helper.OperationHelper;
import kd.bos.permission.cache.helper.PermBusiRoleHelper;
import kd.bos.permission.cache.helper.PermGrayHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.CustomPermServInfo;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.model.UserPermResult;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.req.PermCtrlTypeReq;
import kd.bos.permission.model.perm.req.common.GetBaseDataDynMapReq;
import kd.bos.permission.model.perm.req.permctrltype.GetSuitableDimTypeReq;
import kd.bos.permission.model.perm.req.permctrltype.GetTreeShowFormCtrlTypeReq;
import kd.bos.permission.model.perm.resp.common.GetBaseDataDynMapResp;
import kd.bos.permission.model.perm.resp.permctrltype.GetSuitableDimTypeResp;
import kd.bos.permission.model.perm.resp.permctrltype.GetTreeShowFormCtrlTypeResp;
import kd.bos.product.ProductSettingService;
import kd.bos.service.DispatchService;
import kd.bos.service.ServiceFactory;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.service.TimeService;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.portal.InitailVersionServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.bos.session.SessionQuery;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * Static helpers for permission checks: resolving forms to entities and entities to apps, and
 * lookups of users, roles and permission classes. The class holds no per-call state.
 *
 * 一些公共方法。
 *
 * 维度类型帮助类
 * 
 * 相关的权限方法工具类
 * 
 * Static helpers for the permission cache: turning data rule results into a filter script, reading
 * the enabled admin scheme, finding unpublished menus, clearing form caches and filling the
 * dimension type field.
 *
 * @Description 权限公共类
 */
public class PermCommonUtil {

  private static Log logger = LogFactory.getLog(PermCommonUtil.class);

  /**
   * Two-thread pool shared by every caller of the class. Only getFinalMapAndRebuildEntNumSet
   * submits to it, to parse permission control type JSON in batches.
   */
  private static ThreadPool pool =
      ThreadPools.newFixedThreadPool("Perm_PermCommonUtil_Pool", 2);

  /**
   * Lock for the double-checked fill of the local permission-control-type cache in
   * getPermControlType(). Concurrent first callers wait here, so the metadata table is read and
   * parsed once rather than once per thread.
   */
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


  /**
   * Key of the marker entry that callers put into a status map when the map was already filled
   * from a cache. ifCtrlAndMatchDim, isControlPerm and getFormShowOnTreeStatusMap check the same
   * literal key and return at once when its value is non-empty.
   */
  private static final String FLAG_HASLOADEDFROMCACHE = "flag_hasLoadedFromCache";

  /**
   * Column aliases used by the DataSet queries further down. The upd_ prefix is for direct user
   * permission rows, rpd_ for role permission rows, dfp_ for disabled-function rows, brp_ for
   * business role rows and brcr_ for common roles attached to a business role; ent_ columns come
   * from the app-entity relation used in joins.
   */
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

  /**
   * Returns the ids of every user row in t_sec_usertypes whose base data id is '6', which the
   * comment below calls the robot type. The query takes no parameters and runs again on each call;
   * an empty table gives an empty list.
   */
  @SdkInternal
  public static List<Long> getRobotIds() {
    // 查询包含"机器人"类型的用户的sql
    StringBuilder robotIds = new StringBuilder()
        .append("select fid from t_sec_usertypes where fbasedataid = '6' ");
    // The handler walks the whole result set and collects each fid. The list starts at capacity 1
    // and grows as needed.
    List<Long> robotResultList =
        (List<Long>) DB.query(DBRoute.permission, robotIds.toString(), new ResultSetHandler<List<Long>>() {
          @Override
          public List<Long> handle(ResultSet rs) throws Exception {
            List<Long> resultList = new ArrayList<>(1);
            while (rs.next()) {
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
    // Loads the full robot id list on every check, with no caching, and throws KDBizException
    // carrying the caller's tips when the user is in it.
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
    // Looks up the enabled flag for just this one user id.
    Map<Long, Boolean> userEnableMap = UserHelper.getUserEnableMap(Sets.newHashSet(userIdl));
    // The check passes only when the map exists and reports true for the user. A null map or a
    // false flag falls through to the exception with the caller's message.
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
    // Wraps the single role id in a set so the batch helper can be reused. The result lists
    // enabled user ids in the set's iteration order, so the order is not stable.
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
    // Duplicate role ids collapse when copied into the set; each user id appears once in the
    // returned list.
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
    // Unions the member sets of all the given roles, so a user who holds several of the roles is
    // listed once. Unlike getUserByRole, it reads the role-to-user map rather than the
    // enabled-user helper.
    Set<Long> roleUserIdSet = new HashSet<>(8);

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
    // Long.valueOf throws NumberFormatException when the business role id is not numeric.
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

    // The helper is keyed by the role id as a string. The query field "id" makes it look the role
    // up by id, and the method returns that role's app-to-entities map, or null when the role has
    // no entry.
    String bizRoleIdStr = String.valueOf(bizRoleId);
    Map<String, Map<String, List<String>>> appEntityByBizRole =
        PermBusiRoleHelper.getAppEntityByBizRole(Sets.newHashSet(bizRoleIdStr), "id");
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
    // An entity that has not bound the permission item counts as permitted, before the map is
    // consulted at all.
    if (!bindPermItems.contains(permItemId)) {
      return true;
    }
    if (hasPermMap == null || hasPermMap.size() == 0) {
      return false;
    }

    // The map is nested as app id to entity number to permission item ids. The app is taken from
    // checkPermEntityAppMap for this entity, and a missing level at any step means no permission.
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
      // A failing form lookup is logged and turned into a null result rather than an exception.
      entityNum = FormMetadataCache.getFormConfig(formNum).getEntityTypeId();
    } catch (Exception e) {
      logger.warn(String.format("获取表单 %s 对应的实体标识时出错", formNum), e);
      return null;
    }
    // A form whose entity type id is the literal "empty" is treated as its own entity, so the form
    // number is returned. For example, form "abc" with entity id "empty" yields "abc".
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
    // Copies the input so the removeAll below never changes the caller's list. A null or empty
    // input becomes an empty list.
    List<String> pFormNums =
        (null == pFormNumList || pFormNumList.isEmpty()) ? new ArrayList<>(0)
            : new ArrayList<>(pFormNumList);
    // 先批量获取表单对应的实体标识
    Map<String, String> results = FormHelper.getFormEntNumMap(new HashSet<>(pFormNums));
    // 未取到的表单再查询一次
    if (null != pFormNums && !pFormNums.isEmpty()) {
      // The second call asks only for forms the first call missed. For example, forms a, b and c
      // with a and b resolved leave just c for the retry, and whatever it finds is merged into the
      // result.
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
    // Collects the non-empty form ids of all menus into a set, so a form used by several menus
    // appears once. The returned list has no defined order.
    Set<String> allMenuFormNums = new HashSet<>(8);
    for (AppMenuInfo appMenuInfo : menuList) {
      String formNum = appMenuInfo.getFormId();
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

    // The paramMap may carry a precomputed "menu_formEntityNumMap" (form number to entity number).
    // When it is absent, the forms are resolved here.
    if (null == paramMap) {
      paramMap = new HashMap<>(1);
    }
    if (allMenuFormNums == null || allMenuFormNums.size() == 0) {
      return new ArrayList<>(0);
    }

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
    for (String entNum : entNumSet) {
      // The flag starts as true for each entity, so one entity's value never carries to the next.
      boolean isCtrlFunction = true;
      // 获取控制类型失败时仅记录日志
      try {
        // When the control-type lookup throws, the flag stays true and the entity is still judged
        // by its permission items.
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
        // Merges into any set the caller already placed in entityPermItemMap instead of replacing
        // it.
        entityPermItemMap.computeIfAbsent(entNum, k -> new HashSet<>(8)).addAll(permitems);
      }
    }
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
    if (null == entityNums || entityNums.isEmpty()) {
      return new ArrayList<>(0);
    }
    Set<String> numSet = new HashSet<>(8);
    // Every given entity number is returned, de-duplicated, without checking whether it binds any
    // item. The permission items are only merged into the optional map.
    for (String entNum : entityNums) {
      numSet.add(entNum);
      Set<String> permitems = EntityMetadataCache.getPermissionItems(entNum);
      if (null != entityPermItemMap) {
        // The items come from EntityMetadataCache.getPermissionItems and are added to any existing
        // set for the entity.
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

    // Builds the parameter map that FormHelper.getAppIdByFormNum reads: the entity list under
    // "entityNumList" and the extension-to-original app relation under "extAppOrgnlAppMap".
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
    // Passes the entity-to-original-app map through paramMap, so the shared implementation skips
    // its own lookup for that input.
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
      // With no paramMap, both the extension-app relation and the entity-to-original-app map are
      // queried here. An empty form-to-entity map is passed, so no form numbers are pre-resolved.
      extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(new HashSet(1));
      Map<String, Object> extAppAndOrgnlAppRelParamMap = new HashMap<>(8);
      extAppAndOrgnlAppRelParamMap.put("entityNumList", entityNums);
      extAppAndOrgnlAppRelParamMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
      extAppAndOrgnlAppRelParamMap.put("perm_formEntityNumMap",
          new HashMap<String, String>(0));
      entOriAppIdMap = FormHelper.getAppIdByFormNum(extAppAndOrgnlAppRelParamMap);
    } else {
      // With a paramMap, each missing key is computed on its own. A caller can supply either map,
      // both or neither.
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
      // With no current app or with "bos", each entity maps to its original app. An entity missing
      // from entOriAppIdMap maps to null, and the key is still present.
      Map<String, String> tempResult = new HashMap<>(entityNums.size());
      if (null != entityNums && !entityNums.isEmpty()) {
        for (String entityNum : entityNums) {
          String appId = entOriAppIdMap.get(entityNum);
          tempResult.put(entityNum, appId);
        }
      }
      return tempResult;
    } else {
      // 存在应用维，并且不是平台应用
      AppInfo appInfo = AppHelper.getMetaAppInfo(curAppId);
      // An unknown current app yields an empty map, so no entity gets an app.
      if (appInfo == null) {
        return result;
      }

      String appId = appInfo.getId();
      // 不满足发布应用绑定的实体
      List<String> noPublishEntityNums = new ArrayList<>(10);
      // Lists the entities whose permission control type names curAppId among its publish apps.
      // The value written to the result is appInfo.getId(), which can differ from curAppId when
      // the caller passed an app number.
      Map<String, String> entPublishAppMap = getMapInfoFromPublishApp(curAppId, entityNums);
      // In a normal app, a published entity is checked under the current app and every other
      // entity is deferred to its original app.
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
        // In an all-user app, only entities registered for the app in perm_alluserappent must be
        // published to it; unregistered entities are checked under the current app directly. For
        // example, with registered list [x] and entities x and y, an unpublished x falls back to
        // its original app while y maps to the current app.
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
            result.put(tempEntityNum, appId);
          }
        }
      }

      // 未在发布应用中绑定的实体取原始应用
      if (!noPublishEntityNums.isEmpty()) {
        // Each entity not tied to the current app takes its original app. When that is empty,
        // gray-release data is tried, and the entry can still end up null.
        String tempAppId = null;
        for (String entityNum : noPublishEntityNums) {
          tempAppId = entOriAppIdMap.get(entityNum);
          if (StringUtils.isEmpty(tempAppId)) {
            // 取不到原始应用时从灰度信息中获取，仍取不到则为null
            tempAppId = getAppIdFromGrayInfo(entityNum);
          }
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
    // Outside a gray upgrade there is no gray app to consult, so the result is null.
    boolean isGrayUpgrade = PermGrayHelper.isGrayUpgrade();
    if (!isGrayUpgrade) {
      return null;
    }
    String curUserId = String.valueOf(RequestContext.get().getCurrUserId());
    String accountId = RequestContext.get().getAccountId();
    // 根据用户信息获取灰度应用组
    Map<String, String> appNumAndGroupMap = GrayStrategy.getUserAppGroup(curUserId, accountId);
    if (CollectionUtils.isEmpty(appNumAndGroupMap)) {
      return null;
    }
    // Several apps can share a group, so the groups are de-duplicated before each group's form
    // configs are loaded.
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
    // The gray app number is turned into an app id through the gray app info list; a number not
    // found there gives null.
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

    // Same parameter map as in getCheckPermEntityAppMap3, but this variant delegates to the
    // menu-based getCheckPermEntityAppMapNew.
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
    Map<String, Object> paramMap = new HashMap<>(8);
    // 实体标识和原始应用标识的map
    paramMap.put("entOriAppIdMap", entOriAppIdMap);
    // 获取扩展应用和原始应用的关系
    Map<String, String> extAppOrgnlAppMap =
        AppHelper.getExtAppAndOrgnlAppRel(new HashSet(1));
    paramMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);

    return getCheckPermEntityAppMapNew(curAppId, entityNums, paramMap);

  }

    /**
     * @Description 根据appId和实体编号列表获取实体所属的应用id
     * @param curAppId 当前应用id
     * @param entityNums 实体列表
     * @param paramMap 参数集合
     * @return java.util.Map<java.lang.String,java.lang.String>
     */
    @SdkInternal
    public static Map<String, String> getCheckPermEntityAppMapNew(String curAppId, List<String> entityNums, Map<String, Object> paramMap) {
        // Resolves the input maps the same way as getCheckPermEntityAppMap3New. Resolution of the
        // app differs: published entities come first, menus of the current app come second, and
        // the original app is the fallback.
        Map<String, String> result = null;
        Map<String, String> entOriAppIdMap=null;
        Map<String, String> extAppOrgnlAppMap = null;
        if (null == paramMap) {
            //扩展应用和原始应用
            extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(new HashSet<String>(1));
            Map<String, Object> paramMap2 = new HashMap<>(8);
            paramMap2.put("entityNumList", entityNums);
            paramMap2.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
            paramMap2.put("perm_formEntityNumMap", new HashMap<>(0));
            entOriAppIdMap = FormHelper.getAppIdByFormNum(paramMap2);
        } else {
            //扩展应用和原始应用
            if (null == paramMap.get("extAppOrgnlAppMap")) {
                extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(new HashSet<String>(1));
            } else {
                extAppOrgnlAppMap = (Map<String, String>)paramMap.get("extAppOrgnlAppMap");
            }
            //形态编号和所属应用（不处理扩展应用和原始应用数据）
            if (null == paramMap.get("entOriAppIdMap")) {
                Map<String, Object> paramMap2 = new HashMap<>(8);
                paramMap2.put("entityNumList", entityNums);
                paramMap2.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
                Map<String, String> perm_formEntityNumMap = null == paramMap.get("perm_formEntityNumMap") ? new HashMap<>(0) : (Map<String, String>)paramMap.get("perm_formEntityNumMap");
                paramMap2.put("perm_formEntityNumMap", perm_formEntityNumMap);
                entOriAppIdMap = FormHelper.getAppIdByFormNum(paramMap2);
            } else {
                entOriAppIdMap = (Map<String, String>)paramMap.get("entOriAppIdMap");
            }
        }

        //如果当前应用为空或者所属顶级宿主应用为bos，则认为实体所属应用为实体的原始应用
        if (StringUtils.isEmpty(curAppId) || "bos".equals(curAppId)) {
            // The empty-app and "bos" case maps each entity to its original app, null when
            // unknown.
            result = new HashMap<>(entityNums.size());
            if (null != entityNums && !entityNums.isEmpty()) {
                for (String entityNum : entityNums) {
                    String appId = entOriAppIdMap.get(entityNum);
                    result.put(entityNum, appId);
                }
            }
        } else {
            //存放未发布到当前应用的实体编号
            List<String> noPublishEntityNums = new ArrayList<String>(10);
            //第一步，如果是发布实体，则实体编号和所属应用的关系是 实体编号 -> 应用编号 -> 当前应用编号
            Map<String, String> _result = getMapInfoFromPublishApp(curAppId, entityNums);
            // The published-entity map becomes the result itself. Its values are curAppId exactly
            // as passed, not a resolved id.
            if (_result != null && !_result.isEmpty()) {
                result = _result;
            } else {
                result = new HashMap<String, String>();
            }
            //第二步，1-原始应用可见（上述逻辑已经加载到result中）；2-扩展应用若平台服务化，则应用可见，需要获取当前应用上挂的所有菜单，判断是否含有实体编号所在form的菜单；3-发布到当前应用叫的应用实体
            AppInfo appInfo = AppHelper.getMetaAppInfo(curAppId);
            //普通应用或者已属于发布到当前应用列表的实体
            if (appInfo != null && !appInfo.isAllUserApp()) {
                // The normal-app branch runs only when the app info exists and is not an all-user
                // app. A missing app info falls into the menu branch below.
                for (String tempEntityNum : entityNums) {
                    if (!result.containsKey(tempEntityNum)) {
                        noPublishEntityNums.add(tempEntityNum);
                    }
                }
            } else {
                // 该应用为平台应用
                List<AppMenuInfo> appMenus = AppMetadataCache.getAppMenusInfoByAppId(curAppId);
                List<String> formNumsFromMenu = new ArrayList<String>(8);
                String formNumFromMenu = null;
                for (AppMenuInfo appMenu : appMenus) {
                    formNumFromMenu = appMenu.getFormId();
                    if (StringUtils.isEmpty(formNumFromMenu)) {
                        continue;
                    }
                    formNumsFromMenu.add(formNumFromMenu);
                }
                String entityNumFromFormId = null;
                // Converts every menu form of the app to an entity number in one batch, so the
                // per-entity loop below only does map lookups.
                Map<String, String> formNumAndEntNumMap = getEntityNumsByFormNums(formNumsFromMenu);
                boolean ifFound = false;
                // Only entities not already resolved as published are checked against the menus;
                // the first menu that matches stops the search.
                for (String tempEntityNum : entityNums) {
                    if (!result.containsKey(tempEntityNum)) {
                        //循环菜单
                        ifFound = false;
                        for (AppMenuInfo appMenu : appMenus) {
                            formNumFromMenu = appMenu.getFormId();
                            if (StringUtils.isEmpty(formNumFromMenu)) {
                                continue;
                            }
                            //转为实体编号
                            entityNumFromFormId = formNumAndEntNumMap.get(formNumFromMenu);
                            if (StringUtils.isEmpty(entityNumFromFormId)) {
                                continue;
                            }
                            //找到菜单包含的实体
                            if (tempEntityNum.equals(entityNumFromFormId)) {
                                ifFound = true;
                                break;
                            }
                        }
                        // A menu match maps the entity to curAppId as passed; otherwise the entity
                        // waits for the original-app fallback.
                        if (ifFound) {
                            //若平台应用包含该实体，则加入到结果集中
                            result.put(tempEntityNum, curAppId);
                        } else {
                            //平台应用菜单未包含该实体，且实体尚未发布到当前应用
                            noPublishEntityNums.add(tempEntityNum);
                        }
                    }
                }
            }
            //第三步,对于既不是发布实体，也不是当前服务化应用，则该实体所属应用不变
            if (noPublishEntityNums.isEmpty()) {
                // When every entity was resolved through publishing or menus, the original-app map
                // is never consulted.
                return result;
            }

            // Remaining entities take their original app, which may be null when unknown.
            for (String entityNum : noPublishEntityNums) {
                String appId = entOriAppIdMap.get(entityNum);
                result.put(entityNum, appId);
            }
        }
        return result;
    }

    /**
     * 功能描述: 根据应用ID和实体编号列表返回实体编号与应用ID的MAP
     * @param curAppId 当前应用ID
     * @param entityNums 实体编号列表
     * @return Map<String, String> 实体编号与应用ID的MAP
     */
    @SdkInternal
    public static Map<String, String> getCheckPermEntityAppMap2(String curAppId, List<String> entityNums) {
        return getCheckPermEntityAppMap2(curAppId, entityNums, null);
    }

    /**
     * 功能描述: 根据应用ID和实体编号列表返回实体编号与应用ID的MAP
     * @param curAppId 当前应用ID
     * @param entityNums 实体编号列表
     * @param entOriAppIdMap 实体编号与应用ID关系集合
     * @return Map<String, String> 实体编号与应用ID的MAP
     */
    @Deprecated
    @SdkInternal
    public static Map<String, String> getCheckPermEntityAppMap2(String curAppId, List<String> entityNums, Map<String, String> entOriAppIdMap) {
        Map<String, Object> paramMap = new HashMap<>(8);
        paramMap.put("entOriAppIdMap", entOriAppIdMap);
        //扩展应用和原始应用
        Map<String, String> extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(new HashSet<String>(1));
        paramMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
        return getCheckPermEntityAppMap2New(curAppId, entityNums, paramMap);
    }

    /**
     * 功能描述: 根据应用ID和实体编号列表返回实体编号与应用ID的MAP
     *
     * @param curAppId   当前应用ID
     * @param entityNums 实体编号列表
     * @param paramMap   参数集合
     * @return Map<String, String> 实体编号与应用ID的MAP
     */
    @SdkInternal
    public static Map<String, String> getCheckPermEntityAppMap2New(String curAppId, List<String> entityNums, Map<String, Object> paramMap) {
        // Simplest of the three resolvers: only publish lists and original apps count, with no
        // all-user or menu handling. Unlike the other two, the null-paramMap path passes no
        // "perm_formEntityNumMap".
        Map<String, String> result = null;
        Map<String, String> entOriAppIdMap=null;
        Map<String, String> extAppOrgnlAppMap = null;
        if (null == paramMap) {
            //扩展应用和原始应用
            extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(new HashSet<String>(1));
            Map<String, Object> paramMap2 = new HashMap<>(8);
            paramMap2.put("entityNumList", entityNums);
            paramMap2.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
            entOriAppIdMap = FormHelper.getAppIdByFormNum(paramMap2);
        } else {
            //扩展应用和原始应用
            if (null == paramMap.get("extAppOrgnlAppMap")) {
                extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(new HashSet<String>(1));
            } else {
                extAppOrgnlAppMap = (Map<String, String>)paramMap.get("extAppOrgnlAppMap");
            }
            //形态编号和所属应用（不处理扩展应用和原始应用数据）
            if (null == paramMap.get("entOriAppIdMap")) {
                Map<String, Object> paramMap2 = new HashMap<>(8);
                paramMap2.put("entityNumList", entityNums);
                paramMap2.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
                entOriAppIdMap = FormHelper.getAppIdByFormNum(paramMap2);
            } else {
                entOriAppIdMap = (Map<String, String>)paramMap.get("entOriAppIdMap");
            }
        }
        //如果当前应用为空或者所属顶级宿主应用为bos，则认为实体所属应用为实体的原始应用
        if (StringUtils.isEmpty(curAppId) || "bos".equals(curAppId)) {
            // Empty or "bos" current app maps each entity to its original app, null when unknown.
            result = new HashMap<String, String>(entityNums.size());
            if (null != entityNums && !entityNums.isEmpty()) {
                for (String entityNum : entityNums) {
                    String appId = entOriAppIdMap.get(entityNum);
                    result.put(entityNum, appId);
                }
            }
        } else {
            //存放未发布到当前应用的实体编号
            List<String> noPublishEntityNums = new ArrayList<String>();
            //第一步，如果是发布实体，则实体编号和所属应用的关系是 实体编号 -> 应用编号 -> 当前应用编号
            Map<String, String> _result = getMapInfoFromPublishApp(curAppId, entityNums);
            // Published entities map to curAppId as passed. When nothing is published the result
            // starts empty.
            if (_result != null && !_result.isEmpty()) {
                result = _result;
            } else {
                result = new HashMap<String, String>();
            }
            //第二步，未发布到当前应用的实体记录下来
            AppInfo appInfo = AppHelper.getMetaAppInfo(curAppId);
            // Unpublished entities are deferred only when the app info exists. With a missing app
            // info and nothing published, the method returns an empty map.
            if (appInfo != null) {
                for (String tempEntityNum : entityNums) {
                    if (!result.containsKey(tempEntityNum)) {
                        noPublishEntityNums.add(tempEntityNum);
                    }
                }
            }
            //第三步,对于不是发布实体的，则该实体所属应用不变
            if (noPublishEntityNums.isEmpty()) {
                return result;
            }
            // Deferred entities take their original app, null when unknown.
            for (String entityNum : noPublishEntityNums) {
                String appId = entOriAppIdMap.get(entityNum);
                result.put(entityNum, appId);
            }
        }
        return result;
    }

    /**
     * 功能描述:返回扩展应用和原始应用的关系MAP，key为扩展应用，value为原始应用
     * @return Map<String, String> 扩展应用和原始应用映射集合
     */
    @SdkInternal
    @Deprecated
    public static Map<String, String> getExtAppAndOrgnlAppRel() {
        // Passes an empty app set, which asks AppHelper for the relation of all apps.
        return AppHelper.getExtAppAndOrgnlAppRel(new HashSet<String>(1));
    }

    /**
     * 功能描述:返回扩展应用和原始应用的关系MAP，key为扩展应用，value为原始应用
     * @param appId 应用ID
     * @return Map<String, String> 扩展应用和原始应用映射集合
     */
    @SdkInternal
    @Deprecated
    public static Map<String, String> getExtAppAndOrgnlAppRel(String appId) {
        return AppHelper.getExtAppAndOrgnlAppRel(appId);
    }

    /**
     * 功能描述: 根据一组应用ID获取相对应的扩展应用ID
     * @param appIds 应用ID编号集合
     * @return List<String> 扩展应用ID集合
     */
    @SdkInternal
    public static List<String> getExtAppByAppId(List<String> appIds) {
        List<String> result = new ArrayList<String>(10);
        // 过滤条件
        QFilter[] qFilters = null;
        // With no app ids there is no filter, so every app row in the cache is returned.
        if (!CollectionUtils.isEmpty(appIds)) {
            // Matches rows whose own id or whose masterid is among the given ids. The result
            // therefore includes the given apps themselves as well as the apps that have them as
            // master.
            qFilters = new QFilter[] {new QFilter("id", "in", appIds).or("masterid", "in", appIds)};
        }
        Map<Object, DynamicObject> appInfoMap =
            BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp", "id, masterid", qFilters);
        String id;
        for (DynamicObject dObj : appInfoMap.values()) {
            id = dObj.getString("id");
            result.add(id);
        }
        return result;
    }
    
    /**
     * 功能描述: 根据应用ID和实体编号列表返回实体编号与应用ID的MAP，此方法关注发布实体
     * @param appId 应用ID
     * @param entityNums 实体编号列表
     * @return Map<String, String> 实体编号与应用ID的MAP
     */
    @SdkInternal
    public static Map<String, String> getMapInfoFromPublishApp(String appId, List<String> entityNums) {
        // Maps an entity to the given app id only when its permission control type lists that id
        // among its publish apps. Entities with no control type or no publish apps are left out.
        Map<String, String> result = new HashMap<String, String>(16);
        PermissionControlType pct;
        List<String> publishApps;
        for (String entityNum : entityNums) {
            pct = FormHelper.getPermissionControlType(entityNum);
            if (pct == null) {
                continue;
            }
            publishApps = pct.getPublishApps();
            if (publishApps == null || publishApps.size() == 0) {
                continue;
            }
            if (publishApps.contains(appId)) {
                result.put(entityNum, appId);
            }
        }
        return result;
    }

    /**
     * 查询当前用户直接/角色/业务角色相关的权限信息
     */
    @SdkInternal
    public static Map<String, Map<String, Set<String>>> getUserPermWithNoOrg(Long userId) {
        return getUserPermWithNoOrg(userId, null);
    }

    /**
     * 查询当前用户直接/角色/业务角色相关的权限信息
     */
    @SdkInternal
    public static Map<String, Map<String, Set<String>>> getUserPermWithNoOrg(Long userId, String pAppId) {
        return getUserPermWithNoOrg(userId, pAppId, null);
    }

    /**
     * 查询当前用户直接/角色/业务角色相关的权限信息
     * @return UserPermResult
     */
    @SdkInternal
    public static UserPermResult getUserPermInfo(Long userId) {
        return getUserPermInfo(userId, null);
    }

    /**
     * 查询当前用户直接/角色/业务角色相关的权限信息
     * @return UserPermResult
     */
    @SdkInternal
    public static UserPermResult getUserPermInfo(Long userId, String pAppId) {
        return getUserPermInfo(userId, pAppId, null);
    }

    /**
     * 查询当前用户直接/角色/业务角色相关的权限信息，并计算最近的角色生效/失效剩余时间
     * @return UserPermResult
     */
    @SdkInternal
    public static UserPermResult getUserPermInfo(Long userId, String pAppId, Map<String, String> formNumEntityNumMap) {
        // Wraps the permission map together with the number of seconds until the user's nearest
        // role or business role validity boundary, which callers can use as a cache lifetime.
        UserPermResult upr = new UserPermResult();
        Map<String, Map<String, Set<String>>> userPermInfoMap = getUserPermWithNoOrg(userId, pAppId, formNumEntityNumMap);
        upr.setUserPermInfoMap(userPermInfoMap);
        StringBuilder sbQueryCommonRoleClosestTimeSql = new StringBuilder(" select ur.fstarttime, ur.fendtime ")
                .append(" from t_perm_userrole ur ")
                .append(" inner join t_perm_role r on (ur.froleid = r.fid and r.fenable = '1') ")
                .append(" where ur.fuserid = ? ");
        // Starts from the far-future default end time. Any start or end time of an enabled role or
        // business role that is later than now and earlier than the current candidate replaces it.
        Date closestTime = getDefaultEndTime();
        Date now = new Date();
        try (DataSet queryComRoleClosestTimeDS = DB.queryDataSet("queryComRoleClosestTimeDS", DBRoute.permission,
                sbQueryCommonRoleClosestTimeSql.toString(), new Object[] {userId})) {
            while(queryComRoleClosestTimeDS.hasNext()) {
                Row row = queryComRoleClosestTimeDS.next();
                Date startTime = row.getDate("fstarttime");
                Date endTime = row.getDate("fendtime");
                // End and start times are both candidates, because the permission set changes at
                // either boundary. For example, with now at 10:00, a role ending at 10:05 and
                // another starting at 10:03, the closest time becomes 10:03.
                if (null != endTime && endTime.before(closestTime) && endTime.after(now)) {
                    closestTime = endTime;
                }
                if (null != startTime && startTime.before(closestTime) && startTime.after(now)) {
                    closestTime = startTime;
                }
            }
        }
        StringBuilder sbQueryBizRoleClosestTimeSql = new StringBuilder(" select ubr.fstarttime, ubr.fendtime ")
                .append(" from t_perm_userbizrole ubr ")
                .append(" inner join t_perm_bizrole br on (ubr.fbizroleid = br.fid and br.fenable = '1') ")
                .append(" where ubr.fuserid = ? ");
        try (DataSet queryBizRoleClosestTimeDS = DB.queryDataSet("queryBizRoleClosestTimeDS", DBRoute.permission,
                sbQueryBizRoleClosestTimeSql.toString(), new Object[] {userId})) {
            while(queryBizRoleClosestTimeDS.hasNext()) {
                Row row = queryBizRoleClosestTimeDS.next();
                Date startTime = row.getDate("fstarttime");
                Date endTime = row.getDate("fendtime");
                if (null != endTime && endTime.before(closestTime) && endTime.after(now)) {
                    closestTime = endTime;
                }
                if (null != startTime && startTime.before(closestTime) && startTime.after(now)) {
                    closestTime = startTime;
                }
            }
        }
        // getYear() on java.util.Date returns the year minus 1900, and the default end time was
        // built with setYear(1099). An unchanged value therefore means no boundary was found, and
        // the expire time is not set.
        if (closestTime.getYear() != 1099) {
            //计算剩余过期时间
            int remainExpireTime = calcRemainExpireTime(new Date(), closestTime);
            upr.setRemainExpireTime(remainExpireTime);
        }
        return upr;
    }

    /**
     * Builds two views of the same requested entity numbers. One is a quoted SQL IN list under
     * "sqlIn_EntNum", the other an in-memory DataSet with column ht_entNum under "entityNumDs".
     * Both stay null when the form map is null or empty.
     */
    @SdkInternal
    private static Map<String, Object> getEntityNumDsAndSqlInEntNumMap(Map<String, String> formNumEntityNumMap) {
        Map<String, Object> map = new HashMap<>(2);
        map.put("sqlIn_EntNum", null);
        map.put("entityNumDs", null);
        // 实体列表
        String sqlIn_EntNum = null;
        
        String algoKey = PermCommonUtil.class.getName() + ".getUserPermWithNoOrg_entityNumHs";
        Algo algo = Algo.create(algoKey);
        RowMeta rowMeta = new RowMeta(new String[] {"ht_entNum"}, new DataType[] {DataType.StringType});
        DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);

        if ((formNumEntityNumMap != null) && !formNumEntityNumMap.isEmpty()) {
            StringBuilder sb = new StringBuilder("(");
            // 将form编号转为实体编号列表
            for (String entityNum : formNumEntityNumMap.values()) {
                // Entity numbers are written as single-quoted literals into the IN list, and the
                // same values are appended to the in-memory DataSet.
                sb.append(" '").append(entityNum).append("',");
                // 内存表
                builder.append(new Object[] {entityNum});
            }
            // Turns the trailing comma into the closing bracket. For values a and b the text goes
            // from "( 'a', 'b'," to "( 'a', 'b')".
            sb.setCharAt(sb.lastIndexOf(","), ')');
            sqlIn_EntNum = sb.toString();
            map.put("sqlIn_EntNum", sb.toString());
        }

        if (StringUtils.isNotEmpty(sqlIn_EntNum)) {
            // The DataSet is built only when an IN list exists; otherwise "entityNumDs" stays
            // null.
            map.put("entityNumDs", builder.build());
        }
        return map;
    }

    @SdkInternal
    private static Map<String, Object> getAppEntRelDS2_3Map(String sqlIn_EntNum, String pAppId, Map<String, Map<String, Set<String>>> appEntityPermMap,
        Long userId, DataSet entityNumDs) {
        // The returned map carries two DataSets of the app's entities, used by the role and
        // disabled-function joins. Both stay null unless an app id was given, and the caller owns
        // and closes them.
        Map<String, Object> map = new HashMap<>(2);
        map.put("appEntRelDS2", null);
        map.put("appEntRelDS3", null);
        // 直接关联到用户的权限信息
        try (DataSet userPermDS = getUserDirectPermDS(sqlIn_EntNum, pAppId, userId, entityNumDs, map)) {
            Row row;
            String appId;
            String entityNum;
            String permItemId;
            while (userPermDS.hasNext()) {
                row = userPermDS.next();
                // 业务应用编号
                appId = row.getString("upd_appid");
                // 实体编号
                entityNum = row.getString("upd_entnum");
                // 权限项编码
                permItemId = row.getString("upd_permitemid");
                // 若有一项为空，则该数据不处理
                if (StringUtils.isEmpty(appId) || StringUtils.isEmpty(entityNum) || StringUtils.isEmpty(permItemId)) {
                    // Rows with a blank app, entity or permission item are skipped, so the map
                    // never gets empty keys.
                    continue;
                }
                // Merges into app-to-entity-to-item sets, creating each level on first use.
                appEntityPermMap.computeIfAbsent(appId, k -> new HashMap<>(16)).computeIfAbsent(entityNum, k -> new HashSet<>())
                    .add(permItemId);
            }
        }
        return map;
    }

    @SdkInternal
    private static DataSet getUserDirectPermDS(String sqlIn_EntNum, String pAppId, Long userId, DataSet entityNumDs, Map<String, Object> map) {
        // 直接关联到用户的权限信息
        DataSet userPermDS = getUserPermDS(sqlIn_EntNum, userId, entityNumDs);

        // 指定了应用时关联应用下的实体
        if (StringUtils.isNotEmpty(pAppId)) {
            // 应用下的实体
            DataSet appEntRelDS1 = queryAppEntNums(pAppId);
            // Each later join needs its own DataSet of the app's entities, so two copies are kept
            // for the role and disabled-function steps.
            map.put("appEntRelDS2", appEntRelDS1.copy());
            map.put("appEntRelDS3", appEntRelDS1.copy());
            // 左连接应用下的实体
            return userPermDS.join(appEntRelDS1, JoinType.LEFT).on("upd_entnum", "ent_num")
                .select(new String[] {"upd_appid", "upd_entnum", "upd_permitemid"}, new String[] {"ent_id", "ent_num"}).finish();
        }
        return userPermDS;
    }
    
    @SdkInternal
    private static DataSet getUserPermDS(String sqlIn_EntNum, Long userId, DataSet entityNumDs) {
        // 关联直接查看用户权限就可以获取到用户权限相关的权限绑定信息
        StringBuilder sbUserPermSql = new StringBuilder();
        // DISTINCT removes repeated grants. The comparisons with ' ' exclude blank app, entity and
        // item columns, and fdimid > 0 keeps only rows tied to a dimension.
        sbUserPermSql.append(" SELECT DISTINCT fbizappid upd_appid, fentitytypeid upd_entnum, fpermitemid upd_permitemid");
        sbUserPermSql.append(" FROM t_perm_userpermdetail WHERE fuserid = ? and fbizappid > ' ' and fentitytypeid > ' ' and fpermitemid > ' ' and fdimid > 0 ");
        DataSet userPermDS = DB.queryDataSet("PermCommonUtil.getAppEntRelDS2_3Map", DBRoute.permission, sbUserPermSql.toString(), new Object[] {userId});
        if (StringUtils.isNotEmpty(sqlIn_EntNum)) {
            // The hash join against the requested entity numbers restricts the rows to those
            // entities. It runs only when a requested list was given.
            userPermDS =
                userPermDS.hashJoin(entityNumDs.toHashTable("ht_entNum"), "upd_entnum", new String[0])
                    .selectLeftFields(new String[] {"upd_appid", "upd_entnum", "upd_permitemid"}).finish();
        }
        return userPermDS;
    }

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
		// Builds the requested-entity IN list and DataSet first, because every later query narrows
		// by them.
		Map<String, Object> entityNumDsAndSqlInEntNumMap = getEntityNumDsAndSqlInEntNumMap(formNumEntityNumMap);
		String sqlIn_EntNum = (String) entityNumDsAndSqlInEntNumMap.get("sqlIn_EntNum");

		//判断是否启用单一业务角色
		boolean enableSingleBizRole = isEnableSingleBizRole();
		// In single business role mode the whole computation comes from the user's selected
		// business role, and the direct, role and disabled-function steps below are skipped.
		if (enableSingleBizRole) {
			return getUserPermWithNoOrgBySingleBizRole(userId, pAppId, sqlIn_EntNum);
		}
		DataSet entityNumDs = (DataSet) entityNumDsAndSqlInEntNumMap.get("entityNumDs");
		Map<String, Object> appEntRelDS2_3Map;
		// Closes the requested-entity DataSet once the direct-grant step has used it.
		try(DataSet entityNumDs2 = entityNumDs) {
			appEntRelDS2_3Map = getAppEntRelDS2_3Map(sqlIn_EntNum, pAppId, appEntityPermMap, userId, entityNumDs2);
		}

		//配置在应用下的实体，应用权限过滤时需关联这个集合过滤
		DataSet appEntRelDS2 = (null == appEntRelDS2_3Map.get("appEntRelDS2") ? null : (DataSet) appEntRelDS2_3Map.get("appEntRelDS2"));
		// Try-with-resources accepts a null resource, so this works whether or not an app id
		// produced the app-entity DataSets.
		try(DataSet userRoleDs = appEntRelDS2){

			//配置在应用下的实体，应用权限过滤时需关联这个集合过滤
			DataSet appEntRelDS3 = (null == appEntRelDS2_3Map.get("appEntRelDS3") ? null : (DataSet) appEntRelDS2_3Map.get("appEntRelDS3"));
			try(DataSet disfunDs = appEntRelDS3) {

				//1. 获取用户有权限的创建 编辑 查看的单据列表
				fullAppEntityPermMapByRoleAuth(userId, pAppId, appEntityPermMap, sqlIn_EntNum, userRoleDs);

				//2. 获取禁用功能表的单据列表 - 去掉用户有权限的创建 编辑 查看的单据列表中禁用的单据
				fullAppEntityPermMapByDisFuncPerm(userId, pAppId, appEntityPermMap, sqlIn_EntNum, disfunDs);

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
		// Reads the user's disabled-function rows, narrowed to the requested entities when an IN
		// list exists.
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

				// Removes the disabled item and prunes emptied levels. For example, {A: {E:
				// {view}}} with view disabled for E under A loses E and then A entirely.
				Map<String, Set<String>> formPermMap = appEntityPermMap.get(appId);
				if (formPermMap == null) { //如果没有,直接下一条循环
					continue;
				}
				Set<String> valueSet = formPermMap.get(entityNum);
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
		// The app join happens only when an app id was given and the app-entity DataSet exists.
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
		// With validity time enabled, a role assignment counts only while now lies within its
		// start and end times. A null start or end leaves that side open.
		boolean enableValidateTime = isEnableValidateTime();
		if (enableValidateTime) {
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

		// Narrows the role permission detail rows to the requested entities when an IN list
		// exists.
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
					// Rows with a blank app, entity or permission item are skipped.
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
		// Joins the app's entities only when an app id was given and the DataSet exists.
		if (StringUtils.isNotEmpty(pAppId) && null != appEntRelDS2) {
			userRolePermDS = userRolePermDS.join(appEntRelDS2, JoinType.LEFT).on("rpd_entnum", "ent_num")
					.select(new String[] { "rpd_appid", "rpd_entnum", "rpd_permitemid" }, new String[] { "ent_id", "ent_num" })
					.finish();
		}
		return userRolePermDS;
	}

	@SdkInternal
	private static Map<String, Object> getAppEntRelDS2_3MapSingleBizRole(String pAppId, String bizRoleId, String sqlIn_EntNum, Map<String, Map<String, Set<String>>> appEntityPermMap){
		// Reads the business role's own permission rows into appEntityPermMap and returns the two
		// app-entity DataSets for the later steps. Unlike the direct-grant path, these rows are
		// not checked for blanks.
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
				appEntityPermMap.computeIfAbsent(appId, k -> new HashMap<>(16))
						.computeIfAbsent(entNum, k -> new HashSet<>()).add(permItemId);
			}
		}
		return map;
	}
	@SdkInternal
	private static DataSet getBizRolePermDS(String pAppId, String bizRoleId, String sqlIn_EntNum, Map<String, Object> map) {
		// The business role id is bound as a Long, so a non-numeric id throws
		// NumberFormatException.
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT a.fbizappid brp_appid, a.fentitytypeid brp_entnum, a.fpermitemid brp_permitemid FROM t_perm_bizroleperm a ");
		sql.append(" WHERE a.fid = ? ");
		if(StringUtils.isNotEmpty(sqlIn_EntNum)) {
			sql.append(" AND a.fentitytypeid in ").append(sqlIn_EntNum);
		}
		DataSet bizRolePermDS = DB.queryDataSet("PermCommonUtil.getAppEntRelDS2_3MapSingleBizRole", DBRoute.permission,
				sql.toString(), new Object[] { Long.valueOf(bizRoleId) });
		// ds and appEntNumsDS are both closed when this block exits, so everything handed out is a
		// copy, including the joined result.
		try(DataSet ds = bizRolePermDS){
			if (StringUtils.isNotEmpty(pAppId)) {
				DataSet appEntRelDS1 = queryAppEntNums(pAppId);
				try(DataSet appEntNumsDS = appEntRelDS1){
					//复制1个赋值给 appEntRelDS2
					//复制1个赋值给 appEntRelDS3
					map.put("appEntRelDS2", appEntNumsDS.copy());
					// Two copies go to the caller for the common-role and disabled-function joins.
					// A third copy is joined here.
					map.put("appEntRelDS3", appEntNumsDS.copy());
					return ds.copy().join(appEntNumsDS.copy(), JoinType.LEFT).on("brp_entnum", "ent_num")
							.select(new String[] { "brp_appid", "brp_entnum", "brp_permitemid" }, new String[] { "ent_id", "ent_num" })
							.finish();
				}
			}
			// A copy is returned, because this try closes ds on return.
			return ds.copy();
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
		// A user with no selected business role gets an empty map.
		if (StringUtils.isEmpty(bizRoleId)) {
			return appEntityPermMap;
		}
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
		// Reads the business role's disabled-function rows, narrowed to the requested entities
		// when an IN list exists.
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

				// Same pruning as the non-business-role path: the item is removed, then empty
				// entity and app entries are dropped.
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
		// The join runs whenever an app id is given. In that case getBizRolePermDS has already
		// supplied a non-null app-entity DataSet.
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
		// Collects the permission details of every enabled common role attached to the business
		// role. No validity-time clause is applied here.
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
				// These rows are merged with the business role's own grants already in the map.
				appEntityPermMap.computeIfAbsent(appId, k -> new HashMap<>(16))
						.computeIfAbsent(entNum, k -> new HashSet<>()).add(permItemId);
			}
		}
	}
	private static DataSet getBizRoleComRolePermDSInSingleBizRole(String pAppId, String bizRoleId, DataSet bizRoleComRolePermDS, StringBuilder sql) {
		DataSet ds = DB.queryDataSet("PermCommonUtil.getBizRoleComRolePermDSInSingleBizRole", DBRoute.permission,
				sql.toString(), new Object[] { Long.valueOf(bizRoleId) });
		if (StringUtils.isNotEmpty(pAppId)) {
			ds = ds.join(bizRoleComRolePermDS, JoinType.LEFT).on("brcr_entnum", "ent_num")
					.select(new String[] { "brcr_appid", "brcr_entnum", "brcr_permitemid" },
							new String[] { "ent_id", "ent_num" })
					.finish();
		}
		return ds;
	}

	private static DataSet queryAppEntNums(String pAppId) {
		// Lists the entities bound to an app through t_meta_bizunitrelform, read from the meta
		// route. The ent_id and ent_num aliases match the join keys used above.
		StringBuilder sbAppEntRelSql = new StringBuilder()
				.append("SELECT ent.fid ent_id, ent.fnumber ent_num from t_meta_entitydesign ent ")
				.append(" INNER JOIN t_meta_bizunitrelform burf ON burf.fformid = ent.fid ")
				.append(" WHERE burf.fbizappid = ? ");
		return DB.queryDataSet(PermCommonUtil.class.getName() + ".queryAppEntNums", DBRoute.meta, sbAppEntRelSql.toString(), new Object[] { pAppId });
	}

	@SdkInternal
	public static String getDimTypeByEntityNum(String entityNum) {
		return getDimTypeByEntityNum(entityNum, false);
	}

	/** 
	 * 获取实体默认数据权限实体隔离类型
	 * @param pEntityNum 实体编码
	 * @param pMultiDim 是否多维度
	 * @return 维度类型编码
	 */
	@SdkInternal
	public static String getDimTypeByEntityNum(String pEntityNum, boolean pMultiDim) {
		// Reads the entity's configured dimension. In single-dimension mode an empty value
		// defaults to "bos_org".
		PermissionControlType permControl = FormHelper.getPermissionControlType(pEntityNum);
		String dimType = permControl.getDimension();
		if (!pMultiDim && StringUtils.isEmpty(dimType)) {
			dimType = "bos_org";
		}
		// Element 1 of the resolved array is the business-object entity number of the dimension
		// type. For example, a control type with number "DIM_ORG" resolves to that control type's
		// bizobjectid.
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
		// Unlike getDimTypeByEntityNum, this returns the dimension number itself and defaults an
		// empty value to "DIM_ORG" without resolving it.
		String dimType = permControl.getDimension();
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
		if (StringUtils.isEmpty(pFormNum)) {
			return false;
		}
		// The form is resolved to its entity. The entity then needs both function control and at
		// least one bound permission item.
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
		if (StringUtils.isEmpty(pFormNum) || StringUtils.isEmpty(pPermItemID)) {
			return false;
		}
		// Passes the same three gates as the one-argument version, then checks that the given item
		// is among the bound ones.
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
			// A failing app lookup is logged and treated as not in the cloud.
			appInfo = AppHelper.getMetaAppInfo(pAppId);
		} catch (Exception e) {
			logger.warn(e);
			return false;
		}
		
		if (appInfo == null) {
			return false;
		}
		String cloudId = appInfo.getCloudId();
		// True only when the app's cloud id equals one of the two fixed ids written here.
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
		// Queries the admin domain range table on every call, with no caching.
		Set<String> adminDomainAppIds = getAdminDomainAppIds();
		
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
		// Collects the distinct app ids from t_perm_admindomainrange into the final set that the
		// handler fills.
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
			// A failing app lookup is logged and treated as not in the cloud.
			appInfo = AppHelper.getMetaAppInfo(pAppId);
		} catch (Exception e) {
			logger.warn(e);
			return false;
		}
		
		if (appInfo == null) {
			return false;
		}
		String cloudId = appInfo.getCloudId();
		
		// True only when the app's cloud id equals the single fixed id in the list.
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
		// Always returns a new empty list, so callers exclude no entity.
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
		
		// Builds the original-app map for the single entity, then resolves it with the menu-based
		// getCheckPermEntityAppMapNew.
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
		// Returns the entity's entry from the resolved map, which may be null when no app is
		// found.
		Map<String, String> checkPermEntityAppMap = PermCommonUtil.getCheckPermEntityAppMapNew(pCurAppId, entityNums, pParamMap);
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
		
		// Same preparation as getCheckPermAppId_old, but delegates to the publish and all-user
		// based resolver.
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
		// Logs at debug level whenever permissions are checked under an app other than the current
		// one.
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
		
		// Same preparation, delegating to getCheckPermEntityAppMap2New, which considers publish
		// lists and original apps only.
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
		try {
			// A form whose config cannot be loaded gets an empty list.
			entityNum = FormMetadataCache.getFormConfig(pFormNum).getEntityTypeId();
		} catch (Exception e) {
			logger.warn(e);
			return allCheckPermAppIds;
		}
		
		// Maps the form's own app through the extension-to-original relation. When that yields
		// nothing it retries with the other overload, and when that also fails it keeps the form's
		// app id unchanged.
		Map<String,String> extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel();
		
		String originalAppId = BizAppServiceHelp.getAppIdByFormNum(entityNum);
		String newOriginalAppId = extAppOrgnlAppMap.get(originalAppId);
		if (StringUtils.isEmpty(newOriginalAppId)) {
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
		
		// Publish apps of the entity are appended after the original app. Duplicates are not
		// removed.
		PermissionControlType permissionControlType = FormHelper.getPermissionControlType(entityNum);
		List<String> publishAppIds = permissionControlType.getPublishApps();
		if (publishAppIds != null && !publishAppIds.isEmpty()) {
			allCheckPermAppIds.addAll(publishAppIds);
		}
		
		// Drops empty ids and ids that AppMetadataCache rejects by throwing, so only apps with
		// loadable metadata remain.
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
		// Splits on commas and drops empty parts. For example, "a,,b," gives [a, b]. A null input
		// throws.
		List<String> list = new ArrayList<String>();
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
		// Joins with commas and no spaces: [a, b] gives "a,b". A null element is appended as the
		// text "null".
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
		// Left-joins the runtime app table, so apps without a runtime row still appear with only
		// their design-time flag.
		final StringBuilder sql = new StringBuilder();
		sql.append("select a.fid, a.falluserapp aAllUserApp, b.falluserapp bAllUserApp");
		sql.append(" from t_meta_bizapp a");
		sql.append(" left join t_meta_appruntime b on a.fid = b.fid ");
		
		ResultSetHandler<List<String>> resultHandler = new ResultSetHandler<List<String>>() {
			
			@Override
			public List<String> handle(ResultSet rs) throws SQLException {
				List<String> list = new ArrayList<String>(20);
				
				while (rs.next()) {
					String appId = rs.getString("fid");
					String aAllUserApp = rs.getString("aAllUserApp");
					String bAllUserApp = rs.getString("bAllUserApp");
					// The runtime flag wins whenever it is non-empty.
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
		// Resolves the given type to its control type number first, so the name lookup works
		// whether a number or a business-object id was passed.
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
		// The extension lookup is guarded as a whole. Any exception from it is logged, and
		// resolution falls back to the built-in path.
		try {
			// Extensions may replace the built-in resolution for the dimension types they registered.
			// Null responses are dropped and the first remaining one wins.
			PluginProxy<IPermCtrlTypeExt> pluginProxy = PluginProxy.create(null, IPermCtrlTypeExt.class,
					"kd.bos.permission.api.ext.IPermCtrlTypeExt", null);
			// findSuitableDimType lets an extension answer only for the dimension types it registered.
			PluginCall<IPermCtrlTypeExt, GetSuitableDimTypeResp> call = (pluginExt) ->
			 findSuitableDimType(pDimType, pMultiDim, pluginExt);
			 
			// Each registered extension is asked, and the responses are gathered into a list.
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
		// The built-in fallback yields four strings: control type number, business-object entity
		// number, id and name.
		return getGetSuitableDimTypeResp(new GetSuitableDimTypeReq(pDimType, pMultiDim)).getSuitableDimType();
	}

	/** 
	 * 根据维度类型编码获取适用的维度类型信息
	 * @param req 维度类型
	 * @return 维度类型信息
	 */
	private static GetSuitableDimTypeResp getGetSuitableDimTypeResp(GetSuitableDimTypeReq req) {
		// An empty dimension yields four empty strings.
		String dimType = req.getExtIdentity();
		if (StringUtils.isEmpty(dimType)) {
			return new GetSuitableDimTypeResp(new String[] { "", "", "", "" });
		}
		boolean multiDim = req.isMultiDim();
		// Outside multi-dimension mode "DIM_NULL" resolves to the org dimension. The fourth
		// element is a localized name, not a database value.
		if (!multiDim && dimType.equals("DIM_NULL")) {
			return new GetSuitableDimTypeResp(new String[] { "DIM_ORG", "bos_org", "DIM_ORG",
					ResManager.loadKDString("组织", "PermCommonUtil_0", "bos-permission-cache", new Object[0]) });
		}
		// First treats the input as a control type number, so the input becomes element 0 and the
		// control type's business object becomes element 1.
		DynamicObject dObj = BusinessDataServiceHelper.loadSingleFromCache("perm_ctrltype", "bizobjectid.id,id,name",
				new QFilter[] { new QFilter("number", "=", dimType) });
		if (dObj != null) {
			String dimTypeEntNum = dObj.getString("bizobjectid.id");
			String id = dObj.getString("id");
			String name = dObj.getString("name");
			return new GetSuitableDimTypeResp(new String[] { dimType, dimTypeEntNum, id, name });
		}
		// Otherwise treats the input as a business-object id. For example, an input of "bos_org"
		// matching a control type's bizobjectid returns that control type's number, then
		// "bos_org", then its id and name.
		dObj = BusinessDataServiceHelper.loadSingleFromCache("perm_ctrltype", "number,id,name",
				new QFilter[] { new QFilter("bizobjectid", "=", dimType) });
		if (dObj != null) {
			String newDimType = dObj.getString("number");
			String id = dObj.getString("id");
			String name = dObj.getString("name");
			return new GetSuitableDimTypeResp(new String[] { newDimType, dimType, id, name });
		}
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
		// An empty entity number or an unknown entity needs no dimension control.
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
		if (dataEntityType == null) {
			return false;
		}
		PermissionControlType permissionControlType = dataEntityType.getPermissionControlType();
		boolean controlFunction = permissionControlType.isControlFunction();
		if (!controlFunction) { // 不控制功能，则后面可不再验证维度信息
			return false;
		}
		String dimension = permissionControlType.getDimension();
		// "DIM_NULL" never needs dimension control, even for entities that control functions.
		if ("DIM_NULL".equals(dimension)) {
			return false;
		}
		// The org dimension is enough with either a configured dimension field or the entity's
		// main org. Any other dimension needs the dimension field itself.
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
		// Uses sequence "1", the main permission control field.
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
		// Loads from the business-data cache. A number that occurs on several rows keeps only the
		// last name read.
		Map<Object, DynamicObject> bos_org_biz = BusinessDataServiceHelper.loadFromCache("bos_org_biz",
				"fnumber, fname", new QFilter[] { new QFilter("fnumber", "in", orgViewSet) });
		if (null == bos_org_biz || bos_org_biz.isEmpty()) {
			return new HashMap<String, String>(1);
		}
		Map<String, String> map = new HashMap<String, String>(8);
		for (Map.Entry<Object, DynamicObject> mm : bos_org_biz.entrySet()) {
			DynamicObject value = mm.getValue();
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
		// Only sequences "1" and "2" are accepted. The entity must need dimension control and use
		// the org dimension, otherwise the result is null.
		PermissionControlType permCtrlType = dataEntityType.getPermissionControlType();
		String entityNum = dataEntityType.getName();
		if (!"1".equals(permCtrlFieldSeq) && !"2".equals(permCtrlFieldSeq)) {
			return null;
		}
		if (!needDimControl(entityNum)) {
			return null;
		}
		if (!"DIM_ORG".equals(permCtrlType.getDimension())) {
			return null;
		}
		String orgFieldKey = null;
		// Sequence "2" uses the assist dimension field only. Sequence "1" prefers the configured
		// dimension field and falls back to the entity's main org; for example, an empty dimension
		// field with main org "org" yields "org".
		if ("2".equals(permCtrlFieldSeq)) {
			String assistDimField = permCtrlType.getDataAssistDimensionField();
			if (StringUtils.isEmpty(assistDimField)) {
				return null;
			}
			orgFieldKey = assistDimField;
		} else {
			String mainDimField = permCtrlType.getDataDimensionField();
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

		// A configured literal "null" becomes an empty string. Callers thus see "" for a
		// configured placeholder and null for a missing configuration.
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

  /**
   * 获取控制维度字段的唯一标识
   * 
   * @param dataEntityType
   * @param permCtrlFieldSeq
   * @return
   */
  @SdkInternal
  public static String getCheckPermDimObjFieldKey(MainEntityType dataEntityType, String permCtrlFieldSeq){
    // Org dimensions defer to getCheckPermOrg, which also allows the main-org fallback. Other
    // dimensions use only the configured main or assist field.
    PermissionControlType permCtrlType=dataEntityType.getPermissionControlType();
    String entityNum=dataEntityType.getName();
    //既不是主维度也不是辅助维度时返回空
    if(!"1".equals(permCtrlFieldSeq)&&!"2".equals(permCtrlFieldSeq)){
      return null;
    }
    //不控制到对象则直接返回空
    if(!needDimControl(entityNum)){
      return null;
    }
    //判断是否是取组织标识
    if("DIM_ORG".equals(permCtrlType.getDimension())){
      // Sequence checks were already done above, so this call repeats them harmlessly.
      return getCheckPermOrg(dataEntityType, permCtrlFieldSeq);
    }else{
      //判断是否需要控制行到对象
      String dimObjFieldKey=null;
      //辅助维度
      if("2".equals(permCtrlFieldSeq)){
        String assistDimField = permCtrlType.getDataAssistDimensionField();
        if(StringUtils.isEmpty(assistDimField)){
          return null;//没有配置维度
        }
        dimObjFieldKey=assistDimField;
      }else{
        String mainDimField = permCtrlType.getDataDimensionField();
        if(StringUtils.isEmpty(mainDimField)){
          return null;//没有配置维度
        }
        dimObjFieldKey=mainDimField;
      }
      if("null".equalsIgnoreCase(dimObjFieldKey)){
        return "";//需要控制行维度对象，但是没有具体的行维度对象
      }else{
        return dimObjFieldKey;
      }
    }
  }
  
  /**
   * 获取权限控制点配置的原始组织形态
   * 
   * @param entityNum
   * @param permCtrlFieldSeq
   * @return
   */
  public static String getPermOriginalOrgFuncId(String entityNum, String permCtrlFieldSeq) {
    // Returns "" when there is no org field or the property does not exist. A property that is
    // neither OrgProp nor MulBasedataProp returns null.
    MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
    String orgFieldKey = getCheckPermOrg(dataEntityType, permCtrlFieldSeq);
    if (StringUtils.isEmpty(orgFieldKey)) {
      return "";
    }
    String orgFunc=null;
    DynamicProperty property = dataEntityType.getProperty(orgFieldKey);
    if (property == null) {
      return "";
    }
    if (property instanceof OrgProp) {
      OrgProp orgProp = (OrgProp) property;
      orgFunc = orgProp.getOrgFunc();
    } else if (property instanceof MulBasedataProp) {
      MulBasedataProp mulBasedataProp = (MulBasedataProp) property;
      orgFunc = mulBasedataProp.getOrgFunc();
    }
    return orgFunc;
  }
  
  /**
   * 获取权限控制的组织形态ID
   * 
   * @param entityNum
   * @param permCtrlFieldSeq
   * @return
   */
  public static String getPermOrgFuncId(String entityNum, String permCtrlFieldSeq) {
    // Falls back to the value of the constant named ORGFUNCID_BIZUNIT whenever the org field, its
    // property or its org function is missing.
    final String ORGFUNCID_BIZUNIT = "15";
    MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
    String orgFieldKey = getCheckPermOrg(dataEntityType, permCtrlFieldSeq);
    if (StringUtils.isEmpty(orgFieldKey)) {
      return ORGFUNCID_BIZUNIT;
    }
    String orgFunc=null;
    DynamicProperty property = dataEntityType.getProperty(orgFieldKey);
    if (property == null) {
      return ORGFUNCID_BIZUNIT;
    }
    if (property instanceof OrgProp) {
      OrgProp orgProp = (OrgProp) property;
      orgFunc = orgProp.getOrgFunc();
    } else if (property instanceof MulBasedataProp) {
      MulBasedataProp mulBasedataProp = (MulBasedataProp) property;
      orgFunc = mulBasedataProp.getOrgFunc();
    }
    if (StringUtils.isEmpty(orgFunc)) {
      return ORGFUNCID_BIZUNIT;
    }
    return orgFunc;
  }
  
  public static String getPermOrgViewScheme(String entityNum, String permCtrlFieldSeq) {
    MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
    return getPermOrgViewScheme(dataEntityType, permCtrlFieldSeq);
  }
  
  public static String getPermOrgViewScheme(MainEntityType dataEntityType) {
    return getPermOrgViewScheme(dataEntityType, "1");
  }
  
  
  public static String getPermOrgViewScheme(MainEntityType dataEntityType, String permCtrlFieldSeq) {
    final String ORGFUNCID_BIZUNIT = "15";
    // With no org field the constant named ORGFUNCID_BIZUNIT is returned; otherwise the field
    // decides.
    String orgFieldKey = getCheckPermOrg(dataEntityType, permCtrlFieldSeq);
    if (StringUtils.isEmpty(orgFieldKey)) {
      return ORGFUNCID_BIZUNIT;
    }
    return getPermOrgViewSchemeByOrgField(dataEntityType, orgFieldKey);
  }
  
  public static String getPermOrgViewSchemeByOrgField(String entityNum, String orgFieldKey) {
    MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
    return getPermOrgViewSchemeByOrgField(dataEntityType, orgFieldKey);
  }
  
  public static String getPermOrgViewSchemeByOrgField(MainEntityType dataEntityType, String orgFieldKey) {
    final String ORGFUNCID_BIZUNIT = "15";
    
    OrgProp orgProp = null;
    // Only an OrgProp can supply a view scheme. Any other property type, including multi base
    // data, gets the fallback value.
    DynamicProperty property = dataEntityType.getProperty(orgFieldKey);
    if (property instanceof OrgProp) {
      orgProp = (OrgProp) dataEntityType.getProperty(orgFieldKey);
    }
    // orgProp 为空时需要返回BizUnit
    if (property == null || orgProp == null) {
      return ORGFUNCID_BIZUNIT;
    }

    // A view scheme number set on the field wins, then the field's org function, then the
    // fallback. For example, a field with no scheme and org function "01" yields "01".
    OrgViewSchemeProp orgViewScheme = orgProp.getOrgViewScheme();
    if (orgViewScheme != null) {
      String orgViewSchemeNum = orgViewScheme.getNumber();
      if (StringUtils.isNotEmpty(orgViewSchemeNum)) {
        return orgViewSchemeNum;
      }
    }

    String orgFunc = orgProp.getOrgFunc();
    if (StringUtils.isEmpty(orgFunc)) {
      return ORGFUNCID_BIZUNIT;
    }

    return orgFunc;
  }
  
  /**
   * 根据具体的属性获取取组织的视图
   * @param entityNum
   * @param propKey
   * @return
   */
  @SdkInternal
  public static String getUseOrgViewNum(String entityNum,String propKey){
    
    // Empty arguments, an unknown entity or an unknown property all give the fallback "15".
    if(StringUtils.isEmpty(entityNum)||StringUtils.isEmpty(propKey)){
      return "15";
    }
    MainEntityType dataEntityType = null;
    IDataEntityProperty prop = null;
    try {
      dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
      prop = null;
    } catch (Exception e) {
      logger.warn("Can't find entity: " + entityNum,e);
      return "15";
    }
    try {
       prop = dataEntityType.findProperty(propKey);
    } catch (Exception e) {
      logger.warn("Can't find entity["+entityNum+"]propkey["+propKey+"]",e);
      return "15";
    }
    // For base data fields, the view is taken from the org field they are bound to, through its
    // key, and not from the base data field itself.
    if (prop instanceof BasedataProp) {
      BasedataProp bdProp = (BasedataProp) prop;
      String orgKey = bdProp.getOrgProp();
      return getPermOrgViewSchemeByOrgField(dataEntityType, orgKey);

    } else if (prop instanceof MulBasedataProp) {
      MulBasedataProp mulBdProp = (MulBasedataProp) prop;
      String orgKey = mulBdProp.getOrgProp();
      return getPermOrgViewSchemeByOrgField(dataEntityType, orgKey);
    }
    
    return "15";
  }
  
  /**
   * 判断重复的操作关联对象是否已存在启用的操作关联对象数据
   * 
   * @param curOpRuleObjId 当前操作关联对象ID
   * @param curOrgIdListFromView 当前操作关联对象组织ID列表(该参数现在未使用)
   * @param operationKey 当前操作关联对象单据操作
   * @param entityNum
   * @return
   */
  @SdkInternal
  public static boolean existsDuplicateOpRulObjEnable(String curOpRuleObjId, List<Long> curOrgIdListFromView,
      String operationKey, String entityNum, String appId) {
    // Finds other enabled operation rule objects with the same entity, operation and app. The
    // current object is excluded by id, so editing a record never matches itself.
    List<QFilter> filterList=new ArrayList<QFilter>(10);
    //实体ID
    filterList.add(new QFilter("entitytype.id", "=", entityNum));
  //启用状态
    filterList.add(new QFilter("objenabled", "=", "1"));
  //操作
    filterList.add(new QFilter("operationrule.operation_key", "=", operationKey));
  //应用
    filterList.add(new QFilter("bizapp", "=", appId));
    //排除自身
    if(StringUtils.isNotEmpty(curOpRuleObjId)){
      filterList.add(new QFilter("id", "!=", curOpRuleObjId));
    }
    //查询关联了相同操作及相同实体且已启用的操作关联对象
    DynamicObject[] otherOpRuleObjDObjs=BusinessDataServiceHelper.load("perm_operationruleobj",
        "id",filterList.toArray(new QFilter[0]));
    
    // Any match, even one, counts as a duplicate.
    if(otherOpRuleObjDObjs==null||otherOpRuleObjDObjs.length==0){
      return false;
    }
    
    return true;
  }
  
  public static void closeDataSet(DataSet... dataSets){
    // Skips null entries, so callers can pass DataSets that were never opened.
    for(DataSet dataSet:dataSets){
      if(dataSet!=null){
        dataSet.close();
      }
    }
  }
  
  public static boolean isCosmicUser(Long userId){
    // True only for the user id 10.
    if(userId.equals(10L)){
      return true;
    }
    return false;
  }
  
  @SdkInternal
  public static QFilter getQFilterFromEntNumRuleJson(String pEntityNum,String ruleJsonStr){
    // An empty rule JSON gives no filter; otherwise the entity type is loaded and the JSON parsed.
    if(StringUtils.isEmpty(ruleJsonStr)){
      return null;
    }
    //先把过滤数据解析出来放到QFilter中
    MainEntityType entityType = EntityMetadataCache.getDataEntityType(pEntityNum);
    return getQFilterFromFilterGridJsonStr(entityType,ruleJsonStr);
  }
  
  /**
   * 获取控制维度的默认失效时间（2999-12-31 23:59:59）。
   * 
   * @return
   */
  @SdkInternal
  public static Date getDefaultEndTime() {
    // Starts from the current time and overwrites the date and clock fields.
    // java.util.Date.setYear takes the year minus 1900, which is why getUserPermInfo compares
    // getYear() with the same 1099.
    Date date = new Date();
    date.setYear(1099);
    date.setMonth(11);
    date.setDate(31);
    date.setHours(23);
    date.setMinutes(59);
    date.setSeconds(59);
    //毫秒部分大于500时减去500毫秒
    long milliseconds = date.getTime();
    // The millisecond part is inherited from now. Above 500 it is reduced by 500; for example, 723
    // ms becomes 223 ms.
    long mod = milliseconds % 1000;
    if(mod > 500L){
      milliseconds = milliseconds - 500L;
      date.setTime(milliseconds);
    }
    return date;
  }

  @SdkInternal
  public static boolean isExpireTime(Date startTime, Date endTime) {
    return isExpireTime(new Date(), startTime, endTime);
  }

  @SdkInternal
  public static boolean isExpireTime(Date specificDate, Date startTime, Date endTime) {
    
    // Only the end time decides expiry; the start time is ignored. With no end time the result is
    // never expired.
    if (startTime == null && endTime == null) {
      return false;
    } else if (startTime == null && endTime != null) {
      return specificDate.after(endTime);
    } else if (startTime != null && endTime == null) {
      return false;
    } else {
      return specificDate.after(endTime);
    }
  }

  @SdkInternal
  public static boolean isInValidateTime(Date specificDate, Date startTime, Date endTime) {
    // Both bounds are exclusive and a null bound is open. A date equal to a bound is outside the
    // window.
    if (startTime == null && endTime == null) {
      return true;
    } else if (startTime == null) {
      return specificDate.before(endTime);
    } else if (endTime == null) {
      return specificDate.after(startTime);
    } else {
      return specificDate.after(startTime) && specificDate.before(endTime);
    }
  }

  /**
   * 判断当前时间是否在生效时间和失效时间两者范围内，两端均为开区间，即(生效时间，失效时间)
   * 
   * @param startTime 生效时间，大于该时间时满足
   * @param endTime 失效时间，小于该时间时满足
   * @return
   */
  @SdkInternal
  public static boolean isInValidateTime(Date startTime, Date endTime) {
    Date now = new Date();
    return isInValidateTime(now, startTime, endTime);
  }
  
  @SdkInternal
  public static List<String> checkValidateTime(Date startTime, Date endTime,Map<String,Object> paramMap){
    List<String> list=new ArrayList<String>(10);
    // paramMap must be non-null. Its "enableValidateTime" entry overrides the system parameter,
    // and with validation disabled no messages are produced.
    boolean  enableValidateTime=null==paramMap.get("enableValidateTime")?isEnableValidateTime():(boolean)paramMap.get("enableValidateTime");
    if(!enableValidateTime){
      return list;
    }
    // 生效日期不能小于1900-01-01 00:00:00
    if (null != startTime && startTime.before(
        DateUtil.toDate("1900-01-01 00:00:00", "yyyy-MM-dd HH:mm:ss"))) {
      // Messages are collected rather than thrown, so one call can report several problems at
      // once.
      list.add(ResManager.loadKDString("生效日期不能小于1900-01-01 00:00:00。",
          "PermCommonUtil_6", "bos-permission-cache", new Object[0]));
    }
    // 失效日期不能大于2999-12-31 23:59:59
    if (null != endTime) {
      if (endTime
            .after(DateUtil.toDate("2999-12-31 23:59:59", "yyyy-MM-dd HH:mm:ss"))) {
        list.add(ResManager.loadKDString("失效日期不能大于2999-12-31 23:59:59。",
            "PermCommonUtil_7", "bos-permission-cache", new Object[0]));
      }
      // 失效日期需大于当前时间
      Date now = new Date();
      if (endTime.before(now)) {
        list.add(ResManager.loadKDString("“失效日期”需大于当前时间。",
            "PermCommonUtil_8", "bos-permission-cache", new Object[0]));
      }
    }
    // 生效日期需小于失效日期
    if (null != startTime && null != endTime && startTime.compareTo(endTime) >= 0) {
      list.add(ResManager.loadKDString("“生效日期”需小于“失效日期”。",
          "PermCommonUtil_9", "bos-permission-cache", new Object[0]));
    }
    return list;
  }

  /**
   * 计算距离失效时间的还在有效期内的剩余时长，单位为秒，如果计算结果小于等于0则返回默认的缓存时长。
   * 
   * @param specificDate 指定的开始时间
   * @param endTime 失效时间
   * @return
   */
  @SdkInternal
  public static int calcRemainExpireTime(Date specificDate, Date endTime) {
    // Missing dates fall back to the cache's default lifetime.
    if (specificDate == null || endTime == null) {
      return CacheMrg.getExpireTime();
    }

    long remainTime = endTime.getTime() - specificDate.getTime();
    if (remainTime <= 0) {
      return CacheMrg.getExpireTime();
    }
    // The result is the smaller of the remaining time and the cache lifetime. For example, 300000
    // ms left with a 600 s lifetime gives 300; 900000 ms left gives 600.
    int expireTimeInSec = CacheMrg.getExpireTime();
    long expireTimeInMillSec = 1000 * expireTimeInSec;
    if (remainTime >= expireTimeInMillSec) {
      return expireTimeInSec;
    }
    // 以秒为单位返回剩余的时间
    return (int) remainTime / 1000;
  }

  /**
   * 计算距离失效时间的还在有效期内的剩余时长，单位为秒，如果计算结果小于等于0则返回默认的缓存时长。 默认指定时间为当前时间
   * 
   * @param endTime
   * @return
   */
  @SdkInternal
  public static int calcRemainExpireTime(Date endTime) {
    Date now = new Date();
    return calcRemainExpireTime(now, endTime);
  }
  
  
  public static QFilter getQFilterFromFilterGridJsonStr(MainEntityType entityType,String ruleJsonStr){
    if(StringUtils.isEmpty(ruleJsonStr)){
      return null;
    }
    //先把过滤数据解析出来放到QFilter中
    FilterCondition fc = SerializationUtils.fromJsonString(ruleJsonStr, FilterCondition.class);
    return getQFilterFromFilterCondition(entityType, fc);
  }
  
  public static QFilter getQFilterFromFilterGridJsonStr(String appId,MainEntityType entityType,String ruleJsonStr){
    if(StringUtils.isEmpty(ruleJsonStr)){
      return null;
    }
    //先把过滤数据解析出来放到QFilter中
    FilterCondition fc = SerializationUtils.fromJsonString(ruleJsonStr, FilterCondition.class);
    return getQFilterFromFilterCondition(appId,entityType, fc);
  }
  
  @SdkInternal
  public static QFilter getQFilterFromEntNumFilterCondition(String pEntityNum,FilterCondition fc){
    //先把过滤数据解析出来放到QFilter中
    MainEntityType entityType = EntityMetadataCache.getDataEntityType(pEntityNum);
    return getQFilterFromFilterCondition(entityType, fc);
  }
  
  public static QFilter getQFilterFromFilterCondition(MainEntityType entityType,FilterCondition fc){
    if(fc==null){
      return null;
    }
    // Each build gets fresh time and user services.
    FilterBuilder builder = new FilterBuilder(entityType, fc);
    builder.setTimeService(new TimeService());
    builder.setUserService(new UserService());
    builder.buildFilter();
    QFilter resultFilter = builder.getQFilter();
    return resultFilter;
  }
  
  public static QFilter getQFilterFromFilterCondition(String appId,MainEntityType entityType,FilterCondition fc){
    if(fc==null){
      return null;
    }
    //把“我具有的”条件替换为实际有权限的维度
    fc=replaceMyHasRight(appId,entityType,fc,true);
    FilterBuilder builder = new FilterBuilder(entityType, fc);
    builder.setTimeService(new TimeService());
    builder.setUserService(new UserService());
    builder.buildFilter();
    QFilter resultFilter = builder.getQFilter();
    return resultFilter;
  }
  
  /**
   * 把包含有【我具有的】的行过滤替换为数据权限行过滤
   * @param appId
   * @param entityType
   * @param fc
   * @param mustQuery 是否实际查询有权限的维度并写入过滤值
   * @return
   */
  @SdkInternal
  public static FilterCondition replaceMyHasRight(String appId,MainEntityType entityType,FilterCondition fc,boolean mustQuery){
    // Rows are changed in place, and the same FilterCondition object is returned.
    List<SimpleFilterRow> filterList = fc.getFilterRow();
    //这里提供特殊的处理，把“我具有的”的过滤替换为实际的权限业务对象ID
    PermCtrlTypeReq req=new PermCtrlTypeReq(null,Sets.newHashSet("1"),null,null,null);
    // Control types are looked up with the tree filter "1"; a row naming any other dimension is
    // left unchanged.
    Map<String, PermCtrlType> permCtrlTypeMap=IsoDimHelper.getEntPermCtrlTypeMap(req);
    Set<Long> dimIdSet =null;
    String orgView=null;
    // This fixed permission item id is passed to every org permission query below.
    String permItemId = "47150e89000000ac";
    long currUserId = RequestContext.get().getCurrUserId();
    Map<String, IDataEntityProperty> allFields=entityType.getAllFields();
    for (Iterator<SimpleFilterRow> iterator = filterList.iterator(); iterator.hasNext();) {
      SimpleFilterRow sfr = iterator.next();
      String compType = sfr.getCompareType();
      // Only compare types that carry the "perm_myhasright_" prefix are rewritten. The rest of the
      // text is the dimension type, for example "perm_myhasright_bos_org" gives "bos_org".
      if(!compType.contains("perm_myhasright_")){
        continue;
      }
      // 过滤字段可能带有下级属性（如"att.name"），这里只取最后一个"."之前的字段名
      String orgnlFieldKey = sfr.getFieldName();
      // The trimmed key is used only to look up the org view scheme. ifFirstOrgProp receives the
      // untrimmed key.
      String fieldKey = orgnlFieldKey;
      int i = orgnlFieldKey.lastIndexOf('.');
      if (i > 0){
        fieldKey = orgnlFieldKey.substring(0, i);
      }
      String dimType = compType.replace("perm_myhasright_", "");
      //需要去判断控制维度配置里面是否存在
      PermCtrlType permCtrlType=permCtrlTypeMap.get(dimType);
      // A dimension with no matching control type leaves the row as it is.
      if(null==permCtrlType){
        continue;
      }
      String entityNum=entityType.getName();
      PermissionService permService=(PermissionService)ServiceFactory.getService(PermissionService.class);
      HasPermOrgResult hasPermOrgResult=null;
      //根据具体的“我具有的”确定是否需要对查询组织进行限定
      if(Objects.equals("bos_org", dimType)){
        // Org rows use the view scheme of the referenced org field and ask for all permitted orgs
        // under that view.
        orgView=getPermOrgViewSchemeByOrgField(entityNum,fieldKey);
        //获取全部有权限的组织
        hasPermOrgResult=permService.getAllPermOrgs(currUserId, dimType, orgView, true, appId, entityNum, permItemId);
        //拥有全部组织权限时，补充视图下的全部组织
        if(mustQuery&&hasPermOrgResult.hasAllOrgPerm()){
          // When the user has all-org permission and real values are needed, every org of the view
          // is added, so the IN list becomes explicit.
          hasPermOrgResult.getHasPermOrgs().addAll(OrgUnitServiceHelper.getAllOrg(orgView));
        }
        //首个组织字段使用ORGIN比较，其它使用IN
        if(ifFirstOrgProp(orgnlFieldKey, allFields)){
          // The first-level org field gets the ORGIN compare type; every other field, and every
          // non-org dimension, gets a plain IN.
          sfr.setCompareType(CompareTypeEnum.ORGIN.getId());
        }else{
          sfr.setCompareType(CompareTypeEnum.IN.getId());
        }
        
      }else{
        //不含组织的控制维度
        hasPermOrgResult=permService.getAllPermOrgs(currUserId, dimType, null, false, appId, entityNum, permItemId);
        sfr.setCompareType(CompareTypeEnum.IN.getId());
      }
      
      // The displayed compare text becomes the "my has right" prefix followed by the control
      // type's name.
      sfr.setCompareTypeDesc(DrHelper.getMyHasRightPrefixDesc()+permCtrlType.getName());
      //把过滤字段名称改成id
      String fieldName = sfr.getFieldName();
      // A field such as "org.name" is rewritten to "org.id", because the values written below are
      // ids.
      if(fieldName.contains(".")){
        fieldName = fieldName.substring(0,fieldName.lastIndexOf('.')) + ".id";
        sfr.setFieldName(fieldName);
      }
      List<FilterValue> valueList=new ArrayList<FilterValue>();
      boolean hasAllOrgPerm=hasPermOrgResult.hasAllOrgPerm();
      //需要区分不同的场景 
      //场景1：如果是分配数据的过滤组织
      //场景2：如果是提供给过滤用的
      if(!mustQuery&&hasAllOrgPerm){//不需要处理
        // Without mustQuery the row receives the single value "999" whatever the permission
        // result, and no ids are collected.
        FilterValue fv=new FilterValue();
        fv.setId(Uuid16.create().toString());
        fv.setValue("999");
        valueList.add(fv);
        sfr.setValue(valueList);
        continue;
      }else if(!mustQuery&&!hasAllOrgPerm){
        FilterValue fv=new FilterValue();
        fv.setId(Uuid16.create().toString());
        fv.setValue("999");
        valueList.add(fv);
        sfr.setValue(valueList);
        continue;
      }else{
        //包含数据权限过滤
        dimIdSet=new HashSet<Long>(hasPermOrgResult.getHasPermOrgs());
        // With partial org permission, the permitted orgs are narrowed by filterOrgDuty for the
        // view before they become values.
        if(mustQuery&&!hasAllOrgPerm&&Objects.equals("bos_org", dimType)){
          IOrgService orgService=(IOrgService)ServiceFactory.getService(IOrgService.class);
          List<Long> dimIdList=orgService.filterOrgDuty(new ArrayList<>(dimIdSet), orgView);
          dimIdSet=new HashSet<Long>(dimIdList);
        }
      }
      //写入有权限的维度ID，没有时写入-1
      if(null!=dimIdSet&&!dimIdSet.isEmpty()){
        // Each permitted id becomes one filter value with a fresh id. An empty set produces the
        // single value "-1" instead.
        for(Long dimId:dimIdSet){
          FilterValue fv=new FilterValue();
          fv.setId(Uuid16.create().toString());
          fv.setValue(String.valueOf(dimId));
          valueList.add(fv);
        }
      }else{
        FilterValue fv=new FilterValue();
        fv.setId(Uuid16.create().toString());
        fv.setValue("-1");
        valueList.add(fv);
      }
      sfr.setValue(valueList);
    }
    
    return fc;
  }
  
  /**
   * 校验过滤条件是否符合规范
   * @param pEntityNum
   * @param fc
   */
  @SdkInternal
  public static void validateFilterCondition(String pEntityNum,FilterCondition fc){
    // Loads the entity type and validates against it.
    MainEntityType entityType = EntityMetadataCache.getDataEntityType(pEntityNum);
    validateFilterCondition(entityType,fc);
  }
  
  /**
   * 校验过滤条件是否符合规范
   * @param entityType
   * @param fc
   */
  @SdkInternal
  public static void validateFilterCondition(MainEntityType entityType,FilterCondition fc){
    if(fc==null){
      return;
    }
    //校验的时候不需要走权限，应用传空即可，“我具有的”只校验逻辑
    fc=replaceMyHasRight("", entityType, fc, false);
    
    FilterBuilderParameter fbp=new FilterBuilderParameter(entityType,fc);
    fbp.setNeedParse(false);
    FilterBuilder builder = new FilterBuilder(fbp);
    builder.setTimeService(new TimeService());
    builder.setUserService(new UserService());
    builder.buildFilter();
  }

	/**
	 * 从FilterCondition转到业务对象服务端的规则
	 *
	 * @param entityType
	 * @param fc
	 * @return
	 */
	@SdkInternal
	public static String getDataRuleScriptFromFilterCond(MainEntityType entityType, FilterCondition fc) {
		// No condition gives no script. Otherwise the first element of the built script array is
		// returned.
		if (fc == null) {
			return null;
		}

		FilterBuilder builder = new FilterBuilder(entityType, fc);
		builder.setTimeService(new TimeService());
		builder.setUserService(new UserService());
		builder.buildFilter();
		String dataRuleScript = builder.buildFilterScript()[0];
		return dataRuleScript;
	}

	@SdkInternal
	public static String getDataRuleScriptFromJson(MainEntityType entityType, String ruleJsonStr) {
		if (StringUtils.isEmpty(ruleJsonStr)) {
			return null;
		}

		// Unlike the FilterCondition variant, this also returns null when the builder yields no
		// script element.
		FilterCondition fc = SerializationUtils.fromJsonString(ruleJsonStr,
                FilterCondition.class);
		FilterBuilder builder = new FilterBuilder(entityType, fc);
		builder.setTimeService(new TimeService());
		builder.setUserService(new UserService());
		builder.buildFilter();
		String[] buildFilterScript = builder.buildFilterScript();

		if (buildFilterScript == null || buildFilterScript.length == 0) {
			return null;
		}
		String dataRuleScript = buildFilterScript[0];

		return dataRuleScript;
	}

	@SdkInternal
	@Deprecated
    public static QFilter convertQFilter(String entityNum, QFilter srcQFilter) {
        // Uses a fresh row cache for this single conversion.
        Map<String, QFilter> convertRuleRowMap   = new HashMap<>(16);
        return convertQFilter(entityNum, srcQFilter ,convertRuleRowMap);
    }

	@SdkInternal
	@Deprecated
    public static QFilter convertQFilter(String entityNum, QFilter srcQFilter, Map<String, QFilter> convertRuleRowMap) {
        if (srcQFilter == null) {
			return null;
		}

		// Results are cached under the filter's serialized text, so repeated rule rows skip the
		// base data queries.
		String serializedQFilterStr = srcQFilter.toSerializedString();
		QFilter resultFromMap       = convertRuleRowMap.get(serializedQFilterStr);

		if (resultFromMap != null) {
			return resultFromMap;
		}

		// Caches entity types inside this conversion so that each node of the filter tree loads
		// the entity at most once.
		Map<String, MainEntityType> entityTypeInfo = new HashMap<>(16);
		QFilter                     resultQFilter  = srcQFilter.trans(q -> {

                                                       // trans visits each node of the filter tree, and a
                                                       // node already converted is reused from the cache.
                                                       QFilter hasConvertQFilter = convertRuleRowMap.get(q.toSerializedString());

                                                       if (hasConvertQFilter != null) {
														   return hasConvertQFilter;
													   }

                                                       String   propKey     = q.getProperty();
                                                       String[] propPartArr = propKey.split("\\.");

                                                       // A property without a dot is a plain field and
                                                       // stays as it is.
                                                       if (propPartArr.length == 1) {
														   // 非关联分录属性不做转换
														   return q;
													   } else {

														   QFilter returnQFilter = null;

														   MainEntityType entityType = entityTypeInfo.get(entityNum);

														   if (entityType == null) {
                                                               entityType = EntityMetadataCache.getDataEntityType(entityNum);
															   entityTypeInfo.put(entityNum, entityType);
														   }

														   DynamicProperty dyProp = entityType.getProperty(propPartArr[0]);

														   // For a join property, the first segment is
														   // stripped, the rest is converted against the joined
														   // entity named by the property, and the segment is
														   // put back in front. For example, "j.f = 1" is
														   // converted as "f = 1" against entity j and then
														   // becomes "j.<converted>".
														   if (dyProp instanceof JoinProperty) {
															   // 分录上带关联字段
															   /*
                                                            * 只对主表的分录属性进行处理，如果第一级属性已经是引用对象（带关联分录），
                                                            * 当过滤字段属性是 字段名.字段，对应到redis 缓存就是 字段名.entryentity.字段
                                                            * 这种情况需要去掉 字段名. 。
                                                            */
                                                               JoinProperty jp           = (JoinProperty) dyProp;
                                                               String       subEntNum    = jp.getName();
                                                               String       subEntPropKey = q.getProperty();
                                                               int          dotIndex     = subEntPropKey.indexOf('.');

                                                               if (dotIndex == -1) {
																   return q;
															   }

                                                               String newSubEntPropKey = subEntPropKey.substring(dotIndex + 1);

                                                               q = new QFilter(newSubEntPropKey, q.getCP(), q.getValue());
                                                               q = convertQFilter(subEntNum, q, convertRuleRowMap);
                                                               q = new QFilter(subEntNum + "." + q.getProperty(), q.getCP(), q.getValue());
														   } else if (dyProp instanceof BasedataProp
																   || dyProp instanceof RefBillProp
																   || dyProp instanceof MulBasedataProp) {

                                                               // A reference to base data or a bill on the header
                                                               // is collapsed into an id filter on that field.
                                                               return propCollapse(null, convertRuleRowMap, q, propPartArr, dyProp);
														   } else if (dyProp instanceof EntryProp) {
															   // Entry fields are converted only when the entry's
															   // field is a reference and the path reaches at least
															   // three segments; shorter paths are returned
															   // unchanged.
															   dyProp = ((EntryProp) dyProp).getDynamicCollectionItemPropertyType()
                                                                                             .getProperty(propPartArr[1]);
															   // 关联分录查询条件需要转化
															   if ((dyProp instanceof BasedataProp
																   || dyProp instanceof RefBillProp
																   || dyProp instanceof MulBasedataProp) && propPartArr.length >= 3) {
																   // The third segment is looked up in the referenced
																   // entity to decide how many segments to pass on.
																   // Missing leaf segments default to "id".
																   String     baseEntityId = getBaseOrBillEntityNum(dyProp);
																   QFilter    bdPropInEntry;
																   MainEntityType subEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
																   DynamicProperty subEntProp = subEntityType.getProperty(propPartArr[2]);

                                                                   // Multi base data inside an entry always collapses
                                                                   // through its own segments, whatever the third
                                                                   // segment's type.
                                                                   if (dyProp instanceof MulBasedataProp) {
																	   if (propPartArr.length == 3) {
                                                                           bdPropInEntry = propCollapse(null, convertRuleRowMap, q, new String[]{ propPartArr[1], propPartArr[2],
                                                                                           "id" }, dyProp);
																	   } else {
                                                                           bdPropInEntry = propCollapse(null, convertRuleRowMap, q, new String[]{ propPartArr[1], propPartArr[2], propPartArr[3] }, dyProp);
																	   }
                                                                   } else if (subEntProp instanceof BasedataProp
																		   || subEntProp instanceof RefBillProp) {

                                                                       if (propPartArr.length == 3) {
																		   bdPropInEntry = propCollapse(null, convertRuleRowMap, q, new String[]{ propPartArr[1], propPartArr[2], "id" }, dyProp);
                                                                       } else {
                                                                           bdPropInEntry = propCollapse(null, convertRuleRowMap, q, new String[]{ propPartArr[1], propPartArr[2], propPartArr[3] }, dyProp);
																	   }
                                                                   } else if(subEntProp instanceof EntryProp) {

                                                                       if (propPartArr.length == 3) {
                                                                           bdPropInEntry = propCollapse(null, convertRuleRowMap, q, new String[]{ propPartArr[1], propPartArr[2], "id" }, dyProp);
                                                                       } else if(propPartArr.length == 4){
                                                                           bdPropInEntry = propCollapse(null, convertRuleRowMap, q, new String[]{ propPartArr[1], propPartArr[2], propPartArr[3], "id"}, dyProp);
                                                                       } else{
                                                                           // 属性级别太深, 收口
                                                                           bdPropInEntry = propCollapse(null, convertRuleRowMap, q, new String[]{propPartArr[1], propPartArr[2], propPartArr[3],  propPartArr[4] }, dyProp);
															   			}
                                                                   }else{
																       // subEntProp 既不是基础资料、单据引用，也不是分录
																	   bdPropInEntry = propCollapse(null, convertRuleRowMap, q, new String[]{ propPartArr[1], propPartArr[2]}, dyProp);
                                                                   }

                                                                   // An empty-value filter keeps its operator so that
                                                                   // it is turned back into an equals-null test.
                                                                   if (bdPropInEntry.getValue() instanceof QEmptyValue) {
																	   // = QEmptyValue 是做权限运算时，特殊转换的值（查询不为null），这里还原为 = null
																	   returnQFilter = new QFilter(propPartArr[0] + "." + bdPropInEntry.getProperty(), bdPropInEntry.getCP(), bdPropInEntry.getValue());
																   } else {
                                                                // Every other result is forced to "in", except that
                                                                // "not in" is kept. For example,
                                                                // "entry.material.number = X" becomes
                                                                // "entry.material in [ids whose number is X]".
                                                                String finalCP = "in";
                                                                if("not in".equals(bdPropInEntry.getCP())) finalCP = "not in";
																	   returnQFilter = new QFilter(propPartArr[0] + "." + bdPropInEntry.getProperty(), finalCP, bdPropInEntry.getValue());
																   }
																   // 缓存转换结果，避免重复做在库判断
                                                                convertRuleRowMap.put(q.toSerializedString(), returnQFilter);
																   return returnQFilter;
															   }
														   }
														   return q;
													   }
												   });

        // Caches the whole filter's result under its original serialized text.
        convertRuleRowMap.put(serializedQFilterStr, resultQFilter);
		return resultQFilter;
	}

	@SdkInternal
	private static String getBaseOrBillEntityNum(IDataEntityProperty prop) {
		// Returns "" for any property that is not a reference to base data, multi base data or a
		// bill.
		String entityNum = "";
		if (prop instanceof BasedataProp) {
			entityNum = ((BasedataProp) prop).getBaseEntityId();
		} else if (prop instanceof MulBasedataProp) {
			entityNum = ((MulBasedataProp) prop).getBaseEntityId();
		} else if (prop instanceof RefBillProp) {
			entityNum = ((RefBillProp) prop).getBillEntityId();
		}
		return entityNum;
	}

	@SdkInternal
	@Deprecated
    private static QFilter propCollapse(String baseEntityNum, Map<String, QFilter> convertRuleRowMap, QFilter q, String[] propPartArr, DynamicProperty dyProp) {
		// Paths of three or more segments are collapsed from the innermost reference outwards, one
		// query per level. For "a.b.c" where b is itself a reference, ids of b matching c are
		// found first, then ids of a whose b is among them, giving "a in ids".
		if (propPartArr.length > 2) {
			// 需要收录属性
			QFilter resultFilter = null;
			String propKey0 = propPartArr[0], propKey1 = propPartArr[1], propKey2 = propPartArr[2], propKey3 = "";
			if(propPartArr.length > 3){
				propKey3 = propPartArr[3];
			}
			if (dyProp instanceof BasedataProp || dyProp instanceof RefBillProp) {
				baseEntityNum = getBaseOrBillEntityNum(dyProp);
				// The second segment is looked up on the entity referenced by the first.
				DynamicProperty subProp = EntityMetadataCache.getDataEntityType(baseEntityNum).getProperty(propKey1);
				// 对基础资料属性继续收口
				if (subProp instanceof BasedataProp || subProp instanceof RefBillProp) {
					String subBaseDataEntityNum = getBaseOrBillEntityNum(subProp);
					DynamicProperty thirdProp = EntityMetadataCache.getDataEntityType(subBaseDataEntityNum).getProperty(propKey2);
					resultFilter = new QFilter(propKey1 + "." + propKey2, q.getCP(), q.getValue());
					resultFilter = propCollapse(subBaseDataEntityNum, convertRuleRowMap, resultFilter, new String[] { propKey1, propKey2 }, thirdProp);
					resultFilter = new QFilter(propKey0 + "." + propKey1, resultFilter.getCP(), resultFilter.getValue());
					resultFilter = propCollapse(baseEntityNum, convertRuleRowMap, resultFilter, new String[] { propKey0, propKey1 }, subProp);
				} else if (subProp instanceof EntryProp) {
					// Through an entry of the referenced entity, the third segment decides the
					// outcome. An item-class field keeps the full path, a reference is collapsed
					// through its own entity, and anything else is collapsed against the first
					// reference.
					DynamicProperty thirdProp = ((EntryProp) subProp).getDynamicCollectionItemPropertyType()
                                                                       .getProperty(propKey2);
					if(thirdProp instanceof ItemClassTypeProp){
                        resultFilter = new QFilter(propKey0 + "." + propKey1 + "." + propKey2, q.getCP(), q.getValue());
					}else{
						if (thirdProp instanceof BasedataProp || thirdProp instanceof RefBillProp) {
							String thirdBaseDataEntityNum = getBaseOrBillEntityNum(thirdProp);
							if(StringUtils.isEmpty(propKey3)){
								// A missing fourth segment defaults to "id".
								propKey3 = "id";
							}
							DynamicProperty lastProp = EntityMetadataCache.getDataEntityType(thirdBaseDataEntityNum).getProperty(propKey3);
							resultFilter = new QFilter(propKey2 + "." + propKey3, q.getCP(), q.getValue());
							resultFilter = propCollapse(thirdBaseDataEntityNum, convertRuleRowMap, resultFilter, new String[] { propKey2, propKey3 }, lastProp);
							resultFilter = new QFilter(propKey0 + "." + propKey2, resultFilter.getCP(), resultFilter.getValue());
							resultFilter = propCollapse(baseEntityNum, convertRuleRowMap, resultFilter, new String[] { propKey0, propKey1 + "." + propKey2 }, dyProp);
						}else{
							resultFilter = new QFilter(propKey1 + "." + propKey2, q.getCP(), q.getValue());
							resultFilter = propCollapse(baseEntityNum, convertRuleRowMap, resultFilter, new String[] { propKey1, propKey2 }, dyProp);
							// 对收口后的filter加前缀
							resultFilter = new QFilter(propKey0, resultFilter.getCP(), resultFilter.getValue());
						}
					}
				} else {
					// A second segment that is neither a reference nor an entry leaves the filter
					// unchanged.
					return q;
				}
			} else if (dyProp instanceof MulBasedataProp) {
				// 处理多种资料属性的情况
				return collapseMulBasedataProp(q, dyProp, propKey0, propKey2);
			}
			// 返回收口过的查询条件
			return resultFilter;
		}
		// In two-segment form the referenced entity is taken from the property unless a caller
		// passed it in.
		if (StringUtils.isEmpty(baseEntityNum)) {
			baseEntityNum = getBaseOrBillEntityNum(dyProp);
		}
		String  propKey0   = propPartArr[0], propKey1 = propPartArr[1], compareType = q.getCP();
		Object  value      = q.getValue();
		QFilter returnQFilter;
		// A multi base data filter value is unwrapped. Its base data name replaces the entity, and
		// like and not like values are wrapped in percent signs. For example, ["abc"] with like
		// becomes "%abc%".
		if (value instanceof MultiBaseDataFilterValue) {
			MultiBaseDataFilterValue mulBdFilterValue = (MultiBaseDataFilterValue) value;
			value = mulBdFilterValue.getValue();
			if (("like".equalsIgnoreCase(compareType)
					|| "not like".equalsIgnoreCase(compareType))) {
				if(value instanceof List){
                    @SuppressWarnings("rawtypes") List tempValueList = (List)value;
					if (!tempValueList.isEmpty()) {
                        Object tempValue = tempValueList.get(0);
                        value = new StringBuilder("%").append(tempValue).append("%").toString();
                    }
				}else if(value instanceof String){
                    value = new StringBuilder("%").append(value).append("%").toString();
				}
			}
			baseEntityNum = mulBdFilterValue.getBaseDataName();
		}
        // Inequality is turned round: ids equal to the value are fetched, and the field must not
        // be among them.
        if(q.getCP().equals("<>") || q.getCP().equals("!=")){
            QFilter newQ = new QFilter(propKey1, "=", value);
            DynamicObjectCollection doc= QueryServiceHelper.query(baseEntityNum, "id", new QFilter[] { newQ });
            List<Object> ids = new ArrayList<>(10);
            for (DynamicObject dObj : doc) {
                ids.add(dObj.get("id"));
            }
            returnQFilter = new QFilter(propKey0, "not in", ids);
        }else if ((q.getCP().equals("=") && q.getValue() instanceof QEmptyValue) || q.getCP().equals("is null")) {
			// = QEmptyValue 是做权限运算时，特殊转换的值（查询不为null），这里还原为 = null
			// 判断是否是多种基础资料
			IDataEntityType modelType = dyProp.getParent();
			// Empty-value and is-null tests on multi base data go through the parent-record
			// lookup. Other fields become "= QEmptyValue" on the first segment.
			if (dyProp instanceof MulBasedataProp) {
				// 处理多种资料属性的情况
				returnQFilter = collapseMulBasedataProp(q, dyProp, propKey0, "id");
			}else{
				returnQFilter = new QFilter(propKey0,"=",QEmptyValue.value);
			}
		} else if (q.getCP().equalsIgnoreCase("not in")) {
			// 若比较符为not in，则表示规则中的值不需要在特权已赋的值中
			QFilter              newQ = new QFilter(propKey1, "in", value);
			// For "not in", ids matching the listed values are fetched, and the field must not be
			// among them.
			DynamicObjectCollection doc= QueryServiceHelper.query(baseEntityNum, "id", new QFilter[] { newQ });
			List<Object> ids = new ArrayList<>(10);
			for (DynamicObject dObj : doc) {
				ids.add(dObj.get("id"));
			}
            returnQFilter = new QFilter(propKey0, "not in", ids);
		} else {
            // 先查出满足条件的基础资料id，再用 in 过滤
            QFilter newQ = new QFilter(propKey1, q.getCP(), value);
            // Every other operator is applied to the referenced entity first, and the matching ids
            // become an "in" filter on the first segment.
            DynamicObjectCollection doc= QueryServiceHelper.query(baseEntityNum, "id", new QFilter[] { newQ });
            List<Object> ids = new ArrayList<>(10);
            for (DynamicObject dObj : doc) {
                ids.add(dObj.get("id"));
            }
            returnQFilter = new QFilter(propKey0, "in", ids);
        }
        // Caches the collapsed result under the incoming filter's serialized text.
        convertRuleRowMap.put(q.toSerializedString(), returnQFilter);
		return returnQFilter;
	}

	@SdkInternal
	private static QFilter collapseMulBasedataProp(QFilter q, DynamicProperty dyProp, String propKey0, String propKey2) {
		// Unless the value is empty, first fetches ids of the referenced base data that match the
		// condition.
		boolean   emptyValue = q.getValue() instanceof QEmptyValue;
		List<Object> ids        = new ArrayList<>(10);
		if (!emptyValue) {
			String subBaseDataEntityNum = getBaseOrBillEntityNum(dyProp);
			QFilter              bdFilter          = new QFilter(propKey2, q.getCP(), q.getValue());
			DynamicObjectCollection bdDoc            = QueryServiceHelper.query(subBaseDataEntityNum, "id",
					new QFilter[] {bdFilter});
			for (DynamicObject dObj : bdDoc) {
				ids.add(dObj.get("id"));
			}
		}
		// 判断是否在分录下
		IDataEntityType parent                = dyProp.getParent();
		String          topParentEntNum       = "", curFilterKey = "", selFields = "";
		// Inside an entry, the search runs on the top entity through the entry key and selects the
		// entry key. On the header it selects the record id.
		if (parent instanceof EntryType) {
			// 在分录下
			String entryEntityKey = parent.getName();
			topParentEntNum = parent.getParent().getName();
			curFilterKey = entryEntityKey + "." + propKey0 + ".fbasedataid";
			selFields = entryEntityKey;
		} else {
			// 不在分录下
			topParentEntNum = parent.getName();
			curFilterKey = propKey0 + ".fbasedataid";
			selFields = "id";
		}
		QFilter        mulBdFilter = null;
		if (emptyValue) {
			// An empty value keeps the original operator against the multi base data column;
			// otherwise the column must be among the fetched ids.
			mulBdFilter = new QFilter(curFilterKey, q.getCP(), q.getValue());
		} else {
			mulBdFilter = new QFilter(curFilterKey, "in", ids);
		}
		DynamicObjectCollection  mulBdDoc      = QueryServiceHelper.query(topParentEntNum, selFields, new QFilter[] { mulBdFilter });
		List<Object> parentPkIds = new ArrayList<>(10);
		for (DynamicObject dObj : mulBdDoc) {
			parentPkIds.add(dObj.get(selFields));
		}
		// Returns an "id in" filter holding the values of the selected field from the matching
		// rows.
		return new QFilter("id", "in", parentPkIds);
	}

	/**
	 * 转换行规则
	 */
	@SdkInternal
	@Deprecated
	public static QFilter convertRule(MainEntityType entityType, String ruleJson, Map<String, QFilter> convertRuleMap, Map<String, QFilter> convertRuleRowMap) {

		// Whole rule JSON strings are cached in convertRuleMap and single rows in
		// convertRuleRowMap, so one rule is built and collapsed once per map pair.
		QFilter resultRuleQFilter = convertRuleMap.get(ruleJson);

		if (resultRuleQFilter != null) {
			return resultRuleQFilter;
		}

		QFilter q = getQFilterFromFilterGridJsonStr(entityType, ruleJson);
        q         = convertQFilter(entityType.getName(), q, convertRuleRowMap);

        convertRuleMap.put(ruleJson, q);

		return q;
	}

    /**
     * 将传进来的 appnum 转换为appid
     * 
     * @param appIdOrNum
     * @return
     */
    public static String getAppIdFromSuspectedAppNum(String appIdOrNum) {
    	RequestContext rc = RequestContext.get();
		// Keys the per-request cache by account and input, so different inputs or accounts never
		// share an answer.
		String key = String.format("%s%s%s", "getAppIdFromSuspectedAppNum_",
				rc.getAccountId(), appIdOrNum);
		Map<String, String> threadCacheMap = ThreadCache.get(key,
				() -> {
					// Wrapping the answer in a map lets a null answer be cached too, as an empty
					// map.
					Map<String, String> map = new HashMap<>(8);
					String appId = getAppIdFromSuspectedAppNumPri(appIdOrNum);
					if (null == appId) {
						return map;
					}
					map.put("appId", appId);
					return map;
				});
		return threadCacheMap.get("appId");
    }
    
    @SdkInternal
    private static String getAppIdFromSuspectedAppNumPri(String appIdOrNum) {
		// An unknown app leaves the input unchanged, so a value that is already an id passes
		// through.
		if (StringUtils.isEmpty(appIdOrNum) || "bos".equals(appIdOrNum)) {
			// 空值和 bos 原样返回
			return appIdOrNum;
		}
		AppInfo appInfo = AppHelper.getMetaAppInfo(appIdOrNum);

		return null == appInfo ? appIdOrNum : appInfo.getId();
    }

    /**
     * 判断 是否启用 旧的数据规则模式
     * 
     * @return
     */
    @SdkInternal
    public static boolean hasEnableOldDataRule() {
    	// Reads config record 1. A missing record means the old data rule mode counts as enabled.
    	DynamicObject dObj = BusinessDataServiceHelper.loadSingleFromCache(1L,
    			"perm_olddataruleenable");
    	if (dObj == null) {
			return true;
		}
		return dObj.getBoolean("enable_olddatarule");
    }
    
    /**
     * 判断是否开启 角色数据规则 新模式 默认开启
     * @return
     */
    @SdkInternal
    public static boolean hasEnableRoleDataRuleNewModel(){
        // A missing record counts as enabled. A failure reading the flag counts as disabled.
        DynamicObject dObj = BusinessDataServiceHelper
                .loadSingleFromCache(1L, "perm_olddataruleenable");
        if (dObj == null) {
            return true;
        }
        boolean enableFlag = false;
        try{
        enableFlag = dObj.getBoolean("enable_roledr_newmodel");
        }catch(Exception e){
            logger.warn(e);
        }
        return enableFlag;
        
    }
    
    /**
     * 判断是否启用 角色数据规则的属性收口
     * 
     * @return
     */
    @SdkInternal
    public static boolean hasEnablePropCollapse() {
		// A missing record or any failure counts as disabled.
		try {
			DynamicObject dObj = BusinessDataServiceHelper.loadSingleFromCache(1L, "perm_olddataruleenable");
			if (dObj == null) {
				return false;
			}
			return dObj.getBoolean("enable_propcollapse");
		} catch (Exception e) {
			logger.warn(e);
			return false;
		}

    }
    
    /**
     * 判断是否启用旧模式的管理员模式
     *
     * @return
     */
    @SdkInternal
    public static boolean hasEnableOldAdmin() {
    	return hasEnableOldAdmin(null);
    }
    
    @SdkInternal
	public static boolean hasEnableOldAdmin(Map<String, Object> paraMap) {
		// The cache type comes from paraMap when given, otherwise from CacheMrg's default.
		String type4HasEnableOldAdmin = null != paraMap && null != paraMap.get("type4HasEnableOldAdmin")
				? (String) paraMap.get("type4HasEnableOldAdmin")
				: CacheMrg.getType4HasEnableOldAdmin();
		String key = "hasEnableOldAdmin";
		// The cached string is parsed when present. Otherwise record 1 is loaded and its answer
		// cached, a missing record being stored as "true".
		String hasEnableOldAdmin = CacheMrg.getCache(type4HasEnableOldAdmin, key);
		if (StringUtils.isNotEmpty(hasEnableOldAdmin)) {
			return Boolean.parseBoolean(hasEnableOldAdmin);
		}
		DynamicObject dObj = BusinessDataServiceHelper.loadSingle(1L, "perm_oldadminenable",
                "enable_admin");
        if (null == dObj) {
			CacheMrg.putCache(type4HasEnableOldAdmin, key, "true");
			return true;
		}
        boolean enable_admin = dObj.getBoolean("enable_admin");
        logger.debug("bleOldAdmin-->{}", enable_admin);
        CacheMrg.putCache(type4HasEnableOldAdmin, key, enable_admin ? "true" : "false");
		return enable_admin;
	}

    @SdkInternal
    public static boolean permResetInitPwd() {
        // True only when the freset column of row 1 is exactly "1". No row gives false.
        DataSet ds = DB.queryDataSet("PermCommonUtil.permResetInitPwd", DBRoute.basedata, "select freset from t_perm_resetinitpwd where fid=1");
        Throwable throwable = null;
        try {
            if (!ds.hasNext()) {
                return false;
            }
            Row row = ds.next();
            String freset = row.getString("freset");
            boolean bl = StringUtils.isNotEmpty(freset) && Objects.equals("1", freset);
            return bl;
        }
        catch (Throwable throwable2) {
            throwable = throwable2;
            throw throwable2;
        }
        finally {
            // The DataSet is closed on every path. A close failure after an error is attached to
            // that error as suppressed.
            if (ds != null) {
                if (throwable != null) {
                    try {
                        ds.close();
                    }
                    catch (Throwable throwable3) {
                        throwable.addSuppressed(throwable3);
                    }
                } else {
                    ds.close();
                }
            }
        }
    }

    @Deprecated
    @SdkInternal
    public static int queryDirectAssignPermSize(Long userId) {
        return DirectAuthorizeHelper.queryDirectAssignPermSize(userId);
    }

    @SdkInternal
    public static String replaceBackSlach(String json) {
        if (json == null) {
            return json;
        }
        // Repeats until no backslash is left before a quote. For example, two backslashes followed
        // by a quote need two passes and end as a bare quote.
        while (json.contains("\\\"")) {
            json = json.replaceAll("\\\\\"", "\"");
        }
        return json;
    }

    @SdkInternal
    public static MainEntityType getEntTypeFromTempCacheMap(Map<String, MainEntityType> entityTypeInfoCache, String entNum) {
        // Memoises entity types in the caller's map, so a loop over many rules loads each entity
        // once.
        MainEntityType tempEntType = entityTypeInfoCache.get(entNum);
        if (tempEntType == null) {
            tempEntType = EntityMetadataCache.getDataEntityType(entNum);
            entityTypeInfoCache.put(entNum, tempEntType);
        }
        return tempEntType;
    }

    @SdkInternal
    public static QFilter convertDataRuleResultToQFilter(DataRuleResult drr, long pUserId, String pAppId, String pEntityNum) {
        return PermCommonUtil.convertDataRuleResultToQFilter(drr, pUserId, pAppId, pEntityNum, null);
    }

    @SdkInternal
    public static QFilter convertDataRuleResultToQFilter(DataRuleResult drr, long pUserId, String pAppId, String pEntityNum, String pPropKey) {
        if (drr == null) {
            return null;
        }
        // A preset no-result filter from the rule engine is returned as it is, without any
        // conversion.
        QFilter noResultFilter = drr.getNoResultFilter();
        if (noResultFilter != null) {
            return noResultFilter;
        }
        logger.debug("DataRuleResult\u8f6c\u5316\u4e3aQFilter\u524d\u7684\u5185\u5bb9\uff1a " + SerializationUtils.toJsonString((Object)drr));
        QFilter result = null;
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(pEntityNum);
        String dimObjFieldKey1 = PermCommonUtil.getCheckPermDimObjFieldKey(entityType, "1");
        String dimObjFieldKey2 = PermCommonUtil.getCheckPermDimObjFieldKey(entityType, "2");
        String orgViewSchemeNum1 = PermCommonUtil.getPermOrgViewScheme(entityType, "1");
        String orgViewSchemeNum2 = PermCommonUtil.getPermOrgViewScheme(entityType, "2");
        // With dimension control, each rule is limited to its own dimension objects, and data
        // outside all of them is added back at the end.
        boolean needDimCtrl = drr.isNeedDimCtrl();
        List<DataRuleSingleResult> singleResultList = drr.getSingleResultList();
        if (CollectionUtils.isEmpty(singleResultList)) {
            return null;
        }
        HashSet<Long> allDimObjIds1 = new HashSet<Long>(16);
        HashSet<Long> allDimObjIds2 = new HashSet<Long>(16);
        // Caches the subordinate orgs of each org id and view, so rules sharing an org query the
        // org service once.
        HashMap<String, Set<Long>> subInfo = new HashMap<String, Set<Long>>(16);
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        boolean existRootIncludeSubInOneSituation = false;
        // Null entries and rules without filter JSON are skipped. Each remaining rule's JSON
        // becomes a QFilter with "my has right" rows replaced.
        for (DataRuleSingleResult drsr : singleResultList) {
            QFilter curRuleFilter;
            String ruleJson;
            if (drsr == null) continue;
            boolean existRootOrgIncludeSubOrg = false;
            ruleJson = drsr.getFilterJson();
            curRuleFilter = null;
            if (StringUtils.isEmpty(ruleJson)) continue;
            if (StringUtils.isNotEmpty(ruleJson)) {
                curRuleFilter = PermCommonUtil.getQFilterFromFilterGridJsonStr(pAppId, entityType, ruleJson);
            }
            if (needDimCtrl) {
                Map<Long, Boolean> dimObjIncludeSubInfo = drsr.getDimObjIncludeSubInfo();
                HashSet<Long> oneRuleAllDimObjIds1 = new HashSet<Long>(16);
                HashSet<Long> oneRuleAllDimObjIds2 = new HashSet<Long>(16);
                if (!CollectionUtils.isEmpty(dimObjIncludeSubInfo)) {
                    for (Map.Entry<Long, Boolean> entry : dimObjIncludeSubInfo.entrySet()) {
                        Set<Long> subDimObjIds;
                        Set<Long> subDimObjIds2;
                        Long tempDimObjId = entry.getKey();
                        // Null and zero ids are ignored.
                        if (tempDimObjId == null || tempDimObjId == 0L) continue;
                        Boolean includeSub = entry.getValue();
                        if (includeSub == null) {
                            includeSub = false;
                        }
                        // The root org with subordinates covers everything, so the rule applies
                        // without any org limit. It also stops the catch-all clause from being
                        // added later.
                        if (tempDimObjId == rootOrgId && includeSub.booleanValue()) {
                            existRootOrgIncludeSubOrg = true;
                            break;
                        }
                        // With subordinates included, the org and all its subordinates under the
                        // view join the rule's set. For example, org 100 with subordinates 101 and
                        // 102 gives {100, 101, 102}.
                        if (includeSub.booleanValue()) {
                            String tempDimObjIdView1 = String.valueOf(tempDimObjId) + "_" + orgViewSchemeNum1;
                            subDimObjIds = subInfo.get(tempDimObjIdView1);
                            if (subDimObjIds == null) {
                                ArrayList<Long> tempDimObjIds = new ArrayList<Long>(10);
                                tempDimObjIds.add(tempDimObjId);
                                List<Long> tempAllSubOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(orgViewSchemeNum1, tempDimObjIds, false, true);
                                if (CollectionUtils.isEmpty(tempAllSubOrgIds)) {
                                    tempAllSubOrgIds = new ArrayList<Long>(10);
                                }
                                subDimObjIds = new HashSet<Long>(tempAllSubOrgIds);
                                subInfo.put(tempDimObjIdView1, subDimObjIds);
                            }
                            if (subDimObjIds.isEmpty()) {
                                oneRuleAllDimObjIds1.add(tempDimObjId);
                            } else {
                                oneRuleAllDimObjIds1.add(tempDimObjId);
                                oneRuleAllDimObjIds1.addAll(subDimObjIds);
                            }
                            // The second field's set is expanded only when the entity has an
                            // assist dimension field; otherwise the loop moves to the next org.
                            if (!StringUtils.isNotEmpty(dimObjFieldKey2)) continue;
                            String tempDimObjIdView2 = String.valueOf(tempDimObjId) + "_" + orgViewSchemeNum2;
                            subDimObjIds2 = subInfo.get(tempDimObjIdView2);
                            if (subDimObjIds2 == null) {
                                ArrayList<Long> tempDimObjIds = new ArrayList<Long>(10);
                                tempDimObjIds.add(tempDimObjId);
                                List<Long> tempAllSubOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(orgViewSchemeNum2, tempDimObjIds, false, true);
                                if (CollectionUtils.isEmpty(tempAllSubOrgIds)) {
                                    tempAllSubOrgIds = new ArrayList<Long>(10);
                                }
                                subDimObjIds2 = new HashSet<Long>(tempAllSubOrgIds);
                                subInfo.put(tempDimObjIdView2, subDimObjIds2);
                            }
                            if (subDimObjIds2.isEmpty()) {
                                oneRuleAllDimObjIds2.add(tempDimObjId);
                                continue;
                            }
                            oneRuleAllDimObjIds2.add(tempDimObjId);
                            oneRuleAllDimObjIds2.addAll(subDimObjIds2);
                            continue;
                        }
                        // Without subordinates, the same id goes into both field sets.
                        oneRuleAllDimObjIds1.add(tempDimObjId);
                        oneRuleAllDimObjIds2.add(tempDimObjId);
                    }
                }
                QFilter curFilter = null;
                if (existRootOrgIncludeSubOrg) {
                    curFilter = curRuleFilter;
                    existRootIncludeSubInOneSituation = true;
                } else {
                    QFilter orgFilter = null;
                    String cp1 = "";
                    Object value1 = "";
                    String cp2 = "";
                    Object value2 = "";
                    // More than one id becomes "in" and exactly one becomes "=". The field filters
                    // are joined with or, and the rule's own filter is ANDed in front.
                    if (oneRuleAllDimObjIds1.size() > 1) {
                        cp1 = "in";
                        value1 = oneRuleAllDimObjIds1;
                    } else if (oneRuleAllDimObjIds1.size() == 1) {
                        cp1 = "=";
                        Long tempDimObjId = oneRuleAllDimObjIds1.iterator().next();
                        value1 = tempDimObjId;
                    }
                    orgFilter = new QFilter(dimObjFieldKey1, cp1, value1);
                    if (StringUtils.isNotEmpty(dimObjFieldKey2)) {
                        if (oneRuleAllDimObjIds2.size() > 1) {
                            cp2 = "in";
                            value2 = oneRuleAllDimObjIds2;
                        } else if (oneRuleAllDimObjIds2.size() == 1) {
                            cp2 = "=";
                            Long tempDimObjId = oneRuleAllDimObjIds2.iterator().next();
                            value2 = tempDimObjId;
                        }
                        orgFilter = orgFilter.or(new QFilter(dimObjFieldKey2, cp2, value2));
                    }
                    if (curRuleFilter != null) {
                        curFilter = curRuleFilter.and(orgFilter);
                    } else {
                        curFilter = orgFilter;
                    }
                }
                // Rules are joined with or, so data allowed by any one rule is visible.
                if (result == null) {
                    result = curFilter;
                } else {
                    result = result.or(curFilter);
                }
                allDimObjIds1.addAll(oneRuleAllDimObjIds1);
                allDimObjIds2.addAll(oneRuleAllDimObjIds2);
                continue;
            }
            if (result == null) {
                result = curRuleFilter;
                continue;
            }
            result = result.or(curRuleFilter);
        }
        // data outside every dimension object covered by the rules stays visible
        if (needDimCtrl && !existRootIncludeSubInOneSituation && result != null) {
            // Data whose dimension field is outside every id collected by the rules stays visible.
            // For example, rules over {100, 101} add "org not in (100, 101)".
            QFilter orgFilter = new QFilter(dimObjFieldKey1, "not in", (Object)allDimObjIds1);
            if (StringUtils.isNotEmpty(dimObjFieldKey2)) {
                orgFilter.and(new QFilter(dimObjFieldKey2, "not in", (Object)allDimObjIds2));
            }
            result = result.or(orgFilter);
        }
        String qFilterLogInfo = result == null ? "null" : result.toString();
        logger.debug("DataRuleResult\u8f6c\u5316\u4e3aQFilter\u540e\uff1a " + qFilterLogInfo);
        return result;
    }

    @SdkInternal
    public static Map<String, Set<String>> getPropEntNumAndKeysMap(String pEntityNum) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(pEntityNum);
        return PermCommonUtil.getPropEntNumAndKeysMap(entityType);
    }

    @SdkInternal
    public static Map<String, Set<String>> getPropEntNumAndKeysMap(MainEntityType entityType) {
        HashMap<String, Set<String>> propEntNumAndKeysMap = new HashMap<String, Set<String>>(16);
        Map<String, IDataEntityProperty> allFields = entityType.getAllFields();
        for (Map.Entry<String, IDataEntityProperty> entry : allFields.entrySet()) {
            String propKey = entry.getKey();
            IDataEntityProperty idep = entry.getValue();
            // Only base data fields with a non-empty alias are kept.
            if (!(idep instanceof BasedataProp) || idep instanceof BasedataProp && StringUtils.isEmpty((String)idep.getAlias())) continue;
            String propBaseEntNum = ((BasedataProp)idep).getBaseEntityId();
            String parentKeyPrefix = "";
            IDataEntityType parentProp = idep.getParent();
            String parentPropKey = parentProp.getName();
            // Entry and subentry fields are keyed with their parent prefix. For example, field
            // "material" in entry "items" is stored as "items.material" under its base entity.
            if (parentProp instanceof EntryType || parentProp instanceof SubEntryType) {
                parentKeyPrefix = parentPropKey + ".";
            }
            propKey = parentKeyPrefix + propKey;
            propEntNumAndKeysMap.computeIfAbsent(propBaseEntNum, k -> new HashSet<>(16)).add(propKey);
        }
        return propEntNumAndKeysMap;
    }

    @SdkInternal
    public static Map<String, String> getPropKeyAndEntNumMap(String entityName) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        return PermCommonUtil.getPropKeyAndEntNumMap(entityType);
    }

    @SdkInternal
    public static Map<String, String> getPropKeyAndEntNumMap(Map<String, Set<String>> propEntNumAndKeysMap) {
        // Turns entity-to-keys into key-to-entity. Each key occurs under one entity, so nothing is
        // overwritten.
        HashMap<String, String> result = new HashMap<String, String>(16);
        for (Map.Entry<String, Set<String>> entry : propEntNumAndKeysMap.entrySet()) {
            String propEntNum = entry.getKey();
            Set<String> propKeys = entry.getValue();
            for (String propKey : propKeys) {
                result.put(propKey, propEntNum);
            }
        }
        return result;
    }

    @SdkInternal
    public static Map<String, String> getPropKeyAndEntNumMap(MainEntityType entityType) {
        Map<String, Set<String>> propEntNumAndKeysMap = PermCommonUtil.getPropEntNumAndKeysMap(entityType);
        return PermCommonUtil.getPropKeyAndEntNumMap(propEntNumAndKeysMap);
    }

    @Deprecated
    @SdkInternal
    public static void addExtraColumnForTrdBaseData(List<Map<String, Object>> filterColumns, MainEntityType entityType) {
    }

    @Deprecated
    @SdkInternal
    public static void addExtraColumnForTrdBaseData(List<Map<String, Object>> filterColumns, MainEntityType entityType, int recursiveLevel) {
    }

    @SdkInternal
    public static void removeExtraColumn(List<Map<String, Object>> filterColumns, MainEntityType entityType) {
        Map<String, IDataEntityProperty> allFields = entityType.getAllFields();
        Iterator<Map<String, Object>> iter = filterColumns.iterator();
        while (iter.hasNext()) {
            Map<String, Object> map = iter.next();
            String fieldName = (String)map.get("fieldName");
            // Character 46 is '.', so only the part before the first dot is looked up.
            if (fieldName.indexOf(46) != -1) {
                fieldName = fieldName.split("\\.")[0];
            }
            IDataEntityProperty dataEntityProperty = allFields.get(fieldName);
            // Columns whose field is unknown to the entity are kept. Known fields are removed only
            // when their alias is blank.
            if (dataEntityProperty == null) continue;
            String alias = dataEntityProperty.getAlias();
            if (!StringUtils.isBlank(alias)) continue;
            iter.remove();
        }
    }

    @SdkInternal
    public static String getKmsPublicKey() {
        // A missing parameter yields the empty string instead of null.
        Object publicKey = PermCommonUtil.getParameterFromCache("kms_public_key");
        return publicKey == null ? StringUtils.getEmpty() : String.valueOf(publicKey);
    }

    @SdkInternal
    public static void saveKmsPublicKey(String publicKey) {
        // Uses the same fixed app id, view type "15", root org and act book 0 as
        // getParameterFromCachePri, so the saved value is the one that later reads return.
        AppParam appParam = new AppParam();
        appParam.setAppId("83bfebc8000037ac");
        appParam.setViewType("15");
        appParam.setOrgId(((IParameterHelperService)ServiceSvcFactory.getService(IParameterHelperService.class)).getParamRootOrgId());
        appParam.setActBookId(0L);
        HashMap<String, Object> data = new HashMap<String, Object>(1);
        data.put("kms_public_key", publicKey);
        SystemParamServiceHelper.saveAppParameter(appParam, data);
    }

    @SdkInternal
    public static Object getParameterFromCache(String key) {
        // Per request, parameters are cached by account and key. A null value is stored as an
        // empty map, so the lookup is not repeated within the request.
        String cacheKey = String.format("%s%s%s", "getParameterFromCache_", RequestContext.get().getAccountId(), key);
        Map threadCacheMap = (Map)ThreadCache.get(cacheKey, () -> {
            HashMap<String, Object> map = new HashMap<String, Object>(8);
            Object parameterFromCachePri = PermCommonUtil.getParameterFromCachePri(key);
            if (null == parameterFromCachePri) {
                return map;
            }
            map.put("parameterFromCachePri", parameterFromCachePri);
            return map;
        });
        return threadCacheMap.get("parameterFromCachePri");
    }

    @SdkInternal
    private static Object getParameterFromCachePri(String key) {
        AppParam appParam = new AppParam();
        appParam.setAppId("83bfebc8000037ac");
        appParam.setViewType("15");
        appParam.setOrgId(((IParameterHelperService)ServiceSvcFactory.getService(IParameterHelperService.class)).getParamRootOrgId());
        appParam.setActBookId(0L);
        Map<String, Object> paramMap = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
        return paramMap == null ? null : paramMap.get(key);
    }

    @SdkInternal
    public static boolean isEnableSingleBizRole() {
        return PermCommonUtil.isEnableSysParam("isenablesinglebizrole");
    }

    @SdkInternal
    public static boolean isEnableJustShowAdminCharged() {
        return PermCommonUtil.isEnableSysParam("enablejustshowchargedorg");
    }

    @SdkInternal
    public static boolean isEnableSysParam(String sysParamKey) {
        Object isEnable = PermCommonUtil.getParameterFromCache(sysParamKey);
        // True only when the value's text parses as true under Boolean.parseBoolean, which ignores
        // case.
        if (isEnable != null && Boolean.parseBoolean(isEnable.toString())) {
            return true;
        }
        return false;
    }

    @SdkInternal
    public static boolean isEnableForceUseDataRule() {
        return PermCommonUtil.isEnableSysParam("enableforcedatarule");
    }

    @SdkInternal
    public static boolean isEnableOverAllAutoMatch() {
        return PermCommonUtil.isEnableSysParam("enableautomatch");
    }

    public static boolean isEnableValidateTime() {
        return PermCommonUtil.isEnableSysParam("enablepermvalidatetime");
    }

    @SdkInternal
    public static boolean isEnableNoPermBtnHide() {
        boolean enable = PermCommonUtil.isEnableSysParam("enable_nopermbtnhide");
        return enable;
    }

    public static boolean isEnablePermLog() {
        return PermCommonUtil.isEnableSysParam("enablepermlog");
    }

    public static boolean isEnableAuthorityChangeNotice() {
        return PermCommonUtil.isEnableSysParam("authoritychangenotice");
    }

    @Deprecated
    public static boolean isEnableAllUserAppCheckPermTight() {
        return false;
    }

    @SdkInternal
    public static boolean isEnableSysAuthority() {
        // Caches the answer per request and account.
        String threadCacheKey = String.format("%s%s", "isEnableSysAuthority_", RequestContext.get().getAccountId());
        return (Boolean)ThreadCache.get(threadCacheKey, PermCommonUtil::isEnableSysAuthorityPri);
    }

    private static boolean isEnableSysAuthorityPri() {
        // An enabled parameter wins at once. Otherwise an install at initial version 6 keeps the
        // false result.
        boolean result = PermCommonUtil.isEnableSysParam("sysauthority");
        try {
            if (result) {
                return result;
            }
            boolean initVersion6 = InitailVersionServiceHelper.isInitailVersion(6);
            if (initVersion6) {
                return result;
            }
            String querySql = "select fdata from t_bas_sysparameter  where fparamid in(select fid from t_bas_sysparaconsole tbs where fformid = 'bos_base_parameter' and fappid = '83bfebc8000037ac') and forgid = ? ";
            long rootOrgId = ParameterOrgUtils.getParamRootOrgId();
            String qryResult = (String)DB.query(DBRoute.base, querySql, new Object[]{rootOrgId}, (ResultSetHandler)new ResultSetHandler<String>(){

                @Override
                public String handle(ResultSet rs) throws SQLException {
                    String dataJson = "";
                    if (rs.next()) {
                        dataJson = rs.getString("fdata");
                    }
                    return dataJson;
                }
            });
            // No stored parameter JSON for the root org counts as enabled. JSON that holds the key
            // counts as disabled here, and JSON without it counts as enabled.
            if (StringUtils.isEmpty(qryResult)) {
                return true;
            }
            Map dataMap = (Map)SerializationUtils.fromJsonString(qryResult, Map.class);
            Object sysAuthObj = dataMap.get("sysauthority");
            if (sysAuthObj != null) {
                return result;
            }
            return true;
        }
        catch (Exception e) {
            // Any failure returns the parameter value read at the start, which is false at this
            // point.
            logger.warn(e);
            return result;
        }
    }

    @SdkInternal
    public static int getAdminLevelLimit() {
        // Defaults to 5 when unset and caps a stored value at 8.
        int result = 5;
        Object adminLevelLimit = PermCommonUtil.getParameterFromCache("admin_level_limit");
        if (adminLevelLimit != null) {
            result = (Integer)adminLevelLimit;
            if (result > 8) {
                result = 8;
            }
        }
        return result;
    }

    @Deprecated
    @SdkInternal
    public static List<String> getOverAllCtrlBdEntNums() {
        ArrayList<String> result = new ArrayList<String>(10);
        // Loads every perm_overallprop row with no filter and keeps the non-empty entity ids.
        Map<Object, DynamicObject> allEntityInfo = BusinessDataServiceHelper.loadFromCache("perm_overallprop", "entity", null);
        for (DynamicObject dObj : allEntityInfo.values()) {
            String entNum = dObj.getString("entity.id");
            if (!StringUtils.isNotEmpty(entNum)) continue;
            result.add(dObj.getString("entity.id"));
        }
        return result;
    }

    @SdkInternal
    public static List<Long> getAllOrgIds() {
        // Reads the ids of enabled orgs from the main route. The list is sized for many orgs up
        // front.
        List orgIdList = (List)DB.query(DBRoute.main, "select fid orgId from t_org_org where fenable = '1'", new Object[0], (ResultSetHandler)new ResultSetHandler<List<Long>>(){

            @Override
            public List<Long> handle(ResultSet result) throws SQLException {
                ArrayList<Long> orgIdList = new ArrayList<Long>(10000);
                while (result.next()) {
                    Long orgId = result.getLong("orgId");
                    orgIdList.add(orgId);
                }
                return orgIdList;
            }
        });
        return orgIdList;
    }

    /**
     * 获取所有登录用户的userId<br>
     * 
     * @return allLoginUserIds
     */
    @SdkInternal
    public static Set<Long> getAllLoginUserIds() {
        Set<Long> allLoginUserIds = new HashSet<>(8);
        String accountId = RequestContext.get().getAccountId();
        String[] parameters = {"userId"};
        // Reads every session of the current account and keeps its userId. A user with several
        // sessions is counted once.
        List<Map<String, String>> sessions = SessionQuery.getAllSessions(accountId, parameters);
        for (Map<String, String> map : sessions) {
            allLoginUserIds.add(Long.valueOf(map.get("userId")));
        }

        return allLoginUserIds;
    }


    /**
     * 校验新增时间段的有效性：开始时间早于结束时间。
     * 
     * @param startTime
     * @param endTime
     * @return true表示通过校验
     */
    @SdkInternal
    public static boolean isValidateTimeInput(Date startTime, Date endTime) {
        // Both times are required, and the start must be strictly earlier than the end.
        if (startTime == null || endTime == null) {
            return false;
        }
        return startTime.before(endTime);
    }

    /**
     * 判断两个时间段是否交叉：交叉返回true 不交叉则false
     * 
     * @param startTime1
     * @param endTime1
     * @param startTime2
     * @param endTime2
     * @return true表示交叉，false表示不交叉
     */
    @SdkInternal
    public static boolean isTimeCross(Date startTime1, Date endTime1, Date startTime2,
            Date endTime2) {
        // 任一时间段的开始时间早于另一时间段的结束时间即交叉：
        return startTime1.before(endTime2) && startTime2.before(endTime1);
    }

    /**
     * 当传递的date的毫秒部分大于500时，将date减去500毫秒
     * 
     * @param date
     * @return date
     */
    @SdkInternal
    public static Date processDateMilSecPart(Date date) {
        // Changes the given Date in place and returns the same object.
        long milliseconds = date.getTime();
        long mod = milliseconds % 1000;
        if (mod > 500) {
            milliseconds = milliseconds - 500;
            date.setTime(milliseconds);
        }

        return date;
    }


    /**
     * 获取所有实体的name、number
     *
     * @return
     */
    public static Map<String, String> getAllEntNumAndNameMap() {
        // Names come in the language of the current request.
        return FormHelper.getAllEntityNameMap(RequestContext.get().getLang().name());

    }

    /**
     * 获取数据权限控制类型。 获取数据格式：entityNumber=object 如：feeclaimbill=object
     * 
     * 
     * @return Map<entityNum,PermissionControlType>
     */
    @SdkInternal
    public static Map<String, PermissionControlType> getPermControlType() {
        try {
            // Cache entries live 86400 seconds and hold at most 100000 items.
            CacheConfigInfo info = new CacheConfigInfo();
            info.setTimeout(86400);
            info.setMaxItemSize(100000);

            String cacheKey = "BS_PERM_GETPERMCONTROLTYPE";
            // The fast path reads the local cache without locking; only a miss takes the lock.
            Object localCacheV = PermLocalCacheUtil.getLocalCacheByKey(cacheKey, info);
            if (null != localCacheV) {
                return (Map<String, PermissionControlType>)localCacheV;
            }

            synchronized (getPermControlType_objectLock) {
                // Checks again under the lock, so only the first thread that missed loads and
                // stores the map.
                localCacheV = PermLocalCacheUtil.getLocalCacheByKey(cacheKey, info);
                if (null == localCacheV) {
                    Map<String, PermissionControlType> resultMap = getPermControlType(null);
                    PermLocalCacheUtil.putLocalCache(cacheKey, resultMap, info);
                    return resultMap;
                }

                return (Map<String, PermissionControlType>)localCacheV;
            }
        } catch (Exception e) {
            // When the cache fails, the method still answers by loading directly, without caching.
            logger.debug("PermCommonUtil.getPermControlType() error.", e);
            return getPermControlType(null);
        }
    }

    /**
     * 获取数据权限控制类型。 获取数据格式：entityNumber=object 如：feeclaimbill=object
     * 
     * @param entNumSet
     * @return Map<entityNum,PermissionControlType>
     */
    @SdkInternal
    public static Map<String, PermissionControlType> getPermControlType(Set<String> entNumSet) {
        // A null or empty set loads every entity's control type.
        final long start = System.currentTimeMillis();
        Map<String, PermissionControlType> map = new ConcurrentHashMap<>(8);
        List<Map<String, String>> list = null;

        try {
            // Reads rows from t_meta_entity with key CtrlType and the permission control type
            // value as FTYPE.
            StringBuilder sql = new StringBuilder();
            sql.append(
                "select fnumber, fdata from t_meta_entity where fkey = 'CtrlType' and FTYPE = ")
                .append(RuntimeMetaType.PermissionControlType.getValue());
            Object[] params = new Object[0];
            if (null != entNumSet && !entNumSet.isEmpty()) {
                // 实体编码以参数方式传入
                String entNumSetStr = entNumSet.stream().map(s -> "?").collect(Collectors.joining(","));
                // Entity numbers are bound as parameters, one placeholder each. For example, three
                // entities give "in (?,?,?)".
                sql.append(" and fnumber in (").append(entNumSetStr).append(") ");
                params = entNumSet.toArray();
            }
            try (DataSet queryDs = DB.queryDataSet(
                    "kd.bos.permission.cache.util.PermCommonUtil.getPermControlType", DBRoute.meta,
                    sql.toString(), params)) {

                Map<String, String> oneMap = null;
                // Raw rows are collected first, and the JSON is parsed afterwards in parallel.
                if (queryDs.hasNext()) {
                    list = new ArrayList<Map<String, String>>(2560);
                    while (queryDs.hasNext()) {
                        Row row = queryDs.next();
                        oneMap = new HashMap<String, String>(2);
                        String entityNum = row.getString("FNUMBER");
                        String fdata = row.getString("FDATA");

                        oneMap.put("entityNum", entityNum);
                        oneMap.put("fdata", fdata);
                        list.add(oneMap);
                    }
                }
            }
        } catch (Exception e) {
            // A query failure is logged, and the method returns whatever the map holds, possibly
            // empty.
            logger.warn("PermCommonUtil-getPermControlType ds error", e);
        }

        try {
            if (!CollectionUtils.isEmpty(list)) {
                getFinalMapAndRebuildEntNumSet(list, map);
            }
        } catch (Exception e) {
            logger.warn("PermCommonUtil-getPermControlType error", e);
        }

        logger.debug("\n{}-耗时，{}ms", "getPermControlType", (System.currentTimeMillis() - start));
        return map;
    }

    @SdkInternal
    private static void getFinalMapAndRebuildEntNumSet(List<Map<String, String>> list,
            Map<String, PermissionControlType> map) throws Exception {
        try {
            // Rows are split into batches of about 2000. The latch counts one per batch, and each
            // task counts down in finally, so await returns even when a batch fails.
            int batchSize = 2000;
            // 计算有多少次批处理
            int m = SqlUtil.getBatchCount(batchSize, list.size());
            // 指定批量处理任务的总数
            CountDownLatch countDownLatch = new CountDownLatch(m);
            List<Future<Map<String, Object>>> futureList = new LinkedList<>();

            List<List<Map<String, String>>> listAvg = ListUtil.averageAssign(list, m);
            for (int i = 0; i < listAvg.size(); i++) {
                List<Map<String, String>> schemeList = listAvg.get(i);
                // Each batch parses its rows' JSON on the shared pool into a map of its own.
                futureList.add(pool.submit(new Callable<Map<String, Object>>() {
                    @Override
                    public Map<String, Object> call() throws Exception {
                        try {
                            Map<String, Object> schemeResultMap = new HashMap<String, Object>(2);
                            int schemeSize = schemeList.size();
                            Map<String, PermissionControlType> scheme_map =
                                new ConcurrentHashMap<>(schemeSize);
                            PermissionControlType pct = null;
                            for (Map<String, String> schemeMap : schemeList) {
                                String entityNum = schemeMap.get("entityNum");
                                String fdata = schemeMap.get("fdata");
                                // Rows with empty JSON are skipped and never appear in the result.
                                if (StringUtils.isNotEmpty(fdata)) {
                                    pct = SerializationUtils.fromJsonString(fdata,
                                        PermissionControlType.class);
                                    scheme_map.put(entityNum, pct);
                                }
                            }

                            schemeResultMap.put("scheme_map", scheme_map);
                            return schemeResultMap;
                        } catch (Exception e) {
                            logger.warn("PermCommonUtil.getFinalMapAndRebuildEntNumSet.call error.",
                                e);
                            throw new Exception(
                                "PermCommonUtil.getFinalMapAndRebuildEntNumSet.call error.");
                        } finally {
                            if (null != countDownLatch) {
                                countDownLatch.countDown();
                            }
                        }
                    }
                }));
            }

            // Waits for every batch before merging, so the caller never sees a half-built map from
            // a batch still running.
            countDownLatch.await();

            // Merges in submission order. If a batch failed, get throws, the failure is logged,
            // and the map keeps only the batches merged before it.
            for (Future<Map<String, Object>> listFuture : futureList) {
                Map<String, Object> part = listFuture.get();
                Map<String, PermissionControlType> scheme_map =
                    (Map<String, PermissionControlType>)part.get("scheme_map");
                map.putAll(scheme_map);
            }


        } catch (Exception e) {
            logger.warn("PermCommonUtil.getFinalMapAndRebuildEntNumSet error", e);
        }
    }

    /**
     * 始终返回空map
     * 
     * @param entNumSet 未使用
     * @return Map<entityNum,code>
     */
    @SdkInternal
    public static Map<String, String> getPermControlTypeStrMap(Set<String> entNumSet) {
        // Returns a new empty map whatever set is passed.
        Map<String, String> resultMap = new HashMap<>(1);

        return resultMap;
    }

    /**
     * 维度匹配标识置为true.
     * 
     * @param dimension
     * @param ifControlMap 实体控制类型map
     */
    public static void ifCtrlAndMatchDim(String dimension, Map<String, String> ifControlMap) {

        // A map already filled from a cache is left untouched.
        if (StringUtils.isNotEmpty(ifControlMap.get("flag_hasLoadedFromCache"))) {
            return;
        }

        Map<String, PermissionControlType> permControlTypeMap = PermCommonUtil.getPermControlType();
        for (Map.Entry<String, PermissionControlType> entry : permControlTypeMap.entrySet()) {
            String entityNum = entry.getKey();
            PermissionControlType permControl = entry.getValue();
            // An empty control type marks the entity "false", even over a value already in the
            // map.
            if (permControl.isEmptyObject()) {
                ifControlMap.put(entityNum, "false");
                continue;
            }
            // Only entities with no value yet are decided, so values the caller put in earlier are
            // kept.
            String ifControl = ifControlMap.get(entityNum);
            if (StringUtils.isEmpty(ifControl)) {
                ifControlMap.put(entityNum, "true");
                // 是否控制数据权限
                boolean isCtrlFunction = permControl.isControlFunction();
                // 数据权限控制维度
                String curDim = permControl.getDimension();
                if (StringUtils.isEmpty(curDim) || "DIM_NULL".equals(curDim)) {
                    // 控制维度为空或DIM_NULL时默认是DIM_ORG
                    curDim = "DIM_ORG";
                }
                // With no identity dimension every new entity is "false". Otherwise it stays
                // "true" only when it controls functions and its dimension, where empty counts as
                // "DIM_ORG", equals the identity dimension.
                if (StringUtils.isEmpty(dimension)) {
                    ifControlMap.put(entityNum, "false");
                } else {
                    if (isCtrlFunction) {
                        if (!"DIM_NULL".equals(curDim) && !curDim.equals(dimension)) {
                            // 身份维度跟数据权限控制维度不一致
                            ifControlMap.put(entityNum, "false");
                        }
                    } else {
                        // 不控制数据权限
                        ifControlMap.put(entityNum, "false");
                    }
                }
            }
        }
    }

    /**
     * 获取各实体是否受权限控制。
     * 
     * @param dimension
     * @return Map<entityNum,受控制标识>
     */
    @SdkInternal
    public static Map<String, Boolean> getEntityCtrlMap(String dimension) {
        // Unlike ifCtrlAndMatchDim, this builds a fresh map and decides every entity.
        Map<String, PermissionControlType> permControlTypeMap = PermCommonUtil.getPermControlType();
        if (CollectionUtils.isEmpty(permControlTypeMap)) {
            return new HashMap<>(1);
        }
        Map<String, Boolean> map = new HashMap<>(permControlTypeMap.size());
        for (Map.Entry<String, PermissionControlType> entry : permControlTypeMap.entrySet()) {
            String entityNum = entry.getKey();
            // Each entity starts as controlled. Any failed rule below sets it to false.
            map.put(entityNum, Boolean.TRUE);
            PermissionControlType permControl = entry.getValue();
            if (permControl.isEmptyObject()) {
                map.put(entityNum, Boolean.FALSE);
                continue;
            }
            String curDim = permControl.getDimension();
            if (StringUtils.isEmpty(curDim) || "DIM_NULL".equals(curDim)) {
                // 控制维度为空或DIM_NULL时默认是DIM_ORG
                curDim = "DIM_ORG";
            }
            if (StringUtils.isEmpty(dimension)) {
                map.put(entityNum, Boolean.FALSE);
                continue;
            }
            // 是否控制数据权限
            boolean isCtrlFunction = permControl.isControlFunction();
            if (isCtrlFunction) {
                if (!"DIM_NULL".equals(curDim) && !curDim.equals(dimension)) {
                    // 身份维度跟数据权限控制维度不一致
                    map.put(entityNum, Boolean.FALSE);
                }
            } else {
                // 不控制数据权限
                map.put(entityNum, Boolean.FALSE);
            }
        }
        return map;
    }


    /**
     * 实体是否受控。
     * 
     * 
     * @param ifControlMap 实体受控制标识map，结果写入其中
     */
    @SdkInternal
    public static void isControlPerm(Map<String, String> ifControlMap) {
        // A map already filled from a cache is left untouched.
        if (StringUtils.isNotEmpty(ifControlMap.get("flag_hasLoadedFromCache"))) {
            return;
        }

        Map<String, PermissionControlType> permControlTypeMap = PermCommonUtil.getPermControlType();
        for (Map.Entry<String, PermissionControlType> entry : permControlTypeMap.entrySet()) {
            String entityNum = entry.getKey();

            PermissionControlType permControl = entry.getValue();
            if (permControl.isEmptyObject()) {
                ifControlMap.put(entityNum, "false");
                continue;
            }
            String ifControl = ifControlMap.get(entityNum);
            // Entries already present keep their value. A new entry is "true" only when the entity
            // controls functions.
            if (StringUtils.isEmpty(ifControl)) {
                ifControlMap.put(entityNum, "true");
                // 数据权限控制
                boolean isCtrlFunction = permControl.isControlFunction();
                if (!isCtrlFunction) {
                    ifControlMap.put(entityNum, "false");
                }
            }
        }
    }
    
    @SdkInternal
    public static void getFormShowOnTreeStatusMap(Map<String, Object> formShowOnTreeStatusParaMap,
            Map<String, String> formShowOnTreeStatusMap) {
        getFormShowOnTreeStatusMap(formShowOnTreeStatusParaMap, formShowOnTreeStatusMap, null);
    }

    /**
     * 实体在菜单树上是否显示。数据权限是否不做实体迭代。
     * 
     * @param formShowOnTreeStatusParaMap 参数：当前身份维度等
     * @param formShowOnTreeStatusMap 所有实体在菜单树上是否显示数据
     * @param entForbidDataPermTreeMap 所有实体是否不做实体迭代
     */
    @SdkInternal
    public static void getFormShowOnTreeStatusMap(Map<String, Object> formShowOnTreeStatusParaMap,
            Map<String, String> formShowOnTreeStatusMap,
            Map<String, Boolean> entForbidDataPermTreeMap) {

        // 已从缓存加载则不再处理
        if (StringUtils.isNotEmpty(formShowOnTreeStatusMap.get("flag_hasLoadedFromCache"))) {
            return;
        }

        // 当前身份维度
        String dimension = (String)formShowOnTreeStatusParaMap.get("dimension");
        // 不同维度的单据是否隐藏 默认为否
        String dimDiffHide = null == formShowOnTreeStatusParaMap.get("dimDiffHide") ? "0"
            : (String)formShowOnTreeStatusParaMap.get("dimDiffHide");
        // 维度为空的单据是否显示 默认为是
        String curDimNullShow = null == formShowOnTreeStatusParaMap.get("curDimNullShow") ? "1"
            : (String)formShowOnTreeStatusParaMap.get("curDimNullShow");
        // 权限项控制类型,默认为“单据权限”
        Set<String> permCtrlTypeNumberSet = null == formShowOnTreeStatusParaMap
                .get("permCtrlTypeNumberSet")
                ? IsoDimHelper.getPermCtrlTypeNumberSet(Sets.newHashSet(new String[] {"1"}), null)
                : (Set<String>)formShowOnTreeStatusParaMap.get("permCtrlTypeNumberSet");

        // Reads every entity's control type through the local cache.
        Map<String, PermissionControlType> permControlTypeMap = PermCommonUtil.getPermControlType();

        // 树上显示的控制类型集合
        GetTreeShowFormCtrlTypeResp treeShowFormCtrlTypeResp = getTreeShowFormCtrlType(dimension);
        // The set may be null when no extension answers. In that case the later membership check
        // is skipped.
        Set<String> treeShowFormCtrlTypeSet = treeShowFormCtrlTypeResp.getDimTypeSet();

        for (Map.Entry<String, PermissionControlType> entry : permControlTypeMap.entrySet()) {
            String entityNum = entry.getKey();
            PermissionControlType permControl = entry.getValue();
            // Decides each entity and, when a map is supplied, also records its
            // forbid-data-permission flag.
            String formShowOnTreeStatus = getFormShowOnTreeStatus(entityNum, permControl, dimension, dimDiffHide,
                curDimNullShow, permCtrlTypeNumberSet, entForbidDataPermTreeMap, treeShowFormCtrlTypeSet);
            formShowOnTreeStatusMap.put(entityNum, formShowOnTreeStatus);
        }
    }

    /**
     * 通过扩展插件获取树上显示的实体控制类型
     */
    private static GetTreeShowFormCtrlTypeResp getTreeShowFormCtrlType(String dimension) {
        try {
            PluginProxy<IPermCtrlTypeExt> pluginProxy = PluginProxy.create((String)null,
                IPermCtrlTypeExt.class, "kd.bos.permission.api.ext.IPermCtrlTypeExt", null);
            PluginCall<IPermCtrlTypeExt, GetTreeShowFormCtrlTypeResp> call = ext -> findTreeShowFormCtrlType(dimension, ext);
            // Extensions are asked only for dimensions they registered. Failures are logged and
            // fall back to a response with no set.
            List<GetTreeShowFormCtrlTypeResp> pluginResults = pluginProxy.callReplaceIfPresent(call);
            if (null != pluginResults && !pluginResults.isEmpty()) {
                pluginResults.removeIf(x -> null == x);
                if (null != pluginResults && !pluginResults.isEmpty()) {
                    return pluginResults.get(0);
                }
            }
        } catch (Exception e) {
            logger.warn("PermCommonUtil.getTreeShowFormCtrlType error.", e);
        }
        return new GetTreeShowFormCtrlTypeResp(null);
    }

    /**
     * 根据权限控制信息获取一个实体在菜单树上是否显示
     * 
     * @param formNum 实体标识
     * @param permControl 实体权控类型
     * @param dimension 当前身份维度
     * @param dimDiffHide 不同维度的单据是否隐藏
     * @param curDimNullShow 维度为空的单据是否显示
     * @param permCtrlTypeNumberSet 权限项控制类型
     * @param entForbidDataPermTreeMap 所有实体是否不做实体迭代
     * @param treeShowFormCtrlTypeSet 树上显示的控制类型集合
     * @return 是否显示
     */
    @SdkInternal
    private static String getFormShowOnTreeStatus(String formNum, PermissionControlType permControl,
            String dimension, String dimDiffHide, String curDimNullShow, Set<String> permCtrlTypeNumberSet,
            Map<String, Boolean> entForbidDataPermTreeMap, Set<String> treeShowFormCtrlTypeSet) {
        // The forbid flag is recorded before any early return, so it is set for every entity.
        if (null != entForbidDataPermTreeMap) {
            entForbidDataPermTreeMap.put(formNum, permControl.isForbidDataPerm());
        }

        if (StringUtils.isEmpty(dimension)) {
            return "false";
        }
        if (permControl.isEmptyObject()) {
            return "false";
        }

        boolean isCtrlFunction = permControl.isControlFunction();
        if (!isCtrlFunction) {
            return "false";
        }

        // An empty control dimension is always shown once the entity controls functions.
        String curDim = permControl.getDimension();
        if (StringUtils.isEmpty(curDim)) {
            // 控制维度为空时显示
            return "true";
        } else {
            // 条件控制
            if (permCtrlTypeNumberSet != null && permCtrlTypeNumberSet.contains(curDim)) {
                // 权限项控制维度=="DIM_NULL" 时按curDimNullShow决定是否显示
                if (Objects.equals("1", curDimNullShow) && "DIM_NULL".equals(curDim)) {
                    return "true";
                }
                if (Objects.equals("0", curDimNullShow) && "DIM_NULL".equals(curDim)) {
                    return "false";
                }
                // Control types in permCtrlTypeNumberSet are shown unless they are "DIM_NULL" with
                // curDimNullShow "0", or differ from the identity dimension while dimDiffHide is
                // "1". For example, "DIM_USER" against identity "DIM_ORG" is hidden when
                // dimDiffHide is "1" and shown when it is "0".
                if (Objects.equals("1", dimDiffHide) && !curDim.equals(dimension)) {
                    return "false";
                }
            } else {
                // 不在树上显示的控制类型集合中则不显示
                if (null != treeShowFormCtrlTypeSet && !treeShowFormCtrlTypeSet.contains(curDim)) {
                    // Other control types are shown only when the tree set allows them, they are
                    // not "DIM_NULL", and they equal the identity dimension.
                    return "false";
                }
                // 非条件控制 权限项控制维度=="DIM_NULL" 时
                if ("DIM_NULL".equals(curDim)) {
                    return "false";
                }
                // 权限项控制维度!=当前维度
                if (!curDim.equals(dimension)) {
                    return "false";
                }
            }

        }
        return "true";
    }

    public static void showMesIfUserIsNotAdmin(PreOpenFormEventArgs e) {
        long userId = RequestContext.get().getCurrUserId();
        boolean isAdmin = PermissionServiceHelper.isAdminUser(userId);
        boolean isCosmic = PermCommonUtil.isCosmicUser(userId);
        // The form opens for admins and for the user accepted by isCosmicUser. Everyone else is
        // cancelled with the admin-only message.
        if (!isAdmin & !isCosmic) {
            e.setCancel(true);
            e.setCancelMessage(ConstantsHelper.getAdminCannotUseDesc());
        }
    }

    /**
     * 检查实体是否排除在全员应用的按用户权控之外<br>
     * 
     * @param appId
     * @param entityNum
     * @return true:说明实体不在清单里面
     */
    @SdkInternal
    public static boolean checkPermInAllUserApp(String appId, String entityNum) {
        boolean isAllUserApp = false;
        if (StringUtils.isEmpty(appId)) {
            // With no app id, the app of the entity's form is used.
            appId = BizAppServiceHelp.getAppIdByFormNum(entityNum);
        }
        try {
            AppInfo appInfo = AppHelper.getMetaAppInfo(appId);
            isAllUserApp = appInfo.isAllUserApp();
        } catch (Exception e) {
            // When app metadata cannot be loaded, the all-user flag is read from the business app
            // service instead.
            isAllUserApp = BizAppServiceHelp.isAllUserApp(appId);
        }

        // True only for an all-user app that does not list the entity. For example, an app listing
        // [x] gives false for x and true for y; a normal app always gives false.
        if (isAllUserApp) {
            Map<String, List<String>> checkPermAllUserAppEntMap = getCheckPermAllUserAppEntMap();
            List<String> checkPermEntNums = checkPermAllUserAppEntMap.get(appId);
            if (checkPermEntNums == null || checkPermEntNums.isEmpty()) {
                return true;
            } else if (checkPermEntNums.contains(entityNum)) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * 验证权限项ID是否有效。
     * 
     * 
     * @param permItemId 权限项Id
     * @return boolean (true为有效，否则为无效。)
     */
    @SdkInternal
    public static boolean isValidPermItemId(String permItemId) {
        DynamicObject permItemObj = null;
        boolean z;
        try {
            // 从缓存加载权限项
            permItemObj =
                BusinessDataServiceHelper.loadSingleFromCache(permItemId, "perm_permitem");
            // Any lookup failure counts as invalid.
            z = (permItemObj != null);
        } catch (Exception e) {
            logger.warn("PermCommonUtil.isValidPermItemId() occur Exception!", e);
            return false;
        }
        boolean result = z;
        if (!result) {
            logger.warn("PermCommonUtil.isValidPermItemId(): permItemId is not valid !");
        }
        return result;
    }

    /**
     * 从定制的实现类中获取定制的主业务组织被控制的应用集合。
     * 
     * @return 主业务组织被控应用, map<appId, fullNumMap<entityNum, empty>>
     */
    @SuppressWarnings("unchecked")
    @SdkInternal
    public static Map<String, Map<String, List<String>>> getImplCfgCtrlAppList() {
        Map<String, Map<String, List<String>>> result = null;
        // Reads custom service config record 1. No config gives null.
        CustomPermServInfo custPermServInfo = CustomPermServInfo.getCustPermServInfo(1L);
        if (custPermServInfo == null) {
            return null;
        }
        String servAppNum = custPermServInfo.getServAppNum();
        String servFactory = custPermServInfo.getServiceFactory();
        String servName = custPermServInfo.getServiceName();
        String methodName = custPermServInfo.getMethodName();
        Object customResult = null;
        // The configured service is invoked by name. Any failure, including a result of the wrong
        // type, leaves null.
        try {
            DispatchService service = ServiceLookup.lookup(DispatchService.class, servAppNum);
            customResult = service.invoke(servFactory, servName, methodName);
            result = (Map<String, Map<String, List<String>>>)customResult;
        } catch (Exception e) {
            // DO NOTHING
        }
        return result;
    }

    /**
     * 已废弃，返回空map
     * 
     * @return 空map
     */
    @Deprecated
    @SdkInternal
    public static Map<String, Object> getImpleConfigBlack() {
        Map<String, Object> blackMap = new HashMap<>();
        return blackMap;
    }

    /**
     * 获取where in条件表达式中的参数部分。例如 'aaa','bbb'
     * 
     * @param params 字符串类型的参数列表
     * @return 如果参数为空则返回空串，否则返回形如 'param1','param2','param3'的字符串
     */
    @SdkInternal
    public static String getInSqlExprByStrParam(List<String> params) {
        if (!CollectionUtils.isEmpty(params)) {
            StringBuilder sb = new StringBuilder();
            // Each value is quoted and comma-joined. For example, [a, b] gives 'a','b'.
            for (String param : params) {
                sb.append('\'').append(param).append('\'').append(',');
            }
            if (sb.length() > 1) {
                sb.deleteCharAt(sb.length() - 1); // 除去末尾多余逗号
            }
            return sb.toString();
        }
        return "";
    }

    /**
     * 获取需要增加权控的全员应用Id清单
     * 
     * @return
     */
    @SdkInternal
    public static List<String> getCheckPermAllUserAppIdList() {
        List<String> result = new ArrayList<>(8);
        try {
            String sql = "select distinct fappid from t_perm_alluserappent";
            // A query failure is logged and an empty list returned.
            result = DB.query(DBRoute.permission, sql, rs -> {
                List<String> resultList = new ArrayList<>(16);
                while (rs.next()) {
                    resultList.add(rs.getString("fappid"));
                }
                return resultList;
            });
        } catch (Exception e) {
            logger.warn(e);
        }
        return result;
    }

	/**
	 * 获取校验用户所属应用内实体表
	 */
	@SdkInternal
	public static Set<String> getCheckPermAllUserEntNumSet() {
		Set<String> result = new HashSet<>(8);
		try {
			String sql = "select distinct fentitynum from t_perm_alluserappent";
			// A query failure is logged and an empty set returned.
			result = DB.query(DBRoute.permission, sql, rs -> {
				Set<String> set = new HashSet<>(8);
				while (rs.next()) {
					set.add(rs.getString("fentitynum"));
				}
				return set;
			});
		} catch (Exception e) {
			logger.warn(e);
		}
		return result;
	}

	/**
	 * 获取校验用户所属应用内的实体表
	 */
	@SdkInternal
	public static Map<String, List<String>> getCheckPermAllUserAppEntMap() {
		Map<String, List<String>> resultList = new HashMap<>(8);
		try {
			// Groups entity numbers by app from the cached perm_alluserappent rows, skipping rows
			// with a blank app or entity.
			Map<Object, DynamicObject> allUserAppEntMap = BusinessDataServiceHelper
					.loadFromCache("perm_alluserappent", null);
			for (DynamicObject dObj : allUserAppEntMap.values()) {
				if (dObj == null) {
					continue;
				}
				String appId = dObj.getString("app_id");
				if (StringUtils.isEmpty(appId)) {
					continue;
				}
				String entityNum = dObj.getString("entity_id");
				if (StringUtils.isEmpty(entityNum)) {
					continue;
				}
				resultList.computeIfAbsent(appId, k -> new ArrayList<>()).add(entityNum);
			}
		} catch (Exception e) {
			logger.warn(e);
		}
		return resultList;
	}

	@SdkInternal
	public static boolean isSingleOrg() {
		ILicenseService licenseService = ServiceFactory.getService(ILicenseService.class);
		return licenseService.isSingleOrgManageMode();
	}

	@SdkInternal
	public static List<String> getFieldKeysFromStdBlackList(String formNum) {
		ProductSettingService service = ServiceFactory.getService(ProductSettingService.class);

		List<String> fieldKeys = service.getFormDisVisitField(formNum);

		return fieldKeys;
	}

	/**
	 * 是否苍穹产品
	 */
	public static boolean isGalaxyProduct() {
		ILicenseService licenseService = ServiceFactory.getService(ILicenseService.class);
		int modelType = licenseService.getModeType();
		// True only when the license mode type is 2 or 4.
		boolean isGalaxyMode = modelType == 2 || modelType == 4;
		return isGalaxyMode;
	}

	/**
	 * 是否支持产品配置 true：支持 false：不支持
	 */
	@SdkInternal
	public static boolean isEnableProductSetting() {
		ILicenseService licenseService = ServiceFactory.getService(ILicenseService.class);
		int modelType = licenseService.getModeType();
		// True for every mode type except 3.
		boolean result = modelType != 3;
		return result;
	}

	@Deprecated
	@SdkInternal
	public static void addLog(String opName, String opDescription, String bizObjID, Date operationTime) {
		// Fills in the login IP of the current request.
		addLog(opName, opDescription, bizObjID, operationTime, RequestContext.get().getLoginIP());
	}

	@Deprecated
	@SdkInternal
	public static void addLog(String opName, String opDescription, String bizObjID, Date operationTime, String ip) {
		addLog(opName, opDescription, bizObjID, operationTime, ip, "");
	}

	@Deprecated
	@SdkInternal
	public static void addLog(String opKey, String opDescription, String bizObjID, Date operationTime, String ip,
			String appNum) {
		// Passes only the description and time; every other field stays empty.
		addLog(opKey, bizObjID, null, null, null, null, null, null, opDescription, operationTime, ip, appNum);
	}

	/**
	 * 插入操作日志
	 */
	@SdkInternal
	public static void addLog(String opKey, String bizObjID, String modifyBillNo, String status, String btnKey,
			MultiLangEnumBridge btnOpMultiLangEnumBridge, MultiLangEnumBridge opDescLangEnumBridge, String[] opDescParam,
			String oldOpDescription, Date operationTime, String ip, String appNum) {
		OpLogAppInfo info = new OpLogAppInfo();
		// User, org and client type always come from the current request. The IP falls back to the
		// login IP.
		info.setUserID(RequestContext.get().getCurrUserId());// 用户ID
		info.setOrgID(RequestContext.get().getOrgId());// 组织ID
		info.setClientType(RequestContext.get().getClient());// 客户端类型
		info.setClientIP(StringUtils.isEmpty(ip) ? RequestContext.get().getLoginIP() : ip);// IP地址
		info.setBizObjID(bizObjID);// 业务对象ID
		String appId = "";
		if (StringUtils.isNotEmpty(appNum)) {
			// With an app number given, the app id is resolved from it; otherwise, or when that
			// fails, from the form.
			appId = AppHelper.getCurAppId(bizObjID, appNum);
		}
		appId = StringUtils.isEmpty(appId) ? BizAppServiceHelp.getAppIdByFormNum(bizObjID) : appId;
		info.setBizAppID(appId);// 业务应用ID
		info.setOpDescription(oldOpDescription);
		if (operationTime == null) {
			info.setOpTime(TimeServiceHelper.now());// 操作时间
		} else {
			info.setOpTime(operationTime);
		}
		Map<String, String> operationInfoMap = OperationHelper.getOperationInfoMap(bizObjID);
		// An operation key found in the form's operation map supplies the name. Otherwise the
		// button key and its multi-language name are used, when both exist.
		String opName = StringUtils.isEmpty(opKey) ? "" : operationInfoMap.get(opKey);
		if (StringUtils.isNotEmpty(opKey) && StringUtils.isNotEmpty(opName)) {
			info.setOpName(opKey, opName);
		} else if (StringUtils.isNotEmpty(btnKey) && null != btnOpMultiLangEnumBridge) {
			info.setOpName(btnKey, btnOpMultiLangEnumBridge);
		}
		if (StringUtils.isNotEmpty(status)) {
			info.setStatus(status);
		}
		if (StringUtils.isNotEmpty(modifyBillNo)) {
			info.setKeyWord(modifyBillNo);
		}
		if (null != opDescLangEnumBridge && null != opDescParam) {
			info.setOpDesc(opDescLangEnumBridge, opDescParam);
		}
		LogServiceHelper.addLog(info);
	}

	/**
	 * 获取实体内有关联用户的字段信息
	 */
	@SdkInternal
	public static Map<String, String> getEntityUserFieldMap(String entityNum) {
		Map<String, String> result = new HashMap<>(16);
		if (StringUtils.isEmpty(entityNum)) {
			return result;
		}
		// Lists base data fields that point to bos_user, on the header and one entry level deep.
		// Entry fields are keyed "entry.field" and named "entry name.field name".
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNum);
		DataEntityPropertyCollection properties = mainEntityType.getProperties();
		for (IDataEntityProperty property : properties) {
			if (property instanceof BasedataProp) {
				BasedataProp prop = (BasedataProp) property;
				String baseEntityId = prop.getBaseEntityId();
				if (!"bos_user".equals(baseEntityId)) {
					continue;
				}
				String fieldNum = property.getName();
				String fieldName = property.getDisplayName().getLocaleValue();
				result.put(fieldNum, fieldName);
			} else if (property instanceof EntryProp) {
				EntryProp prop = (EntryProp) property;
				String entryNum = prop.getName();
				String entryName = prop.getDisplayName().getLocaleValue();

				DataEntityPropertyCollection entryProperties = prop.getItemType().getProperties();
				for (IDataEntityProperty entryProperty : entryProperties) {
					if (entryProperty instanceof BasedataProp) {
						BasedataProp entryProp = (BasedataProp) entryProperty;
						String baseEntityId = entryProp.getBaseEntityId();
						if (!"bos_user".equals(baseEntityId)) {
							continue;
						}
						String fieldNum = entryNum + "." + entryProperty.getName();
						String fieldName = entryName + "." + entryProperty.getDisplayName().getLocaleValue();
						result.put(fieldNum, fieldName);
					}
				}
			}
		}
		// The record itself is always offered under the key "id".
		result.put("id", ResManager.loadKDString("单据本身", "PermCommonUtil_3",
				"bos-permission-cache", new Object[0]));

		return result;
	}

	@SdkInternal
	public static Set<String> getEntityBaseDataType(List<String> entityNums) {
		Set<String> baseDataTypes = new HashSet<>(16);
		if (CollectionUtils.isEmpty(entityNums)) {
			return baseDataTypes;
		}
		// Collects base data types whose primary key is BIGINT, on the header and one entry level,
		// then adds the given entities themselves.
		for (String entityNum : entityNums) {
			MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNum);
			DataEntityPropertyCollection properties = mainEntityType.getProperties();
			for (IDataEntityProperty property : properties) {
				if (property instanceof BasedataProp) {
					BasedataProp prop = (BasedataProp) property;
					String baseEntityId = prop.getBaseEntityId();
					MainEntityType baseEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
					int dbType = baseEntityType.getPrimaryKey().getDbType();
					if (dbType != Types.BIGINT) {
						continue;
					}
					baseDataTypes.add(baseEntityId);
				} else if (property instanceof EntryProp) {
					EntryProp prop = (EntryProp) property;

					DataEntityPropertyCollection entryProperties = prop.getItemType().getProperties();
					for (IDataEntityProperty entryProperty : entryProperties) {
						if (entryProperty instanceof BasedataProp) {
							BasedataProp entryProp = (BasedataProp) entryProperty;
							String baseEntityId = entryProp.getBaseEntityId();
							MainEntityType baseEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
							int dbType = baseEntityType.getPrimaryKey().getDbType();
							if (dbType != Types.BIGINT) {
								continue;
							}
							baseDataTypes.add(baseEntityId);
						}
					}
				}
			}
		}
		baseDataTypes.addAll(entityNums);
		return baseDataTypes;
	}

	@SdkInternal
	public static Map<String, String> getEntityBaseDataField(String entityNum) {
		Map<String, String> result = new HashMap<>(16);
		if (StringUtils.isEmpty(entityNum)) {
			return result;
		}
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNum);
		DataEntityPropertyCollection properties = mainEntityType.getProperties();
		// Unlike getEntityBaseDataType, every base data field is listed, whatever its key type.
		for (IDataEntityProperty property : properties) {
			if (property instanceof BasedataProp) {
				BasedataProp prop = (BasedataProp) property;
				String fieldNum = property.getName();
				String fieldName = property.getDisplayName().getLocaleValue();
				result.put(fieldNum, fieldName);
			} else if (property instanceof EntryProp) {
				EntryProp prop = (EntryProp) property;
				String entryNum = prop.getName();
				String entryName = prop.getDisplayName().getLocaleValue();

				DataEntityPropertyCollection entryProperties = prop.getItemType().getProperties();
				for (IDataEntityProperty entryProperty : entryProperties) {
					if (entryProperty instanceof BasedataProp) {
						BasedataProp entryProp = (BasedataProp) entryProperty;
						String fieldNum = entryNum + "." + entryProperty.getName();
						String fieldName = entryName + "." + entryProperty.getDisplayName().getLocaleValue();
						result.put(fieldNum, fieldName);
					}
				}
			}
		}
		result.put("id", ResManager.loadKDString("单据本身", "PermCommonUtil_3",
				"bos-permission-cache", new Object[0]));

		return result;
	}

	@SdkInternal
	public static List<String[]> getEntityBaseDataFieldInfo(String entityNum) {
		List<String[]> result = new ArrayList<>(10);
		if (StringUtils.isEmpty(entityNum)) {
			return result;
		}
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNum);
		DataEntityPropertyCollection properties = mainEntityType.getProperties();
		// Each entry holds field key, display name and referenced entity, only for base data with
		// a BIGINT primary key.
		for (IDataEntityProperty property : properties) {
			if (property instanceof BasedataProp) {
				BasedataProp prop = (BasedataProp) property;
				String baseEntityId = prop.getBaseEntityId();
				MainEntityType baseEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
				int dbType = baseEntityType.getPrimaryKey().getDbType();
				if (dbType != Types.BIGINT) {
					continue;
				}
				String fieldNum = property.getName();
				String fieldName = property.getDisplayName().getLocaleValue();
				result.add(new String[] { fieldNum, fieldName, baseEntityId });
			} else if (property instanceof EntryProp) {
				EntryProp prop = (EntryProp) property;
				String entryNum = prop.getName();
				String entryName = prop.getDisplayName().getLocaleValue();

				DataEntityPropertyCollection entryProperties = prop.getItemType().getProperties();
				for (IDataEntityProperty entryProperty : entryProperties) {
					if (entryProperty instanceof BasedataProp) {
						BasedataProp entryProp = (BasedataProp) entryProperty;
						String baseEntityId = entryProp.getBaseEntityId();
						MainEntityType baseEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
						int dbType = baseEntityType.getPrimaryKey().getDbType();
						if (dbType != Types.BIGINT) {
							continue;
						}
						String fieldNum = entryNum + "." + entryProperty.getName();
						String fieldName = entryName + "." + entryProperty.getDisplayName().getLocaleValue();
						result.add(new String[] { fieldNum, fieldName, baseEntityId });
					}
				}
			}
		}
		return result;
	}

/**
     * convertDataRuleResultToScript 将规则计算引擎传回数据行权规则结果DataRuleResult转化为Script
     */
    @SdkInternal
    public static String convertDataRuleResultToScript(DataRuleResult drr, long pUserId, String pAppId,String pEntityNum){
        // Same algorithm as convertDataRuleResultToQFilter, but the output is script text and rule
        // JSON is not rewritten for "my has right" rows.
        if(drr == null){
            return null;
        }
        logger.debug("DataRuleResult转化为Script前的内容： "+SerializationUtils.toJsonString(drr));
        String resultScript = null;
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(pEntityNum);
        String dimObjFieldKey1  = PermCommonUtil.getCheckPermDimObjFieldKey(entityType,"1");
        String dimObjFieldKey2  = PermCommonUtil.getCheckPermDimObjFieldKey(entityType,"2");
        String orgViewSchemeNum1 = PermCommonUtil.getPermOrgViewScheme(entityType,"1");
        String orgViewSchemeNum2 = PermCommonUtil.getPermOrgViewScheme(entityType,"2");

        boolean needDimCtrl = drr.isNeedDimCtrl();
        List<DataRuleSingleResult> singleResultList = drr.getSingleResultList();
        if(CollectionUtils.isEmpty(singleResultList)){
            return null;
        }
        String curRuleScript;//当前规则的权限script
        // Collects ids across all rules for the catch-all clause, and caches subordinate orgs per
        // org and view.
        Set<Long> allDimObjIds1  = new HashSet<>(16);//所有的权限控制维度对象id
        Set<Long> allDimObjIds2  = new HashSet<>(16);
        Map<String,Set<Long>> subInfo = new HashMap<>(16);//子孙的信息，供每条规则使用，缓存以提升性能
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        boolean existRootIncludeSubInOneSituation = false;
        // Null entries and rules without JSON are skipped.
        for (DataRuleSingleResult drsr: singleResultList) {
             if(drsr == null ) {
                 continue;
             }
            String ruleJson = drsr.getFilterJson();
            curRuleScript = null;
            if(StringUtils.isEmpty(ruleJson)){
                continue;
            }
            if(StringUtils.isNotEmpty(ruleJson) ){
                curRuleScript = PermCommonUtil.getDataRuleScriptFromJson(entityType,ruleJson);
            }
            if(needDimCtrl){
                boolean existRootOrgIncludeSubOrg = false;
                Map<Long, Boolean> dimObjIncludeSubInfo = drsr.getDimObjIncludeSubInfo();
                Set<Long> oneRuleAllDimObjIds1 = new HashSet<>(16);
                Set<Long> oneRuleAllDimObjIds2 = new HashSet<>(16);
                if(!CollectionUtils.isEmpty(dimObjIncludeSubInfo)){
                    for (Map.Entry<Long,Boolean> entry : dimObjIncludeSubInfo.entrySet()){
                        Long tempDimObjId = entry.getKey();
                        if(tempDimObjId==null || tempDimObjId == 0L){
                            continue;
                        }
                        Boolean includeSub = entry.getValue();
                        if(includeSub==null){
                            includeSub = Boolean.FALSE;
                        }
                        // The root org with subordinates leaves the rule unlimited by org and
                        // stops the catch-all clause from being added.
                        if(tempDimObjId == rootOrgId&& includeSub){
                            existRootOrgIncludeSubOrg = true;//只要存在，就可以跳出循环
                            break;
                        }
                        // Subordinates join the rule's set when included; for example, org 100
                        // with subordinates 101 and 102 gives all three ids.
                        if(includeSub){//包含子孙
                            String tempDimObjIdView1 = tempDimObjId+"_"+ orgViewSchemeNum1;
                            Set<Long> subDimObjIds = subInfo.get(tempDimObjIdView1);
                            if(subDimObjIds == null){//此维度子孙还没有计算
                                List<Long> tempDimObjIds = new ArrayList<>(10);
                                tempDimObjIds.add(tempDimObjId);
                                List<Long> tempAllSubOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(orgViewSchemeNum1,tempDimObjIds,false,true);
                                if(CollectionUtils.isEmpty(tempAllSubOrgIds)){
                                    tempAllSubOrgIds = new ArrayList<>(10);
                                }
                                subDimObjIds = new HashSet<>(tempAllSubOrgIds);
                                subInfo.put(tempDimObjIdView1,subDimObjIds);
                            }
                            if(subDimObjIds.isEmpty()){
                                oneRuleAllDimObjIds1.add(tempDimObjId);//包含子孙，但是没有子孙
                            }else {
                                oneRuleAllDimObjIds1.add(tempDimObjId);
                                oneRuleAllDimObjIds1.addAll(subDimObjIds);
                            }
                            if(StringUtils.isNotEmpty(dimObjFieldKey2)){//有值时，才需要考虑
                                String tempDimObjIdView2 = tempDimObjId+"_"+ orgViewSchemeNum2;
                                Set<Long> subDimObjIds2 = subInfo.get(tempDimObjIdView2);
                                if(subDimObjIds2 == null){//此维度子孙还没有计算
                                    List<Long> tempDimObjIds = new ArrayList<>(10);
                                    tempDimObjIds.add(tempDimObjId);
                                    List<Long> tempAllSubOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(orgViewSchemeNum2,tempDimObjIds,false,true);
                                    if(CollectionUtils.isEmpty(tempAllSubOrgIds)){
                                        tempAllSubOrgIds = new ArrayList<>(10);
                                    }
                                    subDimObjIds2 = new HashSet<>(tempAllSubOrgIds);
                                    subInfo.put(tempDimObjIdView2,subDimObjIds2);
                                }
                                if(subDimObjIds2.isEmpty()){
                                    oneRuleAllDimObjIds2.add(tempDimObjId);//包含子孙，但是没有子孙
                                }else {
                                    oneRuleAllDimObjIds2.add(tempDimObjId);
                                    oneRuleAllDimObjIds2.addAll(subDimObjIds2);
                                }
                            }
                        }else {//不包含子孙的分支
                            oneRuleAllDimObjIds1.add(tempDimObjId);
                            oneRuleAllDimObjIds2.add(tempDimObjId);
                        }
                    }
                }
                //combine Rule Script
                String curScript = " 1=1 ";
                // An unlimited rule uses its script alone.
                if(existRootOrgIncludeSubOrg){
                    curScript = curRuleScript;
                    existRootIncludeSubInOneSituation =true;
                }else {
                    String orgFilterScript = null;
                    // Several ids give "field.id in (100,101)" and one id gives "field.id = 100".
                    // Ids come from a set, so their order in the text is not fixed.
                    if(oneRuleAllDimObjIds1.size() > 1){
                        Set<String> strOneRuleAllDimObjId1s = oneRuleAllDimObjIds1.stream().map(String::valueOf).collect(Collectors.toSet());
                        String oneRuleAllDimObjIds1Str = String.join(",",strOneRuleAllDimObjId1s);
                        orgFilterScript = new StringBuilder(dimObjFieldKey1).append(".id").append(" in (")
                                .append(oneRuleAllDimObjIds1Str).append(") ").toString();
                    }else if(oneRuleAllDimObjIds1.size()==1){
                        Long tempDimObjId = oneRuleAllDimObjIds1.iterator().next();
                        orgFilterScript = new StringBuilder(dimObjFieldKey1).append(".id").append(" = ").append(tempDimObjId).toString();
                    }
                    // The assist field clause is joined to the main field clause with or.
                    if(StringUtils.isNotEmpty(dimObjFieldKey2)){
                        if(oneRuleAllDimObjIds2.size() > 1){
                            Set<String> strOneRuleAllDimObjId2s = oneRuleAllDimObjIds2.stream().map(String::valueOf).collect(Collectors.toSet());
                            String oneRuleAllDimObjIds2Str = String.join(",",strOneRuleAllDimObjId2s);
                            orgFilterScript =  new StringBuilder(orgFilterScript).append(" or (").append(dimObjFieldKey2 ).append(".id")
                                    .append(" in (").append(oneRuleAllDimObjIds2Str).append(")) ").toString();
                        }else if(oneRuleAllDimObjIds2.size()==1){
                            Long tempDimObjId = oneRuleAllDimObjIds2.iterator().next();
                            orgFilterScript =  new StringBuilder(orgFilterScript).append(" or (").append(dimObjFieldKey2 ).append(".id")
                                    .append(" = ").append(tempDimObjId).append(") ").toString();
                        }
                    }
                    // The org clause is ANDed in brackets after the rule script. For example, "S
                    // and (org.id in (100,101) )".
                    if(StringUtils.isNotEmpty(curRuleScript)){
                        curScript =  new StringBuilder(curRuleScript).append(" and (").append(orgFilterScript).append(')').toString();
                    }else {
                        curScript = orgFilterScript;
                    }
                }
                // Rules are joined as "(A) or (B)", so any matching rule grants access.
                if(StringUtils.isEmpty(resultScript)){
                    resultScript = curScript;
                }else{
                    resultScript = new StringBuilder("(").append(resultScript).append(") or (").append(curScript).append(')').toString();
                }
                allDimObjIds1.addAll(oneRuleAllDimObjIds1);
                allDimObjIds2.addAll(oneRuleAllDimObjIds2);
            }else{
                // Without dimension control, rule scripts are simply joined with or.
                if(StringUtils.isEmpty(resultScript)){
                    resultScript = curRuleScript;
                }else{
                    resultScript = new StringBuilder(resultScript).append(" or (").append(curRuleScript).append(')').toString();
                }
            }
        }
        //不在任何规则维度范围内的数据也放行
        if(needDimCtrl && !existRootIncludeSubInOneSituation && StringUtils.isNotEmpty(resultScript)){
            // Data outside every collected id stays visible through an extra "not in" clause
            // appended with or.
            Set<String> strAllDimObjIds1 = allDimObjIds1.stream().map(String::valueOf).collect(Collectors.toSet());
            String allDimObjIds1Str = String.join(",",strAllDimObjIds1);
            Set<String> strAllDimObjIds2 = allDimObjIds2.stream().map(String::valueOf).collect(Collectors.toSet());
            String allDimObjIds2Str = String.join(",",strAllDimObjIds2);
            String orgFilterScript = new StringBuilder(dimObjFieldKey1).append(".id").append(" not in (").append(allDimObjIds1Str).append(") ").toString();
            if(StringUtils.isNotEmpty(dimObjFieldKey2 )){
                orgFilterScript =  new StringBuilder(orgFilterScript).append(" and (").append(dimObjFieldKey2 ).append(".id")
                        .append(" not in(").append(allDimObjIds2Str).append("))").toString();
            }
            resultScript = new StringBuilder(resultScript).append(" or (").append(orgFilterScript).append(')').toString();
        }
        logger.debug("DataRuleResult转化为Script后： "+resultScript);
        return resultScript;
    }


    @SdkInternal
    public static boolean isSuperAdminStrategy(){
        // True when the enabled admin scheme's id equals PermHelperConst.SUPERADMIN_STRATEGY_ID.
        long adminSchemeId = PermCommonUtil.cunrrentAdminStrategy();
        return adminSchemeId == PermHelperConst.SUPERADMIN_STRATEGY_ID;
    }

/**
     * cunrrentAdminStrategy 当前采用的管理员权限方案
     */
    @SdkInternal
    public static Long cunrrentAdminStrategy(){
        // Loads from the cache the admin scheme whose enable flag is true, and returns its id.
        DynamicObject adminScheme = BusinessDataServiceHelper.loadSingleFromCache(
            "perm_adminscheme", "id,entryentity.admintype",
            new QFilter[] {new QFilter("enable","=", true)}
        );
        return adminScheme.getLong("id");
    }

/**
     * getNotPublishedMenuIdByAppNum 获取指定应用下尚未发布的菜单id
     */
    @SdkInternal
    public static List<String> getNotPublishedMenuIdByAppNum(String appNum){
        List<String> result = new ArrayList<>(10);
        StringBuilder sql = new StringBuilder();
        // Lists menus of the app whose form is not designed in any app of the two fixed clouds.
        // The parameter is compared with the menu's app id column.
        sql.append("SELECT mr.fid menuid,mr.fformid formid FROM t_meta_menuruntime mr ")
        .append("WHERE mr.fappid = ?  AND mr.fformid <> ' ' ")
                .append("AND NOT EXISTS (SELECT 1 FROM t_meta_formdesign ed ")
                .append("JOIN t_meta_bizapp app ON ed.fbizappid = app.fid ")
                .append("JOIN t_meta_bizcloud bc ON (app.fbizcloudid = bc.fid AND bc.fid in('83bfebc800000bac', '0QLCSO6KKZC9')) WHERE ed.fnumber = mr.fformid) ");
        Object[] params = {appNum};

        // Keyed by form id, so when several menus open one form the last menu read wins.
        Map<String,String> formMenuMap = DB.query(DBRoute.meta, sql.toString(), params, rs -> {
            Map<String,String> map = new HashMap<>(16);
            while (rs.next()){
                String menuId = rs.getString(1);
                String formId = rs.getString(2);
                map.put(formId,menuId);
            }
            return map;
        });
        if(formMenuMap.isEmpty()) {
            return result;
        }
        sql.setLength(0);
        // Lists the deployed apps, fdeploystatus '2', of the same two clouds.
        sql.append("SELECT app.fid app_id FROM t_meta_bizapp app ")
                .append(" INNER JOIN t_meta_bizcloud cloud ON (cloud.FID = app.FBIZCLOUDID) ")
                .append(" WHERE app.fdeploystatus = '2' AND cloud.FID in('83bfebc800000bac', '0QLCSO6KKZC9') ");
        List<String> appIds = DB.query(DBRoute.meta, sql.toString(), null, rs -> {
            List<String> res = new ArrayList<>(10);
            while (rs.next()){
                res.add(rs.getString(1));
            }
            return res;
        });
        if(appIds.isEmpty()) {
            return result;
        }
        // Quotes the app ids into an IN list and drops the trailing comma before closing it.
        StringBuilder appIdsBuilder = new StringBuilder("(");
        for (String bizappId : appIds) {
            if(StringUtils.isNotEmpty(bizappId)){
                appIdsBuilder.append('\'').append(bizappId).append("',");
            }
        }
        appIdsBuilder.deleteCharAt(appIdsBuilder.length()-1).append(')');

        Set<String> formIds = formMenuMap.keySet();
        // Turns the menu forms into entity numbers, to check them against entities published to
        // the deployed apps.
        Map<String,String> menuFormNum2EntNumMap = MenuHelper.getMenuFormNum2EntNumMap(formIds);
        Set<String> entAndFormEnumSet = menuFormNum2EntNumMap.values().stream().collect(Collectors.toSet());
        String entAndFormEnumSetStr = String.join("','",entAndFormEnumSet);
        sql.setLength(0);
        sql.append("SELECT boa.fbizobjid FROM t_perm_bizobjapp boa ")
                .append("WHERE boa.fbizappid IN ").append(appIdsBuilder)
                .append(" AND boa.fbizobjid IN ('").append(entAndFormEnumSetStr).append("')");
        List<String> publishedEntNum = DB.query(DBRoute.permission,sql.toString(),null,rs -> {
            List<String> res = new ArrayList<>(10);
            while (rs.next()){
                res.add(rs.getString(1));
            }
            return res;
        });
        // Forms whose entity is published to a deployed app are removed. The menus of the
        // remaining forms are returned.
        Iterator<Map.Entry<String, String>> iterator = menuFormNum2EntNumMap.entrySet().iterator();
        while (iterator.hasNext()){
            Map.Entry<String, String> entry = iterator.next();
            String value = entry.getValue();
            if(publishedEntNum.contains(value)){
                iterator.remove();
            }
        }
        List<String> notPublishedFormList = new ArrayList<>(menuFormNum2EntNumMap.keySet());
        for( String notPublishedFormId : notPublishedFormList){
            result.add(formMenuMap.get(notPublishedFormId));
        }
        return result;
    }
/**
     * getSysCloudApp 获取所有sys云里面的应用
     */
    @Deprecated
    @SdkInternal
    public static List<String> getSysCloudApp() {
       return AdminSchemeHelper.queryAllSysApp(false, true);
    }

/**
     * 取消数据缓存
     * @param userIds 缓存对应的用户ID集合
     * @param entityIds 本次发生改变的实体列表
     * @param entityIdsEmptyCall 是否为实体编码空参数调用 这种情况下全量删除数据权限缓存
     */
    @SdkInternal
    public static void cancelShowForm(List<Long> userIds, List<Map<String,String>> entityIds,boolean entityIdsEmptyCall){
        // Does nothing unless authority change notice is enabled. Each cache-clearing step logs
        // its own failure, so one failing step does not stop the other.
        if(isEnableAuthorityChangeNotice()){
            try{
                if(!CollectionUtils.isEmpty(userIds)){
                    FormConfigFactory.cancelShowFormRights(userIds);
                }
            }catch (Exception e){
                logger.warn("[PermCommonUtil.cancelShowFormRights]清除领域缓存异常",e);
            }
            try {
                // Clears all data rights of the users only when no entities were given and the
                // caller marked the call as such. With entities, only those entities are cleared.
                if(CollectionUtils.isEmpty(entityIds) && entityIdsEmptyCall && !CollectionUtils.isEmpty(userIds)){
                    FormConfigFactory.cancelShowFormDataRights(userIds);
                }else if(!CollectionUtils.isEmpty(entityIds) && !CollectionUtils.isEmpty(userIds)){
                    FormConfigFactory.cancelShowFormDataRights(userIds,entityIds);
                }
            }catch (Exception e){
                logger.warn("[PermCommonUtil.cancelShowFormDataRights]清除领域缓存异常",e);
            }
        }
    }


    /**
     * 判断是否需要进行管理员范围权限管控
     * @param appId 应用ID
     * @param entityNum 实体编码
     * @return true 需控制 false 不需控制
     */
    @SdkInternal
    public static boolean needCheckAdminPerm(String appId,String entityNum){
        // Since getAdminPermExcludedEntities returns an empty list, every entity of a system-cloud
        // app needs the check.
        if(isInSysCloud(appId)){
            List<String> adminPermExcludedEntities = getAdminPermExcludedEntities();
            if(!adminPermExcludedEntities.contains(entityNum)){
                return true;
            }
        }
        // Admin-domain apps need the check only for entities listed in the domain range.
        if(isAdminDomainApp(appId)){
            Set<String> domainChargeEntityRange = getDomainChargeEntityRange();
            if(domainChargeEntityRange.contains(entityNum)){
                return true;
            }
        }
        return false;
    }

/**
     * getDomainChargeEntityRange 获取所有的领域授权实体的集合
     */
    @SdkInternal
    public static Set<String> getDomainChargeEntityRange(){
        String sql = " SELECT DISTINCT fentitynum FROM T_PERM_ADMINDOMAINRANGE; " ;
        // Reads the distinct entity numbers of the admin domain range table on each call.
        Set<String> changeRange = DB.query(DBRoute.permission, sql, null, rs -> {
            Set<String> result = new HashSet<>(50);
            while (rs.next()) {
                result.add(rs.getString(1));
            }
            return result;
        });
        return changeRange;
    }

/**
     * redirectToExistedPage 复用存在的页面
     */
    @SdkInternal
    public static void redirectToExistedPage(String newPageId,IFormView curPage){
        // Brings an already open page forward instead of opening a new one. When no view with that
        // id is found, nothing happens.
        IFormView newFv = curPage.getViewNoPlugin(newPageId);
        if(newFv != null){
            newFv.activate();
            curPage.sendFormAction(newFv);
        }
    }

/**
     * buildDimTypeItemClassType 维度类型信息构建
     */
    @SdkInternal
    public static void buildDimTypeItemClassType(ItemClassTypeEdit dimTypeField){
        Set<String> sysTreeFilterSet = null;
        // Report pages list every control type. Other pages pass the tree filter "1".
        boolean isReportPage = (dimTypeField.getView() instanceof ReportView)?true:false;
        if(!isReportPage){
            sysTreeFilterSet = Sets.newHashSet(new String[] {"1"});
        }
        Set<String> excludeBizEntNumSet = new HashSet<>(2);
        excludeBizEntNumSet.add("bos_objecttype");//此类型不在此处显示
        PermCtrlTypeReq permCtrlTypeReq = new PermCtrlTypeReq(sysTreeFilterSet,null,null,excludeBizEntNumSet,null);
        List<PermCtrlType> permCtrlTypeList = IsoDimHelper.getPermCtrlTypeList(permCtrlTypeReq);
        List<ComboItem> propertyItems = new ArrayList<>(permCtrlTypeList.size());
        ItemClassTypeProp property = (ItemClassTypeProp) dimTypeField.getProperty();
        Map<String, DynamicObjectType> itemTypes = property.getItemTypes();
        List<String> baseEntityIds = new ArrayList<>(permCtrlTypeList.size());
        // Each control type's entity is added to the base entity ids before the metadata check, so
        // an entity without metadata is listed there but gets no combo item.
        for (PermCtrlType permCtrlType : permCtrlTypeList) {
            String entNum = permCtrlType.getBizobjectid();
            baseEntityIds.add(entNum);
            try {
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entNum);
                if (dataEntityType == null) {
                    throw new IllegalArgumentException("Perm DimType "+ entNum + " Not Found ");
                }
                ComboItem comboItem = new ComboItem();
                comboItem.setId(entNum);
                comboItem.setValue(entNum);
                comboItem.setCaption(new LocaleString(permCtrlType.getName()));
                itemTypes.put(entNum, dataEntityType);
                propertyItems.add(comboItem);
            } catch (Exception e2) {
                logger.debug("Perm DimType: {} Not Found ", entNum);
            }
        }
        dimTypeField.setComboItems(propertyItems);
        property.setBaseEntityIds(baseEntityIds);
    }

    /**
     * 增强维度MainEntityType
     * @param originalEntityType 平台原始MainEntityType
     * @param entryFieldMap 增强的维度字段 EntryEntity -> field
     * @return MainEntityType 权限增强维度 MainEntityType
     */
    @SdkInternal
    public static MainEntityType getNewEntityType(MainEntityType originalEntityType, Map<String, String> entryFieldMap) {
        // With no entry fields to enhance, the original type is returned unchanged.
        if (null == entryFieldMap || entryFieldMap.isEmpty()) {
            return originalEntityType;
        }

        PermCtrlTypeReq permCtrlTypeReq = new PermCtrlTypeReq(
                Sets.newHashSet("1"),
                null,
                null,
                Sets.newHashSet("bos_objecttype"),
                null);
        List<PermCtrlType> permCtrlTypeList = IsoDimHelper.getPermCtrlTypeList(permCtrlTypeReq);

        if (null == permCtrlTypeList || permCtrlTypeList.isEmpty()) {
            return originalEntityType;
        }

        MainEntityType newEntityType = originalEntityType;
        // 下面再clone
        try {
            // 获取增强维度值类型
            Map<String, DynamicObjectType> entNumEntTypeMap = new HashMap<>(permCtrlTypeList.size());
            // Control types whose entity has no metadata are left out and logged at debug level.
            for (PermCtrlType permCtrlType : permCtrlTypeList) {
                String entNum = permCtrlType.getBizobjectid();
                try {
                    MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entNum);
                    if (dataEntityType == null) {
                        throw new IllegalArgumentException("Perm DimType [" + entNum + "] Not Found ");
                    }

                    entNumEntTypeMap.put(entNum, dataEntityType);
                } catch (Exception e2) {
                    // entNum sometime maybe ignore or exp 剔除掉获取不到的
                    logger.debug("PermCommonUtil.getNewEntityType,{}", e2.getMessage());
                }
            }

            // 增强EntityType
            newEntityType = (MainEntityType)originalEntityType.clone();
            for (Map.Entry<String, String> entryField : entryFieldMap.entrySet()) {
                String key = entryField.getKey();
                String value = entryField.getValue();

                // Each map entry names an entry and its item-class field. The field is made
                // editable and every dimension entity type is added to its item types.
                EntryProp entryProp = (EntryProp)newEntityType.getProperty(key);
                ItemClassTypeProp itemClassTypeProp =
                    (ItemClassTypeProp)entryProp.getDynamicCollectionItemPropertyType().getProperty(value);
                // set允许编辑
                itemClassTypeProp.setEditable(true);
                Map<String, DynamicObjectType> itemClassTypeMap = itemClassTypeProp.getItemTypes();

                itemClassTypeMap.putAll(entNumEntTypeMap);
            }
        } catch (Exception ex) {
            logger.debug("PermCommonUtil.getNewEntityType", ex);
        }

        // 这里返回的也有可能是clone的，但clone失败时由于没赋值，newEntityType就是originalEntityType
        return newEntityType;

    }

    /**
     * 根据树节点id 获取appId entNum permItemId 等信息
     */
    @SdkInternal
    public static String[] getPermInfoFromNodeId(String prefix, String nodeId) {
        String[] result = null;
        // Character codes 35, 64 and 124 are '#', '@' and '|'. For example, "permitem#P@E|A" gives
        // [A, E, P] and "entity#E@A" gives [A, E].
        int first = nodeId.indexOf(35);
        int second = nodeId.indexOf(64);
        int third = nodeId.indexOf(124);
        switch (prefix) {
            case "permitem#":
                String permItemId = nodeId.substring(first + 1, second);
                String entityNum = nodeId.substring(second + 1, third);
                String appId = nodeId.substring(third + 1);
                result = new String[] {appId, entityNum, permItemId};
                break;
            case "entity#":
                entityNum = nodeId.substring(first + 1, second);
                appId = nodeId.substring(second + 1);
                result = new String[] {appId, entityNum};
                break;
            case "app#":
                appId = nodeId.substring(first + 1);
                result = new String[] {appId};
                break;
            case "cloud#":
                String cloudId = nodeId.substring(first + 1);
                result = new String[] {cloudId};
                break;
            // An unknown prefix returns null.
            default:
                break;
        }
        return result;
    }

    /**
     * 过滤条件转换为字符串表示
     */
    @SdkInternal
    public static String filterObjectToString(final FilterObject filterObject) {
        // Compare types of group 9, named COMPARETYPE_FIELDCOMPARE, hold field names, so their
        // values are shown by field caption.
        final int COMPARETYPE_FIELDCOMPARE = 9;
        try {
            String finalStr = "";

            if (filterObject == null) {
                return finalStr;
            }

            List<FilterRow> filterRows = filterObject.getFilterRows();
            if (filterRows == null || filterRows.isEmpty()) {
                return finalStr;
            }

            StringBuilder sb = new StringBuilder();
            // Each row adds its left bracket, field caption, compare name, values and right
            // bracket. Rows are joined by the row's logic name, and no logic name follows the last
            // row.
            for (int i = 0; i < filterRows.size(); i++) {
                FilterRow filterRow = filterRows.get(i);
                if (filterRow == null) {
                    continue;
                }

                FilterField filterField = filterRow.getFilterField();
                if (filterField == null) {
                    continue;
                }

                CompareType compareType = filterRow.getCompareType();
                if (compareType == null) {
                    continue;
                }

                String leftBracket = filterRow.getLeftBracket();
                sb.append(leftBracket);

                String fieldName = filterField.getCaption().getLocaleValue();
                sb.append(fieldName);

                int groupId = compareType.getGroupId();

                String compareTypeName = compareType.getName().getLocaleValue();
                sb.append(' ').append(compareTypeName);

                StringBuilder sbValue = new StringBuilder(8);

                List<String> value = filterRow.getValue();
                if (value != null && !value.isEmpty()) {
                    for (String valueStr : value) {
                        if (StringUtils.isEmpty(valueStr)) {
                            continue;
                        }

                        // 关联字段捞出来 名称用它来展示
                        if (COMPARETYPE_FIELDCOMPARE == groupId) {
                            try {
                                FieldName ormFieldName = EntityTypeUtil.getORMFieldName(valueStr, filterObject.getDataType());
                                if (ormFieldName != null) {
                                    valueStr = ormFieldName.getFieldCaption().getLocaleValue();
                                }
                            } catch (Exception e) {
                                logger.warn(e);
                            }
                        }

                        sbValue.append(valueStr).append(',');
                    }
                    // The trailing comma is dropped. Several values are wrapped in brackets and
                    // one value stands alone; for example, "Org equals (1,2)" against "Org equals
                    // 1".
                    if (sbValue.length() > 0) {
                        sbValue.deleteCharAt(sbValue.length() - 1);

                        if (sbValue.indexOf(",") != -1) {
                            sb.append(" (").append(sbValue).append(')');
                        }
                        else {
                            sb.append(' ').append(sbValue);
                        }
                    }
                }

                String rightBracket = filterRow.getRightBracket();
                sb.append(rightBracket);

                if (i != filterRows.size() - 1) {
                    String logicName = filterRow.getLogic().getName();
                    sb.append(' ').append(logicName).append(' ');
                }
            }
            return sb.toString();
        } catch (Exception e) {
            // Any failure returns a fixed message instead of throwing.
            logger.warn(e);
            return "Exception Occur, more detail in monitor log.";
        }
    }

    /**
     * 构造用户类型下拉多选
     * @param userTypeField
     */
    @SdkInternal
    public static void buildUserTypeMulCombo(ComboEdit userTypeField) {
        // Does nothing when no enabled user types exist, leaving the combo items as they were.
        DynamicObjectCollection typeList = getBosUserTypeDoc();
        if (typeList == null || typeList.isEmpty()) {
            return;
        }

        List<ComboItem> propertyItems = new ArrayList<>(typeList.size());
        ComboItem comboItem;
        for (DynamicObject obj : typeList) {
            comboItem = new ComboItem();
            comboItem.setId(obj.getString("id"));
            comboItem.setValue(obj.getString("id"));
            comboItem.setCaption(new LocaleString(obj.getString("name")));
            propertyItems.add(comboItem);
        }

        userTypeField.setComboItems(propertyItems);
    }

    /**
     * 获取用户类型bos_usertype单据数据
     */
    @SdkInternal
    private static DynamicObjectCollection getBosUserTypeDoc() {
        // 只要启用的
        QFilter filter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter[] filters = {
            filter
        };
        // Preset types come first, then the rest by number.
        DynamicObjectCollection typeList =
            QueryServiceHelper.query("bos_usertype", "id,name", filters, "ispreset desc,number");
        return typeList;
    }

    /**
     * 获取用户类型id name 映射
     */
    @SdkInternal
    public static Map<Long, String> getBosUserTypeMap() {
        DynamicObjectCollection doc = getBosUserTypeDoc();
        if (null == doc || doc.isEmpty()) {
            return new HashMap<>(1);
        }

        Map<Long, String> map = new HashMap<>(doc.size());
        // Maps user type id to name for every enabled type.
        for (DynamicObject dyn : doc) {
            map.put(dyn.getLong("id"), dyn.getString("name"));
        }

        return map;
    }

    /**
     * 根据 用户类型Ids 获取 用户类型名称 list
     * @param userTypeNameStr 1,2,3
     */
    @SdkInternal
    public static Set<String> getUserTypeNameSetByIdStr(String userTypeNameStr) {
        Set<String> userTypeNameSet = new HashSet<>(8);
        if (StringUtils.isEmpty(userTypeNameStr)) {
            return userTypeNameSet;
        }

        // Parts are trimmed and blank parts dropped. Every remaining part must be numeric, or
        // Long.valueOf throws.
        String[] userTypeSplit = userTypeNameStr.split(",");
        if (null == userTypeSplit || Objects.equals(0, userTypeSplit.length)) {
            return userTypeNameSet;
        }

        Set<String> collect = Arrays.stream(userTypeSplit).filter(x -> StringUtils.isNotEmpty(x.trim()))
            .collect(Collectors.toSet());
        if (null == collect || collect.isEmpty()) {
            return userTypeNameSet;
        }
        Map<Long, String> bosUserTypeMap = getBosUserTypeMap();

        // Ids without an enabled type are skipped. For example, "1, 2,," yields the names of types
        // 1 and 2.
        for (String one : collect) {
            String oneName = bosUserTypeMap.get(Long.valueOf(one.trim()));
            if (StringUtils.isEmpty(oneName)) {
                continue;
            }

            userTypeNameSet.add(oneName);
        }

        return userTypeNameSet;

    }

    /**
     * 根据 用户类型Ids 获取 用户类型名称 str 名称直接分割
     */
    @SdkInternal
    public static String getUserTypeNameStrByIdStr(String userTypeNameStr) {
        if (StringUtils.isEmpty(userTypeNameStr)) {
            return "";
        }

        Set<String> userTypeNameSetByIdStr = getUserTypeNameSetByIdStr(userTypeNameStr);
        if (null == userTypeNameSetByIdStr || userTypeNameSetByIdStr.isEmpty()) {
            return "";
        }

        // Names come from a set, so their order in the joined text is not fixed.
        return String.join(",", userTypeNameSetByIdStr);
    }

    /**
     * 根据组织视图 number 获取 组织视图id
     * @param orgViewNumber 组织视图number
     * @return 组织视图id
     */
    @SdkInternal
    public static Long getViewIdByNumber(String orgViewNumber) {
        BizViewQueryParam bizViewQueryParam = new BizViewQueryParam();
        bizViewQueryParam.setCustomFilter(new QFilter("number", "=", orgViewNumber));
        // Takes the key of the first view found with that number; none found gives null.
        Map<Object, DynamicObject> viewMap = OrgUnitServiceHelper.getView(bizViewQueryParam);
        if (null == viewMap || viewMap.isEmpty()) {
            return null;
        }

        Iterator<Object> iterator = viewMap.keySet().iterator();
        if (iterator.hasNext()) {
            return ((Long)iterator.next());
        }

        return null;
    }

    @SdkInternal
    public static String validateOpenSuperUserPage() {
        // 只有当前启用方案中 perm_superusercard 对应的管理员才能使用
        Map<Long, User> userInfoMap = AdminSchemeHelper.getUserMapOfCurSchemTag(
            null,
            Sets.newHashSet("perm_superusercard"),
            AdminSchemeHelper.getCurEnableSchemeId());

        // An empty string means the current user is one of the scheme's perm_superusercard admins
        // and may open the page.
        if (!userInfoMap.isEmpty() && !userInfoMap.containsKey(RequestContext.get().getCurrUserId())) {
            Collection<User> users = userInfoMap.values();
            StringBuilder userNamesStr = new StringBuilder();
            // Names are quoted and joined with "、". The last separator is removed, so "“A”、“B”"
            // remains.
            for (User user : users) {
                userNamesStr.append('“').append(user.getFtruename()).append("”、");
            }
            userNamesStr.deleteCharAt(userNamesStr.length() - 1);

            return ResManager.loadKDString("您无法使用该功能，只有%s才可以使用。", "PermCommonUtil_4", "bos-permission-cache",
                new Object[] {
                    userNamesStr.toString()});

        } else if (userInfoMap.isEmpty()) {
            // With no such admin configured, nobody may open the page.
            return ResManager.loadKDString("您无法使用该功能。", "PermCommonUtil_5", "bos-permission-cache",
                new Object[] {});
        }

        return "";
    }

    /**
     * 获取标准黑名单 实体
     * Map{appId, Set{entityNum}}
     */
    @SdkInternal
    public static Map<String, Set<String>> getRunModeBlackList_AppEntMap() {
        // The run mode code is formatted into the SQL as an integer.
        int product = RunModeServiceHelper.getRunModeCode();

        // appNumber id map
        Map<String, String> appNumIdMap = AppHelper.getAllAppNumberIdMap(null);

        String sql = String.format("SELECT FAPPNUM, FENTITYNUM FROM T_META_EntityBlackList WHERE FPRODUCT = %d",
            product);

        Map<String, Set<String>> result = DB.query(DBRoute.meta, sql, null,
            new ResultSetHandler<Map<String, Set<String>>>() {
                @Override
                public Map<String, Set<String>> handle(ResultSet rs) throws Exception {
                    Map<String, Set<String>> dataMap = new HashMap<>(8);
                    while (rs.next()) {
                        String appNum = rs.getString("FAPPNUM");
                        String entityNum = rs.getString("FENTITYNUM");
                        if (StringUtils.isEmpty(appNum) || StringUtils.isEmpty(entityNum)) {
                            continue;
                        }
                        // App numbers are turned into ids. An unknown app number puts its entities
                        // under a null key.
                        String appId = appNumIdMap.get(appNum);
                        dataMap.computeIfAbsent(appId, k -> new HashSet<>(8)).add(entityNum);
                    }
                    return dataMap;
                }
            });

        return result;
    }

    /**
     * 获取产品中心 配置的应用标准黑名单
     */
    @SdkInternal
    public static List<String> getAppIdsFromStdBlackList() {
        ProductSettingService service = ServiceFactory.getService(ProductSettingService.class);
        List<String> appIdsInBlackList = service.getAppIdBlackList();
        return appIdsInBlackList;
    }

    /**
     * 获取产品中心 配置的云标准黑名单
     */
    @SdkInternal
    public static List<String> getCloudIdsFromStdBlackList() {
        ProductSettingService service = ServiceFactory.getService(ProductSettingService.class);
        List<String> cloudIds = service.getCloudIdBlackList();
        return cloudIds;
    }

    public static boolean permEnableEntityOperservice(Map<String, String> variables) {
        if (null == variables || variables.isEmpty()) {
            return false;
        }

        // True only when the variable is exactly "1".
        String permEnableEntityOperservice = variables.get("PERM_ENABLE_ENTITY_OPERSERVICE");
        if (StringUtils.isEmpty(permEnableEntityOperservice)) {
            return false;
        }

        if (Objects.equals("1", permEnableEntityOperservice)) {
            return true;
        }
        
        return false;
    }

    /**
     * 根据ids获取管理组,权限项对象,实体，应用,动态对象表数据
     */
    public static GetBaseDataDynMapResp getBaseDataDynMap(GetBaseDataDynMapReq req) {
        PermBuilder<GetBaseDataDynMapResp> builder = PermBuilder.of(GetBaseDataDynMapResp::new);
        // Each category is loaded only when its id set is non-empty; an empty set gives an empty
        // map.
        Set<Long> admGrpIdSet = req.getAdmGrpIdSet();
        Set<String> appIdSet = req.getAppIdSet();
        Set<String> entNumSet = req.getEntNumSet();
        Set<String> permItemIdSet = req.getPermItemIdSet();
        Set<Long> orgIdSet = req.getOrgIdSet();
        Set<Long> userIdSet = req.getUserIdSet();
        Set<String> comRoleIdSet = req.getComRoleIdSet();

        Map<Object, DynamicObject> admGrpDynMap = CollectionUtils.isEmpty(admGrpIdSet) ? new HashMap<>(0)
            : BusinessDataServiceHelper.loadFromCache("perm_admingroup",
                "id, number,name, adminscheme, level, parent_id, isdomain, domain_id",
                new QFilter[] {new QFilter("id", "in", admGrpIdSet)});
        Map<Object, DynamicObject> appDynMap =
            CollectionUtils.isEmpty(appIdSet) ? new HashMap<>(0) : BusinessDataServiceHelper.loadFromCache(
                "bos_devportal_bizapp", "id, number,name", new QFilter[] {new QFilter("id", "in", appIdSet)});
        Map<Object, DynamicObject> entDynMap = new HashMap<>(8);
        // Entities are loaded uncached from bos_objecttype and keyed by number. The other
        // categories come from the cache keyed by id.
        DynamicObject[] formdesignArr = CollectionUtils.isEmpty(entNumSet) ? new DynamicObject[0]
            : BusinessDataServiceHelper.load("bos_objecttype", "id, number,name",
                new QFilter[] {new QFilter("number", "in", entNumSet)});
        for (int i = 0; i < formdesignArr.length; i++) {
            DynamicObject value = formdesignArr[i];
            if (null != value) {
                entDynMap.put(value.getString("number"), value);
            }
        }
        Map<Object, DynamicObject> permitemDynMap = CollectionUtils.isEmpty(permItemIdSet) ? new HashMap<>(0)
            : BusinessDataServiceHelper.loadFromCache("perm_permitem", "id, number,name",
                new QFilter[] {new QFilter("id", "in", permItemIdSet)});
        Map<Object, DynamicObject> orgDynMap =
            CollectionUtils.isEmpty(orgIdSet) ? new HashMap<>(0) : BusinessDataServiceHelper.loadFromCache("bos_org",
                "id, number,name", new QFilter[] {new QFilter("id", "in", orgIdSet)});
        Map<Object, DynamicObject> userDynMap = CollectionUtils.isEmpty(userIdSet) ? new HashMap<>(0)
            : BusinessDataServiceHelper.loadFromCache("bos_user", "id, number,name",
                new QFilter[] {new QFilter("id", "in", userIdSet)});
        Map<Object, DynamicObject> comRoleDynMap = CollectionUtils.isEmpty(comRoleIdSet) ? new HashMap<>(0)
            : BusinessDataServiceHelper.loadFromCache("perm_role", "id, number,name",
                new QFilter[] {new QFilter("id", "in", comRoleIdSet)});

        // Sets every map on the response, including the empty ones, so no getter returns null.
        return builder.with(GetBaseDataDynMapResp::setAdmGrpDynMap, admGrpDynMap)
            .with(GetBaseDataDynMapResp::setAppDynMap, appDynMap).with(GetBaseDataDynMapResp::setEntDynMap, entDynMap)
            .with(GetBaseDataDynMapResp::setPermItemDynMap, permitemDynMap)
            .with(GetBaseDataDynMapResp::setOrgDynMap, orgDynMap)
            .with(GetBaseDataDynMapResp::setUserDynMap, userDynMap)
            .with(GetBaseDataDynMapResp::setComRoleDynMap, comRoleDynMap).build();
    }

    /**
     * 判断字段是否是组织字段(顶级组织)，注意仅只能判断字段如：org/org1 org/org1.org/org2等形式的
     */
    private static boolean ifFirstOrgProp(String fieldKey, Map<String, IDataEntityProperty> allFields) {
        try {
            // Only a key with exactly two segments, such as "org.id", is checked, by its first
            // segment. Single segments and deeper keys give false.
            String[] arrFieldKey = fieldKey.split("\\.");
            if (arrFieldKey == null || arrFieldKey.length == 0) {
                return false;
            }

            BasedataProp property;

            // 一级字段或分录字段
            if (arrFieldKey.length == 2) {
                fieldKey = arrFieldKey[0];
                // The cast throws for a non-base-data property. The throw is caught and yields
                // false.
                property = (BasedataProp)allFields.get(fieldKey);
                if (property == null) {
                    return false;
                }

                return property instanceof OrgProp;
            } else if (arrFieldKey.length == 3) {
                // 分录的二级字段暂不处理
                return false;
            }
            return false;
        } catch (Exception e) {
            logger.warn(e);
            return false;
        }
    }
 
    /**
     * 扩展控制类型登记了该维度时，取其树形展示控制类型
     * 
     * @param dimension 维度
     * @param p 权限控制类型扩展
     * @return 对应 扩展控制类型，不匹配时为 null
     */
    private static GetTreeShowFormCtrlTypeResp findTreeShowFormCtrlType(String dimension, IPermCtrlTypeExt p) {
        // Answers only when the extension registered the dimension. Otherwise null, which the
        // caller drops.
        if (p != null) {
            Set<String> extIdentitySet = p.getExtIdentitySet();
            if (StringUtils.isNotEmpty(dimension) && null != extIdentitySet && extIdentitySet.contains(dimension)) {
                GetTreeShowFormCtrlTypeReq req = new GetTreeShowFormCtrlTypeReq(dimension);
                return p.getTreeShowFormCtrlType(req);
            }
        }
        return null;
    }

    /**
     * 扩展控制类型登记了该维度时，取其最合适的维度类型
     * 
     * @param dimType 维度
     * @param multiDim 是否多维度
     * @param p 权限控制类型扩展
     * @return 对应 扩展控制类型，不匹配时为 null
     */
    private static GetSuitableDimTypeResp findSuitableDimType(String dimType, boolean multiDim, IPermCtrlTypeExt p) {
        // Answers only when the extension registered the dimension type. Otherwise null, which
        // getSuitableDimType drops before taking the first response.
        if (p != null) {
            Set<String> extIdentitySet = p.getExtIdentitySet();
            if (StringUtils.isNotEmpty(dimType) && null != extIdentitySet && extIdentitySet.contains(dimType)) {
                GetSuitableDimTypeReq req = new GetSuitableDimTypeReq(dimType, multiDim);
                return p.getSuitableDimType(req);
            }
        }
        return null;

    }
}
