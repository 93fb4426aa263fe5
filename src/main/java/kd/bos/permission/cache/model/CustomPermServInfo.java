/*
 * Describes a custom permission service set up for an app or for a scenario: which factory,
 * service and method to call, which app hosts it, and whether it skips the platform default or
 * joins it by AND. The two static lookups resolve such a record for an app id or a scenario id
 * through CacheMrg under the custom-permission type key, and query the database on a miss. Each
 * cache value is either the record as JSON or the marker PERM_DATA_LOADED, meaning a lookup
 * already found nothing; the app lookup adds a ThreadCache entry in front.
 */
package kd.bos.permission.cache.model;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * 
 * @desc 自定义权限服务实体
 */

@SdkInternal
public class CustomPermServInfo {


    /**
     * 会替代实现的型名
     */
    private String servAppNum = "";

    private String serviceFactory = "";

    private String serviceName = "";

    private String methodName = "";

    /**
     * 是否跳过平台的默认实现
     */
    private boolean skipPlatformImp = false;

    /**
     * AND 关系
     */
    private boolean and = false;

    private String appId = "";

    private String appNum = "";

    /**
     * 0 stands for no scenario: the scenario lookup returns null for null or 0, and the app lookup
     * never sets this field, so its records keep 0.
     */
    private Long scenarioid = 0l;

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public Long getScenarioid() {
        return scenarioid;
    }

    public void setScenarioid(Long scenarioid) {
        this.scenarioid = scenarioid;
    }

    public String getServAppNum() {
        return servAppNum;
    }

    public void setServAppNum(String servAppNum) {
        this.servAppNum = servAppNum;
    }

    private static final Log logger = LogFactory.getLog(CustomPermServInfo.class);

    public CustomPermServInfo() {

    }

