/*
 * Reads menu runtime rows from the metadata database and turns them into lookup maps for
 * permission caching. getAppIdMenuRuntimeListMap groups menu entries under the application id
 * found by joining each menu's application number to the application table.
 * getMenuFormNum2EntNumMap maps the form number of each menu to the number of the entity that form
 * is designed over, and can be narrowed to one application and a set of form numbers.
 * getMenuEntNums builds on that map and keeps only the given entity numbers that some menu of the
 * application opens.
 */
package kd.bos.permission.cache.helper;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * <p>
 * 菜单相关操作类
 * <p>
 *
 */
@SdkInternal
public class MenuHelper {

    private static Log log = LogFactory.getLog(MenuHelper.class);

    /**
     * <p>
     * 功能描述：根据应用Ids（空时查询全部） 获取应用Id获取 菜单数据
     * @param appIdSet
     * @return
     */
    public static  Map<String, List<AppMenuInfo>>  getAppIdMenuRuntimeListMap(Set<String> appIdSet){
        // The ids are handed to SqlUtil.wrapInParam together with this list, and whatever the list
        // holds afterwards is bound as the query parameters, so it must exist before the IN clause
        // is built.
        List<Object> paramList = new ArrayList<>(10);
        StringBuilder sb = new StringBuilder();
        sb.append("select a.fid, a.fseq, a.fappid, a.fformid, a.fparamtype, a.fparams, a.fopentype, a.fparentid, a.fnavivector, a.fshortcuticon, a.fpermission, b.fid appId ");
        sb.append(" from t_meta_menuruntime a ");
        // Menu rows store the application number in fappid; the join turns it into b.fid, the id
        // used both as the filter and as the map key.
        sb.append(" inner join t_meta_bizapp b on a.fappid = b.fnumber ");
        // The always-true condition lets the optional filter below start with " and " whether or
        // not it is added.
        sb.append(" where 1=1 ");
        // A null or empty set adds no filter, so menus of every application are returned.
        if( null != appIdSet && !appIdSet.isEmpty() ){
            String inStr = SqlUtil.wrapInParam(
                    appIdSet.stream().map(x -> x).collect(Collectors.toSet()), paramList
            );
            // If wrapInParam yields an empty string, no filter is appended and the query falls
            // back to all applications.
            if( StringUtils.isNotEmpty(inStr) ){
                sb.append(" and b.fid in (").append(inStr).append(") ");
            }
        }
        return DB.query(DBRoute.meta, sb.toString(), paramList.toArray(new Object[paramList.size()]), new ResultSetHandler<Map<String, List<AppMenuInfo>>>(){

            @Override
            public Map<String, List<AppMenuInfo>> handle(ResultSet rs) throws Exception {
                Map<String, List<AppMenuInfo>> map = new HashMap<>(8);
                AppMenuInfo one = null;
                while(rs.next()){
                    one = new AppMenuInfo();
                    // The map key is the application id from the joined table, while setAppId
                    // below receives the application number, so the two values differ.
                    String appId = rs.getString("appId");
                    one.setId(rs.getString("fid"));
                    one.setSeq(rs.getShort("fseq"));
                    one.setAppId(rs.getString("fappid"));
                    one.setFormId(rs.getString("fformid"));
                    one.setParamType(rs.getString("fparamtype"));
                    one.setParams(rs.getString("fparams"));
                    one.setOpenType(rs.getString("fopentype"));
                    one.setParentId(rs.getString("fparentid"));
                    one.setNaviVector(rs.getString("fnavivector"));
                    one.setShortcutIcon(rs.getString("fshortcuticon"));
                    one.setPermission(rs.getString("fpermission"));
                    // Rows are grouped per application id in the order the database returns them.
                    // With no ORDER BY, the list order is not fixed; for example, three rows for
                    // one application give one key with a list of three entries.
                    map.computeIfAbsent(appId, k -> new ArrayList<>()).add(one);
                }
                return map;
            }
        });
    }
    /**
     * <p>
     * 功能描述：获取菜单数据 实体标识
     * @param menuFormNumSet
     * @return
     */
    public static Map<String, String>  getMenuFormNum2EntNumMap(Set<String> menuFormNumSet){

        // Passing a null application id skips the application filter and leaves only the optional
        // form-number filter.
        return getMenuFormNum2EntNumMap(menuFormNumSet,null);
    }

