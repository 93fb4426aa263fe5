/*
 * Serializable wrapper around one string set that only the constructor sets.
 */
package kd.bos.permission.model.perm.resp.permctrltype;

import java.io.Serializable;
import java.util.Set;

import kd.sdk.annotation.SdkInternal;

/**
 * 树上显示的实体控制类型; null means no restriction
 */
@SdkInternal
public class GetTreeShowFormCtrlTypeResp implements Serializable {

    private static final long serialVersionUID = 6275214242167692523L;

    private Set<String> dimTypeSet;

    /**
     * Stored as given, so an empty set stays empty and stays distinct from null.
     */
    public GetTreeShowFormCtrlTypeResp(Set<String> dimTypeSet) {
        this.dimTypeSet = dimTypeSet;
    }

    public Set<String> getDimTypeSet() { return dimTypeSet; }
}
