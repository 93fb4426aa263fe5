/*
 * Holds one data rule as a plain mutable bean whose fields are set one by one through setters,
 * with no checks between them. Rules nest through the two inner classes. Each inner class pairs a
 * key (a permission item id, or a property key with its entity number) with a further
 * DataRuleInfo, so a rule can hold sub-rules to any depth. Nothing in the bean ties detail to
 * which of rule or the two lists is filled, so callers keep those consistent.
 */
package kd.bos.permission.model;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.filter.FilterCondition;
import kd.sdk.annotation.SdkInternal;

/**
 * A data rule of an entity. A detail rule holds a filter condition; any other rule combines the
 * detail rules of permission items and of base data properties. The bean property names are the
 * JSON keys that DataRuleInfoSerializeUtil reads.
 */
@SdkInternal
public class DataRuleInfo implements Serializable {

    /**
     * Java serialization uses this fixed value to accept a stream only while it matches. Changing
     * the fields without changing this value can break reading of stored or sent instances.
     */
    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private ILocaleString name;
    private String appId;
    private String entityNum;
    private String description;
    /**
     * Primitive, so an unset detail reads as false.
     */
    private boolean detail;
    /**
     * Boxed, unlike detail, so enable can be null, which means unset and is distinct from false.
     */
    private Boolean enable;
    /**
     * The filter condition itself; only a detail rule uses it.
     */
    private FilterCondition rule;
    /**
     * Null until set. The getters return the stored list itself, so changes made through them
     * change this rule.
     */
    private List<PermItemsDataRule> permItemsDataRule;
    private List<BdPropsDataRule> bdPropsDataRule;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public ILocaleString getName() {
        return name;
    }

    public void setName(ILocaleString name) {
        this.name = name;
    }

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isDetail() {
        return detail;
    }

    public void setDetail(boolean detail) {
        this.detail = detail;
    }

    public Boolean getEnable() {
        return enable;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    public FilterCondition getRule() {
        return rule;
    }

    public void setRule(FilterCondition rule) {
        this.rule = rule;
    }

    public List<PermItemsDataRule> getPermItemsDataRule() {
        return permItemsDataRule;
    }

    public void setPermItemsDataRule(List<PermItemsDataRule> permItemsDataRule) {
        this.permItemsDataRule = permItemsDataRule;
    }

    public List<BdPropsDataRule> getBdPropsDataRule() {
        return bdPropsDataRule;
    }

    public void setBdPropsDataRule(List<BdPropsDataRule> bdPropsDataRule) {
        this.bdPropsDataRule = bdPropsDataRule;
    }

    /**
     * The detail rule that applies to one permission item.
     */
    public static class PermItemsDataRule implements Serializable {

        /**
         * Each serializable class has its own version value; this one guards only the permission
         * item entry.
         */
        private static final long serialVersionUID = 1L;

        /**
         * The permission item id is a String, while the rule's own id is a Long.
         */
        private String permItemId;
        /**
         * The nested rule for this item. It is a full DataRuleInfo, so it can hold its own
         * entries.
         */
        private DataRuleInfo dataRule;

        public String getPermItemId() {
            return permItemId;
        }

        public void setPermItemId(String permItemId) {
            this.permItemId = permItemId;
        }

        public DataRuleInfo getDataRule() {
            return dataRule;
        }

        public void setDataRule(DataRuleInfo dataRule) {
            this.dataRule = dataRule;
        }
    }

    /**
     * The detail rule that applies to one base data property (propKey) of entity propEntNum.
     */
    public static class BdPropsDataRule implements Serializable {

        /**
         * A separate version value for the property entry.
         */
        private static final long serialVersionUID = 1L;

        /**
         * The key names a property and propEntNum names the entity it belongs to; both are needed
         * to locate the property.
         */
        private String propKey;
        private String propEntNum;
        /**
         * The nested rule applied to that property.
         */
        private DataRuleInfo dataRule;

        public String getPropKey() {
            return propKey;
        }

        public void setPropKey(String propKey) {
            this.propKey = propKey;
        }

        public String getPropEntNum() {
            return propEntNum;
        }

        public void setPropEntNum(String propEntNum) {
            this.propEntNum = propEntNum;
        }

        public DataRuleInfo getDataRule() {
            return dataRule;
        }

        public void setDataRule(DataRuleInfo dataRule) {
            this.dataRule = dataRule;
        }
    }
}
