package kd.bos.permission.cache.util;

import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterBuilderParameter;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.org.OrgViewSchemeProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.api.IOrgService;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.helper.DrHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.req.PermCtrlTypeReq;
import kd.bos.service.ServiceFactory;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

public class PermCommonUtil {
  
  private static Log logger = LogFactory.getLog(PermCommonUtil.class);

  /**
   * 获取控制维度字段的唯一标识
   * 
   * @param dataEntityType
   * @param permCtrlFieldSeq
   * @return
   */
  @SdkInternal
  public static String getCheckPermDimObjFieldKey(MainEntityType dataEntityType, String permCtrlFieldSeq){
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
      // A configured field of the literal text "null", in any case, returns "" and not null.
      // Callers can tell "control rows with no dimension object" from "no dimension configured".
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
    // Returns "" when there is no org field or property. It returns null when the property is
    // neither OrgProp nor MulBasedataProp or has no org func. Unlike getPermOrgFuncId, there is no
    // BIZUNIT fallback.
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
    DynamicProperty property = dataEntityType.getProperty(orgFieldKey);
    // Only OrgProp is read here. A MulBasedataProp org field gets the default "15".
    if (property instanceof OrgProp) {
      orgProp = (OrgProp) dataEntityType.getProperty(orgFieldKey);
    }
    // orgProp 为空时需要返回BizUnit
    if (property == null || orgProp == null) {
      return ORGFUNCID_BIZUNIT;
    }

    // A view scheme number takes precedence over the org func. Both fall back to the BIZUNIT
    // default "15" when empty.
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
    
    if(StringUtils.isEmpty(entityNum)||StringUtils.isEmpty(propKey)){
      return "15";
    }
    MainEntityType dataEntityType = null;
    IDataEntityProperty prop = null;
    // Lookup failures are logged and mapped to "15" instead of being thrown.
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
    // The org field named by the base data property is resolved on the same entity.
    if (prop instanceof BasedataProp) {
      BasedataProp bdProp = (BasedataProp) prop;
      String orgKey = bdProp.getOrgProp();
      return getPermOrgViewSchemeByOrgField(dataEntityType, orgKey);

    } else if (prop instanceof MulBasedataProp) {
      MulBasedataProp mulBdProp = (MulBasedataProp) prop;
      String orgKey = mulBdProp.getOrgProp();
      return getPermOrgViewSchemeByOrgField(dataEntityType, orgKey);
    }
    
    // Properties that are not base data, or that are not found, get the default "15".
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
      // Without an id, every enabled rule object for the same entity, operation and app counts as
      // a duplicate. With an id, the object itself is excluded.
      filterList.add(new QFilter("id", "!=", curOpRuleObjId));
    }
    //查询关联了相同操作及相同实体且已启用的操作关联对象
    DynamicObject[] otherOpRuleObjDObjs=BusinessDataServiceHelper.load("perm_operationruleobj",
        "id",filterList.toArray(new QFilter[0]));
    
    if(otherOpRuleObjDObjs==null||otherOpRuleObjDObjs.length==0){
      return false;
    }
    
