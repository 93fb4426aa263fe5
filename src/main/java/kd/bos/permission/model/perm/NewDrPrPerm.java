/*
 * Mutable value object tying an app, an entity and a property, given by propKey and propEntNum, to
 * one data rule, with equals and hashCode defined for hash-based sets and maps.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;
import java.util.Objects;

import kd.sdk.annotation.SdkInternal;

/**
 * 角色在基础资料属性上的数据规则(新模型)。
 * Identity is app, entity, property key, property entity and rule id; dataRuleName takes no part.
 */
@SdkInternal
public class NewDrPrPerm implements Serializable {

    private static final long serialVersionUID = 4530987610882280001L;

    private String appId;
    private String entityNumber;
    private String propKey;
    private String propEntNum;
    private Long dataRuleId;
    private String dataRuleName;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // An exact class match is required, so subclasses never compare equal to this type.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        NewDrPrPerm that = (NewDrPrPerm) o;
        // Both propKey and propEntNum must match, so the same property key on two different
        // property entities gives two distinct entries; a null field matches only null.
        return Objects.equals(appId, that.appId)
                && Objects.equals(entityNumber, that.entityNumber)
                && Objects.equals(propKey, that.propKey)
                && Objects.equals(propEntNum, that.propEntNum)
                && Objects.equals(dataRuleId, that.dataRuleId);
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals, so equal objects get equal hashes. Changing any of
        // them after insertion into a hash collection hides the element from lookups.
        return Objects.hash(appId, entityNumber, propKey, propEntNum, dataRuleId);
    }

    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public String getEntityNumber() { return entityNumber; }
    public void setEntityNumber(String entityNumber) { this.entityNumber = entityNumber; }
    public String getPropKey() { return propKey; }
    public void setPropKey(String propKey) { this.propKey = propKey; }
    public String getPropEntNum() { return propEntNum; }
    public void setPropEntNum(String propEntNum) { this.propEntNum = propEntNum; }
    public Long getDataRuleId() { return dataRuleId; }
    public void setDataRuleId(Long dataRuleId) { this.dataRuleId = dataRuleId; }
    public String getDataRuleName() { return dataRuleName; }
    public void setDataRuleName(String dataRuleName) { this.dataRuleName = dataRuleName; }
}
