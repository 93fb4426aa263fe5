/*
 * Extends FieldPermScheme with the user it is assigned to and the dimension scope of that
 * assignment; it only adds fields and inherits everything else.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;

import kd.sdk.annotation.SdkInternal;

/**
 * 分配给用户的字段权限方案
 */
@SdkInternal
public class UserFieldPermScheme extends FieldPermScheme implements Serializable {

    /**
     * Each Serializable class in a hierarchy is versioned on its own, so this serialVersionUID is
     * separate from the parent's.
     */
    private static final long serialVersionUID = 8594284974706693615L;

    private Long userId;
    private String userNumber;
    private String userName;
    private String dimType;
    private Long dimId;
    /**
     * includeSub is a String here, whereas UserDimFieldPerm holds the same notion as a Boolean, so
     * moving values between them needs an explicit mapping.
     */
    private String includeSub;

    public Long getUserId() { return userId; }
    public void setUserId(Long userId) { this.userId = userId; }
    public String getUserNumber() { return userNumber; }
    public void setUserNumber(String userNumber) { this.userNumber = userNumber; }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public String getDimType() { return dimType; }
    public void setDimType(String dimType) { this.dimType = dimType; }
    public Long getDimId() { return dimId; }
    public void setDimId(Long dimId) { this.dimId = dimId; }
    public String getIncludeSub() { return includeSub; }
    public void setIncludeSub(String includeSub) { this.includeSub = includeSub; }
}
