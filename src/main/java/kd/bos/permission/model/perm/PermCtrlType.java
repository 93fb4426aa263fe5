/*
 * A serializable record of a permission control type (a dimension), holding string ids, number,
 * name, flags and audit values plus an Integer seq, each read and written through a plain getter
 * and setter pair with no logic or validation.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;

import kd.sdk.annotation.SdkInternal;

/**
 * 权限控制类型
 */
@SdkInternal
public class PermCtrlType implements Serializable {

    /**
     * Fixed so that instances serialized earlier still deserialize; a changed value makes Java
     * reject them with InvalidClassException.
     */
    private static final long serialVersionUID = 4302802656146813396L;

    private String id;
    private String masterid;
    private String number;
    private String name;
    private String bizobjectid;
    private String sysTreeFilter;
    private String myhasrightDr;
    private String system;
    /**
     * Boxed, so an unset seq is null, and unboxing getSeq() into an int then throws
     * NullPointerException.
     */
    private Integer seq;
    private String enable;
    private String status;
    private String creatorid;
    /**
     * Creation and modification times are kept as plain strings; nothing here parses them or
     * checks their format.
     */
    private String createtime;
    private String modifierid;
    private String modifytime;

    /**
     * Setters store the given value as is, with no null check or trimming, so any getter may
     * return null.
     */
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getMasterid() { return masterid; }
    public void setMasterid(String masterid) { this.masterid = masterid; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getBizobjectid() { return bizobjectid; }
    public void setBizobjectid(String bizobjectid) { this.bizobjectid = bizobjectid; }
    public String getSysTreeFilter() { return sysTreeFilter; }
    public void setSysTreeFilter(String sysTreeFilter) { this.sysTreeFilter = sysTreeFilter; }
    public String getMyhasrightDr() { return myhasrightDr; }
    public void setMyhasrightDr(String myhasrightDr) { this.myhasrightDr = myhasrightDr; }
    public String getSystem() { return system; }
    public void setSystem(String system) { this.system = system; }
    public Integer getSeq() { return seq; }
    public void setSeq(Integer seq) { this.seq = seq; }
    public String getEnable() { return enable; }
    public void setEnable(String enable) { this.enable = enable; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getCreatorid() { return creatorid; }
    public void setCreatorid(String creatorid) { this.creatorid = creatorid; }
    public String getCreatetime() { return createtime; }
    public void setCreatetime(String createtime) { this.createtime = createtime; }
    public String getModifierid() { return modifierid; }
    public void setModifierid(String modifierid) { this.modifierid = modifierid; }
    public String getModifytime() { return modifytime; }
    public void setModifytime(String modifytime) { this.modifytime = modifytime; }
}
