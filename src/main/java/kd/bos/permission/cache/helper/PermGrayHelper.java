/*
 * Reports whether global gray upgrade is on and, only when it is, loads the gray-enabled app list
 * from the metadata service as JSON strings, each parsed into an AppInfo. The find methods resolve
 * an app through AppMetadataCache first and fall back to scanning that list, matching either the
 * app number or the id. Form configs for an app group are loaded separately and do not consult the
 * gray-upgrade flag.
 */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.ControlTypes;
import kd.bos.form.FormConfig;
import kd.bos.instance.AppGroup;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * 权限本地灰度 Helper
 */
public class PermGrayHelper {

	/**
	 * Writes at debug level for the flag and the loaded lists, and at warn level when the metadata
	 * cache lookup throws.
	 */
	private static final Log logger = LogFactory.getLog(PermGrayHelper.class);

	/**
	 * 判断是否全局灰度升级
	 * 
	 * @return 灰度升级标记; true: 灰度升级
	 */
	@SdkInternal
	public static boolean isGrayUpgrade() {
		// loadGrayAppInfoList is gated on this flag, so the single-argument finders work on an
		// empty list when it is false.
		boolean isGrayUpgrade = AppGroup.isGrayUpgrade();
		logger.debug("PermGrayHelper.isGrayUpgrade():" + isGrayUpgrade);
		return isGrayUpgrade;
	}

	/**
	 * 加载 灰度 开启元数据列表
	 * 
	 * @return 开启灰度应用信息列表
	 */
	@SdkInternal
	public static List<AppInfo> loadGrayAppInfoList() {
		boolean grayUpgrade = isGrayUpgrade();
		// With gray upgrade off, the metadata service is not called and an empty list comes back,
		// so the finders that load the list then return null.
		if (!grayUpgrade) {
			return new ArrayList<>(8);
		}

		MetadataService metadataService = ServiceFactory.getService(MetadataService.class);
		@SuppressWarnings("deprecation")
		List<String> appInfoStrList = metadataService.loadGrayAppInfoList();

		List<AppInfo> appInfoList = new ArrayList<>(8);
		// Each element is a JSON string parsed into an AppInfo; the debug log below prints the raw
		// strings, not the parsed objects.
		for (String infoStr : appInfoStrList) {
			AppInfo appInfo = SerializationUtils.fromJsonString(infoStr, AppInfo.class);
			appInfoList.add(appInfo);
		}

		logger.debug("PermGrayHelper.loadGrayAppInfoList():" + appInfoStrList);
		return appInfoList;
	}

	/**
	 * 根据应用编号获取 灰度 开启元数据信息
	 * 
	 * @param appNum 应用编号
	 */
	@SuppressWarnings("unused")
	@SdkInternal
	public static AppInfo findGrayAppInfoByNum(String appNum) {
		if (StringUtils.isEmpty(appNum)) {
			return null;
		}
		// The list is reloaded on every call; a caller that already holds the list can use the
		// two-argument overload instead.
		List<AppInfo> loadGrayAppInfoList = loadGrayAppInfoList();
		AppInfo grayAppInfoFoo = findGrayAppInfoByNum(appNum, loadGrayAppInfoList);
		return grayAppInfoFoo;
	}

	/**
	 * 根据应用编号在灰度信息列表中获取 灰度 开启元数据信息
	 * 
	 * @param appKey 应用编号
	 * @param loadGrayAppInfoList 灰度信息列表
	 */
	@SuppressWarnings("unused")
	@SdkInternal
	public static AppInfo findGrayAppInfoByNum(String appKey, List<AppInfo> loadGrayAppInfoList) {
		if (StringUtils.isEmpty(appKey)) {
			return null;
		}
		if (CollectionUtils.isEmpty(loadGrayAppInfoList)) {
			return null;
		}
		// true makes the fallback scan compare appKey with getAppId.
		AppInfo grayAppInfo = findGrayAppInfo(appKey, loadGrayAppInfoList, true);
		return grayAppInfo;
	}

	@SuppressWarnings("unused")
	public static AppInfo findGrayAppInfoById(String appId) {
		if (StringUtils.isEmpty(appId)) {
			return null;
		}
		List<AppInfo> loadGrayAppInfoList = loadGrayAppInfoList();
		AppInfo grayAppInfoFoo = findGrayAppInfoById(appId, loadGrayAppInfoList);
		return grayAppInfoFoo;
	}

