/*
 * Checks which of a set of entity numbers exist for a base-data entity, returning a map with true
 * for each number found and false for each one missing. The entity's number field comes from its
 * metadata and is queried with an "in" filter. Any failure is logged and rethrown as
 * KDBizException.
 */
package kd.bos.permission.cache.util;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class PermVerifyUtil {

    private static Log log = LogFactory.getLog(PermVerifyUtil.class);

    public static Map<String, Boolean> getExistMapByNum(String entNum, Set<String> numSet) {

        try {

            // Blank entity names and empty or null number sets return an empty map without
            // touching metadata or the database.
            if (StringUtils.isEmpty(entNum) || null == numSet || numSet.isEmpty()) {
                return new HashMap<>(1);
            }

            MainEntityType met = EntityMetadataCache.getDataEntityType(entNum);
            // The entity must be a base-data type; any other type throws ClassCastException, which
            // the catch block turns into KDBizException.
            BasedataEntityType bdet = (BasedataEntityType) met;
            String numberProperty = bdet.getNumberProperty();

            Map<String, Boolean> map = new HashMap<>(8);
            List<QFilter> qFilters = new ArrayList<>(10);
            if (null != numSet && !numSet.isEmpty()) {
                qFilters.add(new QFilter(numberProperty, "in", numSet));
            }
            // For perm_datarule, only rows flagged isdetail = 1 count as existing, so non-detail
            // rules with a matching number are reported as false.
            if (Objects.equals("perm_datarule", entNum)) {
                qFilters.add(new QFilter("isdetail", "=", "1"));
            }
            DynamicObjectCollection doc =
                QueryServiceHelper.query(entNum, numberProperty, qFilters.toArray(new QFilter[qFilters.size()]));
            if (null != doc && !doc.isEmpty()) {
                for (DynamicObject dym : doc) {
                    map.put(dym.getString(numberProperty), true);
                }
            }

            // Sets.difference is a live view of the numbers not returned by the query. For
            // example, numSet {A,B} with only A found gives {A:true, B:false}.
            Set<String> notExistSet = Sets.difference(numSet, map.keySet());
            if (null == notExistSet || notExistSet.isEmpty()) {
                return map;
            }
            for (String name : notExistSet) {
                map.put(name, false);
            }
            return map;

        } catch (Exception e) {
            log.warn("PermVerifyUtil.getExistMapByNum error.", e);
            // The error code is always "0"; the original message is carried over, and the
            // exception is kept only in the log.
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }

    }

}
