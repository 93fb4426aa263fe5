/*
 * Serializable holder of six filter sets plus a boxed role id and a boxed return type, filled
 * through setters or the eight-argument constructor. Every value is stored by reference without
 * checks, so null, empty and populated sets all pass through unchanged.
 */
package kd.bos.permission.model.perm.req.field;

import java.io.Serializable;
import java.util.Set;

import kd.sdk.annotation.SdkInternal;

/**
 * 用户维度字段权限查询条件。returnType 1 returns the permission rows; singleBizRoleId, when positive,
 * limits business-role queries to that role.
 */
@SdkInternal
public class GetUserDimFieldPermReq implements Serializable {

    private static final long serialVersionUID = 2808035532027250390L;

    private Set<Long> userIdSet;
    private Set<String> appIdSet;
    private Set<String> entityNumSet;
    private Set<String> dimTypeSet;
    private Set<Long> dimIdSet;
    private Set<String> fieldNameSet;
    /**
     * Boxed, so it can be null; checking it for being positive unboxes it and throws
     * NullPointerException when it was never set.
     */
    private Long singleBizRoleId;
    /**
     * Integer rather than int, so an unset request carries null; comparing it with an int literal
     * unboxes it and throws NullPointerException in that case.
     */
    private Integer returnType;

    public GetUserDimFieldPermReq() {
    }

    /**
     * Assigns all eight arguments to the fields in declaration order; userIdSet and dimIdSet are
     * both Set<Long> and the four string sets share one type, so arguments swapped within either
     * group still compile.
     */
    public GetUserDimFieldPermReq(Set<Long> userIdSet, Set<String> appIdSet, Set<String> entityNumSet,
            Set<String> dimTypeSet, Set<Long> dimIdSet, Set<String> fieldNameSet, Long singleBizRoleId,
            Integer returnType) {
        this.userIdSet = userIdSet;
        this.appIdSet = appIdSet;
        this.entityNumSet = entityNumSet;
        this.dimTypeSet = dimTypeSet;
        this.dimIdSet = dimIdSet;
        this.fieldNameSet = fieldNameSet;
        this.singleBizRoleId = singleBizRoleId;
        this.returnType = returnType;
    }

    public Set<Long> getUserIdSet() { return userIdSet; }
    public void setUserIdSet(Set<Long> userIdSet) { this.userIdSet = userIdSet; }
    public Set<String> getAppIdSet() { return appIdSet; }
    public void setAppIdSet(Set<String> appIdSet) { this.appIdSet = appIdSet; }
    public Set<String> getEntityNumSet() { return entityNumSet; }
    public void setEntityNumSet(Set<String> entityNumSet) { this.entityNumSet = entityNumSet; }
    public Set<String> getDimTypeSet() { return dimTypeSet; }
    public void setDimTypeSet(Set<String> dimTypeSet) { this.dimTypeSet = dimTypeSet; }
    public Set<Long> getDimIdSet() { return dimIdSet; }
    public void setDimIdSet(Set<Long> dimIdSet) { this.dimIdSet = dimIdSet; }
    public Set<String> getFieldNameSet() { return fieldNameSet; }
    public void setFieldNameSet(Set<String> fieldNameSet) { this.fieldNameSet = fieldNameSet; }
    public Long getSingleBizRoleId() { return singleBizRoleId; }
    public void setSingleBizRoleId(Long singleBizRoleId) { this.singleBizRoleId = singleBizRoleId; }
    public Integer getReturnType() { return returnType; }
    public void setReturnType(Integer returnType) { this.returnType = returnType; }
}
