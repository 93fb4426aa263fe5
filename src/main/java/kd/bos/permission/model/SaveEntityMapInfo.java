/*
 * Immutable record of one mapping from a source entity to a target entity, with each side's app id
 * and a description. The constructor sets all fields and checks none of them for null.
 */
package kd.bos.permission.model;

import java.io.Serializable;

import kd.sdk.annotation.SdkInternal;

/**
 * One mapping of t_perm_entitymap: permission on the source entity is checked on the target.
 */
@SdkInternal
public class SaveEntityMapInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String srcEntityNum;
    private final String srcAppId;
    private final String tarEntityNum;
    private final String tarAppId;
    private final String description;

    /**
     * Argument order is source entity, source app, target entity, target app, with the entity
     * number before the app id on each side. All five are Strings, so swapped arguments still
     * compile.
     */
    public SaveEntityMapInfo(String srcEntityNum, String srcAppId, String tarEntityNum, String tarAppId,
        String description) {
        this.srcEntityNum = srcEntityNum;
        this.srcAppId = srcAppId;
        this.tarEntityNum = tarEntityNum;
        this.tarAppId = tarAppId;
        this.description = description;
    }

    public String getSrcEntityNum() {
        return srcEntityNum;
    }

    public String getSrcAppId() {
        return srcAppId;
    }

    public String getTarEntityNum() {
        return tarEntityNum;
    }

    public String getTarAppId() {
        return tarAppId;
    }

    public String getDescription() {
        return description;
    }
}
