/*
 * Mutable serializable holder of seven id sets, some typed Long and some String, each stored and
 * returned as the same reference. Each set has a counterpart map in GetBaseDataDynMapResp, from
 * admGrpIdSet to admGrpDynMap through comRoleIdSet to comRoleDynMap.
 */
package kd.bos.permission.model.perm.req.common;

import java.io.Serializable;
import java.util.Set;

import kd.sdk.annotation.SdkInternal;

/**
 * 按id批量取基础资料动态对象的请求
 */
@SdkInternal
public class GetBaseDataDynMapReq implements Serializable {

    private static final long serialVersionUID = 3301666940589708427L;

    /**
     * admGrp, org and user ids are Long while app, entity, permission item and common role ids are
     * String, so the response maps keyed by Object hold keys of both kinds.
     */
    private Set<Long> admGrpIdSet;
    private Set<String> appIdSet;
    private Set<String> entNumSet;
    private Set<String> permItemIdSet;
    private Set<Long> orgIdSet;
    private Set<Long> userIdSet;
    private Set<String> comRoleIdSet;

    public Set<Long> getAdmGrpIdSet() { return admGrpIdSet; }
    public void setAdmGrpIdSet(Set<Long> admGrpIdSet) { this.admGrpIdSet = admGrpIdSet; }
    public Set<String> getAppIdSet() { return appIdSet; }
    public void setAppIdSet(Set<String> appIdSet) { this.appIdSet = appIdSet; }
    public Set<String> getEntNumSet() { return entNumSet; }
    public void setEntNumSet(Set<String> entNumSet) { this.entNumSet = entNumSet; }
    public Set<String> getPermItemIdSet() { return permItemIdSet; }
    public void setPermItemIdSet(Set<String> permItemIdSet) { this.permItemIdSet = permItemIdSet; }
    public Set<Long> getOrgIdSet() { return orgIdSet; }
    public void setOrgIdSet(Set<Long> orgIdSet) { this.orgIdSet = orgIdSet; }
    public Set<Long> getUserIdSet() { return userIdSet; }
    public void setUserIdSet(Set<Long> userIdSet) { this.userIdSet = userIdSet; }
    public Set<String> getComRoleIdSet() { return comRoleIdSet; }
    public void setComRoleIdSet(Set<String> comRoleIdSet) { this.comRoleIdSet = comRoleIdSet; }
}
