package kd.bos.permission.cache.util;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.license.api.ILicenseService;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.OperationHelper;
import kd.bos.product.ProductSettingService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

public class PermCommonUtil {
	private static Log logger = LogFactory.getLog(PermCommonUtil.class);

	/**
	 * 获取校验用户所属应用内实体表
	 */
	@SdkInternal
	public static Set<String> getCheckPermAllUserEntNumSet() {
		Set<String> result = new HashSet<>(8);
		// Any failure is only logged, and an empty set is returned, so callers cannot tell a
		// failed query from an empty table.
		try {
			String sql = "select distinct fentitynum from t_perm_alluserappent";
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
		// The map is filled in place, so an exception partway through the loop returns the entries
		// already grouped rather than an empty map.
		try {
			Map<Object, DynamicObject> allUserAppEntMap = BusinessDataServiceHelper
					.loadFromCache("perm_alluserappent", null);
			// Rows with no app id or no entity id are skipped. A repeated entity under the same
			// app is added again, because the values are lists.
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
		// Only mode types 2 and 4 count as this product mode; every other value returns false.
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
		// Every mode type except 3 supports product settings, including values not otherwise
		// handled here.
		boolean result = modelType != 3;
		return result;
	}

	@Deprecated
	@SdkInternal
	public static void addLog(String opName, String opDescription, String bizObjID, Date operationTime) {
		// The IP comes from the current request's login IP. The deprecated overloads end in the
		// full overload with no bill number, status, button or multi-language texts.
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
		info.setUserID(RequestContext.get().getCurrUserId());// 用户ID
		info.setOrgID(RequestContext.get().getOrgId());// 组织ID
		info.setClientType(RequestContext.get().getClient());// 客户端类型
		// An empty IP falls back to the request's login IP.
		info.setClientIP(StringUtils.isEmpty(ip) ? RequestContext.get().getLoginIP() : ip);// IP地址
		info.setBizObjID(bizObjID);// 业务对象ID
		String appId = "";
		// The app id from appNum wins. If appNum is empty or yields no id, the app is looked up by
		// the form number in bizObjID.
		if (StringUtils.isNotEmpty(appNum)) {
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
		// The operation key is only used when the form's operation map knows it. Otherwise the
		// button key and name are used, and if both are missing no operation name is set.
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
		// A multi-language description needs both the text and its parameters. Without both, only
		// oldOpDescription is recorded.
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
		// An empty entity number returns an empty map without the "id" entry.
		Map<String, String> result = new HashMap<>(16);
		if (StringUtils.isEmpty(entityNum)) {
			return result;
		}
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNum);
		DataEntityPropertyCollection properties = mainEntityType.getProperties();
		// Only fields based on bos_user are kept, at top level and one level into entries. An
		// entry field is keyed "entry.field", e.g. entry "entryentity" with field "creator" gives
		// "entryentity.creator".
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
		// "id" is always added and stands for the bill itself. It overwrites any field already
		// keyed "id".
		result.put("id", ResManager.loadKDString("单据本身", "PermCommonUtil_3",
				"bos-permission-cache", new Object[0]));

		return result;
	}

	@SdkInternal
	public static Set<String> getEntityBaseDataType(List<String> entityNums) {
		Set<String> baseDataTypes = new HashSet<>(16);
		// An empty or null list returns an empty set, and no input numbers are added.
		if (CollectionUtils.isEmpty(entityNums)) {
			return baseDataTypes;
		}
		for (String entityNum : entityNums) {
			MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNum);
			DataEntityPropertyCollection properties = mainEntityType.getProperties();
			for (IDataEntityProperty property : properties) {
				if (property instanceof BasedataProp) {
					BasedataProp prop = (BasedataProp) property;
					String baseEntityId = prop.getBaseEntityId();
					// Each base data field costs one metadata lookup of its base entity. Only
					// entities whose primary key is BIGINT are collected.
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
		// The input entity numbers are always included, whatever their key type.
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
		// Unlike the other lookups, every base data field is kept here, with no check on the base
		// entity or its key type.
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
		// "id" is always added for the bill itself, overwriting any field keyed "id".
		result.put("id", ResManager.loadKDString("单据本身", "PermCommonUtil_3",
				"bos-permission-cache", new Object[0]));

		return result;
	}

	/**
	 * Each element is {field key, display name, base entity id}, in property order, and only for
	 * BIGINT-keyed base entities. No "id" entry is added.
	 */
	@SdkInternal
	public static List<String[]> getEntityBaseDataFieldInfo(String entityNum) {
		List<String[]> result = new ArrayList<>(10);
		if (StringUtils.isEmpty(entityNum)) {
			return result;
		}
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
						// Entry fields use the same "entry.field" key and "entryName.fieldName"
						// label as the map variants.
						String fieldNum = entryNum + "." + entryProperty.getName();
						String fieldName = entryName + "." + entryProperty.getDisplayName().getLocaleValue();
						result.add(new String[] { fieldNum, fieldName, baseEntityId });
					}
				}
			}
		}
		return result;
	}
}
