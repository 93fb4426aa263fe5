/*
 * Mutable bean for one entity's rules in the newer layout. Its two lists start empty, are final
 * and have no setters, so callers fill them through the getters. The inner classes extend
 * DataRuleInfo's entry types and add only a change type. Each entry therefore still carries its
 * key and nested DataRuleInfo, and code written for the parent types can read it.
 */
package kd.bos.permission.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.permission.cache.enums.EnumsDataChangeType;
import kd.sdk.annotation.SdkInternal;

/**
 * The data rules of one entity in a role's rule set (newer layout): rules per permission item and
 * per base data property, each level carrying its change type.
 */
@SdkInternal
public class EntDataRuleInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String appId;
    private String entityNum;
    private EnumsDataChangeType dataChangeType;
    /**
     * Final and never null; the getter hands out this same list for callers to add to.
     */
    private final List<PermItemsDataRule> permItemsDataRule = new ArrayList<>();
    private final List<BdPropsDataRule> bdPropsDataRule = new ArrayList<>();

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public EnumsDataChangeType getDataChangeType() {
        return dataChangeType;
    }

    public void setDataChangeType(EnumsDataChangeType dataChangeType) {
        this.dataChangeType = dataChangeType;
    }

    public List<PermItemsDataRule> getPermItemsDataRule() {
        return permItemsDataRule;
    }

    public List<BdPropsDataRule> getBdPropsDataRule() {
        return bdPropsDataRule;
    }

    /**
     * Adds a change type to each permission item rule. It declares its own version value, because
     * each serializable class in a hierarchy has one.
     */
    public static class PermItemsDataRule extends DataRuleInfo.PermItemsDataRule {

        private static final long serialVersionUID = 1L;

        private EnumsDataChangeType dataChangeType;

        public EnumsDataChangeType getDataChangeType() {
            return dataChangeType;
        }

        public void setDataChangeType(EnumsDataChangeType dataChangeType) {
            this.dataChangeType = dataChangeType;
        }
    }

    /**
     * Adds a change type to each base data property rule, on top of the inherited key, entity
     * number and nested rule.
     */
    public static class BdPropsDataRule extends DataRuleInfo.BdPropsDataRule {

        private static final long serialVersionUID = 1L;

        private EnumsDataChangeType dataChangeType;

        public EnumsDataChangeType getDataChangeType() {
            return dataChangeType;
        }

        public void setDataChangeType(EnumsDataChangeType dataChangeType) {
            this.dataChangeType = dataChangeType;
        }
    }
}
