/*
 * Declares only its serialVersionUID, so instances carry no state and serialize as an empty
 * object.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;

import kd.sdk.annotation.SdkInternal;

/**
 * 数据规则日志的基本信息
 */
@SdkInternal
public class LogDrInfo implements Serializable {

    private static final long serialVersionUID = 7017779151524251540L;
}
