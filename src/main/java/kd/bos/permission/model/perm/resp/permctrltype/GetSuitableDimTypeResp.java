/*
 * Serializable wrapper around a string array that only the constructor sets.
 */
package kd.bos.permission.model.perm.resp.permctrltype;

import java.io.Serializable;

import kd.sdk.annotation.SdkInternal;

/**
 * 适用的维度类型: [0] 控制类型编码, [1] 维度实体编码, [2] id, [3] 名称
 */
@SdkInternal
public class GetSuitableDimTypeResp implements Serializable {

    private static final long serialVersionUID = 1669995214660903093L;

    private String[] suitableDimType;

    public GetSuitableDimTypeResp(String[] suitableDimType) {
        this.suitableDimType = suitableDimType;
    }

    /**
     * Returns the stored array itself, so writing into it changes this response's contents.
     */
    public String[] getSuitableDimType() { return suitableDimType; }
}
