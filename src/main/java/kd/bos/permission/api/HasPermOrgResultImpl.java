/*
 * Holds an all-orgs flag and an org id list, swapping a null list for an empty mutable one, so
 * getHasPermOrgs never returns null.
 */
package kd.bos.permission.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class HasPermOrgResultImpl implements HasPermOrgResult, Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean hasAllOrgPerm;
    private final List<Long> hasPermOrgs;

    public HasPermOrgResultImpl(boolean hasAllOrgPerm, List<Long> hasPermOrgs) {
        this.hasAllOrgPerm = hasAllOrgPerm;
        // A non-null list is kept, not copied; PermissionServiceImpl passes in a fresh copy.
        this.hasPermOrgs = hasPermOrgs == null ? new ArrayList<>(1) : hasPermOrgs;
    }

    @Override
    public boolean hasAllOrgPerm() {
        return hasAllOrgPerm;
    }

    @Override
    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }
}
