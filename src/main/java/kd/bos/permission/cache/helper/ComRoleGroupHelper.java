/*
 * Reads role groups (id, number, name) from perm_rolegroup and groups them by number, optionally
 * limited to a given set of numbers.
 */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.perm.ComRoleGroup;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.annotation.SdkInternal;

/**
 * 角色组辅助类
 */
@SdkInternal
public class ComRoleGroupHelper {
    
    private static Log log = LogFactory.getLog(ComRoleGroupHelper.class);

    /**
     * A null or empty numberSet adds no filter, so every role group is returned.
     */
    public static Map<String, Set<ComRoleGroup>> getNumberGroupMap(Set<String> numberSet) {
        Map<String, Set<ComRoleGroup>> map = new HashMap<>(8);
        List<QFilter> qFilterList = new ArrayList<>(10);
        if(null != numberSet && !numberSet.isEmpty()) {
            qFilterList.add(new QFilter("number", "in", numberSet));
        }
        // try-with-resources closes the DataSet even if reading a row fails. The empty string
        // passes no sort order.
        try (DataSet ds = QueryServiceHelper.queryDataSet("ComRoleGroupHelper.getNumberGroupMap", "perm_rolegroup", "id, number, name", qFilterList.toArray(new QFilter[qFilterList.size()]), "")) {
            ComRoleGroup one = null;
            while (ds.hasNext()) {
                Row row = ds.next();
                one = new ComRoleGroup();
                String id = row.getString("id");
                String number = row.getString("number");
                String name = row.getString("name");
                one.setId(id);
                one.setNumber(number);
                one.setName(name);

                // Groups sharing a number collect in one set, so each key can map to several
                // groups.
                map.computeIfAbsent(number, v ->new HashSet<>()).add(one);
            }
        }
        return map;
    }

}
