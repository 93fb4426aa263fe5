package kd.bos.permission.api;

import java.util.List;

import kd.sdk.annotation.SdkInternal;

/**
 * Dimension objects on which a user holds a permission: all of them, or the listed ones.
 */
@SdkInternal
public interface HasPermDimObjResult {

    boolean hasAllDimObjPerm();

    /**
     * The dimension object ids; meaningful only when hasAllDimObjPerm is false.
     */
    List<Long> getHasPermDimObjs();
}
