/*
 * Resolves which entity and app a permission check should use, from source-to-target mappings that
 * are read through the perm_entitymap data cache and written to t_perm_entitymap with batched SQL.
 * changeCheckPermEntity looks an entity up either in a list the caller passes or in the stored
 * mappings from getAllCheckPermEntityMap, and getAllCheckPermSrcEntities collects their source
 * numbers. saveCheckPermEntMap checks new mappings against the stored rows, then inserts or
 * deletes, and clears the entity's data cache so later reads load the changed rows.
 */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.license.api.ILicenseService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.SaveEntityMapInfo;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class EntityMapHelper {

    /**
     * Entity type name used both to load the mappings from the data cache and to clear that cache
     * after each save.
     */
    public static final String ENTITYTYPE_ENITYMAP = "perm_entitymap";

    public static final String FIELD_SRCENTITY = "srcentity";

    private static Log logger = LogFactory.getLog(EntityMapHelper.class);

    /**
     * 获取检查权限的实体及应用
     *
     * @return 权限检查的实体
     */
    public static String[] changeCheckPermEntity(String pSrcEntNum, String pSrcAppId) {
        // Passing null makes the overload read the stored mappings itself.
        return changeCheckPermEntity(pSrcEntNum, pSrcAppId, null);
    }

    /**
     * 获取检查权限的实体及应用
     *
     * @return 权限检查的实体
     */
    public static String[] changeCheckPermEntity(String pSrcEntNum, String pSrcAppId,
        List<SaveEntityMapInfo> allEntityMap) {
        // A mapped source entity is checked as its target {entity, app}; any other is checked as
        // itself. Without a given list the stored mappings are read.
        List<SaveEntityMapInfo> entityMapList = null == allEntityMap ? getAllCheckPermEntityMap() : allEntityMap;
        // The first matching entry wins and null entries are skipped; because Objects.equals is
        // used, a null source number matches an entry whose source is also null. Example: with a
        // stored mapping A to B in app X, the call ("A", "appA") returns {"B", "X"}.
        for (SaveEntityMapInfo info : entityMapList) {
            if (null != info && Objects.equals(pSrcEntNum, info.getSrcEntityNum())) {
                return new String[] {info.getTarEntityNum(), info.getTarAppId()};
            }
        }
        // Unmapped entities fall back to the given entity and app unchanged.
        String[] result = new String[] {pSrcEntNum, pSrcAppId};
        return result;
    }

    /**
     * 获取所有的检查权限的实体
     *
     * @return 权限检查的实体集合
     */
    public static List<SaveEntityMapInfo> getAllCheckPermEntityMap() {
        List<SaveEntityMapInfo> result = new ArrayList<>(8);
        // The null filter loads every mapping row, and each row becomes one SaveEntityMapInfo with
        // the source, target and description fields.
        Map<Object, DynamicObject> entityMaps = BusinessDataServiceHelper.loadFromCache(ENTITYTYPE_ENITYMAP,
            "srcentity, srcapp, tarentity, tarapp, description", null);
        for (DynamicObject entityMap : entityMaps.values()) {
            result.add(new SaveEntityMapInfo(entityMap.getString(FIELD_SRCENTITY), entityMap.getString("srcapp"),
                entityMap.getString("tarentity"), entityMap.getString("tarapp"), entityMap.getString("description")));
        }
        return result;
    }

    /**
     * 判断是否为启用实例分库模式
     */
    private static boolean isGlaxyMode() {
        ILicenseService licenseService =
            (ILicenseService)ServiceFactory.getService(ILicenseService.class);
        int modelType = licenseService.getModeType();
        // Only the mode types 2 and 4 give true.
        boolean isGalaxyMode = modelType == 2 || modelType == 4;
        return isGalaxyMode;
    }

    /**
     * 获取所有的检查权限的源实体
     */
    public static Set<String> getAllCheckPermSrcEntities() {
        Set<String> result = new HashSet<>(8);
        List<SaveEntityMapInfo> allMapList = getAllCheckPermEntityMap();
        // An empty mapping list gives a new empty set; null entries and empty source numbers are
        // skipped, and repeated sources collapse in the set.
        if (null != allMapList && !allMapList.isEmpty()) {
            for (SaveEntityMapInfo info : allMapList) {
                if (null == info) {
                    continue;
                }
                String srcEntityNum = info.getSrcEntityNum();
                if (StringUtils.isEmpty(srcEntityNum)) {
                    continue;
                }
                result.add(srcEntityNum);
            }
        } else {
            return new HashSet<>(8);
        }
        return result;
    }

    /**
     * 保存检查权限的实体映射配置，isAdd为false时删除对应配置
     */
    public static PermResult saveCheckPermEntMap(List<SaveEntityMapInfo> pEntityMapList, boolean isAdd) {
        String errorMsg = "";
        // A null or empty request is rejected with code 1 before any read or write.
        if (pEntityMapList == null || pEntityMapList.isEmpty()) {
            errorMsg = "entityMapList can't be empty!";
            logger.warn(errorMsg);
            return new PermResult(1, errorMsg, null);
        }

        // The stored rows are read once here and used by the validation below.
        List<SaveEntityMapInfo> allEntityMapInfoInDB = getAllCheckPermEntityMap();
        if (allEntityMapInfoInDB == null || allEntityMapInfoInDB.isEmpty()) {
            // With no stored mappings a delete request returns ok without running the delete
            // statements.
            if (!isAdd) {
                logger.warn("saveCheckPermEntMap:nothing delete.");
                return PermResult.ok();
            }
        }

        // Every entry is validated before any row is written, so one bad entry rejects the whole
        // request with code 1 and nothing is inserted.
        if (isAdd) {
            for (SaveEntityMapInfo saveEntityMapInfo : pEntityMapList) {
                String pTarEntityNum = saveEntityMapInfo.getTarEntityNum();
                String pSrcEntityNum = saveEntityMapInfo.getSrcEntityNum();
                String description = saveEntityMapInfo.getDescription();
                // 源实体和目标实体任一为空，报错
                if (StringUtils.isEmpty(pSrcEntityNum) || StringUtils.isEmpty(pTarEntityNum)) {
                    errorMsg = "pSrcEntityNum, pTarEntityNum can't be empty when adding new record!";
                    logger.warn(errorMsg);
                    return new PermResult(1, errorMsg, null);
                }
                // 源实体 = 目标实体 也不允许
                if (pSrcEntityNum.equals(pTarEntityNum)) {
                    errorMsg = "Self Mapping is forbidden(pSrcEntityNum can't equal pTarEntityNum)";
                    logger.warn(errorMsg);
                    return new PermResult(1, errorMsg, null);
                }

                // Example with a stored mapping A to B: adding B to C fails the first check,
                // adding A to D fails the second, and adding C to A fails the third. Together they
                // keep each source to one target and stop a target from being mapped on again.
                for (SaveEntityMapInfo infoFromDB : allEntityMapInfoInDB) {
                    String tarEntityNumFromDB = infoFromDB.getTarEntityNum();
                    String srcEntityNumFromDB = infoFromDB.getSrcEntityNum();
                    // 源实体 = DB中某行的目标实体
                    if (pSrcEntityNum.equals(tarEntityNumFromDB)) {
                        errorMsg = "EntityMap can't pass on. pSrcEntityNum can't equal tarEntityNumFromDB";
                        logger.warn(errorMsg);
                        return new PermResult(1, errorMsg, null);
                    }
                    // 源实体 = DB中某行的源实体
                    if (pSrcEntityNum.equals(srcEntityNumFromDB)) {
                        errorMsg = "Only one target is permitted. pSrcEntityNum has existed in DB";
                        logger.warn(errorMsg);
                        return new PermResult(1, errorMsg, null);
                    }
                    // 目标实体 = DB中某行的源实体
                    if (pTarEntityNum.equals(srcEntityNumFromDB)) {
                        errorMsg = "EntityMap can't pass on. pTarEntityNum can't equal srcEntityNumFromDB";
                        logger.warn(errorMsg);
                        return new PermResult(1, errorMsg, null);
                    }
                }
            }
        }

        if (isAdd) {// 新增时直接插入
            String insertSql =
                "insert into t_perm_entitymap(fid, ftarentity, ftarapp, fsrcentity, fsrcapp, fdescription, fcreatetime) "
                    + "values(?, ?, ?, ?, ?, ?, ?)";

            // One generated id per entry, so pkIdArr is indexed in step with pEntityMapList.
            long[] pkIdArr = DB.genLongIds("t_perm_entitymap", pEntityMapList.size());

            List<Object[]> insertParamList = new ArrayList<>(8);
            // k is set to the new value of i after each step, so it always equals i.
            for (int i = 0, k = 0, len = pEntityMapList.size(); i < len; k = ++i) {
                Object[] params = new Object[7];

                SaveEntityMapInfo saveEntityMapInfo = pEntityMapList.get(i);
                String tarAppId = saveEntityMapInfo.getTarAppId();
                String srcAppId = saveEntityMapInfo.getSrcAppId();
                params[0] = pkIdArr[k];
                params[1] = saveEntityMapInfo.getTarEntityNum();
                params[2] = tarAppId;
                params[3] = saveEntityMapInfo.getSrcEntityNum();
                params[4] = srcAppId;
                params[5] = saveEntityMapInfo.getDescription();
                // TimeServiceHelper.now() is called per row, so rows in one batch can carry
                // different creation times.
                params[6] = TimeServiceHelper.now();

                insertParamList.add(params);
            }

            // All rows go in one batch on the permission route.
            DB.executeBatch(DBRoute.permission, insertSql, insertParamList);
        } else {// 删除
            List<Object[]> fourParamList = new ArrayList<>(8);
            List<Object[]> oneParamList = new ArrayList<>(8);
            for (SaveEntityMapInfo saveEntityMapInfo : pEntityMapList) {

                // 收集 目标实体，目标应用，源实体，源应用
                String tempTarEntityNum = saveEntityMapInfo.getTarEntityNum();
                String tempTarAppId = saveEntityMapInfo.getTarAppId();

                String tempSrcEntityNum = saveEntityMapInfo.getSrcEntityNum();
                String tempSrcAppId = saveEntityMapInfo.getSrcAppId();
                // 源实体和源应用都为空时，另外按目标实体删除
                if (StringUtils.isEmpty(tempSrcEntityNum) && StringUtils.isEmpty(tempSrcAppId)) {
                    oneParamList.add(new Object[] {tempTarEntityNum});
                }
                fourParamList
                    .add(new Object[] {tempTarEntityNum, tempTarAppId, tempSrcEntityNum, tempSrcAppId});
            }
            if (!fourParamList.isEmpty()) {
                StringBuilder sbDeleteSql = new StringBuilder("delete from t_perm_entitymap ")
                    .append(" where ftarentity = ? and ftarapp = ? and fsrcentity = ? and fsrcapp = ? ");
                DB.executeBatch(DBRoute.permission, sbDeleteSql.toString(), fourParamList);
            }
            if (!oneParamList.isEmpty()) {
                StringBuilder sbDeleteSql =
                    new StringBuilder("delete from t_perm_entitymap where ftarentity = ? ");
                DB.executeBatch(DBRoute.permission, sbDeleteSql.toString(), oneParamList);
            }
        }
        // Runs after both inserts and deletes so the next getAllCheckPermEntityMap call reloads
        // the changed rows instead of returning cached ones.
        CacheMrg.clearDataEntityCache(ENTITYTYPE_ENITYMAP);

        return PermResult.ok();
    }
}
