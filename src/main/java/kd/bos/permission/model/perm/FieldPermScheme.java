/*
 * Describes a field permission scheme: its identity, settings such as sensitivity, control field
 * type, control mode and enable flag, its owning app and entity, audit data, and the list of
 * FieldPerm rows it holds. It is a mutable Serializable bean that callers fill through setters and
 * read back. Nothing ties the scheme's appId or entityNumber to those of its rows.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;
import java.util.List;

import kd.sdk.annotation.SdkInternal;

/**
 * 字段权限方案
 */
@SdkInternal
public class FieldPermScheme implements Serializable {

    private static final long serialVersionUID = 8560486903068192583L;

    private Long id;
    private String number;
    private String name;
    private String fieldFrom;
    private String sensitive;
    private String controlFieldType;
    private String controlMode;
    /**
     * Flags such as enable, sensitive and system are Strings, not booleans, so callers must agree
     * on their encoding; this class never converts them.
     */
    private String enable;
    private String desc;
    private String system;
    private String appId;
    private String entityNumber;
    /**
     * Each audit pair holds a Long user id and a time kept as an unparsed String.
     */
    private Long creatorid;
    private String createTime;
    private Long modifierid;
    private String modifytime;
    /**
     * FieldPerm is Serializable, so the scheme serializes as one graph, provided the List
     * implementation the caller supplies is serializable too.
     */
    private List<FieldPerm> fieldPermList;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getFieldFrom() { return fieldFrom; }
    public void setFieldFrom(String fieldFrom) { this.fieldFrom = fieldFrom; }
    public String getSensitive() { return sensitive; }
    public void setSensitive(String sensitive) { this.sensitive = sensitive; }
    public String getControlFieldType() { return controlFieldType; }
    public void setControlFieldType(String controlFieldType) { this.controlFieldType = controlFieldType; }
    public String getControlMode() { return controlMode; }
    public void setControlMode(String controlMode) { this.controlMode = controlMode; }
    public String getEnable() { return enable; }
    public void setEnable(String enable) { this.enable = enable; }
    public String getDesc() { return desc; }
    public void setDesc(String desc) { this.desc = desc; }
    public String getSystem() { return system; }
    public void setSystem(String system) { this.system = system; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public String getEntityNumber() { return entityNumber; }
    public void setEntityNumber(String entityNumber) { this.entityNumber = entityNumber; }
    public Long getCreatorid() { return creatorid; }
    public void setCreatorid(Long creatorid) { this.creatorid = creatorid; }
    public String getCreateTime() { return createTime; }
    public void setCreateTime(String createTime) { this.createTime = createTime; }
    public Long getModifierid() { return modifierid; }
    public void setModifierid(Long modifierid) { this.modifierid = modifierid; }
    public String getModifytime() { return modifytime; }
    public void setModifytime(String modifytime) { this.modifytime = modifytime; }
    public List<FieldPerm> getFieldPermList() { return fieldPermList; }
    /**
     * Stores the caller's list reference as given, so later changes to that list show through
     * getFieldPermList.
     */
    public void setFieldPermList(List<FieldPerm> fieldPermList) { this.fieldPermList = fieldPermList; }
}
