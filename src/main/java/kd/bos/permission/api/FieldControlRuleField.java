package kd.bos.permission.api;

import java.io.Serializable;

import kd.sdk.annotation.SdkInternal;

/**
 * A field hidden or locked by a field control rule.
 */
@SdkInternal
public class FieldControlRuleField implements Serializable {

    private static final long serialVersionUID = 1L;

    private String field;

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }
}
