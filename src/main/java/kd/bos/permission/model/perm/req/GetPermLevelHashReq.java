/*
 * Serializable holder of a user id, an app id, a set of role ids and a flag, filled either field
 * by field through setters or all at once through the four-argument constructor.
 */
package kd.bos.permission.model.perm.req;

import java.io.Serializable;
import java.util.Set;

import kd.sdk.annotation.SdkInternal;

/**
 * 用户权限项维度hash的查询条件
 */
@SdkInternal
public class GetPermLevelHashReq implements Serializable {

    private static final long serialVersionUID = 3177028688208199743L;

    /**
     * Boxed, so it stays null until set, while justPermItem defaults to false.
     */
    private Long userId;
    private String appId;
    private Set<Long> busiRoleIdSet;
    private boolean justPermItem;

    public GetPermLevelHashReq() {
    }

    /**
     * Stores the four arguments as given; busiRoleIdSet is kept by reference, not copied.
     */
    public GetPermLevelHashReq(Long userId, String appId, Set<Long> busiRoleIdSet, boolean justPermItem) {
        this.userId = userId;
        this.appId = appId;
        this.busiRoleIdSet = busiRoleIdSet;
        this.justPermItem = justPermItem;
    }

    public Long getUserId() { return userId; }
    public void setUserId(Long userId) { this.userId = userId; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public Set<Long> getBusiRoleIdSet() { return busiRoleIdSet; }
    public void setBusiRoleIdSet(Set<Long> busiRoleIdSet) { this.busiRoleIdSet = busiRoleIdSet; }
    public boolean isJustPermItem() { return justPermItem; }
    public void setJustPermItem(boolean justPermItem) { this.justPermItem = justPermItem; }
}
