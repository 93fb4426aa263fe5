/*
 * Reads every industry record from the business-data cache and returns a map from industry id to
 * name.
 */
package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class IndustryHelper {

    public static Map<Long, String> getAllIndustryInfo(){
        Map<Object, DynamicObject> industries = BusinessDataServiceHelper.loadFromCache("bos_devp_industry", "id, name", new QFilter[0]);
        // No filters are passed, so all records are read; if two records carry the same id, the
        // name read later wins.
        Map<Long, String> industryMap = new HashMap<>(industries.size());
        for (Map.Entry<Object, DynamicObject> entry : industries.entrySet()) {
            DynamicObject industry = entry.getValue();
            Long industryId = industry.getLong("id");
            String industryName = industry.getString("name");
            industryMap.put(industryId, industryName);
        }
        return industryMap;
    }
}
