/*
 * Looks up business clouds and their apps in the metadata store, either through the cached entity
 * loader or through direct SQL on the meta route. The SQL queries take a cloud's name from the row
 * for the current request language and use the zh_CN row when that row is missing, empty or a
 * single space. The methods don't depend on each other and share only the logger. Those that read
 * the request language need a current RequestContext.
 */
package kd.bos.permission.cache.helper;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.model.permbase.App;
import kd.bos.permission.cache.model.permbase.Cloud;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class CloudHelper {
	
	private static Log logger = LogFactory.getLog(CloudHelper.class);

	/**
	 * 根据过滤条件获取云ID与名称Map
	 * @param qFilterArr
	 * @return
	 * key:id
	 * value:name
	 */
	public static Map<String, String> getCloudIdNameMap(QFilter[] qFilterArr){
		Map<String, String> idAndNames = new HashMap<>(10);
		// Any exception during loading is only logged as a warning, and the map built so far
		// (possibly empty) is returned, so callers can't tell a failure from an empty result.
		try {
			Map<Object, DynamicObject> entityNames = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizcloud", "id,name",
					qFilterArr);
			if(entityNames == null){
				return idAndNames;
			}
			for (Map.Entry<Object, DynamicObject> dyn : entityNames.entrySet()) {
	        	// Keys are turned into strings with String.valueOf, and entries whose object is
	        	// null are skipped rather than stored with a null name.
	        	String id = String.valueOf(dyn.getKey());
	        	DynamicObject value = dyn.getValue();
	        	if(null != value){
		        	String name = value.getString("name");
		        	idAndNames.put(id, name);
	        	}
	        }
		} catch (Exception e) {
			logger.warn(e);
		}
		return idAndNames;
	}
	/**
	 * 获取所有的云ID与名称Map
	 * @return
	 */
	public static Map<String, String> getAllCloudIdNameMap(){
		// A null filter array puts no condition on the load, so every cloud comes back.
		return getCloudIdNameMap(null);
	}
	
	/**
	 * 获取所有的云ID与编码数据
	 * @return
	 * key: id
	 * value: number
	 */
	public static Map<String, String> getCloudIdAndNum(){
		Map<String, String> result = new HashMap<>(10);
		// Unlike getCloudIdNameMap, this has no null check or exception handling, so a loading
		// failure reaches the caller.
		Map<Object, DynamicObject> entityNames = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizcloud", "id,number",
				null);
		for(DynamicObject dObj: entityNames.values()){
			result.put(dObj.getString("id"), dObj.getString("number"));
		}
		return result;
	}
	
	/**
	 * 根据云ID数据，获取部分云编码数据
	 * @param cloudIdSet
	 * @return
	 * key: id
	 * value: number
	 */
	public static Map<String, String> getCloudIdAndNumMap(Set<String> cloudIdSet){
		// A null or empty set returns an empty map at once instead of building an "in" filter with
		// no values.
		if(null == cloudIdSet || cloudIdSet.isEmpty()){
			return new HashMap<>(1);
		}
		Map<String, String> result = new HashMap<>(10);
		QFilter idQf = new QFilter("id", "in", cloudIdSet);
		Map<Object, DynamicObject> entityNames = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizcloud", "id,number",
				new QFilter[]{idQf});
		for(DynamicObject dObj: entityNames.values()){
			result.put(dObj.getString("id"), dObj.getString("number"));
		}
		return result;
	}
	/**
	 * 获取所有的云DataSet
	 * @return
	 * DataSet{
	 *   cloudId, 云ID
	 *   cloudNum, 云编码
	 *   cseq, 序号
	 *   cloudName 云名称
	 * }
	 */
	public static DataSet getCloudDataSet(){
		return getCloudDataSet(true);
	}
	/**
	 * 获取所有或部分云DataSet
	 * @param includeSys 是否包含系统云:系统云的ID:83bfebc800000bac
	 * @return
	 */
	public static DataSet getCloudDataSet(boolean includeSys){
		StringBuilder sb = new StringBuilder();
		sb.append("select a.fid cloudId, a.fnumber cloudNum, a.fseq cseq, ");
		// If the request language is en_US and that cloud has no en_US name row, aL.fname is null
		// and the zh_CN name from aL2 is used.
		sb.append("case when aL.fname is null or aL.fname = '' or aL.fname = ' ' "); 
		sb.append("then aL2.fname ");
		sb.append("else aL.fname ");
		sb.append("end cloudName ");
		sb.append("from t_meta_bizcloud a ");
		sb.append("left join t_meta_bizcloud_l aL on (a.fid = aL.fid and aL.flocaleid  = ?) ");
		sb.append("left join t_meta_bizcloud_l aL2 on (a.fid = aL2.fid and aL2.flocaleid  = 'zh_CN') ");
		if(!includeSys) {
		    sb.append("where a.fid not in('83bfebc800000bac') ");
		}
		// The single parameter binds aL.flocaleid to the request language, and the returned
		// DataSet is handed to the caller unclosed.
		return DB.queryDataSet(CloudHelper.class.getName(), DBRoute.meta, sb.toString(), new Object[]{RequestContext.get().getLang().name()});
	}
	
	/**
	 * 获取同一云下应用id集合的Map<cloudId, Set<应用>> ， cloudId为key，appIdSet 为 value
	 * @param qFilters
	 * @return
	 */
	public static Map<String, Set<App>> getCloudAppIdSetMap(QFilter[] qFilters){
        Map<Object, DynamicObject> appInfoMap = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp", "id, number, name, bizcloud", qFilters);
        if (CollectionUtils.isEmpty(appInfoMap)) {
            return new HashMap<>(1);
        }
        Map<String, Set<App>> map = new HashMap<>(appInfoMap.size());
        App app = null;
        for (Map.Entry<Object, DynamicObject> m : appInfoMap.entrySet()) {
            // The cast expects String keys and would throw ClassCastException for any other key
            // type.
            String appId = (String)m.getKey();
            DynamicObject appObject = m.getValue();
            String appNumber = appObject.getString("number");
            String appName = appObject.getString("name");
            // Cloud fields are read through the bizcloud reference of the app. An app without a
            // cloud gives a null cloudId, which HashMap accepts as a key.
            String cloudId = appObject.getString("bizcloud.id");
            String cloudNumber = appObject.getString("bizcloud.number");
            String cloudName = appObject.getString("bizcloud.name");

            app = new App();
            app.setCloudId(cloudId);
            app.setCloudNumber(cloudNumber);
            app.setCloudName(cloudName);
            app.setAppId(appId);
            app.setAppNumber(appNumber);
            app.setAppName(appName);

            // Apps are grouped under their cloud id, and the set for each cloud is created on
            // first use.
            map.computeIfAbsent(cloudId, v -> new HashSet<>()).add(app);
        }
        return map;
    }
	/**
	 * 获取应用所属的，云对象Map
	 * @param appIdSet
	 * @return
	 */
	public static Map<String, Cloud> getCloudMap(Set<String> appIdSet){
		String langStr = RequestContext.get().getLang().name();
		// For zh_CN the primary join already reads the zh_CN row, so the fallback join and CASE
		// are left out.
		boolean isChineseLang = "zh_CN".equals(langStr);
		StringBuilder sb = new StringBuilder();
		sb.append("select a.fid appid, b.fid, b.fnumber, b.fseq, ");
		if(isChineseLang) {
		    sb.append (" c.fname cloudname ");
		}else {
		    sb.append("case when c.fname is null or c.fname='' or c.fname=' ' ");
	        sb.append("then c2.fname ");
	        sb.append("else c.fname ");
	        sb.append("end cloudname ");
		}
        
		sb.append(" from t_meta_bizapp a ");
		sb.append(" inner join t_meta_bizcloud b on (a.fbizcloudid = b.fid) ");
		sb.append(" left join t_meta_bizcloud_l c on (c.fid = b.fid and c.flocaleid = ?) ");
		if(!isChineseLang) {
		    sb.append(" left join t_meta_bizcloud_l c2 on (c2.fid = b.fid and c2.flocaleid = 'zh_CN') ");
		}
		// "where 1=1" lets the optional filter below start with "and" without checking whether a
		// WHERE clause exists.
		sb.append(" where 1=1 ");
		if(!CollectionUtils.isEmpty(appIdSet)){
			// 单引号转义，防止应用ID拼接进SQL时被注入
			String appIdSetStr = appIdSet.stream()
					.map(appId -> String.valueOf(appId).replace("'", "''"))
					.collect(Collectors.joining("','"));
			// For ids {"x","y"} the joined string is x','y, which gives in('x','y'). With a null
			// or empty set there is no filter, and every app is returned.
			sb.append(" and a.fid in('").append(appIdSetStr).append("')");
		}
		return DB.query(DBRoute.meta, sb.toString(), new Object[]{langStr }, new ResultSetHandler<Map<String, Cloud>>(){

			@Override
			public Map<String, Cloud> handle(ResultSet rs) throws Exception {
				Map<String, Cloud> resultMap = new HashMap<>(8);
				Cloud cloud = null;
				// Each row is keyed by app id, so if an app id repeats, the last row read is kept.
				while(rs.next()){
					String appid = rs.getString("appid");
					String fid = rs.getString("fid");
					String fnumber = rs.getString("fnumber");
					// Following JDBC, getInt returns 0 when fseq is SQL NULL.
					int fseq = rs.getInt("fseq");
					String fname = rs.getString("cloudname");
					cloud = new Cloud();
					cloud.setCloudId(fid);
					cloud.setCloudNumber(fnumber);
					cloud.setCloudSeq(fseq);
					cloud.setCloudName(fname);
					resultMap.put(appid, cloud);
				}
				return resultMap;
			}
		});
	}
}
