/*
 * Carries one record of a user's function permission: user, organization, dimension type,
 * include-sub flag, app, entity and permission item, keyed by a string id. It is a serializable
 * bean with only getters and setters and no equals override, so two instances compare by identity.
 */
package kd.bos.permission.cache.model;

import java.io.Serializable;

import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class UserDisFuncPerm implements Serializable {

	private static final long serialVersionUID = -4471564710261245939L;
	/**
	 * The id is a String, while the user and organization ids are Long.
	 */
	private String fid;
    private Long fuserid;
    private Long forgid;
    private String fdimtype;
    /**
     * The include-sub flag is held as a String, the same as in UgRoleDim.
     */
    private String fincludesub;
    private String fappid;
    private String fentityid;
    private String fpermitemid;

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

    public String getFincludesub() {
        return fincludesub;
    }

    public void setFincludesub(String fincludesub) {
        this.fincludesub = fincludesub;
    }

    public String getFappid() {
        return fappid;
    }

    public void setFappid(String fappid) {
        this.fappid = fappid;
    }

    public String getFentityid() {
        return fentityid;
    }

    public void setFentityid(String fentityid) {
        this.fentityid = fentityid;
    }

    public String getFpermitemid() {
        return fpermitemid;
    }

    public void setFpermitemid(String fpermitemid) {
        this.fpermitemid = fpermitemid;
    }
}
