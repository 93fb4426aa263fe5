/*
 * Mutable value object recording that a user, within one dimension given by type, id and
 * subordinate flag, has a control mode on one field of an entity in an app.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;
import java.util.Objects;

import kd.sdk.annotation.SdkInternal;

/**
 * 用户在某维度下的字段权限。Equal when every field matches, so one row reached through several
 * roles appears once in a set.
 */
@SdkInternal
public class UserDimFieldPerm implements Serializable {

    private static final long serialVersionUID = 7405625866871329166L;

    private Long userId;
    private String appId;
    private String entityNumber;
    private String dimType;
    private Long dimId;
    /**
     * includeSub is a boxed Boolean, so null, true and false are three distinct values, and null
     * matches only null in equals.
     */
    private Boolean includeSub;
    private String fieldName;
    private String controlMode;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The exact class comparison keeps subclasses from equalling this type.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        UserDimFieldPerm that = (UserDimFieldPerm) o;
        // All eight fields take part, including controlMode, so the same field reached with two
        // different modes gives two elements rather than one.
        return Objects.equals(userId, that.userId)
                && Objects.equals(appId, that.appId)
                && Objects.equals(entityNumber, that.entityNumber)
                && Objects.equals(dimType, that.dimType)
                && Objects.equals(dimId, that.dimId)
                && Objects.equals(includeSub, that.includeSub)
                && Objects.equals(fieldName, that.fieldName)
                && Objects.equals(controlMode, that.controlMode);
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields as equals. Changing any of them while the object sits in a
        // hash set leaves it unreachable by lookup.
        return Objects.hash(userId, appId, entityNumber, dimType, dimId, includeSub, fieldName, controlMode);
    }

    public Long getUserId() { return userId; }
    public void setUserId(Long userId) { this.userId = userId; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public String getEntityNumber() { return entityNumber; }
    public void setEntityNumber(String entityNumber) { this.entityNumber = entityNumber; }
    public String getDimType() { return dimType; }
    public void setDimType(String dimType) { this.dimType = dimType; }
    public Long getDimId() { return dimId; }
    public void setDimId(Long dimId) { this.dimId = dimId; }
    public Boolean getIncludeSub() { return includeSub; }
    public void setIncludeSub(Boolean includeSub) { this.includeSub = includeSub; }
    public String getFieldName() { return fieldName; }
    public void setFieldName(String fieldName) { this.fieldName = fieldName; }
    public String getControlMode() { return controlMode; }
    public void setControlMode(String controlMode) { this.controlMode = controlMode; }
}
