/*
 * Fills in each role's permission control type (dimtypeid) from the forms in its assigned
 * permission details. upgrade first loads a map from control type number to id and the lowest
 * entity type id per role. It then resolves each entity's dimension through FormHelper and treats
 * a blank dimension or DIM_NULL as DIM_ORG. All changed roles are saved in one batch update inside
 * a transaction. It returns false when loading or saving fails and true otherwise, appending
 * progress text and the updated role ids to processInfo.
 */
package kd.bos.permission.cache.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * 角色维度类型处理
 *
 */
@SdkInternal
public class UpgradeRoleDimTypeUtil {
    private static final Log logger = LogFactory.getLog(UpgradeRoleDimTypeUtil.class);
    /**
     * 补充角色的权限控制类型
     * 1、取角色已分配权限中的表单，按表单的权限控制类型确定角色的维度类型
     * 2、表单信息获取失败的角色跳过不处理
     * 3、维度为空或 DIM_NULL 时按 DIM_ORG 处理
     */
    public static boolean upgrade(StringBuilder processInfo){
        if (processInfo == null) {
            processInfo = new StringBuilder();
        }
        Map<String, String> ctrlTypeMap = null;
        MainEntityType entityType = null;
        Map<String, String> roleDimType = null;
        try {
            String ctrlTypeSql = " SELECT FID,FNUMBER,FBIZOBJECTID FROM T_PERM_CTRLTYPE ";
            // Keyed by FNUMBER, so the dimension string resolved later is looked up directly as a
            // number to get the control type FID.
            ctrlTypeMap = DB.query(DBRoute.permission, ctrlTypeSql, new ResultSetHandler<Map<String, String>>() {
                @Override
                public Map<String, String> handle(ResultSet rs) throws SQLException {
                    Map<String, String> map = new HashMap<>(16);
                    while (rs.next()) {
                        map.put(rs.getString("FNUMBER"), rs.getString("FID"));
                    }
                    return map;
                }
            });
            entityType = EntityMetadataCache.getDataEntityType("perm_role");
            // The left joins return one row per role, with a null fentitytypeid when the role has
            // no permission or no detail; MIN picks a single entity per role, e.g. details on
            // forms bd_a and bd_b give bd_a.
            String roleDimTypeSql = " SELECT a.FID, MIN(c.fentitytypeid) AS fentitytypeid FROM t_perm_role a " +
                    " LEFT JOIN T_PERM_ROLEPERM b ON a.FID = b.FROLEID " +
                    " LEFT JOIN T_PERM_ROLEPERMDETIAL c ON b.FID = c.FID GROUP BY a.FID ";
            roleDimType = DB.query(DBRoute.permission, roleDimTypeSql, new ResultSetHandler<Map<String, String>>() {
                @Override
                public Map<String, String> handle(ResultSet rs) throws SQLException {
                    Map<String, String> map = new HashMap<>(16);
                    while (rs.next()) {
                        map.put(rs.getString("FID"), rs.getString("fentitytypeid"));
                    }
                    return map;
                }
            });
        } catch (Exception e){
            logger.warn("补充角色的权限控制类型获取待处理数据异常：", e);
            processInfo.append(ResManager.loadKDString("补充角色的权限控制类型获取待处理数据异常","UpgradeRoleDimTypeUtil_0","bos-permission-cache"));
            // Any failure while loading, including the perm_role metadata lookup, returns false
            // before any role is changed.
            return false;
        }

        if(CollectionUtils.isEmpty(roleDimType)){//如果所有角色都没有分配权限，提前返回
            processInfo.append(ResManager.loadKDString("没有已分配权限的角色","UpgradeRoleDimTypeUtil_1","bos-permission-cache"));
            // Because of the left joins, the map is empty only when t_perm_role has no rows at
            // all.
            return true;
        }

        try(TXHandle txHandle = TX.required()) {
            try {
                List<DynamicObject> updateList = new ArrayList<>(30);
                processInfo.append(ResManager.loadKDString("角色权限控制类型升级执行结果，已更新角色id","UpgradeRoleDimTypeUtil_2","bos-permission-cache"));
                processInfo.append(" :");
                for(Map.Entry<String, String> roleDimEntry : roleDimType.entrySet()){
                    String roleId = roleDimEntry.getKey();
                    String entityNum = roleDimEntry.getValue();
                    if(StringUtils.isEmpty(entityNum)){//角色分配了权限，但没有分配过具体的权限项，这时不用处理
                        continue;
                    }
                    String dataDimension;
                    try {
                        // A form whose metadata cannot be read skips only that role; the rest of
                        // the batch still proceeds.
                        PermissionControlType permCtrlType = FormHelper.getPermissionControlType(entityNum);
                        dataDimension = permCtrlType.getDimension();
                    } catch (Exception ex){
                        logger.warn("补充角色的权限控制类型 获取表单：(" + entityNum + ") 信息失败", ex);
                        continue;
                    }
                    DynamicObject dynamicObject =  new DynamicObject(entityType,roleId);
                    if(StringUtils.isEmpty(dataDimension) || "DIM_NULL".equals(dataDimension)){
                        dataDimension = "DIM_ORG";
                    }
                    dynamicObject.set("id", roleId);
                    // If no control type row has this number, dimtypeid is set to null.
                    dynamicObject.set("dimtypeid", ctrlTypeMap.get(dataDimension));
                    updateList.add(dynamicObject);
                    // Ids are appended as roles are queued, e.g. roles r1 and r2 give " :r1,r2,"
                    // with a trailing comma.
                    processInfo.append(roleId).append(',');
                }
                // When every role was skipped, for a missing entity or a failed form lookup, the
                // list is empty and the method returns true without saving.
                if(CollectionUtils.isEmpty(updateList)){
                    processInfo.append(ResManager.loadKDString("没有需要补充权限控制类型的角色","UpgradeRoleDimTypeUtil_3","bos-permission-cache"));
                    return true;
                }
                // All roles are written in a single update call, so an error here fails the whole
                // batch and is handled by the catch below.
                SaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
                return true;
            } catch (Exception ex){
                logger.warn("补充角色的权限控制类型异常：", ex);
                // The rollback undoes the batch and the method returns false, although
                // processInfo already lists role ids that were not saved.
                txHandle.markRollback();
            }
        }
        // Reached only when the role loop or the save throws and the transaction has been marked
        // for rollback.
        return false;
    }
}