    /**
     * <p>
     * 功能描述：获取菜单数据 实体标识
     * @param menuFormNumSet
     * @return
     */
    public static Map<String, String>  getMenuFormNum2EntNumMap(Set<String> menuFormNumSet,String pAppId){
        StringBuilder sb = new StringBuilder();
        sb.append("select c.fformid, a.fnumber ");
        sb.append(" from t_meta_entitydesign a ");
        // The join chain goes from entity design to form design on the entity id, then to menu
        // runtime on the form number, so only forms opened by some menu appear.
        sb.append(" inner join t_meta_formdesign b on b.fentityid = a.fid ");
        sb.append(" inner join t_meta_menuruntime c on c.fformid= b.fnumber ");
        // Menus whose form id is a single space, which have no form, are excluded.
        sb.append(" where c.fformid != ' ' ");
        if (StringUtils.isNotEmpty(pAppId)) {
            // The application id is resolved through AppMetadataCache to the application number,
            // because t_meta_menuruntime.fappid holds the number.
            AppInfo appInfo = AppMetadataCache.getAppInfo(pAppId);
            String appNum = appInfo.getAppId();
            if(StringUtils.isNotEmpty(appNum)){
                // The number goes into the SQL text itself, so paramList below carries only the
                // form-number values.
                sb.append(" and c.fappid = '").append(appNum).append("' ");
            }
        }
        List<Object> paramList = new ArrayList<>(10);
        if( null != menuFormNumSet && !menuFormNumSet.isEmpty() ){
            String inStr = SqlUtil.wrapInParam(
                    menuFormNumSet.stream().map(x -> x).collect(Collectors.toSet()), paramList
            );
            if( StringUtils.isNotEmpty(inStr) ){
                sb.append(" and c.fformid in (").append(inStr).append(") ");
            }
        }
        return DB.query(DBRoute.meta, sb.toString(), paramList.toArray(paramList.toArray(new Object[paramList.size()])), new ResultSetHandler<Map<String, String>>() {

            @Override
            public Map<String, String> handle(ResultSet rs) throws Exception {
                Map<String, String> map = new HashMap<>(8);
                while(rs.next()){
                    // Several menus on the same form produce repeated rows; put keeps the last
                    // fnumber read for that fformid.
                    map.put(rs.getString("fformid"), rs.getString("fnumber"));
                }
                return map;
            }
        });
    }

    /**
     * <p>
     * 功能描述： 获取实体对应菜单存在的  实体
     * @param pAppId
     * @param pEntNums
     * @return
     */
    public static Set<String> getMenuEntNums(String pAppId, List<String> pEntNums){

        Set<String> result = new HashSet<>(8);

        // A blank application id or an empty entity list returns an empty set without querying.
        if(StringUtils.isEmpty(pAppId) ||
                pEntNums == null || pEntNums.isEmpty()){

            return result;
        }

        // retainAll works on a copy so the caller's list is left unchanged.
        List<String> tempNewEntNums = new ArrayList<>(pEntNums);

        // A null form set fetches every menu form of the application.
        Map<String, String> formNumAndEntNumMap = getMenuFormNum2EntNumMap(null,pAppId);

        if(formNumAndEntNumMap != null && !formNumAndEntNumMap.isEmpty()){

            // For example, pEntNums [a, b, c] and map values {b, c, d} leave [b, c]. Adding the
            // result to a set also drops any repeated input entries.
            tempNewEntNums.retainAll(formNumAndEntNumMap.values());


            result.addAll(tempNewEntNums);
        }

        return result;
    }

}
