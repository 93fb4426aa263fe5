/*
 * Mutable bean for one link from a business role to a common role. It holds the entry id, the
 * business role's id and number, and the common role's id, number, name and enable flag.
 */
package kd.bos.permission.model.perm.busirole;

import java.io.Serializable;

import kd.sdk.annotation.SdkInternal;

/**
 * 业务角色关联的通用角色
 */
@SdkInternal
public class BusiRoleComRole implements Serializable {

    private static final long serialVersionUID = 2195585121495676839L;

    private String entryId;
    /**
     * busiRoleId is a String here, while BusiRoleBcFuncPerm and BusiRoleDisFuncPerm keep it as a
     * Long, so joining across them needs a conversion.
     */
    private String busiRoleId;
    private String busiRoleNum;
    private String comRoleId;
    private String comRoleNumber;
    private String comRoleName;
    /**
     * comRoleEnable is a String, not a boolean, and callers must agree on its encoding.
     */
    private String comRoleEnable;

    public String getEntryId() { return entryId; }
    public void setEntryId(String entryId) { this.entryId = entryId; }
    public String getBusiRoleId() { return busiRoleId; }
    public void setBusiRoleId(String busiRoleId) { this.busiRoleId = busiRoleId; }
    public String getBusiRoleNum() { return busiRoleNum; }
    public void setBusiRoleNum(String busiRoleNum) { this.busiRoleNum = busiRoleNum; }
    public String getComRoleId() { return comRoleId; }
    public void setComRoleId(String comRoleId) { this.comRoleId = comRoleId; }
    public String getComRoleNumber() { return comRoleNumber; }
    public void setComRoleNumber(String comRoleNumber) { this.comRoleNumber = comRoleNumber; }
    public String getComRoleName() { return comRoleName; }
    public void setComRoleName(String comRoleName) { this.comRoleName = comRoleName; }
    public String getComRoleEnable() { return comRoleEnable; }
    public void setComRoleEnable(String comRoleEnable) { this.comRoleEnable = comRoleEnable; }
}
