/*
 * Holds one field-level permission row: the app, entity and field it names and the control mode
 * applied to that field. It has plain getters and setters with no validation, so any of the four
 * may be null.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;

import kd.sdk.annotation.SdkInternal;

/**
 * 字段权限
 */
@SdkInternal
public class FieldPerm implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized instances readable after compatible edits to the
     * class.
     */
    private static final long serialVersionUID = 2657314198838088181L;

    private String appId;
    private String entityNumber;
    private String fieldName;
    private String controlMode;

    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public String getEntityNumber() { return entityNumber; }
    public void setEntityNumber(String entityNumber) { this.entityNumber = entityNumber; }
    public String getFieldName() { return fieldName; }
    public void setFieldName(String fieldName) { this.fieldName = fieldName; }
    public String getControlMode() { return controlMode; }
    public void setControlMode(String controlMode) { this.controlMode = controlMode; }
}
