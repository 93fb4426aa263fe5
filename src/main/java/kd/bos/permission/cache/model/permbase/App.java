/*
 * Serializable application record with its ID, number, name and sequence, plus the ID, number and
 * name of the cloud it belongs to. It offers accessors only.
 */
package kd.bos.permission.cache.model.permbase;

import java.io.Serializable;

import kd.sdk.annotation.SdkInternal;

/**
 * 〈应用(BOS)〉
 */
@SdkInternal
public class App implements Serializable {
    private static final long serialVersionUID = 1L;
    private String appId;
    private String appNumber;
    private String appName;
    /**
     * appSeq is a primitive int, so it reads 0 when never set. Nothing in this class orders apps
     * by it.
     */
    private int appSeq;
    /**
     * The cloud fields are stored independently of appId, and nothing here checks that they belong
     * together.
     */
    private String cloudId;
    private String cloudNumber;
    private String cloudName;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public int getAppSeq() {
        return appSeq;
    }

    public void setAppSeq(int appSeq) {
        this.appSeq = appSeq;
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getCloudNumber() {
        return cloudNumber;
    }

    public void setCloudNumber(String cloudNumber) {
        this.cloudNumber = cloudNumber;
    }

    public String getCloudName() {
        return cloudName;
    }

    public void setCloudName(String cloudName) {
        this.cloudName = cloudName;
    }
}
