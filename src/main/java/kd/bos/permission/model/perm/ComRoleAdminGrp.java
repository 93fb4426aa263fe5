/*
 * Mutable bean linking one common role to one admin group, each given by id and number. entryId
 * identifies the link row itself. No equals is overridden.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;

import kd.sdk.annotation.SdkInternal;

/**
 * 通用角色所属的管理员组
 */
@SdkInternal
public class ComRoleAdminGrp implements Serializable {

    private static final long serialVersionUID = 5050155715574314943L;

    private String entryId;
    private String roleId;
    private String roleNumber;
    private String adminGroupId;
    private String adminGroupNumber;
    /**
     * Primitive, so an unset link reads as not modifiable.
     */
    private boolean modifiable;

    public String getEntryId() { return entryId; }
    public void setEntryId(String entryId) { this.entryId = entryId; }
    public String getRoleId() { return roleId; }
    public void setRoleId(String roleId) { this.roleId = roleId; }
    public String getRoleNumber() { return roleNumber; }
    public void setRoleNumber(String roleNumber) { this.roleNumber = roleNumber; }
    public String getAdminGroupId() { return adminGroupId; }
    public void setAdminGroupId(String adminGroupId) { this.adminGroupId = adminGroupId; }
    public String getAdminGroupNumber() { return adminGroupNumber; }
    public void setAdminGroupNumber(String adminGroupNumber) { this.adminGroupNumber = adminGroupNumber; }
    public boolean isModifiable() { return modifiable; }
    public void setModifiable(boolean modifiable) { this.modifiable = modifiable; }
}
