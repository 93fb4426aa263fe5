/*
 * Reads the perm_admindomain entity through QueryServiceHelper and groups its entry rows by
 * business unit id. One method collects each row's app value into a set per unit. The other builds
 * an AdmGrpFunperm per row, combining the row's app, entity and permission item with the id,
 * number and name of a given admin group. Both filter by the given ids only when the set is
 * non-empty, so a null or empty set queries every unit. Each call runs its own query and shares no
 * state.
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
import kd.bos.permission.model.perm.AdmGroup;
import kd.bos.permission.model.perm.admingroup.AdmGrpFunperm;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.annotation.SdkInternal;

/**
 * 业务单元辅助操作类
 *
 */
@SdkInternal
public class AdminDomainHelper {

    //日志记录
    private static final Log logger = LogFactory.getLog(AdminDomainHelper.class);

    /**
     * Returns a map from unit id to the apps in its entry rows. For example, rows (1,"a"), (1,"b")
     * and (1,"a") give {1=[a,b]}, because duplicates collapse in the set.
     */
    public static Map<Long,Set<String>> getDomainIdAppIdSetMap(Set<Long> domainIdSet)
    {
        Map<Long,Set<String>> resultMap = new HashMap<>(8 );
        List<QFilter> qFilterList = new ArrayList<>(10);
        if(null!=domainIdSet && !domainIdSet.isEmpty())
        {
            qFilterList.add(new QFilter("id","in",domainIdSet));
        }
        //业务单元实体
        DataSet ds = QueryServiceHelper.queryDataSet("AdminDomainHelper.getDomainIdAppIdSetMap",
                "perm_admindomain", "id, entryentity.app",
                qFilterList.toArray(new QFilter[qFilterList.size()]),"");
        // The try-with-resources closes the DataSet even if reading a row throws. ds and dataSet
        // refer to the same object.
        try (DataSet dataSet = ds) {
            //<业务单元id, <应用编号>>
            while (ds.hasNext())
            {
                Row row = ds.next();
                // computeIfAbsent creates the set on a unit's first row and reuses it for that
                // unit's later rows.
                resultMap.computeIfAbsent(row.getLong("id"),
                        k->new HashSet<>(8))
                        .add(row.getString("entryentity.app"));
            }
        }
        return resultMap;
    }

    /**
     * 获取管理员认证组下业务单元id和管理员认证组表单中功能权限实体的关系。<br>
     * @return <<业务单元id, <管理员认证组功能权限实体>>>
     */
    public static Map<Long,Set<AdmGrpFunperm>> getDomainIdAdmGrpFunpermSetMap(Set<Long> domainIdSet, AdmGroup curAdmGroup)
    {
        Map<Long,Set<AdmGrpFunperm>> map = new HashMap<>(8);
        // A null admin group is replaced by a new empty AdmGroup so the getters below can be
        // called. Every object then carries whatever those getters return for a fresh instance.
        if(null==curAdmGroup)
        {
            curAdmGroup = new AdmGroup();
        }
        List<QFilter> qFilterList = new ArrayList<>(10);
        if(null!=domainIdSet && !domainIdSet.isEmpty())
        {
            qFilterList.add(new QFilter("id","in",domainIdSet));
        }
        //业务单元实体
        DataSet ds = QueryServiceHelper.queryDataSet("AdminDomainHelper.getDomainIdAdmGrpFunpermSetMap",
                "perm_admindomain",
                "id, entryentity.app_id, entryentity.app.number, entryentity.app.name, "
                + "entryentity.entity_id, entryentity.entity.name, entryentity.permitem_id, entryentity.permitem.number, entryentity.permitem.name",
                qFilterList.toArray(new QFilter[qFilterList.size()]),"");
        try (DataSet dataSet = ds) {
            AdmGrpFunperm one = null;
            while (ds.hasNext())
            {
            	Row row = ds.next();
            	
            	 // These three values are the same for every row. Only the unit, app, entity and
            	 // permission item come from the row itself.
            	 Long adminGroupId = curAdmGroup.getId();
            	 String adminGroupNum = curAdmGroup.getNumber();
            	 String adminGroupName = curAdmGroup.getName();
            	 String app_id = row.getString("entryentity.app_id");
            	 String entitynum_id =  row.getString("entryentity.entity_id");
            	 String permitem_id =  row.getString("entryentity.permitem_id");
            	 
            	 one = new AdmGrpFunperm(row.getLong("id"),
            			 adminGroupId,
            			 adminGroupNum,
            			 adminGroupName,
            			 app_id,
            			 row.getString("entryentity.app.number"),
            			 row.getString("entryentity.app.name"),
            			 entitynum_id,
            			 row.getString("entryentity.entity.name"),
            			 permitem_id,
            			 row.getString("entryentity.permitem.number"),
            			 row.getString("entryentity.permitem.name"));

                // The objects go into a HashSet per unit. Whether two rows with equal values merge
                // into one entry depends on how AdmGrpFunperm defines equals and hashCode.
                map.computeIfAbsent(row.getLong("id"),
                        k->new HashSet<>(8))
                        .add(one);
            }
        }
        return map;
    }

}
