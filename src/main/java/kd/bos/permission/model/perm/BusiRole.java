/*
 * Mutable bean of a business role, holding its identity, descriptive text, status, group link and
 * audit fields (creator, modifier and their times). id is a Long, while groupId, creatorId and
 * modifierId are Strings. No equals is overridden, so roles compare by identity.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;
import java.util.Date;

import kd.sdk.annotation.SdkInternal;

/**
 * 业务角色
 */
@SdkInternal
public class BusiRole implements Serializable {

    private static final long serialVersionUID = 5284077486196638195L;

    private Long id;
    private String number;
    private String name;
    private String type;
    private String remark;
    private String status;
    /**
     * Primitive, so an unset role reads as disabled. status, a String, stays null until set.
     */
    private boolean enable;
    private String groupId;
    /**
     * Date is mutable. The getters return the stored object, so changing that object changes this
     * bean.
     */
    private Date createTime;
    private String creatorId;
    private Date modifyTime;
    private String modifierId;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getRemark() { return remark; }
    public void setRemark(String remark) { this.remark = remark; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public boolean isEnable() { return enable; }
    public void setEnable(boolean enable) { this.enable = enable; }
    public String getGroupId() { return groupId; }
    public void setGroupId(String groupId) { this.groupId = groupId; }
    public Date getCreateTime() { return createTime; }
    public void setCreateTime(Date createTime) { this.createTime = createTime; }
    public String getCreatorId() { return creatorId; }
    public void setCreatorId(String creatorId) { this.creatorId = creatorId; }
    public Date getModifyTime() { return modifyTime; }
    public void setModifyTime(Date modifyTime) { this.modifyTime = modifyTime; }
    public String getModifierId() { return modifierId; }
    public void setModifierId(String modifierId) { this.modifierId = modifierId; }
}
