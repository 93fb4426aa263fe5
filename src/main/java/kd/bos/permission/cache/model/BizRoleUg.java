/*
 * Holds one link between a user group and a business role: each side's id, name and number, the
 * group's standard id and description, and a start and end time; it extends
 * kd.bos.permission.model.perm.DataChangeType. Equality and hashing use only the group id, role id
 * and the two times, so names, numbers and standard fields never decide whether two links match.
 */
package kd.bos.permission.cache.model;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

import kd.sdk.annotation.SdkInternal;

/**
 * @Title 岗位角色关系
 */
@SdkInternal
public class BizRoleUg extends kd.bos.permission.model.perm.DataChangeType implements Serializable {

    /******************* handy function implementions *********************/
    /**
     * 判断两个对象是否相等
     */
    @Override
    public boolean equals(Object o) {
        // Two links are equal only when group id, role id, start time and end time are all equal,
        // each compared null-safely; two rows for the same group and role over the same period,
        // differing only in names, collapse into one in a hash set.
        if (this == o)
            return true;
        // Comparing getClass rather than using instanceof means an instance of a subclass never
        // equals a BizRoleUg, even with the same four values.
        if ((o == null) || (getClass() != o.getClass()))
            return false;

        BizRoleUg bizRoleUg = (BizRoleUg) o;
        return Objects.equals(this.usrGrpId, bizRoleUg.usrGrpId) &&
                Objects.equals(this.busiRoleId, bizRoleUg.busiRoleId) &&
                Objects.equals(this.startTime, bizRoleUg.startTime) &&
                Objects.equals(this.endTime, bizRoleUg.endTime);
    }

    /**
     * hash哈希值
     */
    @Override
    public int hashCode() {
        // Hashes the same four fields equals compares, so equal links share a hash code; changing
        // one of them after the object is in a hash set or used as a map key leaves it in the
        // wrong bucket.
        return Objects.hash(usrGrpId, busiRoleId, startTime, endTime);
    }

    private static final long serialVersionUID = -1917494970848614084L;
    private Long usrGrpId;
    private String usrGrpName;
    private String usrGrpNumber;
    private Long usrGrpStdId;
    private String usrGrpStdDesc;
    private Long busiRoleId;
    private String busiRoleName;
    private String busiRoleNumber;
    private Date startTime;
    private Date endTime;



    public Long getUsrGrpId() {
        return usrGrpId;
    }

    public void setUsrGrpId(Long usrGrpId) {
        this.usrGrpId = usrGrpId;
    }

    public String getUsrGrpName() {
        return usrGrpName;
    }

    public void setUsrGrpName(String usrGrpName) {
        this.usrGrpName = usrGrpName;
    }

    public String getUsrGrpNumber() {
        return usrGrpNumber;
    }

    public void setUsrGrpNumber(String usrGrpNumber) {
        this.usrGrpNumber = usrGrpNumber;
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

    public Long getBusiRoleId() {
        return busiRoleId;
    }

    public void setBusiRoleId(Long busiRoleId) {
        this.busiRoleId = busiRoleId;
    }

    public String getBusiRoleName() {
        return busiRoleName;
    }

    public void setBusiRoleName(String busiRoleName) {
        this.busiRoleName = busiRoleName;
    }

    public String getBusiRoleNumber() {
        return busiRoleNumber;
    }

    public void setBusiRoleNumber(String busiRoleNumber) {
        this.busiRoleNumber = busiRoleNumber;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }
}
