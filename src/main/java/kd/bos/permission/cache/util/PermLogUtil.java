/*
 * Helpers for the perm_log records. They get one or a batch of perm_log numbers from the code rule
 * service. They also read the selected columns of an intermediate table for one fperm_logid and
 * return them under caller-chosen names. The reads go to the log database route.
 */
package kd.bos.permission.cache.util;

import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.sdk.annotation.SdkInternal;

public class PermLogUtil {

    /**
     * 获得多个perm_log编码
     */
    public static String[] getPermLogFnumbers(Integer count) {
        // A blank new perm_log object is the data passed to the code rule, and count sets how many
        // numbers are returned in one call.
        return CodeRuleServiceHelper.getBatchNumber("perm_log", BusinessDataServiceHelper.newDynamicObject("perm_log"), null, count);
    }

    /**
     * 获得单个perm_log编码
     */
    public static String getPermLogFnumber() {
        return CodeRuleServiceHelper.getNumber("perm_log", BusinessDataServiceHelper.newDynamicObject("perm_log"), null);
    }

    /**
     * 从中间表中查询数据
     *
     * @param copyObjNameAndselectField copy对象名称字段和查询字段的映射
     * @param id                        查询条件 中间表id
     * @param tableName                 中间表名称
     * @return key: copyObjNameAndselectField keySet ; value: select 查到的值
     */
    @SdkInternal
    public static Map<String, String> selectSingleFromInfo(Map<String, String> copyObjNameAndselectField, Long id,
                                                           String tableName) {
        // A null or empty field map returns null, not an empty map, so callers must check for
        // null.
        Collection<String> fields = null;
        if (copyObjNameAndselectField != null) {
            fields = copyObjNameAndselectField.values();
        }
        if (CollectionUtils.isEmpty(fields)) {
            return null;
        }
        boolean isFirst = true;
        StringBuilder sql = new StringBuilder().append("select ");
        // Example: a map {name=fa, code=fb}, table T and id 12 build "select fa,fb from T where
        // fperm_logid = '12'". The order of the selected columns follows the map's values.
        for (String field : fields) {
            if (isFirst) {
                sql.append(field);
                isFirst = false;
            } else {
                sql.append(',').append(field);
            }
        }
        sql.append(" from ")
                .append(tableName)
                .append(" where fperm_logid = '").append(id).append('\'');
        Map<String, String> results = DB.query(DBRoute.log, sql.toString(), new ResultSetHandler<Map<String, String>>() {
            @Override
            public Map<String, String> handle(ResultSet rs) throws Exception {
                Map<String, String> result = new HashMap<String, String>(8);
                // No matching row gives an empty map. If several rows match, later rows overwrite
                // the values from earlier ones.
                while (rs.next()) {
                    for (Map.Entry<String, String> fieldAndName : copyObjNameAndselectField.entrySet()) {
                        // Each result is keyed by the map's key, and its value is read by the
                        // column name given as that key's value.
                        result.put(fieldAndName.getKey(), rs.getString(fieldAndName.getValue()));
                    }
                }
                return result;
            }
        });
        return results;
    }
}
