/*
 * Mutable serializable bean holding a user's field restrictions: plain field-name sets and
 * rule-field lists for reading and for writing, plus an id and an inherit mode. The getters return
 * the live collections, so adding to a returned set changes this rule in place, which is how
 * merging works. The setters replace a collection outright and leave the others as they were.
 */
package kd.bos.permission.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.sdk.annotation.SdkInternal;

/**
 * Fields a user may not read or write. Every collection starts empty, so rules merge by adding
 * one rule's collections to another's.
 */
@SdkInternal
public class FieldControlRule implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String inheritMode;
    /**
     * A set, so the same field added by two merged rules is kept once.
     */
    private Set<String> canNotReadFields = new HashSet<>();
    private Set<String> canNotWriteFields = new HashSet<>();
    /**
     * A list, so it keeps insertion order and duplicates, unlike the name sets above.
     */
    private List<FieldControlRuleField> canNotReadRuleFields = new ArrayList<>();
    private List<FieldControlRuleField> canNotWriteRuleFields = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getInheritMode() {
        return inheritMode;
    }

    public void setInheritMode(String inheritMode) {
        this.inheritMode = inheritMode;
    }

    public Set<String> getCanNotReadFields() {
        return canNotReadFields;
    }

    public void setCanNotReadFields(Set<String> canNotReadFields) {
        this.canNotReadFields = canNotReadFields;
    }

    public Set<String> getCanNotWriteFields() {
        return canNotWriteFields;
    }

    public void setCanNotWriteFields(Set<String> canNotWriteFields) {
        this.canNotWriteFields = canNotWriteFields;
    }

    public List<FieldControlRuleField> getCanNotReadRuleFields() {
        return canNotReadRuleFields;
    }

    public void setCanNotReadRuleFields(List<FieldControlRuleField> canNotReadRuleFields) {
        this.canNotReadRuleFields = canNotReadRuleFields;
    }

    public List<FieldControlRuleField> getCanNotWriteRuleFields() {
        return canNotWriteRuleFields;
    }

    public void setCanNotWriteRuleFields(List<FieldControlRuleField> canNotWriteRuleFields) {
        this.canNotWriteRuleFields = canNotWriteRuleFields;
    }
}
