/*
 * Mutable bean naming a business role group by id, number and name, all Strings. It defines no
 * equality, so instances compare by identity.
 */
package kd.bos.permission.model.perm.busirole;

import java.io.Serializable;

import kd.sdk.annotation.SdkInternal;

/**
 * 业务角色分组
 */
@SdkInternal
public class BusiRoleGroup implements Serializable {

    private static final long serialVersionUID = 1866543096546196977L;

    /**
     * The id is a String, unlike the Long busiRoleId on BusiRoleBcFuncPerm.
     */
    private String id;
    private String number;
    private String name;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
