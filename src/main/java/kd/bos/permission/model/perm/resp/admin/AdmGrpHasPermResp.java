/*
 * Mutable serializable pair of a set of AdmGrpFunperm entries and a flag, both set independently
 * through setters.
 */
package kd.bos.permission.model.perm.resp.admin;

import java.io.Serializable;
import java.util.Set;

import kd.bos.permission.model.perm.admingroup.AdmGrpFunperm;
import kd.sdk.annotation.SdkInternal;

/**
 * 管理员组拥有的功能权限
 */
@SdkInternal
public class AdmGrpHasPermResp implements Serializable {

    private static final long serialVersionUID = 4472460207344607440L;

    private Set<AdmGrpFunperm> funpermSet;
    /**
     * Defaults to false; the set is not cleared or checked when the flag changes, so the two
     * values can disagree.
     */
    private boolean hasAllFunperm;

    public Set<AdmGrpFunperm> getFunpermSet() { return funpermSet; }
    public void setFunpermSet(Set<AdmGrpFunperm> funpermSet) { this.funpermSet = funpermSet; }
    public boolean isHasAllFunperm() { return hasAllFunperm; }
    public void setHasAllFunperm(boolean hasAllFunperm) { this.hasAllFunperm = hasAllFunperm; }
}
