package kd.bos.permission.api;

import java.util.List;

import kd.sdk.annotation.SdkInternal;

/**
 * Orgs on which a user holds a permission: all of them, or the listed ones.
 */
@SdkInternal
public interface HasPermOrgResult {

    boolean hasAllOrgPerm();

    /**
     * The org ids, a mutable list; meaningful only when hasAllOrgPerm is false.
     */
    List<Long> getHasPermOrgs();
}
