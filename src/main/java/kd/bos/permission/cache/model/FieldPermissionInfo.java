/*
 * Serializable holder that pairs a field control rule with the organization and dimension type it
 * applies to, and with whether sub-organizations are included. It has getters and setters only.
 */
package kd.bos.permission.cache.model;

import java.io.Serializable;

import kd.bos.permission.api.FieldControlRule;
import kd.sdk.annotation.SdkInternal;

/**
 * 字段权限信息
 */
@SdkInternal
public class FieldPermissionInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long orgId;
    private String dimType;
    /**
     * The flag is a boxed Boolean, so it is null when never set, and callers must handle that
     * before unboxing.
     */
    private Boolean includeSubOrg;
    private FieldControlRule fieldControlRule;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

    public Boolean getIncludeSubOrg() {
        return includeSubOrg;
    }

    public void setIncludeSubOrg(Boolean includeSubOrg) {
        this.includeSubOrg = includeSubOrg;
    }

    public FieldControlRule getFieldControlRule() {
        return fieldControlRule;
    }

    public void setFieldControlRule(FieldControlRule fieldControlRule) {
        this.fieldControlRule = fieldControlRule;
    }
}
