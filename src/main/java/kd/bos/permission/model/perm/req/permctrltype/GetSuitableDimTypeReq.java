/*
 * Serializable pair of a string and a flag set once by the only constructor; with no setters, both
 * values stay as constructed.
 */
package kd.bos.permission.model.perm.req.permctrltype;

import java.io.Serializable;

import kd.sdk.annotation.SdkInternal;

/**
 * 取适用维度类型的请求
 */
@SdkInternal
public class GetSuitableDimTypeReq implements Serializable {

    private static final long serialVersionUID = 412966259724043244L;

    private String extIdentity;
    private boolean multiDim;

    public GetSuitableDimTypeReq(String extIdentity, boolean multiDim) {
        this.extIdentity = extIdentity;
        this.multiDim = multiDim;
    }

    public String getExtIdentity() { return extIdentity; }
    public boolean isMultiDim() { return multiDim; }
}
