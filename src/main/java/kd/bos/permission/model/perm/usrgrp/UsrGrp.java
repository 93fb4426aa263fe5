/*
 * Mutable serializable holder of a user group's id, number and name and a second id, number and
 * name triple for its standard, each null until its setter runs.
 */
package kd.bos.permission.model.perm.usrgrp;

import java.io.Serializable;

import kd.sdk.annotation.SdkInternal;

/**
 * 用户组及其标准
 */
@SdkInternal
public class UsrGrp implements Serializable {

    private static final long serialVersionUID = 2802200266236854251L;

    /**
     * The group triple and the standard triple are set separately, and nothing here keeps them
     * consistent with each other.
     */
    private Long userGroupId;
    private String userGroupNum;
    private String userGroupName;
    private Long usrGrpStdId;
    private String usrGrpStdNum;
    private String usrGrpStdName;

    /**
     * equals and hashCode are not overridden, so instances compare by identity, not by these ids.
     */
    public Long getUserGroupId() { return userGroupId; }
    public void setUserGroupId(Long userGroupId) { this.userGroupId = userGroupId; }
    public String getUserGroupNum() { return userGroupNum; }
    public void setUserGroupNum(String userGroupNum) { this.userGroupNum = userGroupNum; }
    public String getUserGroupName() { return userGroupName; }
    public void setUserGroupName(String userGroupName) { this.userGroupName = userGroupName; }
    public Long getUsrGrpStdId() { return usrGrpStdId; }
    public void setUsrGrpStdId(Long usrGrpStdId) { this.usrGrpStdId = usrGrpStdId; }
    public String getUsrGrpStdNum() { return usrGrpStdNum; }
    public void setUsrGrpStdNum(String usrGrpStdNum) { this.usrGrpStdNum = usrGrpStdNum; }
    public String getUsrGrpStdName() { return usrGrpStdName; }
    public void setUsrGrpStdName(String usrGrpStdName) { this.usrGrpStdName = usrGrpStdName; }
}
