/*
 * Looks up business role groups by number and returns them grouped under their number as
 * BusiRoleGroup objects that hold id, number and name.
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
import kd.bos.permission.model.perm.busirole.BusiRoleGroup;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.annotation.SdkInternal;

/**
 * @description: 业务角色组查询帮助
 */
@SdkInternal
public class BusiRoleGroupHelper {
    private static Log log = LogFactory.getLog(BusiRoleGroupHelper.class);

    /**
     * @description: 获取业务角色组map，key：number
     */
    public static Map<String, Set<BusiRoleGroup>> getNumberGroupMap(Set<String> numberSet) {
        Map<String, Set<BusiRoleGroup>> map = new HashMap<>(8);

        List<QFilter> qFilterList = new ArrayList<>(10);
        // A null or empty number set adds no filter, so every role group is read.
        if (null != numberSet && !numberSet.isEmpty()){
            qFilterList.add(new QFilter("number", "in", numberSet));
        }
        try (DataSet ds = QueryServiceHelper.queryDataSet(BusiRoleGroupHelper.class.getSimpleName() + ".getNumberGroupMap",
                "perm_busirolegroup",
                "id, number, name",
                qFilterList.toArray(new QFilter[qFilterList.size()]), "")) {
            BusiRoleGroup one = null;
            while (ds.hasNext()) {
                Row row = ds.next();
                one = new BusiRoleGroup();
                // The id is read as a string here because BusiRoleGroup stores it through a String
                // setter.
                String id = row.getString("id");
                String number = row.getString("number");
                String name = row.getString("name");
                one.setId(id);
                one.setNumber(number);
                one.setName(name);
                // Groups that share a number share one set under that key, and each row becomes a
                // new object.
                map.computeIfAbsent(number, k -> new HashSet<>()).add(one);
            }
        }
        return map;
    }
}
