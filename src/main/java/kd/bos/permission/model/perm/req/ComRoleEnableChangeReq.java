/*
 * Request to set the enabled state of a set of common roles to the single value given by enable.
 */
package kd.bos.permission.model.perm.req;

import java.io.Serializable;
import java.util.Set;

import kd.sdk.annotation.SdkInternal;

/**
 * 通用角色启用/禁用请求
 */
@SdkInternal
public class ComRoleEnableChangeReq implements Serializable {

    private static final long serialVersionUID = 7091565799128328675L;

    private Set<String> roleIdSet;
    /**
     * As a primitive, enable reads false when never set, while roleIdSet reads null until it is
     * set.
     */
    private boolean enable;

    public Set<String> getRoleIdSet() { return roleIdSet; }
    public void setRoleIdSet(Set<String> roleIdSet) { this.roleIdSet = roleIdSet; }
    public boolean isEnable() { return enable; }
    public void setEnable(boolean enable) { this.enable = enable; }
}
