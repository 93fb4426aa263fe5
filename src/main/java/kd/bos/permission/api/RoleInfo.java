/*
 * Serializable bean holding only a role id string, with a getter and setter; the id starts null.
 */
package kd.bos.permission.api;

import java.io.Serializable;

import kd.sdk.annotation.SdkInternal;

/**
 * A role held by a user.
 */
@SdkInternal
public class RoleInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
