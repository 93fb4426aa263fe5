/*
 * Adds a LogDrInfo payload to the affected-user list it inherits. The no-argument constructor
 * keeps the default new LogDrInfo from the field initializer, and the other constructor replaces
 * that default with the given instance.
 */
package kd.bos.permission.cache.model.log;

import java.io.Serializable;

import kd.bos.permission.model.perm.LogDrInfo;
import kd.sdk.annotation.SdkInternal;

/**
 * 〈日志元数据〉
 *
 */
@SdkInternal
public class LogDrEvent extends LogAffectUser implements Serializable {

    private static final long serialVersionUID = -6014231116082051422L;

    public LogDrEvent(){}

    public LogDrEvent(LogDrInfo baseInfo){
        this.baseInfo = baseInfo;
    }
    /**
     * Field initializers run before the constructor body, so the instance passed to the
     * one-argument constructor overwrites this default rather than being overwritten by it.
     */
    private LogDrInfo baseInfo = new LogDrInfo();


    public LogDrInfo getBaseInfo() {
        return baseInfo;
    }
    public void setBaseInfo(LogDrInfo baseInfo) {
        this.baseInfo = baseInfo;
    }



}
