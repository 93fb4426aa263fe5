package kd.bos.permission.enums;

import kd.sdk.annotation.SdkInternal;

/**
 * Parts of a common role that a role list query can ask for.
 */
@SdkInternal
public enum ComRoleContentEnum {

    /** 基本信息 */
    BASE("base"),
    /** 功能权限 */
    FUNC("func"),
    /** 字段权限 */
    FIELD("field"),
    /** 数据规则 */
    NEWDR("newdr"),
    /** 管理员组 */
    ADMINGROUP("admingroup");

    private final String type;

    ComRoleContentEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
