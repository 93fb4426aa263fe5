/*
 * Mutable bean of a business entity with its app and cloud, each given as id, number and name.
 * Equality uses only appId and entityNumber, so the cloud fields, the names and entityId never
 * affect it. The same entity number in two apps makes two distinct entries.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;
import java.util.Objects;

import kd.sdk.annotation.SdkInternal;

/**
 * 业务实体, 带所属应用和云。
 * Two entities are equal when appId and entityNumber match, so sets of them hold one entry per (app, entity) pair.
 */
@SdkInternal
public class Entity implements Serializable {

    private static final long serialVersionUID = 305369996764160775L;

    private String cloudId;
    private String cloudNumber;
    private String cloudName;
    private String appId;
    private String appNumber;
    private String appName;
    private String entityId;
    private String entityNumber;
    private String entityName;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Uses a getClass check rather than instanceof, so a subclass instance never equals an
        // Entity even with the same keys, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Entity that = (Entity) o;
        // Objects.equals treats two nulls as equal, so two entities that both lack appId and
        // entityNumber count as one.
        return Objects.equals(appId, that.appId)
                && Objects.equals(entityNumber, that.entityNumber);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields as equals, keeping the contract. Changing either field after
        // the entity is added to a HashSet leaves it in the wrong bucket, so set both before
        // adding.
        return Objects.hash(appId, entityNumber);
    }

    public String getCloudId() { return cloudId; }
    public void setCloudId(String cloudId) { this.cloudId = cloudId; }
    public String getCloudNumber() { return cloudNumber; }
    public void setCloudNumber(String cloudNumber) { this.cloudNumber = cloudNumber; }
    public String getCloudName() { return cloudName; }
    public void setCloudName(String cloudName) { this.cloudName = cloudName; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public String getAppNumber() { return appNumber; }
    public void setAppNumber(String appNumber) { this.appNumber = appNumber; }
    public String getAppName() { return appName; }
    public void setAppName(String appName) { this.appName = appName; }
    public String getEntityId() { return entityId; }
    public void setEntityId(String entityId) { this.entityId = entityId; }
    public String getEntityNumber() { return entityNumber; }
    public void setEntityNumber(String entityNumber) { this.entityNumber = entityNumber; }
    public String getEntityName() { return entityName; }
    public void setEntityName(String entityName) { this.entityName = entityName; }
}
