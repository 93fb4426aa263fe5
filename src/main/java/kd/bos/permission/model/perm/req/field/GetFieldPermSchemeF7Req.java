/*
 * Serializable holder of three strings and a set of Long ids, filled either through setters or all
 * at once by the four-argument constructor, which stores each argument as given.
 */
package kd.bos.permission.model.perm.req.field;

import java.io.Serializable;
import java.util.Set;

import kd.sdk.annotation.SdkInternal;

/**
 * 字段权限方案F7查询条件
 */
@SdkInternal
public class GetFieldPermSchemeF7Req implements Serializable {

    private static final long serialVersionUID = 5484699581674209873L;

    private String appId;
    private String entNum;
    private String fieldFrom;
    /**
     * Kept by reference, so a caller that keeps adding ids to its set after construction changes
     * what getExcludeSchemeIdSet returns.
     */
    private Set<Long> excludeSchemeIdSet;

    public GetFieldPermSchemeF7Req() {
    }

    public GetFieldPermSchemeF7Req(String appId, String entNum, String fieldFrom,
            Set<Long> excludeSchemeIdSet) {
        this.appId = appId;
        this.entNum = entNum;
        this.fieldFrom = fieldFrom;
        this.excludeSchemeIdSet = excludeSchemeIdSet;
    }

    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public String getEntNum() { return entNum; }
    public void setEntNum(String entNum) { this.entNum = entNum; }
    public String getFieldFrom() { return fieldFrom; }
    public void setFieldFrom(String fieldFrom) { this.fieldFrom = fieldFrom; }
    public Set<Long> getExcludeSchemeIdSet() { return excludeSchemeIdSet; }
    public void setExcludeSchemeIdSet(Set<Long> excludeSchemeIdSet) {
        this.excludeSchemeIdSet = excludeSchemeIdSet;
    }
}
