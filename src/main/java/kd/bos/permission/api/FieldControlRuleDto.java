/*
 * Serializable bean that pairs one field control rule with where it was granted: a dimension type,
 * the main org id, whether subordinates count, and a list of subordinate org ids. It only carries
 * values. Nothing here fills subOrgId from includeSubOrg or checks that the two agree.
 */
package kd.bos.permission.api;

import java.io.Serializable;
import java.util.List;

import kd.sdk.annotation.SdkInternal;

/**
 * A field control rule granted on one dimension object, optionally reaching its subordinates.
 */
@SdkInternal
public class FieldControlRuleDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dimType;
    /**
     * Boxed, so it stays null until set, while includeSubOrg defaults to false.
     */
    private Long mainOrgId;
    private boolean includeSubOrg;
    private List<Long> subOrgId;
    private FieldControlRule fieldControlRule;

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

    public Long getMainOrgId() {
        return mainOrgId;
    }

    public void setMainOrgId(Long mainOrgId) {
        this.mainOrgId = mainOrgId;
    }

    public boolean getIncludeSubOrg() {
        return includeSubOrg;
    }

    public void setIncludeSubOrg(boolean includeSubOrg) {
        this.includeSubOrg = includeSubOrg;
    }

    public List<Long> getSubOrgId() {
        return subOrgId;
    }

    public void setSubOrgId(List<Long> subOrgId) {
        this.subOrgId = subOrgId;
    }

    public FieldControlRule getFieldControlRule() {
        return fieldControlRule;
    }

    public void setFieldControlRule(FieldControlRule fieldControlRule) {
        this.fieldControlRule = fieldControlRule;
    }
}
