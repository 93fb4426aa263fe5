/*
 * Mutable value object binding an app, an entity and a permission item to one data rule, with
 * equals and hashCode defined so that it can serve as a set element or map key.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;
import java.util.Objects;

import kd.sdk.annotation.SdkInternal;

/**
 * 角色在权限项上的数据规则(新模型)。
 * Identity is app, entity, permission item and rule id; dataRuleName takes no part, so a rule
 * replaced by another on the same item compares unequal.
 */
@SdkInternal
public class NewDrPerm implements Serializable {

    private static final long serialVersionUID = 7375006712821678555L;

    private String appId;
    private String entityNumber;
    private String permItemId;
    private Long dataRuleId;
    private String dataRuleName;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The check uses getClass() rather than instanceof, so a subclass instance never equals a
        // NewDrPerm even when every key field matches.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        NewDrPerm that = (NewDrPerm) o;
        // Objects.equals treats two nulls as equal, so two instances with all key fields unset
        // compare equal.
        return Objects.equals(appId, that.appId)
                && Objects.equals(entityNumber, that.entityNumber)
                && Objects.equals(permItemId, that.permItemId)
                && Objects.equals(dataRuleId, that.dataRuleId);
    }

    /**
     * Hashes exactly the four fields that equals compares. Changing any of them while the object
     * sits in a HashSet or HashMap strands it under its old hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(appId, entityNumber, permItemId, dataRuleId);
    }

    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public String getEntityNumber() { return entityNumber; }
    public void setEntityNumber(String entityNumber) { this.entityNumber = entityNumber; }
    public String getPermItemId() { return permItemId; }
    public void setPermItemId(String permItemId) { this.permItemId = permItemId; }
    public Long getDataRuleId() { return dataRuleId; }
    public void setDataRuleId(Long dataRuleId) { this.dataRuleId = dataRuleId; }
    public String getDataRuleName() { return dataRuleName; }
    public void setDataRuleName(String dataRuleName) { this.dataRuleName = dataRuleName; }
}
