/*
 * Mutable serializable holder of six string sets, each null until set and returned as the same
 * reference the setter received, with no checks or copying.
 */
package kd.bos.permission.model.perm.req.field;

import java.io.Serializable;
import java.util.Set;

import kd.sdk.annotation.SdkInternal;

/**
 * 通用角色字段权限方案查询条件
 */
@SdkInternal
public class ComRoleFieldPermSchemeReq implements Serializable {

    private static final long serialVersionUID = 6237782678722244201L;

    private Set<String> roleIdSet;
    private Set<String> appIdSet;
    private Set<String> entNumSet;
    private Set<String> fieldFromSet;
    /**
     * enableSet and sensitiveSet hold strings rather than a boolean, so several values can be
     * listed at once and an empty set is distinct from null.
     */
    private Set<String> enableSet;
    private Set<String> sensitiveSet;

    public Set<String> getRoleIdSet() { return roleIdSet; }
    public void setRoleIdSet(Set<String> roleIdSet) { this.roleIdSet = roleIdSet; }
    public Set<String> getAppIdSet() { return appIdSet; }
    public void setAppIdSet(Set<String> appIdSet) { this.appIdSet = appIdSet; }
    public Set<String> getEntNumSet() { return entNumSet; }
    public void setEntNumSet(Set<String> entNumSet) { this.entNumSet = entNumSet; }
    public Set<String> getFieldFromSet() { return fieldFromSet; }
    public void setFieldFromSet(Set<String> fieldFromSet) { this.fieldFromSet = fieldFromSet; }
    public Set<String> getEnableSet() { return enableSet; }
    public void setEnableSet(Set<String> enableSet) { this.enableSet = enableSet; }
    public Set<String> getSensitiveSet() { return sensitiveSet; }
    public void setSensitiveSet(Set<String> sensitiveSet) { this.sensitiveSet = sensitiveSet; }
}
