/*
 * Holds one flat record of 35 string fields, grouped by prefix (af, bf, bL, cf, df, dL, ef, ff),
 * filled one by one through setters or all at once through the positional constructor. Equality
 * and hashing use only five of them, dfbizappid, dfentitynum, efpropkey, efpropentnum and ffid, so
 * hash sets and maps of these records keep one entry for each combination of those five and drop
 * records that differ only in the other thirty.
 */
package kd.bos.permission.cache.model;

import java.io.Serializable;
import java.util.Objects;

import kd.sdk.annotation.SdkInternal;

/**
 * 
 * @desc 下游模块取业务 字段
 */
@SdkInternal
public class DataRulePropDo implements Serializable {

    /**
     * A fixed serial version keeps serialized records readable after compatible changes; altering
     * it makes existing serialized data fail with InvalidClassException.
     */
    private static final long serialVersionUID = -8046376960215439074L;

    // 数据权方案ID
    private String afid;
    // 数据规则ID
    private String afdatarulesid;
    // 业务角色ID
    private String afroleid;
    // 应用ID
    private String bfid;
    // 应用编码
    private String bfnumber;
    // 注册状态
    private String bfstatus;
    // 启用状态
    private String bfenable;
    // 应用名称
    private String bfname;
    // 应用多语言ID
    private String bLfid;
    // 应用地区信息
    private String bLflocaleid;
    // 应用多语言名称
    private String bLfname;
    // 应用多语言主键
    private String bLfpkid;
    // 业务对象分录ID
    private String cfentryid;
    // 业务对象ID
    private String cfid;
    // 业务对象应用ID
    private String cfbizappid;
    // 业务对象编码
    private String cfentitynum;
    // 业务对象数据规则ID
    private String cfdataruleid;
    // 业务单元ID
    private String dfid;
    // 业务单元编码
    private String dfnumber;
    // 业务单元应用ID
    private String dfbizappid;
    // 业务单元业务对象编码
    private String dfentitynum;
    // 业务单元是否明细
    private String dfisdetail;
    // 业务单元组织状态
    private String dfstatus;
    // 业务单元组织启用状态
    private String dfenable;
    // 业务单元组织名称
    private String dfname;
    // 业务单元多语言ID
    private String dLfid;
    // 业务单元多语言地区信息
    private String dLflocaleid;
    // 业务单元多语言名称
    private String dLfname;
    // 业务单元多语言主键
    private String dLfpkid;
    // 字段ID
    private String efentryid;
    // 字段注册ID
    private String efid;
    // 字段KEY
    private String efpropkey;
    // 字段业务对象编码
    private String efpropentnum;
    // 字段业务数据规则ID
    private String efdataruleid;
    // 功能权限字段ID
    private String ffid;

    /**
     * Leaves every field null; two records whose five key fields are all null count as equal.
     */
    public DataRulePropDo() {}

