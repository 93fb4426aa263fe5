/*
 * Serializable permission-item record built on Entity, adding the item's id, number, name and two
 * role-permission link ids. Two items are equal only when they are of the same runtime class, the
 * parent's equals also holds, and item id and number both match. The name and role-permission ids
 * are ignored, so the same item reached through different role grants compares equal and collapses
 * to one entry in a set.
 */
package kd.bos.permission.cache.model.permbase;

import java.io.Serializable;
import java.util.Objects;

import kd.sdk.annotation.SdkInternal;

/**
 * 〈权限项〉
 */
@SdkInternal
public class PermItem extends Entity implements Serializable {

    private static final long serialVersionUID = 3376648842334110648L;

    private String permItemId;
    private String permItemNumber;
    private String permItemName;
    /**
     * Not part of equals or hashCode; changing it never changes how the item is matched in
     * collections.
     */
    private String rolepermId;
    private String rolepermDetailId;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o == null || getClass() != o.getClass()) {
            return false;
        } else if (!super.equals(o)) {
            // Delegating to the parent first means item id and number alone are not enough; the
            // inherited state must match too.
            return false;
        }
        PermItem that = (PermItem) o;
        return Objects.equals(permItemId, that.permItemId)  &&  Objects.equals(permItemNumber, that.permItemNumber);
    }

    @Override
    public int hashCode() {
        // Mixes in the parent's hash code, matching equals, which also consults the parent before
        // comparing id and number.
        return Objects.hash(super.hashCode(), permItemId, permItemNumber);
    }

    public String getPermItemId() { return permItemId; }
    public void setPermItemId(String permItemId) { this.permItemId = permItemId; }
    public String getPermItemNumber() { return permItemNumber; }
    public void setPermItemNumber(String permItemNumber) { this.permItemNumber = permItemNumber; }
    public String getPermItemName() { return permItemName; }
    public void setPermItemName(String permItemName) { this.permItemName = permItemName; }
    public String getRolepermId() {
        return rolepermId;
    }
    public void setRolepermId(String rolepermId) {
        this.rolepermId = rolepermId;
    }

    public String getRolepermDetailId() {
        return rolepermDetailId;
    }

    public void setRolepermDetailId(String rolepermDetailId) {
        this.rolepermDetailId = rolepermDetailId;
    }
}
