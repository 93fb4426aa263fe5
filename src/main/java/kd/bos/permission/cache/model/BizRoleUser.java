/*
 * Serializable holder for one business role assignment to a user: the role ID, the user ID and the
 * start and end of its validity. It has plain getters and setters and does no checks on the
 * values.
 */
package kd.bos.permission.cache.model;

import java.io.Serializable;
import java.util.Date;

import kd.sdk.annotation.SdkInternal;

/**
 * 业务角色分配的用户
 */
@SdkInternal
public class BizRoleUser implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long fbizroleid;
    /**
     * The user ID is a primitive long and reads 0 when unset, while the role ID is boxed and may
     * be null.
     */
    private long fuserid;
    private Date fstarttime;
    private Date fendtime;

    public Long getFbizroleid() {
        return fbizroleid;
    }

    public void setFbizroleid(Long fbizroleid) {
        this.fbizroleid = fbizroleid;
    }

    public long getFuserid() {
        return fuserid;
    }

    public void setFuserid(long fuserid) {
        this.fuserid = fuserid;
    }

    public Date getFstarttime() {
        return fstarttime;
    }

    public void setFstarttime(Date fstarttime) {
        this.fstarttime = fstarttime;
    }

    public Date getFendtime() {
        return fendtime;
    }

    public void setFendtime(Date fendtime) {
        this.fendtime = fendtime;
    }
}
