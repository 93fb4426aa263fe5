/*
 * Mutable bean for one function permission entry of a common role. It holds the entry id, the role
 * number, the app id and number, the entity number, and the permission item id and number.
 */
package kd.bos.permission.model.perm.comrole;

import java.io.Serializable;

import kd.sdk.annotation.SdkInternal;

/**
 * 通用角色的功能权限
 */
@SdkInternal
public class ComRoleFuncPerm implements Serializable {

    private static final long serialVersionUID = 1197900862262228941L;

    private String entryId;
    /**
     * The role is identified by number only, with no role id field, unlike the business role
     * permission beans, so matching must go by number.
     */
    private String roleNumber;
    private String appId;
    private String appNumber;
    private String entityNumber;
    private String permItemId;
    private String permItemNumber;

    public String getEntryId() { return entryId; }
    public void setEntryId(String entryId) { this.entryId = entryId; }
    public String getRoleNumber() { return roleNumber; }
    public void setRoleNumber(String roleNumber) { this.roleNumber = roleNumber; }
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
