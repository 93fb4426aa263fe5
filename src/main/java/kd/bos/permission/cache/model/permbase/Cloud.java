/*
 * Serializable value holder for a cloud's id, number, display name and sequence. Equality and
 * hashing use only id and number, so two Cloud objects with different names or sequence values
 * still count as the same key in sets and maps.
 */
package kd.bos.permission.cache.model.permbase;

import java.io.Serializable;
import java.util.Objects;

import kd.sdk.annotation.SdkInternal;

/**
 * 〈云(BOS)〉
 */
@SdkInternal
public class Cloud implements Serializable {
    private static final long serialVersionUID = 836076805118434559L;
    private String cloudId;
    private String cloudNumber;
    private String cloudName;
    private int    cloudSeq;

    @Override
    public boolean equals(Object o) {
        // The exact-class check means a subclass instance never equals a plain Cloud, even with
        // matching fields; null ids or numbers match only other nulls.
        if (this == o) {
            return true;
        } else if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Cloud that = (Cloud) o;
        return Objects.equals(cloudId, that.cloudId)  &&  Objects.equals(cloudNumber, that.cloudNumber);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the two fields that equals compares, so equal objects always produce
        // equal hash codes.
        return Objects.hash(cloudId, cloudNumber);
    }

    public String getCloudId() { return cloudId; }
    public void setCloudId(String cloudId) { this.cloudId = cloudId; }
    public String getCloudNumber() { return cloudNumber; }
    public void setCloudNumber(String cloudNumber) { this.cloudNumber = cloudNumber; }
    public String getCloudName() { return cloudName; }
    public void setCloudName(String cloudName) { this.cloudName = cloudName; }
    public int getCloudSeq() { return cloudSeq; }
    public void setCloudSeq(int cloudSeq) {
        this.cloudSeq = cloudSeq;
    }

}
