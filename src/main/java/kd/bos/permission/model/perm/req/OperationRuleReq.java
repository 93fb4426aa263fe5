/*
 * Mutable serializable holder of four string values, each null until its setter is called, with no
 * constructor arguments, validation or derived state.
 */
package kd.bos.permission.model.perm.req;

import java.io.Serializable;

import kd.sdk.annotation.SdkInternal;

/**
 * 操作规则查询条件
 */
@SdkInternal
public class OperationRuleReq implements Serializable {

    /**
     * Changing this value makes instances serialized before the change fail to deserialize.
     */
    private static final long serialVersionUID = 824813266544003049L;

    private String appId;
    private String entityNum;
    private String operationType;
    private String operationKey;

    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public String getEntityNum() { return entityNum; }
    public void setEntityNum(String entityNum) { this.entityNum = entityNum; }
    public String getOperationType() { return operationType; }
    public void setOperationType(String operationType) { this.operationType = operationType; }
    public String getOperationKey() { return operationKey; }
    public void setOperationKey(String operationKey) { this.operationKey = operationKey; }
}
