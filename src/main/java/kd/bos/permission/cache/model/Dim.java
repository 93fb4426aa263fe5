/*
 * Extends the permission model's Dim with a dimension type, which is set once through the
 * constructor because this class has no setter for it.
 */
package kd.bos.permission.cache.model;

import java.io.Serializable;

import kd.sdk.annotation.SdkInternal;

/**
 * 维度成员, with the dimension type it belongs to.
 */
@SdkInternal
public class Dim extends kd.bos.permission.model.perm.Dim implements Serializable {
    private static final long serialVersionUID = 1L;
    private String dimType;

    public Dim(Long dimId, String dimNumber, String dimName, String dimType) {
        setDimId(dimId);
        setDimNumber(dimNumber);
        setDimName(dimName);
        this.dimType = dimType;
    }

    public String getDimType() {
        return dimType;
    }
}
