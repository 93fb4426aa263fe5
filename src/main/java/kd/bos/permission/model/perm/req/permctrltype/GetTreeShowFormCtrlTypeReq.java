/*
 * Serializable wrapper around one string that only the constructor sets; it has no setter and no
 * no-argument constructor.
 */
package kd.bos.permission.model.perm.req.permctrltype;

import java.io.Serializable;

import kd.sdk.annotation.SdkInternal;

/**
 * 取树上显示的实体控制类型的请求
 */
@SdkInternal
public class GetTreeShowFormCtrlTypeReq implements Serializable {

    private static final long serialVersionUID = 2142826812642089994L;

    private String extIdentity;

    public GetTreeShowFormCtrlTypeReq(String extIdentity) {
        this.extIdentity = extIdentity;
    }

    public String getExtIdentity() { return extIdentity; }
}
