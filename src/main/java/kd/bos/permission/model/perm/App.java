/*
 * Mutable bean naming one app by id, number and name. No equals is overridden, so two instances
 * with the same appId stay distinct in sets and maps.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;

import kd.sdk.annotation.SdkInternal;

/**
 * 应用
 */
@SdkInternal
public class App implements Serializable {

    private static final long serialVersionUID = 6238655521268491627L;

    private String appId;
    private String appNumber;
    private String appName;

    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public String getAppNumber() { return appNumber; }
    public void setAppNumber(String appNumber) { this.appNumber = appNumber; }
    public String getAppName() { return appName; }
    public void setAppName(String appName) { this.appName = appName; }
}
