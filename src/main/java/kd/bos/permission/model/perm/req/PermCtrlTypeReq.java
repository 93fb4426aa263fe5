/*
 * Mutable serializable holder of six string sets, built empty or through a constructor that fills
 * five of them. Getters return the stored sets themselves, so the request and its callers share
 * the same set objects rather than copies.
 */
package kd.bos.permission.model.perm.req;

import java.io.Serializable;
import java.util.Set;

import kd.sdk.annotation.SdkInternal;

/**
 * 权限控制类型查询条件; a null or empty set adds no filter
 */
@SdkInternal
public class PermCtrlTypeReq implements Serializable {

    private static final long serialVersionUID = 4153708020673460283L;

    private Set<String> sysTreeFilterSet;
    private Set<String> myhasrightDrSet;
    private Set<String> idSet;
    private Set<String> excludeBizEntNumSet;
    private Set<String> bizEntNumRangeSet;
    /**
     * Not taken by the five-argument constructor, so it stays null unless setNumberSet is called
     * afterwards.
     */
    private Set<String> numberSet;

    public PermCtrlTypeReq() {
    }

    /**
     * Arguments map to fields in declaration order from sysTreeFilterSet to bizEntNumRangeSet; all
     * five share the type Set<String>, so swapping two of them still compiles and silently moves a
     * filter to another field.
     */
    public PermCtrlTypeReq(Set<String> sysTreeFilterSet, Set<String> myhasrightDrSet, Set<String> idSet,
            Set<String> excludeBizEntNumSet, Set<String> bizEntNumRangeSet) {
        this.sysTreeFilterSet = sysTreeFilterSet;
        this.myhasrightDrSet = myhasrightDrSet;
        this.idSet = idSet;
        this.excludeBizEntNumSet = excludeBizEntNumSet;
        this.bizEntNumRangeSet = bizEntNumRangeSet;
    }

    public Set<String> getSysTreeFilterSet() { return sysTreeFilterSet; }
    public void setSysTreeFilterSet(Set<String> sysTreeFilterSet) {
        this.sysTreeFilterSet = sysTreeFilterSet;
    }
    public Set<String> getMyhasrightDrSet() { return myhasrightDrSet; }
    public void setMyhasrightDrSet(Set<String> myhasrightDrSet) { this.myhasrightDrSet = myhasrightDrSet; }
    public Set<String> getIdSet() { return idSet; }
    public void setIdSet(Set<String> idSet) { this.idSet = idSet; }
    public Set<String> getExcludeBizEntNumSet() { return excludeBizEntNumSet; }
    public void setExcludeBizEntNumSet(Set<String> excludeBizEntNumSet) {
        this.excludeBizEntNumSet = excludeBizEntNumSet;
    }
    public Set<String> getBizEntNumRangeSet() { return bizEntNumRangeSet; }
    public void setBizEntNumRangeSet(Set<String> bizEntNumRangeSet) {
        this.bizEntNumRangeSet = bizEntNumRangeSet;
    }
    public Set<String> getNumberSet() { return numberSet; }
    public void setNumberSet(Set<String> numberSet) { this.numberSet = numberSet; }
}
