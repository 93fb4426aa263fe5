/*
 * Serializable row describing one role assignment to a user: assignment ID, user, role,
 * organization, dimension type, sub-organization flag and validity window. It offers accessors
 * only and converts none of its values.
 */
package kd.bos.permission.cache.model;

import java.io.Serializable;
import java.util.Date;

import kd.sdk.annotation.SdkInternal;

/**
 * 用户角色分配
 */
@SdkInternal
public class PermUserRole implements Serializable {
    private static final long serialVersionUID = 1L;
    private String fid;
    private Long fuserid;
    private String froleid;
    private Long forgid;
    private String fdimtype;
    /**
     * The include-sub flag is kept as a string rather than a Boolean, so callers must interpret
     * its value themselves.
     */
    private String fisincludesuborg;
    /**
     * Start and end times may be null, and this class does not check that the start precedes the
     * end.
     */
    private Date fstarttime;
    private Date fendtime;

    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public Long getFuserid() {
        return fuserid;
    }

    public void setFuserid(Long fuserid) {
        this.fuserid = fuserid;
    }

    public String getFroleid() {
        return froleid;
    }

    public void setFroleid(String froleid) {
        this.froleid = froleid;
    }

    public Long getForgid() {
        return forgid;
    }

    public void setForgid(Long forgid) {
        this.forgid = forgid;
    }

    public String getFdimtype() {
        return fdimtype;
    }

    public void setFdimtype(String fdimtype) {
        this.fdimtype = fdimtype;
    }

    public String getFisincludesuborg() {
        return fisincludesuborg;
    }

    public void setFisincludesuborg(String fisincludesuborg) {
        this.fisincludesuborg = fisincludesuborg;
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