    public String getAppNum() {
        return appNum;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getServiceFactory() {
        return serviceFactory;
    }

    public void setServiceFactory(String serviceFactory) {
        this.serviceFactory = serviceFactory;
    }

    public boolean isSkipPlatformImp() {
        return skipPlatformImp;
    }

    public void setSkipPlatformImp(boolean isSkipPlatformImp) {
        this.skipPlatformImp = isSkipPlatformImp;
    }

    public boolean isAnd() {
        return and;
    }

    public void setAnd(boolean isAnd) {
        this.and = isAnd;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * 查询租户权限服务
     * @param appId
     * @return
     */
    public static CustomPermServInfo getCustPermServInfo(String appId, Map<String, Object> customParam) {
        // A null or empty appId returns null before any cache or database is touched.
        if (StringUtils.isEmpty(appId)) {
            return null;
        }
        String customPermServTypeKey = CacheMrg.getCustomPermServ();
        /*
         * 向threadCache中放入这样格式 的appId+region的key比较好控制粒度
         */
        String key = String.format("%s%s", customPermServTypeKey, appId);
        Map<String, CustomPermServInfo> threadCacheMap = ThreadCache.get(key, () -> {
            Map<String, CustomPermServInfo> map = new HashMap<>(8);
            CustomPermServInfo customPermServInfo = getCustomPermServInfo(appId, customPermServTypeKey);
            // A missing record is stored as an empty map rather than null, so the entry still
            // holds a value and the final get returns null.
            if (null == customPermServInfo) {
                return map;
            }
            map.put("custompermservinfo", customPermServInfo);
            return map;
        });
        return threadCacheMap.get("custompermservinfo");
    }

    /**
     * Picks one of three cases from the CacheMrg value: the PERM_DATA_LOADED marker returns null
     * with no query, an empty value loads from the database and writes the outcome back, and any
     * other value is read as JSON. An exception is logged and gives null without writing to the
     * cache, so a later call tries again.
     */
    private static CustomPermServInfo getCustomPermServInfo(String appId, String customPermServTypeKey) {
        Map<Object, DynamicObject> loadFromCache = null;
        String cacheValue = CacheMrg.getCache(customPermServTypeKey, appId);
        if ("PERM_DATA_LOADED".equals(cacheValue)) {
            return null;
        } else if (StringUtils.isEmpty(cacheValue)) {
            try {
                loadFromCache = BusinessDataServiceHelper.loadFromCache("perm_custompermserv",
                        new QFilter[] {new QFilter("app", "=", appId)});
                // With no row for this app, the global default row is tried instead: the one whose
                // fappid is a single space and whose scenario id is 0.
                if (CollectionUtils.isEmpty(loadFromCache)) {
                    // 处理SDK全局,默认插件
                    CustomPermServInfo cpsi =null;
                    cpsi = DB.query(DBRoute.basedata,"select fid,fservfactory,fservname,fisskip,fisand,fappid,fservappnum from t_perm_custpermserv where fappid = ' ' and fscenarioid = 0 " ,new ResultSetHandler<CustomPermServInfo>(){
                        @Override
                        public CustomPermServInfo handle(ResultSet rs) throws Exception{
                            CustomPermServInfo cpsi =null;
                            // Only the first row is read; this record gets no appId or appNum, yet
                            // it is cached under this app's key, so later lookups for the app get
                            // the global default.
                            if(rs.next()) {
                                cpsi= new CustomPermServInfo();
                                cpsi.setServiceFactory(rs.getString("fservfactory"));
                                cpsi.setServiceName(rs.getString("fservname"));
                                cpsi.setSkipPlatformImp(rs.getBoolean("fisskip"));
                                cpsi.setAnd(rs.getBoolean("fisand"));
                                cpsi.setServAppNum(rs.getString("fservappnum"));
                            }
                            return cpsi;
                        }
                    });
                    if (cpsi == null) {
                        // Storing the marker makes later calls for this app return null without a
                        // query for as long as the entry stays in the cache.
                        CacheMrg.putCache(customPermServTypeKey, appId, "PERM_DATA_LOADED");
                        return null;
                    } else {
                        CacheMrg.putCache(customPermServTypeKey, appId, SerializationUtils.toJsonString(cpsi));
                        return cpsi;
                    }
                }

                CustomPermServInfo cpsi = new CustomPermServInfo();

                // Only one record per app is used; with several rows, the one taken is whichever
                // the map yields first.
                DynamicObject dObj = loadFromCache.values().iterator().next();
                cpsi.setServiceFactory(dObj.getString("servfactory"));
                cpsi.setServiceName(dObj.getString("servname"));
                cpsi.setAppId(appId);
                // appNum is filled only when the app reference is loaded; otherwise it keeps its
                // empty default.
                DynamicObject appObj = (DynamicObject) dObj.getDynamicObject("app");
                if (appObj != null) {
                    cpsi.setAppNum(appObj.getString("number"));
                }
                cpsi.setSkipPlatformImp(dObj.getBoolean("isskip"));
                cpsi.setAnd(dObj.getBoolean("isand"));
                cpsi.setServAppNum(dObj.getString("servapp"));
                CacheMrg.putCache(customPermServTypeKey, appId, SerializationUtils.toJsonString(cpsi));
                return cpsi;

            } catch (Exception e) {
                logger.warn(e.getMessage(), e);
                return null;
            }
        }else {
            CustomPermServInfo cpsi = null;
            try {
                // Any cached value that is neither empty nor the marker is parsed as this class's
                // JSON; if parsing fails, null is returned and the value stays in the cache
                // unchanged.
                cpsi = SerializationUtils.fromJsonString(cacheValue, CustomPermServInfo.class);
                return cpsi;
            } catch (Exception e) {
                logger.warn(e.getMessage(), e);
                return null;
            }
        }
    }

    /**
     * 查询租户权限服务
     * 
     * @param pScenarioId
     * @return
     */
    public static CustomPermServInfo getCustPermServInfo(Long pScenarioId) {
        // Uses the same three-state cache as the app lookup, but keyed by the decimal text of the
        // scenario id under the same type key (scenario 42 is stored under "42"), with no
        // ThreadCache entry and no global fallback.
        if (pScenarioId == null || pScenarioId == 0) {
            return null;
        }
        Map<Object, DynamicObject> loadFromCache = null;
        String customPermServTypeKey = CacheMrg.getCustomPermServ();
        String cacheValue = CacheMrg.getCache(customPermServTypeKey, String.valueOf(pScenarioId));
        if ("PERM_DATA_LOADED".equals(cacheValue)) {
            return null;
        } else if (StringUtils.isEmpty(cacheValue)) {
            try {
                CustomPermServInfo cpsi =null;
                // Reads the first matching row and sets only service app, factory, service, method
                // and scenario id, so skipPlatformImp and and stay false and appId stays empty.
                cpsi = DB.query(DBRoute.basedata,"select fid,fservappnum,fservfactory,fservname,fmethodname,fscenarioid from t_perm_custpermserv where fscenarioid = ? " ,new Object[] {pScenarioId},new ResultSetHandler<CustomPermServInfo>(){
                    @Override
                    public CustomPermServInfo handle(ResultSet rs) throws Exception{
                        CustomPermServInfo cpsi=null;
                        if(rs.next()) {
                            cpsi =new CustomPermServInfo();
                            cpsi.setServAppNum(rs.getString("fservappnum"));
                            cpsi.setServiceFactory(rs.getString("fservfactory"));
                            cpsi.setServiceName(rs.getString("fservname"));
                            cpsi.setMethodName(rs.getString("fmethodname"));
                            cpsi.setScenarioid(rs.getLong("fscenarioid"));
                        }
                        return cpsi;
                    }
                });
                if (cpsi == null) {
                    // The marker records that this scenario has no configuration, so later calls
                    // skip the query.
                    CacheMrg.putCache(customPermServTypeKey, String.valueOf(pScenarioId), "PERM_DATA_LOADED");
                    return null;
                } else {
                    CacheMrg.putCache(customPermServTypeKey, String.valueOf(pScenarioId),
                            SerializationUtils.toJsonString(cpsi));
                    return cpsi;
                }


            } catch (Exception e) {
                // A failure is logged and gives null with nothing cached, so the next call queries
                // again.
                logger.warn(e.getMessage(), e);
                return null;
            }
        } else {
            CustomPermServInfo cpsi = null;
            try {
                cpsi = SerializationUtils.fromJsonString(cacheValue, CustomPermServInfo.class);
                return cpsi;
            } catch (Exception e) {
                logger.warn(e.getMessage(), e);
                return null;
            }
        }
    }


}
