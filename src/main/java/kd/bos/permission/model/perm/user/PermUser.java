/*
 * Serializable record of an id, number and name, fixed by the constructor and exposed only through
 * getters.
 */
package kd.bos.permission.model.perm.user;

import java.io.Serializable;

import kd.sdk.annotation.SdkInternal;

/**
 * 用户
 */
@SdkInternal
public class PermUser implements Serializable {

    private static final long serialVersionUID = 2529583958561165064L;

    /**
     * equals and hashCode are not overridden, so two instances with the same id are unequal and
     * both stay in a hash set.
     */
    private Long id;
    private String number;
    private String name;

    public PermUser(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public Long getId() { return id; }
    public String getNumber() { return number; }
    public String getName() { return name; }
}
