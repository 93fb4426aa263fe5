/*
 * Mutable bean for one entry of a business role's function permissions. It names the role by id
 * and number, the app by id and number, the entity by number, and the permission item by id and
 * number.
 */
package kd.bos.permission.model.perm.busirole;

import java.io.Serializable;

import kd.sdk.annotation.SdkInternal;

/**
 * 业务角色的基础功能权限
 */
@SdkInternal
public class BusiRoleBcFuncPerm implements Serializable {

    private static final long serialVersionUID = 7981298710198569387L;

    /**
     * entryId is a String while busiRoleId is a Long. The class defines no equality of its own, so
     * duplicate rows stay distinct in sets.
     */
    private String entryId;
    private Long busiRoleId;
    private String busiRoleNum;
    private String appId;
    private String appNumber;
    /**
     * Only the entity number is stored, with no entity name, unlike AdmGrpFunperm.
     */
    private String entityNumber;
    private String permItemId;
    private String permItemNumber;

    public String getEntryId() { return entryId; }
    public void setEntryId(String entryId) { this.entryId = entryId; }
    public Long getBusiRoleId() { return busiRoleId; }
    public void setBusiRoleId(Long busiRoleId) { this.busiRoleId = busiRoleId; }
    public String getBusiRoleNum() { return busiRoleNum; }
    public void setBusiRoleNum(String busiRoleNum) { this.busiRoleNum = busiRoleNum; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public String getAppNumber() { return appNumber; }
    public void setAppNumber(String appNumber) { this.appNumber = appNumber; }
    public String getEntityNumber() { return entityNumber; }
    public void setEntityNumber(String entityNumber) { this.entityNumber = entityNumber; }
    public String getPermItemId() { return permItemId; }
    public void setPermItemId(String permItemId) { this.permItemId = permItemId; }
    public String getPermItemNumber() { return permItemNumber; }
    public void setPermItemNumber(String permItemNumber) { this.permItemNumber = permItemNumber; }
}
