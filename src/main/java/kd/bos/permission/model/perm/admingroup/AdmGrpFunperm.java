/*
 * Immutable row linking an admin group within a domain to one permission item. It carries ids,
 * numbers and names for the group, the app and the item, plus the entity's number and name, so one
 * instance holds both keys and labels.
 */
package kd.bos.permission.model.perm.admingroup;

import java.io.Serializable;

import kd.sdk.annotation.SdkInternal;

/**
 * 管理员组(或业务单元)的功能权限: 应用、实体、权限项
 */
@SdkInternal
public class AdmGrpFunperm implements Serializable {

    private static final long serialVersionUID = 1529596545773719116L;

    /**
     * domainId and admGrpId are Longs while appId and permItemId are Strings. There are no
     * setters, so the values fixed by the constructor hold for the object's lifetime.
     */
    private Long domainId;
    private Long admGrpId;
    private String admGrpNumber;
    private String admGrpName;
    private String appId;
    private String appNumber;
    private String appName;
    private String entNum;
    private String entName;
    private String permItemId;
    private String permItemNumber;
    private String permItemName;

    /**
     * Takes twelve positional arguments, mostly Strings. The id, number and name arguments for the
     * group, app and item can be swapped at a call site without any compile error.
     */
    public AdmGrpFunperm(Long domainId, Long admGrpId, String admGrpNumber, String admGrpName, String appId,
            String appNumber, String appName, String entNum, String entName, String permItemId,
            String permItemNumber, String permItemName) {
        this.domainId = domainId;
        this.admGrpId = admGrpId;
        this.admGrpNumber = admGrpNumber;
        this.admGrpName = admGrpName;
        this.appId = appId;
        this.appNumber = appNumber;
        this.appName = appName;
        this.entNum = entNum;
        this.entName = entName;
        this.permItemId = permItemId;
        this.permItemNumber = permItemNumber;
        this.permItemName = permItemName;
    }

    public Long getDomainId() { return domainId; }
    public Long getAdmGrpId() { return admGrpId; }
    public String getAdmGrpNumber() { return admGrpNumber; }
    public String getAdmGrpName() { return admGrpName; }
    public String getAppId() { return appId; }
    public String getAppNumber() { return appNumber; }
    public String getAppName() { return appName; }
    public String getEntNum() { return entNum; }
    public String getEntName() { return entName; }
    public String getPermItemId() { return permItemId; }
    public String getPermItemNumber() { return permItemNumber; }
    public String getPermItemName() { return permItemName; }
}
