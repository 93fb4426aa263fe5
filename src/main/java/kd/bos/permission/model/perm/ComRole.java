/*
 * Mutable bean of a common role with optional sets of its content attached. Every id here is a
 * String, unlike the Long ids of AdmGroup and BusiRole. The bean never creates a set itself, so a
 * null set and an empty set reach readers as different values.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;

import kd.sdk.annotation.SdkInternal;

/**
 * 通用角色, 及按需查询出的功能权限、字段权限、数据规则和管理组
 */
@SdkInternal
public class ComRole implements Serializable {

    private static final long serialVersionUID = 6188988196000882917L;

    private String id;
    private String number;
    private String name;
    private String type;
    private String bizDomainId;
    private String dimTypeId;
    private String groupId;
    private String status;
    /**
     * Both flags are primitive, so unset means false.
     */
    private boolean enable;
    private boolean system;
    private String remark;
    private String createAdminGrp;
    private String useScope;
    /**
     * The audit dates are mutable Date objects, shared with whoever set or reads them.
     */
    private Date createTime;
    private String creatorId;
    private Date modifyTime;
    private String modifierId;
    /**
     * Set semantics drop elements that the element class's equals treats as duplicates.
     */
    private Set<PermItem> funcPermSet;
    private Set<FieldPerm> fieldPermSet;
    private Set<NewDrPerm> newDrPermSet;
    private Set<NewDrPrPerm> newDrPrPermSet;
    private Set<ComRoleAdminGrp> comRoleAdminGrpSet;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getBizDomainId() { return bizDomainId; }
    public void setBizDomainId(String bizDomainId) { this.bizDomainId = bizDomainId; }
    public String getDimTypeId() { return dimTypeId; }
    public void setDimTypeId(String dimTypeId) { this.dimTypeId = dimTypeId; }
    public String getGroupId() { return groupId; }
    public void setGroupId(String groupId) { this.groupId = groupId; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public boolean isEnable() { return enable; }
    public void setEnable(boolean enable) { this.enable = enable; }
    public boolean isSystem() { return system; }
    public void setSystem(boolean system) { this.system = system; }
    public String getRemark() { return remark; }
    public void setRemark(String remark) { this.remark = remark; }
    public String getCreateAdminGrp() { return createAdminGrp; }
    public void setCreateAdminGrp(String createAdminGrp) { this.createAdminGrp = createAdminGrp; }
    public String getUseScope() { return useScope; }
    public void setUseScope(String useScope) { this.useScope = useScope; }
    public Date getCreateTime() { return createTime; }
    public void setCreateTime(Date createTime) { this.createTime = createTime; }
    public String getCreatorId() { return creatorId; }
    public void setCreatorId(String creatorId) { this.creatorId = creatorId; }
    public Date getModifyTime() { return modifyTime; }
    public void setModifyTime(Date modifyTime) { this.modifyTime = modifyTime; }
    public String getModifierId() { return modifierId; }
    public void setModifierId(String modifierId) { this.modifierId = modifierId; }
    /**
     * Getters hand out the stored sets and setters keep the caller's set without copying, so the
     * caller and this bean share one set.
     */
    public Set<PermItem> getFuncPermSet() { return funcPermSet; }
    public void setFuncPermSet(Set<PermItem> funcPermSet) { this.funcPermSet = funcPermSet; }
    public Set<FieldPerm> getFieldPermSet() { return fieldPermSet; }
    public void setFieldPermSet(Set<FieldPerm> fieldPermSet) { this.fieldPermSet = fieldPermSet; }
    public Set<NewDrPerm> getNewDrPermSet() { return newDrPermSet; }
    public void setNewDrPermSet(Set<NewDrPerm> newDrPermSet) { this.newDrPermSet = newDrPermSet; }
    public Set<NewDrPrPerm> getNewDrPrPermSet() { return newDrPrPermSet; }
    public void setNewDrPrPermSet(Set<NewDrPrPerm> newDrPrPermSet) { this.newDrPrPermSet = newDrPrPermSet; }
    public Set<ComRoleAdminGrp> getComRoleAdminGrpSet() { return comRoleAdminGrpSet; }
    public void setComRoleAdminGrpSet(Set<ComRoleAdminGrp> comRoleAdminGrpSet) {
        this.comRoleAdminGrpSet = comRoleAdminGrpSet;
    }
}
