/*
 * Mutable bean for an administrator group placed in a tree. parent holds another group's id rather
 * than an object, so the tree is walked by looking up ids. adminType is held as a Long here, not
 * as the AdminType class, whose ids are Strings. No equals is overridden, so instances compare by
 * identity.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;

import kd.sdk.annotation.SdkInternal;

/**
 * 管理员组
 */
@SdkInternal
public class AdmGroup implements Serializable {

    private static final long serialVersionUID = 8835581581006128975L;

    private Long id;
    private String number;
    private String name;
    private Long parent;
    private Integer level;
    private Boolean leaf;
    private String longNum;
    private Long adminScheme;
    private Long adminType;
    private Boolean domainGroup;
    private Long domain;
    private String description;

    /**
     * Leaves every field null, including the boxed level, leaf and domainGroup, so readers must
     * allow for null rather than false or zero.
     */
    public AdmGroup() {
    }

    /**
     * Sets only id, number and name; every other field stays null.
     */
    public AdmGroup(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Long getParent() { return parent; }
    public void setParent(Long parent) { this.parent = parent; }
    public Integer getLevel() { return level; }
    public void setLevel(Integer level) { this.level = level; }
    /**
     * May return null. Unboxing it directly in a condition throws NullPointerException.
     */
    public Boolean getLeaf() { return leaf; }
    public void setLeaf(Boolean leaf) { this.leaf = leaf; }
    public String getLongNum() { return longNum; }
    public void setLongNum(String longNum) { this.longNum = longNum; }
    public Long getAdminScheme() { return adminScheme; }
    public void setAdminScheme(Long adminScheme) { this.adminScheme = adminScheme; }
    public Long getAdminType() { return adminType; }
    public void setAdminType(Long adminType) { this.adminType = adminType; }
    public Boolean getDomainGroup() { return domainGroup; }
    public void setDomainGroup(Boolean domainGroup) { this.domainGroup = domainGroup; }
    public Long getDomain() { return domain; }
    public void setDomain(Long domain) { this.domain = domain; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
}
