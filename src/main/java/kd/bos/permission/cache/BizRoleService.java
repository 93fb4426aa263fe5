/*
 * Reads the role-to-users map from PermBusiRoleHelper for a single role key, then sorts the ids
 * through a TreeSet.
 */
package kd.bos.permission.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.permission.cache.helper.PermBusiRoleHelper;
import kd.sdk.annotation.SdkInternal;

/**
 * 业务角色相关查询
 */
@SdkInternal
public class BizRoleService {

    /**
     * 分配了该业务角色的用户ID（直接分配及经用户组分配），按ID升序
     */
    public static List<Long> getUsersByBizRoleID(Long bizRoleId) {
        // A null role returns empty without a lookup.
        if (bizRoleId == null) {
            return new ArrayList<>(1);
        }
        String key = String.valueOf(bizRoleId);
        Set<Long> userIds = PermBusiRoleHelper.getUserIdSetMap(Collections.singleton(key), "id").get(key);
        // A role missing from the map also gives an empty list; the TreeSet sorts the ids and
        // drops repeats.
        return userIds == null ? new ArrayList<>(1) : new ArrayList<>(new TreeSet<>(userIds));
    }
}
