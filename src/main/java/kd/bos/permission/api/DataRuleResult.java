package kd.bos.permission.api;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkInternal;

/**
 * Data rules that apply to a user on an entity, as the rule engine returns them.
 */
@SdkInternal
public interface DataRuleResult {

    /**
     * The filter to use when the user has no rule at all, or null.
     */
    QFilter getNoResultFilter();

    boolean isNeedDimCtrl();

    List<DataRuleSingleResult> getSingleResultList();
}
