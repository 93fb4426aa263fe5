package kd.bos.permission.cache.util;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.list.JoinProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.MultiBaseDataFilterValue;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * 相关的权限方法工具类
 * 
 */
public class PermCommonUtil {

    private static Log logger = LogFactory.getLog(PermCommonUtil.class);

	/**
	 * 从FilterCondition转到业务对象服务端的规则
	 *
	 * @param entityType
	 * @param fc
	 * @return
	 */
	@SdkInternal
	public static String getDataRuleScriptFromFilterCond(MainEntityType entityType, FilterCondition fc) {
		if (fc == null) {
			return null;
		}

		FilterBuilder builder = new FilterBuilder(entityType, fc);
		builder.setTimeService(new TimeService());
		builder.setUserService(new UserService());
		builder.buildFilter();
		// Only the first generated script is used.
		String dataRuleScript = builder.buildFilterScript()[0];
		return dataRuleScript;
	}

	@SdkInternal
	public static String getDataRuleScriptFromJson(MainEntityType entityType, String ruleJsonStr) {
		if (StringUtils.isEmpty(ruleJsonStr)) {
			return null;
		}

		FilterCondition fc = SerializationUtils.fromJsonString(ruleJsonStr,
                FilterCondition.class);
		FilterBuilder builder = new FilterBuilder(entityType, fc);
		builder.setTimeService(new TimeService());
		builder.setUserService(new UserService());
		builder.buildFilter();
		String[] buildFilterScript = builder.buildFilterScript();

		// An empty script array gives null, the same as an empty rule.
		if (buildFilterScript == null || buildFilterScript.length == 0) {
			return null;
		}
		String dataRuleScript = buildFilterScript[0];

		return dataRuleScript;
	}

	@SdkInternal
	@Deprecated
    public static QFilter convertQFilter(String entityNum, QFilter srcQFilter) {
        // A new map per call means nothing is reused across calls.
        Map<String, QFilter> convertRuleRowMap   = new HashMap<>(16);
        return convertQFilter(entityNum, srcQFilter ,convertRuleRowMap);
    }