	@SuppressWarnings("unused")
	public static AppInfo findGrayAppInfoById(String appKey, List<AppInfo> loadGrayAppInfoList) {
		if (StringUtils.isEmpty(appKey)) {
			return null;
		}
		if (CollectionUtils.isEmpty(loadGrayAppInfoList)) {
			return null;
		}
		// false makes the fallback scan compare appKey with getId.
		AppInfo grayAppInfo = findGrayAppInfo(appKey, loadGrayAppInfoList, false);
		return grayAppInfo;
	}

	/**
	 * 根据 appKey 获取 灰度 开启元数据信息
	 * 
	 * @param appKey              应用编号或 id
	 * @param loadGrayAppInfoList 灰度信息列表
	 * @param isQueryNum          true: 根据 编号 ;false: 根据 id
	 * @return 灰度 开启元数据信息
	 */
	@SuppressWarnings("deprecation")
	@SdkInternal
	public static AppInfo findGrayAppInfo(String appKey, List<AppInfo> loadGrayAppInfoList, boolean isQueryNum) {
		if (StringUtils.isEmpty(appKey)) {
			return null;
		}
		// An empty list returns null before the metadata cache is consulted, so an app known to
		// the cache is still not found when there is no gray list.
		if (CollectionUtils.isEmpty(loadGrayAppInfoList)) {
			return null;
		}
		// 先从 AppMetadataCache 查找
		AppInfo appInfo = null;
		try {
			// The cache is queried with appKey as given, whatever isQueryNum is, and a hit is
			// returned without checking it against the list; an exception is logged and treated as
			// a miss.
			appInfo = AppMetadataCache.getAppInfo(appKey);
		} catch (Exception e) {
			logger.warn("AppMetadataCache Can't find appKey(" + appKey + "), then try find In PermGrayHelper.loadGrayAppInfoList", e);
		}
		if (appInfo == null) {
			// 找不到时, 在灰度信息列表里找
			for (AppInfo grayAppInfo : loadGrayAppInfoList) {
				if (grayAppInfo == null) {
					continue;
				}
				// Example: with isQueryNum true and appKey "fi", the first non-null entry whose
				// getAppId equals "fi" is returned; with no match, appInfo stays null.
				if (isQueryNum) {
					if (appKey.equals(grayAppInfo.getAppId())) {
						appInfo = grayAppInfo;
						logger.debug("Find In PermGrayHelper.findGrayAppInfo:appKey(" + appKey + ")");
						return appInfo;
					}
				} else {
					if (appKey.equals(grayAppInfo.getId())) {
						appInfo = grayAppInfo;
						logger.debug("Find In PermGrayHelper.findGrayAppInfo:appKey(" + appKey + ")");
						return appInfo;
					}
				}
			}
		} else {
			return appInfo;
		}
		// Reached only when the scan found nothing, so this returns null.
		return appInfo;
	}

	public static List<FormConfig> loadGrayFormConfigList(String appGroup) {
		// A blank group returns an empty list without calling the service.
		if (StringUtils.isEmpty(appGroup)) {
			return new ArrayList<>(8);
		}

		MetadataService metadataService = ServiceFactory.getService(MetadataService.class);
		List<String> formConfigStrList = metadataService.loadGrayFormConfigList(appGroup);
		List<FormConfig> formConfigList = new ArrayList<>(formConfigStrList.size());
		for (String strConfig : formConfigStrList) {
			// Blank strings are skipped so they never reach either parser.
			if (StringUtils.isEmpty(strConfig)) {
				continue;
			}
			FormConfig formConfig;
			try {
				// ControlTypes parses first; on any exception the string is deserialized directly
				// as FormConfig, and a failure there propagates to the caller.
				formConfig = ControlTypes.fromJsonStringToObj(strConfig);
			} catch (Exception e) {
				formConfig = SerializationUtils.fromJsonString(strConfig, FormConfig.class);
			}
			formConfigList.add(formConfig);
		}
		logger.debug("PermGrayHelper.loadGrayFormConfigList(" + appGroup + "):" + formConfigStrList.toString());
		return formConfigList;
	}
}
