/*
 * Mutable bean of one role assignment: a number plus the role's id, number and name. All are
 * Strings and null until set. No equals is overridden, so duplicates are not merged in sets.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;

import kd.sdk.annotation.SdkInternal;

/**
 * 字段权限方案分配到的通用角色
 */
@SdkInternal
public class ComRoleFieldPermScheme implements Serializable {

    private static final long serialVersionUID = 3631828926384651967L;

    private String number;
    private String roleId;
    private String roleNumber;
    private String roleName;

    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getRoleId() { return roleId; }
    public void setRoleId(String roleId) { this.roleId = roleId; }
    public String getRoleNumber() { return roleNumber; }
    public void setRoleNumber(String roleNumber) { this.roleNumber = roleNumber; }
    public String getRoleName() { return roleName; }
    public void setRoleName(String roleName) { this.roleName = roleName; }
}