	@SdkInternal
	@Deprecated
    public static QFilter convertQFilter(String entityNum, QFilter srcQFilter, Map<String, QFilter> convertRuleRowMap) {
        if (srcQFilter == null) {
			return null;
		}

		String serializedQFilterStr = srcQFilter.toSerializedString();
		// Keyed by the serialized filter, both whole filters and single rows are memoized in this
		// map. It is shared with recursive calls.
		QFilter resultFromMap       = convertRuleRowMap.get(serializedQFilterStr);

		if (resultFromMap != null) {
			return resultFromMap;
		}

		Map<String, MainEntityType> entityTypeInfo = new HashMap<>(16);
		QFilter                     resultQFilter  = srcQFilter.trans(q -> {

                                                       QFilter hasConvertQFilter = convertRuleRowMap.get(q.toSerializedString());

                                                       if (hasConvertQFilter != null) {
														   return hasConvertQFilter;
													   }

                                                       String   propKey     = q.getProperty();
                                                       String[] propPartArr = propKey.split("\\.");

                                                       // Plain properties with no dot have nothing to
                                                       // collapse.
                                                       if (propPartArr.length == 1) {
														   // 非关联分录属性不做转换
														   return q;
													   } else {

														   QFilter returnQFilter = null;

														   // Only one entity type is ever looked up here, so
														   // its metadata is loaded once per conversion.
														   MainEntityType entityType = entityTypeInfo.get(entityNum);

														   if (entityType == null) {
                                                               entityType = EntityMetadataCache.getDataEntityType(entityNum);
															   entityTypeInfo.put(entityNum, entityType);
														   }

														   DynamicProperty dyProp = entityType.getProperty(propPartArr[0]);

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
                                                               // The inner conversion ran with the join's name as
                                                               // entity number, so the join name is put back in
                                                               // front. For example "ref.fld" is converted as "fld"
                                                               // under entity "ref", then becomes "ref." plus the
                                                               // converted property.
                                                               q = new QFilter(subEntNum + "." + q.getProperty(), q.getCP(), q.getValue());
														   } else if (dyProp instanceof BasedataProp
																   || dyProp instanceof RefBillProp
																   || dyProp instanceof MulBasedataProp) {

                                                               return propCollapse(null, convertRuleRowMap, q, propPartArr, dyProp);
														   } else if (dyProp instanceof EntryProp) {
															   // The second segment is resolved inside the entry's
															   // row type. Only a basedata-like entry field with at
															   // least three segments is converted, and any other
															   // shape is returned unchanged.
															   dyProp = ((EntryProp) dyProp).getDynamicCollectionItemPropertyType()
                                                                                             .getProperty(propPartArr[1]);
															   // 关联分录查询条件需要转化
															   if ((dyProp instanceof BasedataProp
																   || dyProp instanceof RefBillProp
																   || dyProp instanceof MulBasedataProp) && propPartArr.length >= 3) {
																   String     baseEntityId = getBaseOrBillEntityNum(dyProp);
																   QFilter    bdPropInEntry;
																   MainEntityType subEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
																   DynamicProperty subEntProp = subEntityType.getProperty(propPartArr[2]);

                                                                   if (dyProp instanceof MulBasedataProp) {
																	   if (propPartArr.length == 3) {
                                                                           // A path ending at the referenced record gets "id"
                                                                           // appended, so "entry.bd.x" collapses as {bd, x,
                                                                           // id}.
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

                                                                   if (bdPropInEntry.getValue() instanceof QEmptyValue) {
																	   // = QEmptyValue 是做权限运算时，特殊转换的值（查询不为null），这里还原为 = null
																	   returnQFilter = new QFilter(propPartArr[0] + "." + bdPropInEntry.getProperty(), bdPropInEntry.getCP(), bdPropInEntry.getValue());
																   } else {
                                                                // Whatever comparator the collapsed filter used, the
                                                                // id list is matched with "in", except that "not in"
                                                                // is kept.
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

        // The top-level result is cached under the source filter's key, so the same rule converts
        // only once per map.
        convertRuleRowMap.put(serializedQFilterStr, resultQFilter);
		return resultQFilter;
	}

	@SdkInternal
	private static String getBaseOrBillEntityNum(IDataEntityProperty prop) {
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
		// Paths of three or more segments are reduced step by step to two-segment filters, which
		// are then turned into id lists.
		if (propPartArr.length > 2) {
			// 需要收录属性
			QFilter resultFilter = null;
			String propKey0 = propPartArr[0], propKey1 = propPartArr[1], propKey2 = propPartArr[2], propKey3 = "";
			if(propPartArr.length > 3){
				propKey3 = propPartArr[3];
			}
			if (dyProp instanceof BasedataProp || dyProp instanceof RefBillProp) {
				baseEntityNum = getBaseOrBillEntityNum(dyProp);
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
					DynamicProperty thirdProp = ((EntryProp) subProp).getDynamicCollectionItemPropertyType()
                                                                       .getProperty(propKey2);
					// Item class type fields are not collapsed; the full three-part path is
					// returned as a filter.
					if(thirdProp instanceof ItemClassTypeProp){
                        resultFilter = new QFilter(propKey0 + "." + propKey1 + "." + propKey2, q.getCP(), q.getValue());
					}else{
						if (thirdProp instanceof BasedataProp || thirdProp instanceof RefBillProp) {
							String thirdBaseDataEntityNum = getBaseOrBillEntityNum(thirdProp);
							if(StringUtils.isEmpty(propKey3)){
								propKey3 = "id";
							}
							DynamicProperty lastProp = EntityMetadataCache.getDataEntityType(thirdBaseDataEntityNum).getProperty(propKey3);
							resultFilter = new QFilter(propKey2 + "." + propKey3, q.getCP(), q.getValue());
							resultFilter = propCollapse(thirdBaseDataEntityNum, convertRuleRowMap, resultFilter, new String[] { propKey2, propKey3 }, lastProp);
							resultFilter = new QFilter(propKey0 + "." + propKey2, resultFilter.getCP(), resultFilter.getValue());
							// The entry and field are joined into one segment, so this becomes a
							// two-part collapse against the outer basedata entity.
							resultFilter = propCollapse(baseEntityNum, convertRuleRowMap, resultFilter, new String[] { propKey0, propKey1 + "." + propKey2 }, dyProp);
						}else{
							// For a plain field inside an entry of the referenced entity, the
							// filter is collapsed against that entity and only the first segment
							// is kept as the property.
							resultFilter = new QFilter(propKey1 + "." + propKey2, q.getCP(), q.getValue());
							resultFilter = propCollapse(baseEntityNum, convertRuleRowMap, resultFilter, new String[] { propKey1, propKey2 }, dyProp);
							// 对收口后的filter加前缀
							resultFilter = new QFilter(propKey0, resultFilter.getCP(), resultFilter.getValue());
						}
					}
				} else {
					return q;
				}
			} else if (dyProp instanceof MulBasedataProp) {
				// 处理多种资料属性的情况
				return collapseMulBasedataProp(q, dyProp, propKey0, propKey2);
			}
			// 返回收口过的查询条件
			return resultFilter;
		}
		// An empty entity number means it is not yet resolved. It is taken from the property, and
		// getBaseOrBillEntityNum returns "" for any other property type.
		if (StringUtils.isEmpty(baseEntityNum)) {
			baseEntityNum = getBaseOrBillEntityNum(dyProp);
		}
		String  propKey0   = propPartArr[0], propKey1 = propPartArr[1], compareType = q.getCP();
		Object  value      = q.getValue();
		QFilter returnQFilter;
		// A multi-type basedata value carries its own base entity name, which replaces the one
		// taken from the property. The wrapped value is unwrapped first, and like/not like values
		// get "%" on both ends. For a list, only its first element is used.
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
        // Inequality is inverted: the referenced entity is queried with "=" and the result becomes
        // "not in", so rows whose referenced record matches are excluded. This check is
        // case-sensitive, unlike the "not in" check below.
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
			if (dyProp instanceof MulBasedataProp) {
				// 处理多种资料属性的情况
				returnQFilter = collapseMulBasedataProp(q, dyProp, propKey0, "id");
			}else{
				returnQFilter = new QFilter(propKey0,"=",QEmptyValue.value);
			}
		} else if (q.getCP().equalsIgnoreCase("not in")) {
			// 若比较符为not in，则表示规则中的值不需要在特权已赋的值中
			QFilter              newQ = new QFilter(propKey1, "in", value);
			DynamicObjectCollection doc= QueryServiceHelper.query(baseEntityNum, "id", new QFilter[] { newQ });
			List<Object> ids = new ArrayList<>(10);
			for (DynamicObject dObj : doc) {
				ids.add(dObj.get("id"));
			}
            returnQFilter = new QFilter(propKey0, "not in", ids);
		} else {
            // 先查出满足条件的基础资料id，再用 in 过滤
            QFilter newQ = new QFilter(propKey1, q.getCP(), value);
            DynamicObjectCollection doc= QueryServiceHelper.query(baseEntityNum, "id", new QFilter[] { newQ });
            List<Object> ids = new ArrayList<>(10);
            for (DynamicObject dObj : doc) {
                ids.add(dObj.get("id"));
            }
            returnQFilter = new QFilter(propKey0, "in", ids);
        }
        convertRuleRowMap.put(q.toSerializedString(), returnQFilter);
		return returnQFilter;
	}

	@SdkInternal
	private static QFilter collapseMulBasedataProp(QFilter q, DynamicProperty dyProp, String propKey0, String propKey2) {
		boolean   emptyValue = q.getValue() instanceof QEmptyValue;
		List<Object> ids        = new ArrayList<>(10);
		// For an empty-value filter there are no ids to look up, so the empty value is applied
		// directly to the fbasedataid column.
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
		// Inside an entry, the multi basedata column is reached through the entry key, and the
		// entry key field is selected instead of "id".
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
			mulBdFilter = new QFilter(curFilterKey, q.getCP(), q.getValue());
		} else {
			mulBdFilter = new QFilter(curFilterKey, "in", ids);
		}
		DynamicObjectCollection  mulBdDoc      = QueryServiceHelper.query(topParentEntNum, selFields, new QFilter[] { mulBdFilter });
		List<Object> parentPkIds = new ArrayList<>(10);
		for (DynamicObject dObj : mulBdDoc) {
			parentPkIds.add(dObj.get(selFields));
		}
		// The result is always an "id in" filter on the top entity, empty when nothing matched.
		// Callers that need a path prefix add it themselves.
		return new QFilter("id", "in", parentPkIds);
	}

	/**
	 * 转换行规则
	 */
	@SdkInternal
	@Deprecated
	public static QFilter convertRule(MainEntityType entityType, String ruleJson, Map<String, QFilter> convertRuleMap, Map<String, QFilter> convertRuleRowMap) {

		// Whole rule JSON is cached in convertRuleMap, while single rows are cached in
		// convertRuleRowMap.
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
		String key = String.format("%s%s%s", "getAppIdFromSuspectedAppNum_",
				rc.getAccountId(), appIdOrNum);
		// The id is wrapped in a map so that a null result is cached for the thread like any other
		// value. The key joins account id and input, so each account and input pair is looked up
		// once per thread.
		Map<String, String> threadCacheMap = ThreadCache.get(key,
				() -> {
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
		// Empty input and "bos" are returned as they are. An unknown number is also returned
		// unchanged, on the assumption that it is already an id.
		if (StringUtils.isEmpty(appIdOrNum) || "bos".equals(appIdOrNum)) {
			// 空值和 bos 原样返回
			return appIdOrNum;
		}
		AppInfo appInfo = AppHelper.getMetaAppInfo(appIdOrNum);

		// A null result happens only for null input.
		return null == appInfo ? appIdOrNum : appInfo.getId();
    }

    /**
     * 判断 是否启用 旧的数据规则模式
     * 
     * @return
     */
    @SdkInternal
    public static boolean hasEnableOldDataRule() {
    	DynamicObject dObj = BusinessDataServiceHelper.loadSingleFromCache(1L,
    			"perm_olddataruleenable");
    	// A missing settings row counts as enabled. Unlike the sibling flags, a failing read is
    	// not caught here.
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
        DynamicObject dObj = BusinessDataServiceHelper
                .loadSingleFromCache(1L, "perm_olddataruleenable");
        if (dObj == null) {
            return true;
        }
        // A missing row means the new model is on, but a failing read logs a warning and means
        // off.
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
		try {
			// A missing row or any read failure both mean the feature is off.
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
		// A type passed in paraMap overrides the default cache type.
		String type4HasEnableOldAdmin = null != paraMap && null != paraMap.get("type4HasEnableOldAdmin")
				? (String) paraMap.get("type4HasEnableOldAdmin")
				: CacheMrg.getType4HasEnableOldAdmin();
		String key = "hasEnableOldAdmin";
		String hasEnableOldAdmin = CacheMrg.getCache(type4HasEnableOldAdmin, key);
		// The flag is cached as the text "true" or "false", so an empty value means not cached
		// yet.
		if (StringUtils.isNotEmpty(hasEnableOldAdmin)) {
			return Boolean.parseBoolean(hasEnableOldAdmin);
		}
		DynamicObject dObj = BusinessDataServiceHelper.loadSingle(1L, "perm_oldadminenable",
                "enable_admin");
        // A missing row counts as enabled, and that default is cached as well.
        if (null == dObj) {
			CacheMrg.putCache(type4HasEnableOldAdmin, key, "true");
			return true;
		}
        boolean enable_admin = dObj.getBoolean("enable_admin");
        logger.debug("bleOldAdmin-->{}", enable_admin);
        CacheMrg.putCache(type4HasEnableOldAdmin, key, enable_admin ? "true" : "false");
		return enable_admin;
	}
    
}
