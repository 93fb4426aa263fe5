/*
 * Serializable holder for a data change: the change type as an EnumsDataChangeType value plus
 * free-text descriptions of that type and of the operation; it has only getters and setters and is
 * marked deprecated.
 */
package kd.bos.permission.cache.model;

import java.io.Serializable;

import kd.bos.permission.cache.enums.EnumsDataChangeType;
import kd.sdk.annotation.SdkInternal;

/**
 * @Title 数据变化类型
 */
@Deprecated
@SdkInternal
public class DataChangeType implements Serializable {

    /**
     * A fixed serial version keeps serialized instances readable after compatible edits; changing
     * it makes older streams fail to deserialize.
     */
    private static final long serialVersionUID = 6358342126819245413L;

    /**
     * 数据变化类型
     */
    private EnumsDataChangeType dataChangeType;
    /**
     * 变化类型描述
     */
    private String dataChangeTypeDesc;
    /**
     * 操作描述
     */
    private String opDesc;

    public EnumsDataChangeType getDataChangeType() {
        return dataChangeType;
    }

    public void setDataChangeType(EnumsDataChangeType dataChangeType) {
        this.dataChangeType = dataChangeType;
    }

    public String getDataChangeTypeDesc() {
        return dataChangeTypeDesc;
    }

    public void setDataChangeTypeDesc(String dataChangeTypeDesc) {
        this.dataChangeTypeDesc = dataChangeTypeDesc;
    }

    public String getOpDesc() {
        return opDesc;
    }

    public void setOpDesc(String opDesc) {
        this.opDesc = opDesc;
    }
}
