/*
 * Holds one user's profile fields for permission handling: id, a display name in plain and
 * localized form, number, phone, email, user name, remark, department, position, gender and
 * avatar. It also holds string flags for locked, part-time and disabled states, plus who disabled
 * the user and when. It is a plain serializable bean. The constructors fill common subsets and the
 * setters fill the rest, with no checks and no link between fields.
 */
package kd.bos.permission.cache.model;

import java.io.Serializable;
import java.sql.Timestamp;

import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.sdk.annotation.SdkInternal;

/**
 * There is no equals or hashCode override, so two User objects with the same fid are still
 * different entries in sets and maps.
 */
@SdkInternal
public class User implements Serializable {

    private static final long serialVersionUID = 5666974664715150370L;
    /**
     * ID
     */
    private Long fid;
    /**
     * ftruename and ftruenameLv are separate fields, and setting one never updates the other.
     */
    private String ftruename;
    private OrmLocaleValue ftruenameLv;
    private String fnumber;
    private String fphone;
    private String femail;
    private String fusername;
    private String fremark;
    /**
     * 部门ID
     */
    private Long dpId;
    /**
     * 岗位
     */
    private String position;
    /**
     * 性别
     */
    private String fgender;
    /**
     * 头像
     */
    private String favatar;

    /**
     * The flags in this class are Strings rather than booleans, so null is a possible value apart
     * from any flag value.
     */
    private String fislocked;

    /**
     * Leaves every field null, to be filled through the setters.
     */
    public User() {

    }

    /**
     * Fills only the id, department and position. Contact fields, remark and flags stay null.
     */
    public User(Long fid, Long dpId, String position) {
        this.fid = fid;
        this.dpId = dpId;
        this.position = position;
    }

    /**
     * Fills the id and the five name and contact fields. Remark, department, position and flags
     * stay null.
     */
    public User(Long fid, String ftruename, String fnumber, String fphone, String femail,
        String fusername) {
        this.fid = fid;
        this.ftruename = ftruename;
        this.fnumber = fnumber;
        this.fphone = fphone;
        this.femail = femail;
        this.fusername = fusername;
    }

    /**
     * 
     * @param fid id
     * @param ftruename 姓名
     * @param fnumber 工号
     * @param fphone 手机号码
     * @param femail 邮箱
     */
    public User(Long fid, String ftruename, String fnumber, String fphone, String femail,
        String fusername, String fremark) {
        // Sets the same fields as the six-argument constructor, plus fremark. Department and
        // position stay null.
        this.fid = fid;
        this.ftruename = ftruename;
        this.fnumber = fnumber;
        this.fphone = fphone;
        this.femail = femail;
        this.fusername = fusername;
        this.fremark = fremark;
    }

    public Long getFid() {
        return fid;
    }

    public void setFid(Long fid) {
        this.fid = fid;
    }

    public String getFtruename() {
        return ftruename;
    }

    public void setFtruename(String ftruename) {
        this.ftruename = ftruename;
    }

    public OrmLocaleValue getFtruenameLv() {
        return ftruenameLv;
    }

    public void setFtruenameLv(OrmLocaleValue ftruenameLv) {
        this.ftruenameLv = ftruenameLv;
    }

    public String getFnumber() {
        return fnumber;
    }

    public void setFnumber(String fnumber) {
        this.fnumber = fnumber;
    }

    public String getFphone() {
        return fphone;
    }

    public void setFphone(String fphone) {
        this.fphone = fphone;
    }

    public String getFemail() {
        return femail;
    }

    public void setFemail(String femail) {
        this.femail = femail;
    }

    public String getFusername() {
        return fusername;
    }

    public void setFusername(String fusername) {
        this.fusername = fusername;
    }

    public String getFremark() {
        return fremark;
    }

    public void setFremark(String fremark) {
        this.fremark = fremark;
    }

    public Long getDpId() {
        return dpId;
    }

    public void setDpId(Long dpId) {
        this.dpId = dpId;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getFgender() {
        return fgender;
    }

    public void setFgender(String fgender) {
        this.fgender = fgender;
    }

    public String getFavatar() {
        return favatar;
    }

    public void setFavatar(String favatar) {
        this.favatar = favatar;
    }

    public String getFislocked() {
        return fislocked;
    }

    public void setFislocked(String fislocked) {
        this.fislocked = fislocked;
    }

    /**
     * 当前人员所属的岗位id
     */
    private Long positionEntryId;
    /**
     * 是否兼职
     */
    private String fispartjob;
    /**
     * 是否禁用
     */
    private String fisforbidden;
    /**
     * 禁用人id
     */
    private Long fuserdisablerid;
    /**
     * 禁用时间
     */
    private Timestamp fuserdisabletime;

    public Long getPositionEntryId() {
        return positionEntryId;
    }

    public void setPositionEntryId(Long positionEntryId) {
        this.positionEntryId = positionEntryId;
    }

    /**
     * 是否兼职
     */
    public String getFispartjob() {
        return fispartjob;
    }

    /**
     * 是否兼职
     */
    public void setFispartjob(String fispartjob) {
        this.fispartjob = fispartjob;
    }

    /**
     * 是否禁用
     */
    public String getFisforbidden() {
        return fisforbidden;
    }

    /**
     * 是否禁用
     */
    public void setFisforbidden(String fisforbidden) {
        this.fisforbidden = fisforbidden;
    }

    /**
     * 禁用人
     */
    public Long getFuserdisablerid() {
        return fuserdisablerid;
    }

    /**
     * 禁用人
     */
    public void setFuserdisablerid(Long fuserdisablerid) {
        this.fuserdisablerid = fuserdisablerid;
    }

    /**
     * This is a java.sql.Timestamp, a Date subclass that also holds nanoseconds.
     */
    public Timestamp getFuserdisabletime() {
        return fuserdisabletime;
    }

    public void setFuserdisabletime(Timestamp fuserdisabletime) {
        this.fuserdisabletime = fuserdisabletime;
    }
}
