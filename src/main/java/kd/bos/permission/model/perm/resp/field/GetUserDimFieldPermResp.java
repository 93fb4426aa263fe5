/*
 * Serializable wrapper whose only field is a set of UserDimFieldPerm entries, null until set and
 * returned as the same instance.
 */
package kd.bos.permission.model.perm.resp.field;

import java.io.Serializable;
import java.util.Set;

import kd.bos.permission.model.perm.UserDimFieldPerm;
import kd.sdk.annotation.SdkInternal;

/**
 * 用户维度字段权限
 */
@SdkInternal
public class GetUserDimFieldPermResp implements Serializable {

    private static final long serialVersionUID = 726137310801971115L;

    private Set<UserDimFieldPerm> udfpSet;

    public Set<UserDimFieldPerm> getUdfpSet() { return udfpSet; }
    public void setUdfpSet(Set<UserDimFieldPerm> udfpSet) { this.udfpSet = udfpSet; }
}