    /**
     * Takes all 35 fields in declaration order; since every parameter is a String, two arguments
     * passed in the wrong order still compile and silently fill the wrong fields, which matters
     * most for the five fields equals compares.
     */
    public DataRulePropDo(String afid, String afdatarulesid, String afroleid, String bfid, String bfnumber,
            String bfstatus, String bfenable, String bfname, String bLfid, String bLflocaleid, String bLfname,
            String bLfpkid, String cfentryid, String cfid, String cfbizappid, String cfentitynum, String cfdataruleid,
            String dfid, String dfnumber, String dfbizappid, String dfentitynum, String dfisdetail, String dfstatus,
            String dfenable, String dfname, String dLfid, String dLflocaleid, String dLfname, String dLfpkid,
            String efentryid, String efid, String efpropkey, String efpropentnum, String efdataruleid, String ffid) {
        super();
        this.afid = afid;
        this.afdatarulesid = afdatarulesid;
        this.afroleid = afroleid;
        this.bfid = bfid;
        this.bfnumber = bfnumber;
        this.bfstatus = bfstatus;
        this.bfenable = bfenable;
        this.bfname = bfname;
        this.bLfid = bLfid;
        this.bLflocaleid = bLflocaleid;
        this.bLfname = bLfname;
        this.bLfpkid = bLfpkid;
        this.cfentryid = cfentryid;
        this.cfid = cfid;
        this.cfbizappid = cfbizappid;
        this.cfentitynum = cfentitynum;
        this.cfdataruleid = cfdataruleid;
        this.dfid = dfid;
        this.dfnumber = dfnumber;
        this.dfbizappid = dfbizappid;
        this.dfentitynum = dfentitynum;
        this.dfisdetail = dfisdetail;
        this.dfstatus = dfstatus;
        this.dfenable = dfenable;
        this.dfname = dfname;
        this.dLfid = dLfid;
        this.dLflocaleid = dLflocaleid;
        this.dLfname = dLfname;
        this.dLfpkid = dLfpkid;
        this.efentryid = efentryid;
        this.efid = efid;
        this.efpropkey = efpropkey;
        this.efpropentnum = efpropentnum;
        this.efdataruleid = efdataruleid;
        this.ffid = ffid;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass means a subclass instance never equals a DataRulePropDo, even when
        // the five key fields match.
        if (o == null || getClass() != o.getClass()) return false;
        DataRulePropDo that = (DataRulePropDo) o;
        // Only these five fields decide equality, each compared null-safely. Example: two records
        // with dfbizappid A1, dfentitynum E1, efpropkey K1, efpropentnum E1 and ffid F1 are equal
        // even if their afroleid values are R1 and R2, so adding both to a HashSet keeps only the
        // first.
        if (Objects.equals(dfbizappid, that.dfbizappid) &&
                Objects.equals(dfentitynum, that.dfentitynum) &&
                Objects.equals(efpropkey, that.efpropkey) &&
                Objects.equals(efpropentnum, that.efpropentnum) &&
                Objects.equals(ffid, that.ffid))
            return true;
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal records land in the same bucket;
        // changing one of these five through a setter after the record is a HashSet element or
        // HashMap key leaves it unfindable there.
        return Objects.hash(dfbizappid, dfentitynum, efpropkey, efpropentnum, ffid);
    }

    public String getAfid() {
        return afid;
    }

    public void setAfid(String afid) {
        this.afid = afid;
    }

    /**
     * afdatarulesid and afroleid are not compared by equals, so records that differ only in them
     * are treated as one.
     */
    public String getAfdatarulesid() {
        return afdatarulesid;
    }

    public void setAfdatarulesid(String afdatarulesid) {
        this.afdatarulesid = afdatarulesid;
    }

    public String getAfroleid() {
        return afroleid;
    }

    public void setAfroleid(String afroleid) {
        this.afroleid = afroleid;
    }

    public String getBfid() {
        return bfid;
    }

    public void setBfid(String bfid) {
        this.bfid = bfid;
    }

    public String getBfnumber() {
        return bfnumber;
    }

    public void setBfnumber(String bfnumber) {
        this.bfnumber = bfnumber;
    }

    /**
     * Status and enable values are kept as plain strings and are not checked or converted here.
     */
    public String getBfstatus() {
        return bfstatus;
    }

    public void setBfstatus(String bfstatus) {
        this.bfstatus = bfstatus;
    }

    public String getBfenable() {
        return bfenable;
    }

    public void setBfenable(String bfenable) {
        this.bfenable = bfenable;
    }

    public String getBfname() {
        return bfname;
    }

    public void setBfname(String bfname) {
        this.bfname = bfname;
    }

    /**
     * Under the JavaBeans naming rule, getbLfid gives the property name bLfid, the same as the
     * field; a getter named getBLfid would give BLfid instead, because two leading capitals are
     * left unchanged.
     */
    public String getbLfid() {
        return bLfid;
    }

    /**
     * Pairs with getbLfid under the same rule, so bean tools see a writable property named bLfid.
     */
    public void setbLfid(String bLfid) {
        this.bLfid = bLfid;
    }

    public String getbLflocaleid() {
        return bLflocaleid;
    }

    public void setbLflocaleid(String bLflocaleid) {
        this.bLflocaleid = bLflocaleid;
    }

    public String getbLfname() {
        return bLfname;
    }

    public void setbLfname(String bLfname) {
        this.bLfname = bLfname;
    }

    public String getbLfpkid() {
        return bLfpkid;
    }

    public void setbLfpkid(String bLfpkid) {
        this.bLfpkid = bLfpkid;
    }

    public String getCfentryid() {
        return cfentryid;
    }

