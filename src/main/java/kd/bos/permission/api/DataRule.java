/*
 * Plain serializable holder of a data rule's id, name and condition JSON, with getters and
 * setters; every field starts null.
 */
package kd.bos.permission.api;

import java.io.Serializable;

import kd.sdk.annotation.SdkInternal;

/**
 * A named data rule whose condition is a filter condition in JSON.
 */
@SdkInternal
public class DataRule implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    /**
     * Kept as text; nothing here parses or checks it.
     */
    private String filterConditionJson;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFilterConditionJson() {
        return filterConditionJson;
    }

    public void setFilterConditionJson(String filterConditionJson) {
        this.filterConditionJson = filterConditionJson;
    }
}
