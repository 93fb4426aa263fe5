/*
 * Declares only its serialVersionUID, so a request carries no criteria and every instance is
 * alike.
 */
package kd.bos.permission.model.perm.req;

import java.io.Serializable;

import kd.sdk.annotation.SdkInternal;

/**
 * 业务角色查询条件
 */
@SdkInternal
public class BusiRoleSearchReq implements Serializable {

    private static final long serialVersionUID = 5507823014601863532L;
}
