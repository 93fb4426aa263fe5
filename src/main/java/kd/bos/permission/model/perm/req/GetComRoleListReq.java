/*
 * Mutable serializable bean: each field is written and read only through its own setter and
 * getter, with no checks, copies or defaults beyond null and false.
 */
package kd.bos.permission.model.perm.req;

import java.io.Serializable;
import java.util.Set;

import kd.sdk.annotation.SdkInternal;

/**
 * 通用角色列表查询条件; queryRangeSet names the parts to load (ComRoleContentEnum types)
 */
@SdkInternal
public class GetComRoleListReq implements Serializable {

    private static final long serialVersionUID = 669294402695704479L;

    private Set<String> comRoleIdSet;
    private String number;
    private String name;
    private String dimTypeId;
    /**
     * Primitive, so a request that never calls setEnable reads as false, never null.
     */
    private boolean enable;
    private Set<String> queryRangeSet;

    public Set<String> getComRoleIdSet() { return comRoleIdSet; }
    public void setComRoleIdSet(Set<String> comRoleIdSet) { this.comRoleIdSet = comRoleIdSet; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDimTypeId() { return dimTypeId; }
    public void setDimTypeId(String dimTypeId) { this.dimTypeId = dimTypeId; }
    public boolean isEnable() { return enable; }
    public void setEnable(boolean enable) { this.enable = enable; }
    public Set<String> getQueryRangeSet() { return queryRangeSet; }
    /**
     * The caller's set is kept by reference, so adding to it after this call changes what
     * getQueryRangeSet returns.
     */
    public void setQueryRangeSet(Set<String> queryRangeSet) { this.queryRangeSet = queryRangeSet; }
}
