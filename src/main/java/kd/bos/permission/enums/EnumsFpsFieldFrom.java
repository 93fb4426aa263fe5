package kd.bos.permission.enums;

import kd.sdk.annotation.SdkInternal;

/**
 * How a field permission scheme names its fields (t_perm_fieldscheme.ffieldfrom): by field type,
 * or by listed fields of one entity.
 */
@SdkInternal
public enum EnumsFpsFieldFrom {

    /** 按字段类型 */
    FIELD_TYPE("1"),
    /** 按字段 */
    FIELD("2");

    private final String type;

    EnumsFpsFieldFrom(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
