/*
 * Serializable organization record with ID, number and name. It is built either empty and filled
 * through setters, or fully through the three-argument constructor, with no validation.
 */
package kd.bos.permission.cache.model;

import java.io.Serializable;

import kd.sdk.annotation.SdkInternal;

/**
 * 组织
 */
@SdkInternal
public class Org implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long orgId;
    private String orgNumber;
    private String orgName;

    public Org() {
    }

    public Org(Long orgId, String orgNumber, String orgName) {
        this.orgId = orgId;
        this.orgNumber = orgNumber;
        this.orgName = orgName;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }
}
