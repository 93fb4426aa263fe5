/*
 * Works out, and caches per user, which dimension objects (mostly organizations) a user may use
 * for one permission item of an entity in an app. A cached entry is a JSON map from dimension type
 * to a serialized HasPermDimObjResult, stored under a key of user, dimension type, org view,
 * filter flag, app, entity and permission item. Because each key starts with the user id,
 * removeCache can clear a user's entries by key prefix. getAllHasPermDimObjs checks the inputs and
 * fills in defaults, reads the cache, and on a miss calls loadIntoCache, which runs
 * loadAllHasPermDimObjs and stores what it returns. Single-business-role mode skips the cache and
 * reads the selected role's tables, and getUserHasPermDimObjs works out a user's dimension scope
 * with no entity or permission item.
 */
package kd.bos.permission.cache;

import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppInfo;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.api.HasPermDimObjResultImpl;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.DirectAuthorizeHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.OrgViewServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class UserHasPermDimObjCache {
   private static final Log log = LogFactory.getLog(UserHasPermDimObjCache.class);

   /**
    * Stores the entry with the default lifetime from CacheMrg.getExpireTime().
    */
   public static void putCache(String key, Map<String, String> hasPermDimObjsMap) {
      putCache(key, hasPermDimObjsMap, CacheMrg.getExpireTime());
   }

   /**
    * Serializes the whole map to one JSON string and stores it under the has-perm-dim-objs cache
    * type, so a reader must parse it back with SerializationUtils.fromJsonString.
    */
   public static void putCache(String key, Map<String, String> hasPermDimObjsMap, Integer expireTime) {
      CacheMrg.putCache(CacheMrg.getHasPermDimObjs(), String.valueOf(key), SerializationUtils.toJsonString(hasPermDimObjsMap), expireTime);
   }

   /**
    * Fixes the org view to "15" and sends the call on to the six-argument overload.
    */
   @Deprecated
   public static Map<String, String> getCache(Long userId, String dimType, String appId, String entityNum, String permItemId) {
      return getCache(userId, dimType, "15", appId, entityNum, permItemId);
   }

   public static Map<String, String> getCache(Long userId, String dimType, String orgView, String appId, String entityNum, String permItemId) {
      // Reads the seven-part key (needFilterOrgView true) that loadIntoCache(6 args) writes.
      return getCache(userId, dimType, orgView, true, appId, entityNum, permItemId);
   }

   /**
    * The key must be built the same way as in loadIntoCache, or every read misses; for example
    * user 100, "bos_org", view "15", true, app "a", entity "e", item "p" gives
    * "100_bos_org_15_true_a_e_p". A missing or empty string, or JSON that parses to null, returns
    * null and the caller then reloads.
    */
   public static Map<String, String> getCache(Long userId, String dimType, String orgView, boolean needFilterOrgView, String appId, String entityNum, String permItemId) {
      String key = String.valueOf(userId) + "_" + dimType + "_" + orgView + "_" + needFilterOrgView + "_" + appId + "_" + entityNum + "_" + permItemId;
      String hasPermMapStr = CacheMrg.getCache(CacheMrg.getHasPermDimObjs(), key);
      if (StringUtils.isNotEmpty(hasPermMapStr)) {
         Map<String, String> hasPermDimObjsMap = (Map)SerializationUtils.fromJsonString(hasPermMapStr, Map.class);
         if (hasPermDimObjsMap != null) {
            return hasPermDimObjsMap;
         }
      }

      return null;
   }

   /**
    * Clears every entry whose key starts with the user id string, across all dimension types,
    * apps, entities and items.
    */
   public static void removeCache(Long userId) {
      CacheMrg.clearCacheByPrekey(CacheMrg.getHasPermDimObjs(), String.valueOf(userId));
   }

   /**
    * Drops this cache type for every user; later reads rebuild entries one by one through
    * loadIntoCache.
    */
   public static void removeAllCache() {
      CacheMrg.clearCache(CacheMrg.getHasPermDimObjs());
   }

   /**
    * A null or empty array does nothing; ids are turned into strings because cache keys are
    * strings.
    */
   public static void removeCache(Long[] arrUserIds) {
      if (arrUserIds != null && arrUserIds.length != 0) {
         String[] strUserId = new String[arrUserIds.length];

         for(int i = 0; i < arrUserIds.length; ++i) {
            strUserId[i] = String.valueOf(arrUserIds[i]);
         }

         String hasPermDimObjsType = CacheMrg.getHasPermDimObjs();
         // small batches are cleared per user, larger ones clear the whole cache type
         if (strUserId.length <= 50) {
            for(int i = 0; i < strUserId.length; ++i) {
               CacheMrg.clearCacheByPrekey(hasPermDimObjsType, strUserId[i]);
            }
         } else {
            // With 51 or more ids the whole type is cleared, so entries of users not in the list
            // are dropped too and are rebuilt on their next lookup.
            CacheMrg.clearCache(hasPermDimObjsType);
         }

      }
   }

   /**
    * Copies the list into an array and uses the array overload, so the same 50-id threshold
    * applies.
    */
   public static void removeCache(List<Long> userIds) {
      Long[] arrUserIds = userIds.toArray(new Long[0]);
      removeCache(arrUserIds);
   }

   /**
    * Defaults needFilterOrgView to true, which matches the key that the six-argument loadIntoCache
    * writes.
    */
   private static Object[] loadAllHasPermDimObjs(Long userId, String dimType, String orgView, String appId, String entityNum, String permItemId) {
      return loadAllHasPermDimObjs(userId, dimType, orgView, true, appId, entityNum, permItemId);
   }

   /**
    * Returns {result, remaining lifetime as Integer or null}, or null when userId is null or
    * entityNum or permItemId is empty; loadIntoCache reads the two slots by position.
    */
   private static Object[] loadAllHasPermDimObjs(Long userId, String dimType, String orgView, boolean needFilterOrgView, String appId, String entityNum, String permItemId) {
      if (userId != null && !StringUtils.isEmpty(entityNum) && !StringUtils.isEmpty(permItemId)) {
         HasPermDimObjResult hasPermDimObjResult = null;
         // Super users, and users for which isAdminUser(userId, "10") holds when the app is in the
         // system cloud, skip the computation and get full permission with a null lifetime.
         if (!SuperUserCache.isSuperUser(userId) && (!PermissionServiceHelper.isAdminUser(userId, "10") || !PermCommonUtil.isInSysCloud(appId))) {
            // The two slots are used separately: [0] is given to the direct-authorization lookup,
            // and [1] is used for the forbidden-grant tables, the business-role services and the
            // "bos_org" checks.
            String[] dimTypeInfo = PermCommonUtil.getSuitableDimType(dimType);
            String dimTypeNum = dimTypeInfo[0];
            String dimEntNum = dimTypeInfo[1];
            String rootOrgIdStr = "";
            boolean existsRootOrgIncludeSub = false;
            boolean disfunperm_existsRootOrgIncludeSub = false;
            // If the view has no root node, rootOrgId stays 0, and every root check below needs a
            // non-zero id, so the whole-view shortcuts stay off.
            OrgTreeParam orgTreeParam = new OrgTreeParam();
            orgTreeParam.setOrgViewNumber(orgView);
            TreeNode treeNode = OrgUnitServiceHelper.getTreeRootNodeById(orgTreeParam);
            if (null != treeNode) {
               rootOrgIdStr = treeNode.getId();
            }

            Long rootOrgId = StringUtils.isEmpty(rootOrgIdStr) ? 0L : Long.parseLong(rootOrgIdStr);
            // These collect forbidden grants: every forbidden id, and the ids whose subordinates
            // are forbidden as well.
            Set<Long> allHasDisPermDimObjIdSet = new HashSet(100);
            Set<Long> includeSubDisDimObjSet = new HashSet(100);
            // Remembers the include-sub flag per forbidden id so that, once an id is stored as
            // TRUE, a later duplicate row with FALSE does not overwrite it.
            Map<Long, Boolean> dimIdIncludesubDisMap = new HashMap(8);
            // Reads the user's own forbidden grants for this exact app, entity, permission item
            // and dimension entity.
            StringBuilder disFunSql = (new StringBuilder()).append("SELECT forgid, fisincludesuborg ").append("from t_perm_disfunperm where fuserid = ? and fdimtype = ? ").append(" and fbizappid = ? and fentitytypeid = ? and fpermitemid = ? ");
            Object[] disFunParam = new Object[]{userId, dimEntNum, appId, entityNum, permItemId};

            DataSet ds = DB.queryDataSet(UserHasPermDimObjCache.class.getName(), DBRoute.permission, disFunSql.toString(), disFunParam);
            // Closes the DataSet on both paths; if the loop threw, a failure in close is added as
            // suppressed, so the first exception is the one that propagates.
            Throwable error = null;

            try {
               Iterator<Row> rowIterator = ds.iterator();
               while (rowIterator != null && rowIterator.hasNext()) {
                  Row data = rowIterator.next();
                  Long dimObjId = data.getLong("forgid");
                  allHasDisPermDimObjIdSet.add(dimObjId);
                  Boolean isIncludeSub = data.getBoolean("fisincludesuborg");
                  if (isIncludeSub != null && isIncludeSub) {
                     includeSubDisDimObjSet.add(dimObjId);
                  }

                  if (null == dimIdIncludesubDisMap.get(dimObjId) || !Boolean.TRUE.equals(dimIdIncludesubDisMap.get(dimObjId))) {
                     dimIdIncludesubDisMap.put(dimObjId, isIncludeSub);
                     // A forbidden root org with subordinates, on "bos_org", forbids the whole
                     // view; this is used as a shortcut after business-role grants are merged.
                     if (!Objects.equals(0L, rootOrgId) && Objects.equals(rootOrgId, dimObjId) && isIncludeSub && "bos_org".equals(dimEntNum)) {
                        disfunperm_existsRootOrgIncludeSub = true;
                     }
                  }
               }
            } catch (Throwable thrown) {
               error = thrown;
               throw thrown;
            } finally {
               if (ds != null) {
                  if (error != null) {
                     try {
                        ds.close();
                     } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                     }
                  } else {
                     ds.close();
                  }
               }

            }

            // Forbidden grants that come from business roles go into the same two sets and can set
            // the same root flag.
            Map<Long, Boolean> bizRoleDisDimObjMaps = BizRoleFunPermService.getHasDisPermOrgs(userId, appId, entityNum, permItemId, dimEntNum);
            if (bizRoleDisDimObjMaps != null && !bizRoleDisDimObjMaps.isEmpty()) {
               for (Map.Entry<Long, Boolean> entry : bizRoleDisDimObjMaps.entrySet()) {
                  Long dimObjId = entry.getKey();
                  allHasDisPermDimObjIdSet.add(dimObjId);
                  Boolean isIncludeSub = entry.getValue();
                  if (null != isIncludeSub && isIncludeSub) {
                     includeSubDisDimObjSet.add(dimObjId);
                  }

                  if (!Objects.equals(0L, rootOrgId) && Objects.equals(rootOrgId, dimObjId) && isIncludeSub) {
                     disfunperm_existsRootOrgIncludeSub = true;
                  }
               }
            }

            // Lifetime left for the user's app-permission cache; loadIntoCache gives it to
            // putCache as the entry's expiry and uses the default when it is 0.
            int remainExpireTime = UserAppPermService.getAppCacheExp(userId);
            // When the whole view is forbidden, the result is no objects and not full permission,
            // and no grant sources are queried.
            if (disfunperm_existsRootOrgIncludeSub) {
               hasPermDimObjResult = new HasPermDimObjResultImpl(false, new ArrayList(1));
               return new Object[]{hasPermDimObjResult, remainExpireTime};
            } else {
               // Grants come from three sources, which are merged in turn: direct authorization,
               // common roles and business roles.
               Map<Long, Boolean> userPermDimObjMaps = DirectAuthorizeHelper.getUserPermDimIncludeMap(userId, dimTypeNum, appId, entityNum, permItemId);
               // Only enabled roles are asked for ("enable" = "1"); needQueryRpd is true because
               // an app, entity and permission item are known here.
               Map<String, Object> commParam = new HashMap(2);
               commParam.put("userId", userId);
               commParam.put("dimTypeSet", Sets.newHashSet(dimTypeInfo));
               commParam.put("appId", appId);
               commParam.put("entityNum", entityNum);
               commParam.put("permItemId", permItemId);
               commParam.put("enable", "1");
               commParam.put("enableValidateTime", PermCommonUtil.isEnableValidateTime());
               commParam.put("needQueryRpd", true);
               Map<Long, String> commonRoleHasPermOrgs = PermRoleHelper.getGetHasPermDimObj(commParam);
               Map<Long, Boolean> userBizRoleDimObjMaps = BizRoleFunPermService.getHasPermOrgs(userId, appId, entityNum, permItemId, dimEntNum);
               Set<Long> allHasPermDimObjIdSet = new HashSet(100);
               Set<Long> includeSubDimObjSet = new HashSet(100);

               for (Map.Entry<Long, Boolean> entry : userPermDimObjMaps.entrySet()) {
                  Long orgId = entry.getKey();
                  Boolean includeSub = entry.getValue();
                  allHasPermDimObjIdSet.add(orgId);
                  if (includeSub) {
                     includeSubDimObjSet.add(orgId);
                  }

                  // A root grant with subordinates marks the whole view as granted; this decides
                  // the shortcut at 266 and the full-permission return at 281.
                  if (!Objects.equals(0L, rootOrgId) && Objects.equals(rootOrgId, orgId) && includeSub) {
                     existsRootOrgIncludeSub = true;
                  }
               }

               for (Map.Entry<Long, String> entry : commonRoleHasPermOrgs.entrySet()) {
                  Long dimObjId = entry.getKey();
                  String includeSubStr = entry.getValue();
                  // A common-role flag means include-sub unless it is null, empty or "0"; for
                  // example "1" gives true and "0" gives false.
                  Boolean includeSub = !StringUtils.isEmpty(includeSubStr) && !Objects.equals("0", includeSubStr);
                  allHasPermDimObjIdSet.add(dimObjId);
                  if (includeSub) {
                     includeSubDimObjSet.add(dimObjId);
                  }

                  if (!Objects.equals(0L, rootOrgId) && Objects.equals(rootOrgId, dimObjId) && includeSub) {
                     existsRootOrgIncludeSub = true;
                  }
               }

               if (userBizRoleDimObjMaps != null && !userBizRoleDimObjMaps.isEmpty()) {
                  for (Map.Entry<Long, Boolean> entry : userBizRoleDimObjMaps.entrySet()) {
                     Long dimObjId = entry.getKey();
                     Boolean includeSub = entry.getValue();
                     allHasPermDimObjIdSet.add(dimObjId);
                     if (includeSub) {
                        includeSubDimObjSet.add(dimObjId);
                     }

                     if (!Objects.equals(0L, rootOrgId) && Objects.equals(rootOrgId, dimObjId) && includeSub) {
                        existsRootOrgIncludeSub = true;
                     }
                  }
               }

               // The list of all orgs in the view is loaded only when the root is granted with
               // subordinates on "bos_org"; for the single item "47156aff000000ac" it comes from
               // getAllOrg, otherwise from getAllOrgByViewNumber(orgView, true).
               List<Long> viewOfAllOrgIdsOfRootOrg = new ArrayList(1);
               if (existsRootOrgIncludeSub && dimEntNum.equals("bos_org")) {
                  if (Objects.equals("47156aff000000ac", permItemId)) {
                     viewOfAllOrgIdsOfRootOrg = OrgUnitServiceHelper.getAllOrg(orgView);
                  } else {
                     viewOfAllOrgIdsOfRootOrg = OrgUnitServiceHelper.getAllOrgByViewNumber(orgView, true);
                  }
               }

               // Include-sub grants are expanded only for "bos_org": a root grant adds the
               // whole-view list at once, and otherwise each granted org's subordinates are
               // fetched from the view.
               List<Long> includeSubDimObjList = new ArrayList(includeSubDimObjSet);
               if (!CollectionUtils.isEmpty(includeSubDimObjList) && dimEntNum.equals("bos_org")) {
                  if (existsRootOrgIncludeSub) {
                     allHasPermDimObjIdSet.addAll(viewOfAllOrgIdsOfRootOrg);
                  } else {
                     includeSubDimObjList = OrgUnitServiceHelper.getAllSubordinateOrgs(orgView, includeSubDimObjList, false, true);
                     allHasPermDimObjIdSet.addAll(includeSubDimObjList);
                  }
               }

               // Forbidden include-sub grants are expanded the same way but with no root shortcut,
               // so they can remove whole subtrees from the grants.
               List<Long> includeSubDisDimObjList = new ArrayList(includeSubDisDimObjSet);
               if (!CollectionUtils.isEmpty(includeSubDisDimObjList) && dimEntNum.equals("bos_org")) {
                  includeSubDisDimObjList = OrgUnitServiceHelper.getAllSubordinateOrgs(orgView, includeSubDisDimObjList, false, true);
                  allHasDisPermDimObjIdSet.addAll(includeSubDisDimObjList);
               }

               // Forbidden grants win, and the removal comes after both expansions: if org 1 with
               // subordinates gives {1,2,3} and org 2 is forbidden with subordinates {2,3}, what
               // is left is {1}.
               allHasPermDimObjIdSet.removeAll(allHasDisPermDimObjIdSet);
               // Full permission with an empty list is returned only when the root is granted with
               // subordinates, nothing is forbidden and no view filter is asked for; with the
               // filter, the explicit id list is returned.
               if (existsRootOrgIncludeSub && allHasDisPermDimObjIdSet.isEmpty() && !needFilterOrgView) {
                  hasPermDimObjResult = new HasPermDimObjResultImpl(true, new ArrayList(1));
                  return new Object[]{hasPermDimObjResult, remainExpireTime};
               } else {
                  List<Long> allPermDimObjIdList = new ArrayList(allHasPermDimObjIdSet);
                  // The duty filter checks the dimType argument, not the resolved entity number,
                  // and runs only when orgView is not empty.
                  if (needFilterOrgView && StringUtils.isNotEmpty(orgView) && ("DIM_ORG".equals(dimType) || "bos_org".equals(dimType))) {
                     allPermDimObjIdList = OrgUnitServiceHelper.filterOrgDuty(allPermDimObjIdList, orgView);
                  }

                  hasPermDimObjResult = new HasPermDimObjResultImpl(false, allPermDimObjIdList);
                  return new Object[]{hasPermDimObjResult, remainExpireTime};
               }
            }
         } else {
            hasPermDimObjResult = new HasPermDimObjResultImpl(true, new ArrayList(1));
            return new Object[]{hasPermDimObjResult, null};
         }
      } else {
         return null;
      }
   }

   /**
    * Fixes the org view to "15", the same default as the deprecated getCache, so reads and writes
    * use the same key.
    */
   @Deprecated
   public static Map<String, HasPermDimObjResult> loadIntoCache(Long userId, String dimType, String appId, String entityNum, String permItemId) {
      return loadIntoCache(userId, dimType, "15", appId, entityNum, permItemId);
   }

   public static Map<String, HasPermDimObjResult> loadIntoCache(Long userId, String dimType, String orgView, String appId, String entityNum, String permItemId) {
      return loadIntoCache(userId, dimType, orgView, true, appId, entityNum, permItemId);
   }

   /**
    * The returned map has at most one entry, keyed by dimType, and is empty when the loader
    * returns null or no result.
    */
   public static Map<String, HasPermDimObjResult> loadIntoCache(Long userId, String dimType, String orgView, boolean needFilterOrgView, String appId, String entityNum, String permItemId) {
      Map<String, HasPermDimObjResult> result = new HashMap(5);
      Map<String, String> map = new HashMap();
      Object[] allHasPermInfos = loadAllHasPermDimObjs(userId, dimType, orgView, needFilterOrgView, appId, entityNum, permItemId);
      if (allHasPermInfos != null && allHasPermInfos.length != 0 && allHasPermInfos[0] != null) {
         HasPermDimObjResult allHasPermDimObjs = (HasPermDimObjResult)allHasPermInfos[0];
         Integer remainExpireTime = (Integer)allHasPermInfos[1];
         map.put(dimType, ((HasPermDimObjResultImpl)allHasPermDimObjs).toSerializeStr());
         // Must stay the same as the key in getCache(7 args); the flag is written as "true" or
         // "false" in the key.
         String key = String.valueOf(userId) + "_" + dimType + "_" + orgView + "_" + needFilterOrgView + "_" + appId + "_" + entityNum + "_" + permItemId;
         // A null lifetime (super-user path) or 0 falls back to the default expiry.
         if (remainExpireTime != null && remainExpireTime != 0) {
            putCache(key, map, remainExpireTime);
         } else {
            putCache(key, map);
         }

         // The result is serialized and parsed back, so callers get the same form that a later
         // cache hit would return.
         for (Map.Entry<String, String> entry : map.entrySet()) {
            HasPermDimObjResult r = HasPermDimObjResultImpl.fromSerializeStr(entry.getValue());
            result.put(entry.getKey(), r);
         }

         return result;
      } else {
         return result;
      }
   }

   /**
    * Passes a null org view, which the seven-argument getAllHasPermDimObjs replaces with the
    * entity's permission org view scheme.
    */
   public static HasPermDimObjResult getAllHasPermDimObjs(Long userId, String dimType, String appId, String entityNum, String permItemId) {
      return getAllHasPermDimObjs(userId, dimType, null, appId, entityNum, permItemId);
   }

   /**
    * Single-business-role mode: only the user's selected business role counts, nothing is cached,
    * and dimType is not used for the lookups.
    */
   private static HasPermDimObjResult getAllHasPermDimObjsBySingleBizRole(Long userId, String appId, String entityNum, String permItemId, String dimType) {
      if (!SuperUserCache.isSuperUser(userId) && !PermissionServiceHelper.isAdminUser(userId, "10")) {
         String bizRoleId = UserBizRoleCache.getSelBizRole(userId);
         if (bizRoleId.equals("")) {
            return new HasPermDimObjResultImpl(false, new ArrayList());
         } else {
            StringBuilder sql = new StringBuilder();
            sql.append("select a.fid from t_perm_bizroledisperm a ").append("where a.fid = ? ").append("and a.fbizappid = ? ").append("and a.fentitytypeid = ? ").append("and a.fpermitemid = ? ");
            // The same four parameters are reused for the forbidden check, the direct-permission
            // check and the common-role check.
            Object[] filters = new Object[]{Long.valueOf(bizRoleId), appId, entityNum, permItemId};
            // ResultSet::next as the handler gives true when at least one row matches, so any
            // forbidden row for the role ends the search with no objects.
            boolean isDisPerm = (Boolean)DB.query(DBRoute.permission, sql.toString(), filters, ResultSet::next);
            if (isDisPerm) {
               return new HasPermDimObjResultImpl(false, new ArrayList());
            } else {
               sql.setLength(0);
               sql.append("select a.fid from t_perm_bizroleperm a ").append("where a.fid =? ").append("and a.fbizappid = ? ").append("and a.fentitytypeid = ? ").append("and a.fpermitemid = ? ");
               boolean isPerm = (Boolean)DB.query(DBRoute.permission, sql.toString(), filters, ResultSet::next);
               if (!isPerm) {
                  sql.setLength(0);
                  // If the role has no direct grant for the item, it may still have it through an
                  // enabled common role linked to it that carries the item in its permission
                  // details.
                  sql.append("select a.froleid from t_perm_bizrolecomrole a ").append("join t_perm_role b on a.froleid=b.fid ").append("join t_perm_rolepermdetial d on b.fid=d.froleid ").append("where a.fid =? ").append("and b.fenable = '1' ").append("and d.fbizappid = ? ").append("and d.fentitytypeid = ? ").append("and d.fpermitemid = ? ");
                  isPerm = (Boolean)DB.query(DBRoute.permission, sql.toString(), filters, ResultSet::next);
                  if (!isPerm) {
                     return new HasPermDimObjResultImpl(false, new ArrayList());
                  }
               }

               sql.setLength(0);
               sql.append("select a.forgid,a.fisincludesuborg from t_perm_bizroleorg a ").append("join t_perm_bizrole b on a.fid=b.fid ").append("where a.fid= ? ").append("and b.fenable = '1' ");
               // The org query filters only on the role id and needs the role itself to be
               // enabled; its org list does not depend on app, entity or item.
               filters = new Object[]{Long.valueOf(bizRoleId)};
               Map<Long, String> orgMap = (Map)DB.query(DBRoute.permission, sql.toString(), filters, (rs) -> {
                  Map<Long, String> ids = new HashMap(16);

                  while(rs.next()) {
                     Long id = rs.getLong(1);
                     String isIncludeSubOrg = rs.getString(2);
                     ids.put(id, isIncludeSubOrg);
                  }

                  return ids;
               });
               List<Long> userOrgs = new ArrayList();
               List<Long> orgIncludeSub = new ArrayList();

               for (Map.Entry<Long, String> org : orgMap.entrySet()) {
                  // A flag of "1" sends the org to be expanded into its children; any other value
                  // keeps the org as it is.
                  if (org.getValue().equals("1")) {
                     orgIncludeSub.add(org.getKey());
                  } else {
                     userOrgs.add(org.getKey());
                  }
               }

               for (Long parentId : orgIncludeSub) {
                  // Children always come from view 15L, whatever org view the entity uses.
                  List<Long> childOrg = OrgViewServiceHelper.getChildOrgId(15L, parentId, true);
                  userOrgs.addAll(childOrg);
               }

               return new HasPermDimObjResultImpl(false, userOrgs);
            }
         }
      } else {
         // Super users and admin users of type "10" get full permission here without the
         // system-cloud check used in loadAllHasPermDimObjs.
         List<Long> dimObjIdList = new ArrayList();
         HasPermDimObjResult hasPermDimObjResult = new HasPermDimObjResultImpl(true, dimObjIdList);
         return hasPermDimObjResult;
      }
   }

   /**
    * An empty dimType makes the seven-argument overload use the entity's permission control
    * dimension.
    */
   public static HasPermDimObjResult getAllHasPermDimObjs(Long userId, String appId, String entityNum, String permItemId) {
      return getAllHasPermDimObjs(userId, "", appId, entityNum, permItemId);
   }

   /**
    * In single-business-role mode the selected role's orgs are returned whatever dimType is;
    * otherwise the scope is worked out across all apps.
    */
   public static HasPermDimObjResult getUserHasPermDimObjs(long userId, String dimType) {
      if (PermCommonUtil.isEnableSingleBizRole()) {
         List<Long> userOrgs = getUserOrgsBySingleBizRole(userId);
         return new HasPermDimObjResultImpl(false, userOrgs);
      } else {
         return getUserHasPermDimObjs(userId, "", dimType);
      }
   }

   /**
    * Works out every dimension object granted to the user, with no entity or permission item;
    * forbidden grants are not subtracted here. A userId of 0 gets no objects.
    */
   public static HasPermDimObjResult getUserHasPermDimObjs(long userId, String appId, String dimType) {
      if (userId == 0L) {
         return new HasPermDimObjResultImpl(false, new ArrayList(1));
      } else {
         if (!SuperUserCache.isSuperUser(userId) && !PermissionServiceHelper.isAdminUser(userId, "10")) {
            if (StringUtils.isNotEmpty(appId)) {
               AppInfo appInfo = AppHelper.getMetaAppInfo(appId);
               // An app marked for all users gives full permission to every user.
               if (appInfo != null && appInfo.isAllUserApp()) {
                  return new HasPermDimObjResultImpl(true, new ArrayList(1));
               }
            }

            if (StringUtils.isEmpty(dimType)) {
               dimType = "bos_org";
            }

            String[] dimTypeInfo = PermCommonUtil.getSuitableDimType(dimType);
            Set<Long> allDimObjs = new HashSet(8);
            Set<Long> includeSubDimObjs = new HashSet(8);
            if (StringUtils.isNotEmpty(appId)) {
               // appId may arrive as an app number and is turned into an app id before any lookup.
               appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
            }

            Map<String, Object> directParam = new HashMap(2);
            directParam.put("userId", userId);
            directParam.put("dimTypeInfo", dimTypeInfo);
            directParam.put("appId", appId);
            // The direct-authorization map is read through its "allDimObjs" and
            // "includeSubDimObjs" keys; an empty map adds nothing.
            Map<String, Object> directDimIdsMap = DirectAuthorizeHelper.getDimIncludeSubInfoMap(directParam);
            if (!CollectionUtils.isEmpty(directDimIdsMap)) {
               allDimObjs.addAll((Set)directDimIdsMap.get("allDimObjs"));
               includeSubDimObjs.addAll((Set)directDimIdsMap.get("includeSubDimObjs"));
            }

            Map<String, Object> commParam = new HashMap(8);
            commParam.put("userId", userId);
            commParam.put("dimTypeSet", Sets.newHashSet(dimTypeInfo));
            commParam.put("enable", "1");
            commParam.put("enableValidateTime", PermCommonUtil.isEnableValidateTime());
            // With no app, the role query leaves out appId and sets needQueryRpd to false.
            if (StringUtils.isEmpty(appId)) {
               commParam.put("needQueryRpd", false);
            } else {
               commParam.put("needQueryRpd", true);
               commParam.put("appId", appId);
            }

            Map<Long, String> commonRoleHasPermOrgs = PermRoleHelper.getGetHasPermDimObj(commParam);
            if (null != commonRoleHasPermOrgs && !commonRoleHasPermOrgs.isEmpty()) {
               for (Map.Entry<Long, String> entry : commonRoleHasPermOrgs.entrySet()) {
                  Long dimObjId = entry.getKey();
                  String includeSubStr = entry.getValue();
                  Boolean includeSub = !StringUtils.isEmpty(includeSubStr) && !Objects.equals("0", includeSubStr);
                  allDimObjs.add(dimObjId);
                  if (includeSub) {
                     includeSubDimObjs.add(dimObjId);
                  }
               }
            }

            // Business-role grants are merged the same way; a TRUE value marks the object for
            // subordinate expansion.
            Map<Long, Boolean> bizRolepermDimObjMap = BizRoleFunPermService.getUserHasPermDimObjs(userId, appId, dimType);
            bizRolepermDimObjMap.forEach((k, v) -> {
               allDimObjs.add(k);
               if (v) {
                  includeSubDimObjs.add(k);
               }

            });
            // Expansion adds ids only for "bos_org" and "DIM_ORG"; for other dimensions an
            // include-sub grant keeps only the object itself.
            if (!CollectionUtils.isEmpty(includeSubDimObjs)) {
               allDimObjs.addAll(getSubDimObjs(dimType, new ArrayList(includeSubDimObjs)));
            }

            // The set removes duplicates found across the three sources; this branch never returns
            // full permission.
            return new HasPermDimObjResultImpl(false, new ArrayList(allDimObjs));
         } else {
            return new HasPermDimObjResultImpl(true, new ArrayList(1));
         }
      }
   }

   /**
    * Same org lookup as the single-business-role branch of getAllHasPermDimObjsBySingleBizRole,
    * without checking any permission item; no selected role gives an empty list.
    */
   private static List<Long> getUserOrgsBySingleBizRole(long userId) {
      String bizRoleId = UserBizRoleCache.getSelBizRole(userId);
      if (StringUtils.isEmpty(bizRoleId)) {
         return new ArrayList();
      } else {
         StringBuilder sql = new StringBuilder();
         sql.append("select a.forgid,a.fisincludesuborg from t_perm_bizroleorg a ").append("join t_perm_bizrole b on a.fid=b.fid ").append("where a.fid= ? ").append("and b.fenable = '1' ");
         Object[] filters = new Object[]{StringUtils.isEmpty(bizRoleId) ? 0L : Long.parseLong(bizRoleId)};
         Map<Long, String> orgMap = (Map)DB.query(DBRoute.permission, sql.toString(), filters, (rs) -> {
            Map<Long, String> ids = new HashMap(16);

            while(rs.next()) {
               Long id = rs.getLong(1);
               String isIncludeSubOrg = rs.getString(2);
               ids.put(id, isIncludeSubOrg);
            }

            return ids;
         });
         List<Long> userOrgs = new ArrayList();
         List<Long> orgIncludeSub = new ArrayList();

         for (Map.Entry<Long, String> org : orgMap.entrySet()) {
            if (org.getValue().equals("1")) {
               orgIncludeSub.add(org.getKey());
            } else {
               userOrgs.add(org.getKey());
            }
         }

         for (Long parentId : orgIncludeSub) {
            List<Long> childOrg = OrgViewServiceHelper.getChildOrgId(15L, parentId, true);
            userOrgs.addAll(childOrg);
         }

         return userOrgs;
      }
   }

   /**
    * Returns subordinates only for org dimensions, always from view "15" and not from any view the
    * caller gave.
    */
   private static List<Long> getSubDimObjs(String dimType, List<Long> includeSubDimObjs) {
      if (!"bos_org".equals(dimType) && !"DIM_ORG".equals(dimType)) {
         return new ArrayList();
      } else {
         List<Long> allSubordinateOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs("15", includeSubDimObjs, false, true);
         return allSubordinateOrgs;
      }
   }

   /**
    * Full permission is turned into every org id from PermCommonUtil.getAllOrgIds; otherwise the
    * explicit list is returned.
    */
   public static List<Long> getUserOrgs(long userId) {
      HasPermDimObjResult userHasPermDimObjs = getUserHasPermDimObjs(userId, "DIM_ORG");
      return userHasPermDimObjs.hasAllDimObjPerm() ? PermCommonUtil.getAllOrgIds() : userHasPermDimObjs.getHasPermDimObjs();
   }

   /**
    * Defaults needFilterOrgView to true, so this overload shares cache keys with getCache(6 args).
    */
   public static HasPermDimObjResult getAllHasPermDimObjs(Long userId, String dimType, String orgView, String appId, String entityNum, String permItemId) {
      return getAllHasPermDimObjs(userId, dimType, orgView, true, appId, entityNum, permItemId);
   }

   /**
    * The checks run in this order: null userId or empty entity or item gives null, an invalid item
    * gives no objects, an entity with no bound function permission gives full permission, and an
    * item missing from the entity's non-empty item set gives full permission.
    */
   public static HasPermDimObjResult getAllHasPermDimObjs(Long userId, String dimType, String orgView, boolean needFilterOrgView, String appId, String entityNum, String permItemId) {
      if (userId != null && !StringUtils.isEmpty(entityNum) && !StringUtils.isEmpty(permItemId)) {
         boolean validPermItemId = PermCommonUtil.isValidPermItemId(permItemId);
         if (!validPermItemId) {
            return new HasPermDimObjResultImpl(false, new ArrayList());
         } else {
            boolean hasBindingFunctionPerm = PermCommonUtil.hasBindingFunctionPerm(entityNum);
            if (!hasBindingFunctionPerm) {
               return new HasPermDimObjResultImpl(true, new ArrayList());
            } else {
               Set<String> permissionItems = EntityMetadataCache.getPermissionItems(entityNum);
               if (permissionItems != null && !permissionItems.isEmpty() && !permissionItems.contains(permItemId)) {
                  return new HasPermDimObjResultImpl(true, new ArrayList());
               } else {
                  if (StringUtils.isEmpty(dimType)) {
                     dimType = FormHelper.getPermissionControlType(entityNum).getDimension();
                  }

                  if (StringUtils.isEmpty(orgView)) {
                     orgView = PermCommonUtil.getPermOrgViewScheme(entityNum);
                  }

                  // The app id is made final before the key is built, so entries are stored under
                  // the checked app id and not the one the caller passed.
                  appId = PermCommonUtil.getCheckPermAppId(appId, entityNum);
                  if (PermCommonUtil.isEnableSingleBizRole()) {
                     return getAllHasPermDimObjsBySingleBizRole(userId, appId, entityNum, permItemId, dimType);
                  } else {
                     // A hit needs an entry for this dimType; otherwise loadIntoCache computes the
                     // value, stores it, and returns it.
                     Map<String, String> cache = getCache(userId, dimType, orgView, needFilterOrgView, appId, entityNum, permItemId);
                     if (cache != null && cache.get(dimType) != null) {
                        return HasPermDimObjResultImpl.fromSerializeStr(cache.get(dimType));
                     } else {
                        Map<String, HasPermDimObjResult> map = loadIntoCache(userId, dimType, orgView, needFilterOrgView, appId, entityNum, permItemId);
                        return map.get(dimType);
                     }
                  }
               }
            }
         }
      } else {
         return null;
      }
   }
}
