package kd.bos.permission.cache.helper;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.perm.PermLevelHash;
import kd.sdk.annotation.SdkInternal;

/**
 * Merges role information from the user side and the user-group side into one result map, shaped
 * by the requested query type.
 */
@SdkInternal
public class PermRoleHelper {

    /**
     * 获取用户、用户组角色信息
     * @param param queryType 查询内容类型 getRoleIdSet获取角色ID，getDimIncludeSubInfo获取维度下含子
     * 信息，getUserIdSet获取用户ID，getPermItemIdSet获取权限项ID，getRoleDimIncludeSubMap获取角色维度含子信息，
     * getPermLevelHash获取权限级别哈希
     * @param param type 查询用户、用户组、用户&用户组 1为用户，2为用户组，为空时为用户&用户组
     * @return 用户、用户组角色信息
     */
    public static Map<String, Object> getCommRoleInfoMap(Map<String, Object> param) {
        // Only the keys for the requested queryType are ever put here. A null or unrecognised
        // queryType returns an empty map, but the user and group lookups still run.
        Map<String, Object> resultMap = new HashMap<>(8);

        Set<String> roleIdSet = null;

        Set<Long> allDimIdSet = null;
        Set<Long> includesubDimIdSet = null;
        Map<Long, Boolean> dimIdIncludesubMap = null;
        Map<Long, String> dimIdIncludesubStrMap = null;

        Set<Long> userIdSet = null;
        Map<String, Set<Long>> roleUserIdSetMap = null;

        Set<String> permItemIdSet = null;

        Map<String, Map<Long, Boolean>> roleDimIncludeSubMap = new HashMap<>(1);

        PermLevelHash permLevelHash = null;

        // The local variables below point at the containers stored in resultMap, so filling them
        // later fills the returned map directly. The merge branches further down rely on the
        // matching branch here having created their containers, so both if-chains must use the
        // same query-type strings.
        String queryType = (String) param.get("queryType");
        if ("getRoleIdSet".equals(queryType)) {
            resultMap.put("roleIdSet", new HashSet<>(8));
            roleIdSet = (Set<String>) resultMap.get("roleIdSet");
        }
        else if ("getDimIncludeSubInfo".equals(queryType)) {
            resultMap.put("allDimIdSet", new HashSet<>(8));
            resultMap.put("includesubDimIdSet", new HashSet<>(8));
            resultMap.put("dimIdIncludesubMap", new HashMap<>(8));
            resultMap.put("dimIdIncludesubStrMap", new HashMap<>(8));
            allDimIdSet = (Set<Long>) resultMap.get("allDimIdSet");
            includesubDimIdSet = (Set<Long>) resultMap.get("includesubDimIdSet");
            dimIdIncludesubMap = (Map<Long, Boolean>) resultMap.get("dimIdIncludesubMap");
            dimIdIncludesubStrMap = (Map<Long, String>) resultMap.get("dimIdIncludesubStrMap");
        }
        else if ("getUserIdSet".equals(queryType)) {
            resultMap.put("userIdSet", new HashSet<>(8));
            userIdSet = (Set<Long>) resultMap.get("userIdSet");

            resultMap.put("roleUserIdSetMap", new HashMap<>(8));
            roleUserIdSetMap = (Map<String, Set<Long>>) resultMap.get("roleUserIdSetMap");
        }
        else if ("getPermItemIdSet".equals(queryType)) {
            resultMap.put("permItemIdSet", new HashSet<>(8));
            permItemIdSet = (Set<String>) resultMap.get("permItemIdSet");
        }
        else if ("getRoleDimIncludeSubMap".equals(queryType)) {
            resultMap.put("roleDimIncludeSubMap", new HashMap<>(8));
            roleDimIncludeSubMap = (Map<String, Map<Long, Boolean>>) resultMap.get("roleDimIncludeSubMap");
        }
        else if ("getPermLevelHash".equals(queryType)) {
            permLevelHash = new PermLevelHash();
        }

        // This is written into the caller's param map before the lookups run, so both lookups
        // receive the same flag. The caller also sees the added key afterwards.
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        param.put("enableValidateTime", enableValidateTime);

        Map<String, Object> userCommRoleInfoMap = new HashMap<>(8);
        Map<String, Object> usrGrpCommRoleInfoMap = new HashMap<>(8);

        //获取用户、用户组权限数据
        Object type = param.get("type");
        // A null type queries both sides, 1 queries users only, and 2 queries groups only. Any
        // other value queries neither side, so every merged result stays empty. The comparison is
        // with an Integer, so a Long 1 or a String "1" matches neither branch.
        if (null == type) {
            userCommRoleInfoMap = getUserCommRoleInfoMap(param);
            usrGrpCommRoleInfoMap = getUsrGrpCommRoleInfoMap(param);
        }
        else if (Objects.equals(Integer.valueOf(1), type)) {
            userCommRoleInfoMap = getUserCommRoleInfoMap(param);
        }
        else if (Objects.equals(Integer.valueOf(2), type)) {
            usrGrpCommRoleInfoMap = getUsrGrpCommRoleInfoMap(param);
        }

        if ("getRoleIdSet".equals(queryType)) {
            // A side that was not queried, or returned no entry for this key, is treated as an
            // empty set, so the merge needs no null checks.
            Set<String> userRoleIdSet = (null == userCommRoleInfoMap.get("roleIdSet")) ? new HashSet<>(1) : (Set<String>) userCommRoleInfoMap.get("roleIdSet");
            Set<String> usrgrpRoleIdSet = (null == usrGrpCommRoleInfoMap.get("roleIdSet")) ? new HashSet<>(1) : (Set<String>) usrGrpCommRoleInfoMap.get("roleIdSet");

            roleIdSet.addAll(userRoleIdSet);
            roleIdSet.addAll(usrgrpRoleIdSet);
        }
        else if ("getDimIncludeSubInfo".equals(queryType)) {
            Set<Long> userAllDimIdSet = (null == userCommRoleInfoMap.get("allDimIdSet")) ? new HashSet<>(1) : (Set<Long>) userCommRoleInfoMap.get("allDimIdSet");
            Set<Long> userIncludesubDimIdSet = (null == userCommRoleInfoMap.get("includesubDimIdSet")) ? new HashSet<>(1) : (Set<Long>) userCommRoleInfoMap.get("includesubDimIdSet");
            Map<Long, Boolean> userDimIdIncludesubMap = (null == userCommRoleInfoMap.get("dimIdIncludesubMap")) ? new HashMap<>(1) : (Map<Long, Boolean>) userCommRoleInfoMap.get("dimIdIncludesubMap");

            Set<Long> usrgrpAllDimIdSet = (null == usrGrpCommRoleInfoMap.get("allDimIdSet")) ? new HashSet<>(1) : (Set<Long>) usrGrpCommRoleInfoMap.get("allDimIdSet");
            Set<Long> usrgrpIncludesubDimIdSet = (null == usrGrpCommRoleInfoMap.get("includesubDimIdSet")) ? new HashSet<>(1) : (Set<Long>) usrGrpCommRoleInfoMap.get("includesubDimIdSet");
            Map<Long, Boolean> usrgrpDimIdIncludesubMap = (null == usrGrpCommRoleInfoMap.get("dimIdIncludesubMap")) ? new HashMap<>(1) : (Map<Long, Boolean>) usrGrpCommRoleInfoMap.get("dimIdIncludesubMap");

            allDimIdSet.addAll(userAllDimIdSet);
            allDimIdSet.addAll(usrgrpAllDimIdSet);

            includesubDimIdSet.addAll(userIncludesubDimIdSet);
            includesubDimIdSet.addAll(usrgrpIncludesubDimIdSet);

            // For each dimension, include-sub true always wins. A dimension already marked true is
            // skipped, while false is written only when the dimension is absent or already false.
            // For example, user 5=false and group 5=true give 5=true/"1". User 5=true and group
            // 5=false also give true.
            for (Map.Entry<Long, Boolean> dimIdIncludesub : userDimIdIncludesubMap.entrySet()) {
                Long dimId = dimIdIncludesub.getKey();
                Boolean includeSub = dimIdIncludesub.getValue();
                if (null != dimIdIncludesubMap.get(dimId) && Boolean.TRUE.equals(dimIdIncludesubMap.get(dimId))) {
                    continue;
                }
                dimIdIncludesubMap.put(dimId, includeSub);
                // The string map mirrors the boolean flag as "1" or "0" and is kept in step with
                // dimIdIncludesubMap on every write.
                dimIdIncludesubStrMap.put(dimId, includeSub ? "1" : "0");
            }
            for (Map.Entry<Long, Boolean> dimIdIncludesub : usrgrpDimIdIncludesubMap.entrySet()) {
                Long dimId = dimIdIncludesub.getKey();
                Boolean includeSub = dimIdIncludesub.getValue();
                if (null != dimIdIncludesubMap.get(dimId) && Boolean.TRUE.equals(dimIdIncludesubMap.get(dimId))) {
                    continue;
                }
                dimIdIncludesubMap.put(dimId, includeSub);
                dimIdIncludesubStrMap.put(dimId, includeSub ? "1" : "0");
            }
        }
        else if ("getUserIdSet".equals(queryType)) {
            Set<Long> userUserIdSet = (null == userCommRoleInfoMap.get("userIdSet")) ? new HashSet<>(1) : (Set<Long>) userCommRoleInfoMap.get("userIdSet");
            Set<Long> usrgrpUserIdSet = (null == usrGrpCommRoleInfoMap.get("userIdSet")) ? new HashSet<>(1) : (Set<Long>) usrGrpCommRoleInfoMap.get("userIdSet");

            userIdSet.addAll(userUserIdSet);
            userIdSet.addAll(usrgrpUserIdSet);

            Map<String, Set<Long>> userRoleUserIdSetMap = (null == userCommRoleInfoMap.get("roleUserIdSetMap")) ? new HashMap<>(1) : (Map<String, Set<Long>>) userCommRoleInfoMap.get("roleUserIdSetMap");
            Map<String, Set<Long>> usrgrpRoleUserIdSetMap = (null == usrGrpCommRoleInfoMap.get("roleUserIdSetMap")) ? new HashMap<>(1) : (Map<String, Set<Long>>) usrGrpCommRoleInfoMap.get("roleUserIdSetMap");

            // Role ids present on both sides get the union of their user ids. The per-role sets
            // are new sets, so the sub-query results are not modified.
            for (Map.Entry<String, Set<Long>> one : userRoleUserIdSetMap.entrySet()) {
                Set<Long> roleUserIdSet = roleUserIdSetMap.computeIfAbsent(one.getKey(), k -> new HashSet<>(8));
                roleUserIdSet.addAll(one.getValue());
            }

            for (Map.Entry<String, Set<Long>> one : usrgrpRoleUserIdSetMap.entrySet()) {
                Set<Long> roleUserIdSet = roleUserIdSetMap.computeIfAbsent(one.getKey(), k -> new HashSet<>(8));
                roleUserIdSet.addAll(one.getValue());
            }
        }
        else if ("getPermItemIdSet".equals(queryType)) {
            Set<String> userPermItemIdSet = (null == userCommRoleInfoMap.get("permItemIdSet")) ? new HashSet<>(1) : (Set<String>) userCommRoleInfoMap.get("permItemIdSet");
            Set<String> usrgrpPermItemIdSet = (null == usrGrpCommRoleInfoMap.get("permItemIdSet")) ? new HashSet<>(1) : (Set<String>) usrGrpCommRoleInfoMap.get("permItemIdSet");

            permItemIdSet.addAll(userPermItemIdSet);
            permItemIdSet.addAll(usrgrpPermItemIdSet);
        }
        else if ("getRoleDimIncludeSubMap".equals(queryType)) {
            Map<String, Map<Long, Boolean>> userRoleDimIncludeSubMap = (null == userCommRoleInfoMap.get("roleDimIncludeSubMap")) ? new HashMap<>(1) : (Map<String, Map<Long, Boolean>>) userCommRoleInfoMap.get("roleDimIncludeSubMap");
            Map<String, Map<Long, Boolean>> usrgrpRoleDimIncludeSubMap = (null == usrGrpCommRoleInfoMap.get("roleDimIncludeSubMap")) ? new HashMap<>(1) : (Map<String, Map<Long, Boolean>>) usrGrpCommRoleInfoMap.get("roleDimIncludeSubMap");

            // roleDimIncludeSubMap is reassigned above, so the lambdas below need this effectively
            // final copy.
            Map<String, Map<Long, Boolean>> finalRoleDimIncludeSubMap = roleDimIncludeSubMap;
            for (Map.Entry<String, Map<Long, Boolean>> dimIdIncludesub : userRoleDimIncludeSubMap.entrySet()) {
                String roleId = dimIdIncludesub.getKey();
                Map<Long, Boolean> dimIncludeSubMap = dimIdIncludesub.getValue();
                // This uses the same true-wins rule as the dimension merge, applied per role. put
                // lets true overwrite an earlier false, and putIfAbsent keeps an earlier true from
                // being downgraded. A role gets an entry only if it has at least one dimension.
                dimIncludeSubMap.forEach((k, v) -> {
                    if (v) {
                        finalRoleDimIncludeSubMap.computeIfAbsent(roleId, id -> new HashMap<>())
                            .put(k, v);
                    }
                    else {
                        finalRoleDimIncludeSubMap.computeIfAbsent(roleId, id -> new HashMap<>())
                            .putIfAbsent(k, v);
                    }
                });
            }
            for (Map.Entry<String, Map<Long, Boolean>> dimIdIncludesub : usrgrpRoleDimIncludeSubMap.entrySet()) {
                String roleId = dimIdIncludesub.getKey();
                Map<Long, Boolean> dimIncludeSubMap = dimIdIncludesub.getValue();
                dimIncludeSubMap.forEach((k, v) -> {
                    if (v) {
                        finalRoleDimIncludeSubMap.computeIfAbsent(roleId, id -> new HashMap<>())
                            .put(k, v);
                    }
                    else {
                        finalRoleDimIncludeSubMap.computeIfAbsent(roleId, id -> new HashMap<>())
                            .putIfAbsent(k, v);
                    }
                });
            }
        }
        else if ("getPermLevelHash".equals(queryType)) {
            // A missing hash from either side counts as an empty PermLevelHash with no
            // include-sub.
            PermLevelHash userRolePermLevelHash = (null == userCommRoleInfoMap.get("permLevelHash")) ? new PermLevelHash() : (PermLevelHash) userCommRoleInfoMap.get("permLevelHash");
            boolean userRoleHasIncludeSub = userRolePermLevelHash.isHasIncludeSub();
            Map<String, Set<String>> userRoleFuncDimMap = userRolePermLevelHash.getFuncDimMap();

            PermLevelHash usrgrpRolePermLevelHash = (null == usrGrpCommRoleInfoMap.get("permLevelHash")) ? new PermLevelHash() : (PermLevelHash) usrGrpCommRoleInfoMap.get("permLevelHash");
            boolean usrgrpRoleHasIncludeSub = usrgrpRolePermLevelHash.isHasIncludeSub();
            Map<String, Set<String>> usrgrpRoleFuncDimMap = usrgrpRolePermLevelHash.getFuncDimMap();

            // Function keys from both sides are combined, and their dimension sets are unioned
            // into new sets. For example, {f1:[a]} merged with {f1:[b], f2:[c]} gives {f1:[a,b],
            // f2:[c]}.
            Map<String, Set<String>> finalIncludeSubMap = new HashMap<>(8);

            if (null != userRoleFuncDimMap && !userRoleFuncDimMap.isEmpty()) {
                for (Map.Entry<String, Set<String>> userRoleFuncDim : userRoleFuncDimMap.entrySet()) {
                    String key = userRoleFuncDim.getKey();
                    Set<String> value = userRoleFuncDim.getValue();
                    finalIncludeSubMap.computeIfAbsent(key, k -> new HashSet<>(8))
                            .addAll(value);
                }
            }
            if (null != usrgrpRoleFuncDimMap && !usrgrpRoleFuncDimMap.isEmpty()) {
                for (Map.Entry<String, Set<String>> usrgrpRoleFuncDim : usrgrpRoleFuncDimMap.entrySet()) {
                    String key = usrgrpRoleFuncDim.getKey();
                    Set<String> value = usrgrpRoleFuncDim.getValue();
                    finalIncludeSubMap.computeIfAbsent(key, k -> new HashSet<>(8))
                            .addAll(value);
                }
            }

            // permLevelHash is created only in the matching branch of the first if-chain.
            // hasIncludeSub is true if either side has it.
            if (permLevelHash != null) {
                permLevelHash.setHasIncludeSub(userRoleHasIncludeSub || usrgrpRoleHasIncludeSub);
                permLevelHash.setFuncDimMap(finalIncludeSubMap);
            }

            // Unlike the other query types, this key is added only after merging, so it is the
            // only entry in the result.
            resultMap.put("permLevelHash", permLevelHash);
        }

        return resultMap;
    }

}
