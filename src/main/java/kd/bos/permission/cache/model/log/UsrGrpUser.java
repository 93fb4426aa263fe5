/*
 * Serializable record that links a user to a user group. It carries the group's ID, number and
 * name, usrGrpStdId with its description, and a fromType string. It offers accessors only.
 */
package kd.bos.permission.cache.model.log;

import java.io.Serializable;

import kd.sdk.annotation.SdkInternal;

/**
 * 用户组的用户
 */
@SdkInternal
public class UsrGrpUser implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Every ID field is a boxed Long and may be null when unset.
     */
    private Long userId;
    private Long usrGrpId;
    private String usrGrpNumber;
    private String usrGrpName;
    private Long usrGrpStdId;
    private String usrGrpStdDesc;
    /**
     * fromType is plain text, and nothing here restricts its values.
     */
    private String fromType;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getUsrGrpId() {
        return usrGrpId;
    }

    public void setUsrGrpId(Long usrGrpId) {
        this.usrGrpId = usrGrpId;
    }

    public String getUsrGrpNumber() {
        return usrGrpNumber;
    }

    public void setUsrGrpNumber(String usrGrpNumber) {
        this.usrGrpNumber = usrGrpNumber;
    }

    public String getUsrGrpName() {
        return usrGrpName;
    }

    public void setUsrGrpName(String usrGrpName) {
        this.usrGrpName = usrGrpName;
    }

    public Long getUsrGrpStdId() {
        return usrGrpStdId;
    }

    public void setUsrGrpStdId(Long usrGrpStdId) {
        this.usrGrpStdId = usrGrpStdId;
    }

    public String getUsrGrpStdDesc() {
        return usrGrpStdDesc;
    }

    public void setUsrGrpStdDesc(String usrGrpStdDesc) {
        this.usrGrpStdDesc = usrGrpStdDesc;
    }

    public String getFromType() {
        return fromType;
    }

    public void setFromType(String fromType) {
        this.fromType = fromType;
    }
}
