/*
 * Serializable organization pattern record that holds its ID, number, pattern type and name as
 * strings. It is filled either through setters after the no-argument constructor or by the
 * four-argument constructor, whose parameters run id, number, patternType, name.
 */
package kd.bos.permission.cache.model;

import java.io.Serializable;

import kd.sdk.annotation.SdkInternal;

/**
 * 组织形态
 */
@SdkInternal
public class OrgPattern implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String number;
    private String patternType;
    private String name;

    public OrgPattern() {
    }

    public OrgPattern(String id, String number, String patternType, String name) {
        this.id = id;
        this.number = number;
        this.patternType = patternType;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getPatternType() {
        return patternType;
    }

    public void setPatternType(String patternType) {
        this.patternType = patternType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
