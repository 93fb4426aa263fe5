/*
 * Mutable bean for one dimension entry of a business role. It identifies the role by number only
 * and holds a two-level dimension type, the dimension id and number, and a subordinate flag.
 */
package kd.bos.permission.model.perm.busirole;

import java.io.Serializable;

import kd.sdk.annotation.SdkInternal;

/**
 * 业务角色的维度对象
 */
@SdkInternal
public class BusiRoleDimObj implements Serializable {

    private static final long serialVersionUID = 813050196761545650L;

    private String entryId;
    private String busiRoleNum;
    /**
     * dimTypeBig and dimTypeSmall are kept as two separate strings, and nothing here checks that
     * they belong together.
     */
    private String dimTypeBig;
    private String dimTypeSmall;
    private Long dimId;
    private String dimNum;
    /**
     * includeSub is a boxed Boolean and stays null when never set.
     */
    private Boolean includeSub;

    public String getEntryId() { return entryId; }
    public void setEntryId(String entryId) { this.entryId = entryId; }
    public String getBusiRoleNum() { return busiRoleNum; }
    public void setBusiRoleNum(String busiRoleNum) { this.busiRoleNum = busiRoleNum; }
    public String getDimTypeBig() { return dimTypeBig; }
    public void setDimTypeBig(String dimTypeBig) { this.dimTypeBig = dimTypeBig; }
    public String getDimTypeSmall() { return dimTypeSmall; }
    public void setDimTypeSmall(String dimTypeSmall) { this.dimTypeSmall = dimTypeSmall; }
    public Long getDimId() { return dimId; }
    public void setDimId(Long dimId) { this.dimId = dimId; }
    public String getDimNum() { return dimNum; }
    public void setDimNum(String dimNum) { this.dimNum = dimNum; }
    public Boolean getIncludeSub() { return includeSub; }
    public void setIncludeSub(Boolean includeSub) { this.includeSub = includeSub; }
}
