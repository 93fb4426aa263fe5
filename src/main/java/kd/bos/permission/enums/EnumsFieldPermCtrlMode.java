package kd.bos.permission.enums;

import kd.sdk.annotation.SdkInternal;

/**
 * Control mode of a field permission, as stored in the fcontrolmode columns.
 */
@SdkInternal
public enum EnumsFieldPermCtrlMode {

    /** 不可查看 */
    FORBID_VIEW("10"),
    /** 不可编辑 */
    FORBID_EDIT("20");

    private final String type;

    EnumsFieldPermCtrlMode(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
