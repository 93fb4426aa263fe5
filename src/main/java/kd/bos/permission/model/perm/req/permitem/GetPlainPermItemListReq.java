/*
 * Mutable serializable holder of four string settings, two filter sets, a flag and a field-name
 * set, each null or false until its setter runs and each stored by reference.
 */
package kd.bos.permission.model.perm.req.permitem;

import java.io.Serializable;
import java.util.Set;

import kd.sdk.annotation.SdkInternal;

/**
 * 角色权限点范围查询条件
 */
@SdkInternal
public class GetPlainPermItemListReq implements Serializable {

    private static final long serialVersionUID = 8112759391218645506L;

    /**
     * These four settings are plain Strings, not booleans, so null, empty and any text are all
     * possible values, and the code reading them decides how to treat each.
     */
    private String dimType;
    private String dimDiffHide;
    private String curDimNullShow;
    private String fspShowForSpecialUser;
    private Set<String> filterAppNumSet;
    private Set<String> filterEntNumSet;
    /**
     * Defaults to false; returnFieldSet stays null until set, and nothing in this class ties the
     * flag and the set together.
     */
    private boolean returnByField;
    private Set<String> returnFieldSet;

    public String getDimType() { return dimType; }
    public void setDimType(String dimType) { this.dimType = dimType; }
    public String getDimDiffHide() { return dimDiffHide; }
    public void setDimDiffHide(String dimDiffHide) { this.dimDiffHide = dimDiffHide; }
    public String getCurDimNullShow() { return curDimNullShow; }
    public void setCurDimNullShow(String curDimNullShow) { this.curDimNullShow = curDimNullShow; }
    public String getFspShowForSpecialUser() { return fspShowForSpecialUser; }
    public void setFspShowForSpecialUser(String fspShowForSpecialUser) {
        this.fspShowForSpecialUser = fspShowForSpecialUser;
    }
    public Set<String> getFilterAppNumSet() { return filterAppNumSet; }
    public void setFilterAppNumSet(Set<String> filterAppNumSet) { this.filterAppNumSet = filterAppNumSet; }
    public Set<String> getFilterEntNumSet() { return filterEntNumSet; }
    public void setFilterEntNumSet(Set<String> filterEntNumSet) { this.filterEntNumSet = filterEntNumSet; }
    public boolean isReturnByField() { return returnByField; }
    public void setReturnByField(boolean returnByField) { this.returnByField = returnByField; }
    public Set<String> getReturnFieldSet() { return returnFieldSet; }
    public void setReturnFieldSet(Set<String> returnFieldSet) { this.returnFieldSet = returnFieldSet; }
}
