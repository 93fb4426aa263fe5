package kd.bos.permission.cache.model.permbase;

import java.io.Serializable;
import java.util.Objects;

import kd.sdk.annotation.SdkInternal;

/**
 * 〈业务对象(BOS)〉，带所属应用与云
 */
@SdkInternal
public class Entity implements Serializable {
    private static final long serialVersionUID = 1L;
    private String cloudId;
    private String cloudNumber;
    private String cloudName;
    private int cloudSeq;
    private String appId;
    private String appNumber;
    private String appName;
    private int appSeq;
    private String entityId;
    private String entityNumber;
    private String entityName;

    /**
     * An entity is the same one when its app and its entity id and number match; names and seqs
     * take no part.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Entity that = (Entity) o;
        return Objects.equals(appId, that.appId) && Objects.equals(entityId, that.entityId)
                && Objects.equals(entityNumber, that.entityNumber);
    }

    @Override
    public int hashCode() {
        return Objects.hash(appId, entityId, entityNumber);
    }

    public String getCloudId() { return cloudId; }
    public void setCloudId(String cloudId) { this.cloudId = cloudId; }
    public String getCloudNumber() { return cloudNumber; }
    public void setCloudNumber(String cloudNumber) { this.cloudNumber = cloudNumber; }
    public String getCloudName() { return cloudName; }
    public void setCloudName(String cloudName) { this.cloudName = cloudName; }
    public int getCloudSeq() { return cloudSeq; }
    public void setCloudSeq(int cloudSeq) { this.cloudSeq = cloudSeq; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public String getAppNumber() { return appNumber; }
    public void setAppNumber(String appNumber) { this.appNumber = appNumber; }
    public String getAppName() { return appName; }
    public void setAppName(String appName) { this.appName = appName; }
    public int getAppSeq() { return appSeq; }
    public void setAppSeq(int appSeq) { this.appSeq = appSeq; }
    public String getEntityId() { return entityId; }
    public void setEntityId(String entityId) { this.entityId = entityId; }
    public String getEntityNumber() { return entityNumber; }
    public void setEntityNumber(String entityNumber) { this.entityNumber = entityNumber; }
    public String getEntityName() { return entityName; }
    public void setEntityName(String entityName) { this.entityName = entityName; }
}
