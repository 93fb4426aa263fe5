package kd.bos.permission.api;

import java.util.Map;

import kd.sdk.annotation.SdkInternal;

/**
 * One data rule and the dimension objects it applies to.
 */
@SdkInternal
public interface DataRuleSingleResult {

    String getFilterJson();

    /**
     * Dimension object id to whether its subordinates are included.
     */
    Map<Long, Boolean> getDimObjIncludeSubInfo();
}
