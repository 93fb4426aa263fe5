/*
 * Extends Entity with a permission item's id, number and name plus two ordering numbers, and
 * builds its own equality on top of Entity's.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;
import java.util.Objects;

import kd.sdk.annotation.SdkInternal;

/**
 * 权限项, 带所属实体、应用和云。
 * Equal when the entity part is equal and permItemId and permItemNumber match.
 */
@SdkInternal
public class PermItem extends Entity implements Serializable {

    private static final long serialVersionUID = 2989327740979213032L;

    /**
     * cloudSeq and appSeq are primitive ints that default to 0 and take no part in equals or
     * hashCode, so two items that differ only in these compare equal.
     */
    private int cloudSeq;
    private int appSeq;
    private String permItemId;
    private String permItemNumber;
    private String permItemName;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // super.equals(o) runs after the exact-class check, so Entity's equality must hold before
        // the item ids are compared; permItemName is never compared.
        if (o == null || getClass() != o.getClass() || !super.equals(o)) {
            return false;
        }
        PermItem that = (PermItem) o;
        return Objects.equals(permItemId, that.permItemId)
                && Objects.equals(permItemNumber, that.permItemNumber);
    }

    @Override
    public int hashCode() {
        // Folds in super.hashCode(), keeping the hash consistent with the chained equals.
        return Objects.hash(super.hashCode(), permItemId, permItemNumber);
    }

    public int getCloudSeq() { return cloudSeq; }
    public void setCloudSeq(int cloudSeq) { this.cloudSeq = cloudSeq; }
    public int getAppSeq() { return appSeq; }
    public void setAppSeq(int appSeq) { this.appSeq = appSeq; }
    public String getPermItemId() { return permItemId; }
    public void setPermItemId(String permItemId) { this.permItemId = permItemId; }
    public String getPermItemNumber() { return permItemNumber; }
    public void setPermItemNumber(String permItemNumber) { this.permItemNumber = permItemNumber; }
    public String getPermItemName() { return permItemName; }
    public void setPermItemName(String permItemName) { this.permItemName = permItemName; }
}
