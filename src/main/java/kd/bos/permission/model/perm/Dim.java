/*
 * Mutable bean of one dimension member: a Long id with a number and name, all null until set.
 * Without an equals override, members compare by identity, so deduplication has to go by dimId.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;

import kd.sdk.annotation.SdkInternal;

/**
 * 维度成员
 */
@SdkInternal
public class Dim implements Serializable {

    private static final long serialVersionUID = 5562446081312617703L;

    private Long dimId;
    private String dimNumber;
    private String dimName;

    public Long getDimId() { return dimId; }
    public void setDimId(Long dimId) { this.dimId = dimId; }
    public String getDimNumber() { return dimNumber; }
    public void setDimNumber(String dimNumber) { this.dimNumber = dimNumber; }
    public String getDimName() { return dimName; }
    public void setDimName(String dimName) { this.dimName = dimName; }
}