    public void setCfentryid(String cfentryid) {
        this.cfentryid = cfentryid;
    }

    public String getCfid() {
        return cfid;
    }

    public void setCfid(String cfid) {
        this.cfid = cfid;
    }

    public String getCfbizappid() {
        return cfbizappid;
    }

    public void setCfbizappid(String cfbizappid) {
        this.cfbizappid = cfbizappid;
    }

    public String getCfentitynum() {
        return cfentitynum;
    }

    public void setCfentitynum(String cfentitynum) {
        this.cfentitynum = cfentitynum;
    }

    public String getCfdataruleid() {
        return cfdataruleid;
    }

    public void setCfdataruleid(String cfdataruleid) {
        this.cfdataruleid = cfdataruleid;
    }

    public String getDfid() {
        return dfid;
    }

    public void setDfid(String dfid) {
        this.dfid = dfid;
    }

    public String getDfnumber() {
        return dfnumber;
    }

    public void setDfnumber(String dfnumber) {
        this.dfnumber = dfnumber;
    }

    public String getDfbizappid() {
        return dfbizappid;
    }

    /**
     * dfbizappid is part of the equality key, so setting it can make this record equal to, or
     * different from, records it was compared with before.
     */
    public void setDfbizappid(String dfbizappid) {
        this.dfbizappid = dfbizappid;
    }

    public String getDfentitynum() {
        return dfentitynum;
    }

    public void setDfentitynum(String dfentitynum) {
        this.dfentitynum = dfentitynum;
    }

    /**
     * Held as a String, not a boolean, so callers must compare the text value themselves.
     */
    public String getDfisdetail() {
        return dfisdetail;
    }

    public void setDfisdetail(String dfisdetail) {
        this.dfisdetail = dfisdetail;
    }

    public String getDfstatus() {
        return dfstatus;
    }

    public void setDfstatus(String dfstatus) {
        this.dfstatus = dfstatus;
    }

    public String getDfenable() {
        return dfenable;
    }

    public void setDfenable(String dfenable) {
        this.dfenable = dfenable;
    }

    public String getDfname() {
        return dfname;
    }

    public void setDfname(String dfname) {
        this.dfname = dfname;
    }

    /**
     * Uses the same lowercase-after-get form as getbLfid, giving the bean property dLfid rather
     * than DLfid.
     */
    public String getdLfid() {
        return dLfid;
    }

    public void setdLfid(String dLfid) {
        this.dLfid = dLfid;
    }

    public String getdLflocaleid() {
        return dLflocaleid;
    }

    public void setdLflocaleid(String dLflocaleid) {
        this.dLflocaleid = dLflocaleid;
    }

    public String getdLfname() {
        return dLfname;
    }

    public void setdLfname(String dLfname) {
        this.dLfname = dLfname;
    }

    public String getdLfpkid() {
        return dLfpkid;
    }

    public void setdLfpkid(String dLfpkid) {
        this.dLfpkid = dLfpkid;
    }

    public String getEfentryid() {
        return efentryid;
    }

    public void setEfentryid(String efentryid) {
        this.efentryid = efentryid;
    }

    public String getEfid() {
        return efid;
    }

    public void setEfid(String efid) {
        this.efid = efid;
    }

    /**
     * efpropkey and efpropentnum, together with dfbizappid and dfentitynum, form most of the
     * equality key; efpropentnum and dfentitynum are each compared with the same field of the
     * other record, never with each other.
     */
    public String getEfpropkey() {
        return efpropkey;
    }

    public void setEfpropkey(String efpropkey) {
        this.efpropkey = efpropkey;
    }

    public String getEfpropentnum() {
        return efpropentnum;
    }

    public void setEfpropentnum(String efpropentnum) {
        this.efpropentnum = efpropentnum;
    }

    /**
     * Not part of the equality key, like cfdataruleid and afdatarulesid, so records that differ
     * only here are equal.
     */
    public String getEfdataruleid() {
        return efdataruleid;
    }

    public void setEfdataruleid(String efdataruleid) {
        this.efdataruleid = efdataruleid;
    }

    /**
     * ffid is the last key field; a null ffid matches only another null ffid.
     */
    public String getFfid() {
        return ffid;
    }

    public void setFfid(String ffid) {
        this.ffid = ffid;
    }
}
