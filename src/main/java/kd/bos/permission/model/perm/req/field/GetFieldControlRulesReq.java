/*
 * Mutable serializable holder of a user id, app id, entity number and dimension id, filled only
 * through setters.
 */
package kd.bos.permission.model.perm.req.field;

import java.io.Serializable;

import kd.sdk.annotation.SdkInternal;

/**
 * 字段控制规则查询条件
 */
@SdkInternal
public class GetFieldControlRulesReq implements Serializable {

    private static final long serialVersionUID = 2077759747090878853L;

    /**
     * userId and dimId are boxed Longs that remain null until set; unboxing an unset one throws
     * NullPointerException.
     */
    private Long userId;
    private String appId;
    private String entNum;
    private Long dimId;

    public Long getUserId() { return userId; }
    public void setUserId(Long userId) { this.userId = userId; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public String getEntNum() { return entNum; }
    public void setEntNum(String entNum) { this.entNum = entNum; }
    public Long getDimId() { return dimId; }
    public void setDimId(Long dimId) { this.dimId = dimId; }
}