    return true;
  }
  
  public static void closeDataSet(DataSet... dataSets){
    // Null entries are skipped, so partially opened data sets can be passed together.
    for(DataSet dataSet:dataSets){
      if(dataSet!=null){
        dataSet.close();
      }
    }
  }
  
  public static boolean isCosmicUser(Long userId){
    // True only for user id 10. The argument must not be null.
    if(userId.equals(10L)){
      return true;
    }
    return false;
  }
  
  @SdkInternal
  public static QFilter getQFilterFromEntNumRuleJson(String pEntityNum,String ruleJsonStr){
    // Null or empty JSON returns null, and the entity is not loaded.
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
    Date date = new Date();
    // Date.setYear takes the year minus 1900, so 1099 gives 2999, and setMonth is zero-based, so
    // 11 is December.
    date.setYear(1099);
    date.setMonth(11);
    date.setDate(31);
    date.setHours(23);
    date.setMinutes(59);
    date.setSeconds(59);
    //毫秒部分大于500时减去500毫秒
    long milliseconds = date.getTime();
    // The milliseconds come from the current time and are not reset. A value above 500 is cut by
    // 500: 734 ms becomes 234 and 500 stays 500, so the result never carries more than 500 ms.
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
    
    // Only the end time decides expiry. The start time is ignored, and a null end time never
    // expires.
    if (startTime == null && endTime == null) {
      return false;
    } else if (startTime == null && endTime != null) {
      return specificDate.after(endTime);
    } else if (startTime != null && endTime == null) {
      return false;
    } else {
      // after is strict, so a date equal to the end time is not yet expired.
      return specificDate.after(endTime);
    }
  }

  @SdkInternal
  public static boolean isInValidateTime(Date specificDate, Date startTime, Date endTime) {
    // Both ends are exclusive, so a date equal to either bound is outside. A null bound is
    // unbounded on that side.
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
    // paramMap must not be null. A present flag must be a Boolean, and an absent flag falls back
    // to the global setting.
    boolean  enableValidateTime=null==paramMap.get("enableValidateTime")?isEnableValidateTime():(boolean)paramMap.get("enableValidateTime");
    if(!enableValidateTime){
      return list;
    }
    // 生效日期不能小于1900-01-01 00:00:00
    if (null != startTime && startTime.before(
        DateUtil.toDate("1900-01-01 00:00:00", "yyyy-MM-dd HH:mm:ss"))) {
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
    // An empty list means valid or validation disabled. Several messages can be returned together.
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
    if (specificDate == null || endTime == null) {
      return CacheMrg.getExpireTime();
    }

    // The result is capped at the cache expiry. With a 3600 s expiry, 90,500 ms remaining returns
    // 90 and 5,000,000 ms returns 3600. A past or equal end time also returns the full expiry, not
    // zero.
    long remainTime = endTime.getTime() - specificDate.getTime();
    if (remainTime <= 0) {
      return CacheMrg.getExpireTime();
    }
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
    // The condition is changed in place and the same object is returned, so callers see rewritten
    // rows, compare types and values on the instance they passed in.
    List<SimpleFilterRow> filterList = fc.getFilterRow();
    //这里提供特殊的处理，把“我具有的”的过滤替换为实际的权限业务对象ID
    PermCtrlTypeReq req=new PermCtrlTypeReq(null,Sets.newHashSet("1"),null,null,null);
    Map<String, PermCtrlType> permCtrlTypeMap=IsoDimHelper.getEntPermCtrlTypeMap(req);
    Set<Long> dimIdSet =null;
    String orgView=null;
    // This permission item id is passed unchanged to every getAllPermOrgs call below.
    String permItemId = "47150e89000000ac";
    long currUserId = RequestContext.get().getCurrUserId();
    Map<String, IDataEntityProperty> allFields=entityType.getAllFields();
    for (Iterator<SimpleFilterRow> iterator = filterList.iterator(); iterator.hasNext();) {
      SimpleFilterRow sfr = iterator.next();
      String compType = sfr.getCompareType();
      // Only rows whose compare type contains the marker are rewritten. The rest of the compare
      // type is the dimension key looked up in the control-type map, and rows with no matching
      // control type are left untouched.
      if(!compType.contains("perm_myhasright_")){
        continue;
      }
      // 过滤字段可能带有下级属性（如"att.name"），这里只取最后一个"."之前的字段名
      String orgnlFieldKey = sfr.getFieldName();
      String fieldKey = orgnlFieldKey;
      // For "att.name" this gives "att". A leading dot (index 0) leaves the key whole.
      int i = orgnlFieldKey.lastIndexOf('.');
      if (i > 0){
        fieldKey = orgnlFieldKey.substring(0, i);
      }
      String dimType = compType.replace("perm_myhasright_", "");
      //需要去判断控制维度配置里面是否存在
      PermCtrlType permCtrlType=permCtrlTypeMap.get(dimType);
      if(null==permCtrlType){
        continue;
      }
      String entityNum=entityType.getName();
      PermissionService permService=(PermissionService)ServiceFactory.getService(PermissionService.class);
      HasPermOrgResult hasPermOrgResult=null;
      //根据具体的“我具有的”确定是否需要对查询组织进行限定
      if(Objects.equals("bos_org", dimType)){
        orgView=getPermOrgViewSchemeByOrgField(entityNum,fieldKey);
        //获取全部有权限的组织
        hasPermOrgResult=permService.getAllPermOrgs(currUserId, dimType, orgView, true, appId, entityNum, permItemId);
        //拥有全部组织权限时，补充视图下的全部组织
        if(mustQuery&&hasPermOrgResult.hasAllOrgPerm()){
          hasPermOrgResult.getHasPermOrgs().addAll(OrgUnitServiceHelper.getAllOrg(orgView));
        }
        //首个组织字段使用ORGIN比较，其它使用IN
        if(ifFirstOrgProp(orgnlFieldKey, allFields)){
          sfr.setCompareType(CompareTypeEnum.ORGIN.getId());
        }else{
          sfr.setCompareType(CompareTypeEnum.IN.getId());
        }
        
      }else{
        //不含组织的控制维度
        hasPermOrgResult=permService.getAllPermOrgs(currUserId, dimType, null, false, appId, entityNum, permItemId);
        sfr.setCompareType(CompareTypeEnum.IN.getId());
      }
      
      sfr.setCompareTypeDesc(DrHelper.getMyHasRightPrefixDesc()+permCtrlType.getName());
      //把过滤字段名称改成id
      String fieldName = sfr.getFieldName();
      // The last path segment is replaced with "id", so "att.name" becomes "att.id" and values are
      // matched on ids.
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
        // Duty filtering runs only for org rows without all-org permission. The all-org list built
        // above is written as is.
        if(mustQuery&&!hasAllOrgPerm&&Objects.equals("bos_org", dimType)){
          IOrgService orgService=(IOrgService)ServiceFactory.getService(IOrgService.class);
          List<Long> dimIdList=orgService.filterOrgDuty(new ArrayList<>(dimIdSet), orgView);
          dimIdSet=new HashSet<Long>(dimIdList);
        }
      }
      //写入有权限的维度ID，没有时写入-1
      if(null!=dimIdSet&&!dimIdSet.isEmpty()){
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
    // The built filter is not read. The call is made only for what buildFilter itself checks.
    builder.buildFilter();
  }
}
