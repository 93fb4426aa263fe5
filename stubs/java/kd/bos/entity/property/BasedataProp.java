// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.RefEntityTypeCache;

// A reference to another entity: the column holds the referenced primary key.
public class BasedataProp extends DynamicProperty {
    private final String baseEntityId;
    private String orgProp;

    public BasedataProp(String name, String column, LocaleString displayName, String baseEntityId) {
        super(name, column, displayName);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    // The property of this entity holding the org that the referenced data belongs to.
    public String getOrgProp() {
        return orgProp;
    }

    public void setOrgProp(String orgProp) {
        this.orgProp = orgProp;
    }

    public Object getComplexType() {
        return RefEntityTypeCache.getRefEntityType(baseEntityId, true);
    }
}
