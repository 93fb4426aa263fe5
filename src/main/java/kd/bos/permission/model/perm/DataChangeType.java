package kd.bos.permission.model.perm;

import kd.sdk.annotation.SdkInternal;

/**
 * 数据变化类型. The fields and accessors are those of
 * {@link kd.bos.permission.cache.model.DataChangeType}; this name is the one the log models extend.
 */
@SdkInternal
public class DataChangeType extends kd.bos.permission.cache.model.DataChangeType {

    private static final long serialVersionUID = -2310794786406526427L;
}
