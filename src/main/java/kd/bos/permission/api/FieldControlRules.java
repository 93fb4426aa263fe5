package kd.bos.permission.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.sdk.annotation.SdkInternal;

/**
 * All field control rules of a user on one entity, one entry per dimension object.
 */
@SdkInternal
public class FieldControlRules implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<FieldControlRuleDto> fieldControlRuleDtos = new ArrayList<>();

    public List<FieldControlRuleDto> getFieldControlRuleDtos() {
        return fieldControlRuleDtos;
    }
}
