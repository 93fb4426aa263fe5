/*
 * Mutable bean for a named set of data rules that carries two layouts side by side. entryInfos is
 * a settable list of DataRulesEntryInfo rows, each pairing an app and entity with one
 * DataRuleInfo. entDataRuleInfos is a final list that starts empty and is filled by adding to it
 * through its getter. dataChangeType is the change type of the set as a whole.
 */
package kd.bos.permission.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.permission.cache.enums.EnumsDataChangeType;
import kd.sdk.annotation.SdkInternal;

/**
 * A set of data rules, one per entity. The older layout lists them as entryInfos; the newer one
 * as entDataRuleInfos with change types.
 */
@SdkInternal
public class DataRulesInfo implements Serializable {

    /**
     * Fixed serialization version; field changes need care to keep stored instances readable.
     */
    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private ILocaleString name;
    private EnumsDataChangeType dataChangeType;
    /**
     * Null until set; the setter replaces the reference without copying the list.
     */
    private List<DataRulesEntryInfo> entryInfos;
    /**
     * Final with no setter, so it is never null. Callers add entries to the list that
     * getEntDataRuleInfos returns.
     */
    private final List<EntDataRuleInfo> entDataRuleInfos = new ArrayList<>();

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

    public EnumsDataChangeType getDataChangeType() {
        return dataChangeType;
    }

    public void setDataChangeType(EnumsDataChangeType dataChangeType) {
        this.dataChangeType = dataChangeType;
    }

    public List<DataRulesEntryInfo> getEntryInfos() {
        return entryInfos;
    }

    public void setEntryInfos(List<DataRulesEntryInfo> entryInfos) {
        this.entryInfos = entryInfos;
    }

    /**
     * Returns the live list, so entries added by callers go straight into this object.
     */
    public List<EntDataRuleInfo> getEntDataRuleInfos() {
        return entDataRuleInfos;
    }

    /**
     * The rule of one entity of an app.
     */
    public static class DataRulesEntryInfo implements Serializable {

        /**
         * The entry class has its own serialization version.
         */
        private static final long serialVersionUID = 1L;

        private String appId;
        private String entityNum;
        /**
         * The rule for this app and entity pair. Its own appId and entityNum fields may repeat
         * these values.
         */
        private DataRuleInfo dataRule;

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

        public DataRuleInfo getDataRule() {
            return dataRule;
        }

        public void setDataRule(DataRuleInfo dataRule) {
            this.dataRule = dataRule;
        }
    }
}
