// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

// Several references to another entity, kept in a join table (alias) with the owner's key in
// fid and the referenced key in fbasedataid.
public class MulBasedataProp extends DynamicProperty {
    private final String baseEntityId;
    private String orgFunc;
    private String orgProp;

    public MulBasedataProp(String name, String joinTable, LocaleString displayName, String baseEntityId) {
        super(name, joinTable, displayName);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public String getOrgFunc() {
        return orgFunc;
    }

    public void setOrgFunc(String orgFunc) {
        this.orgFunc = orgFunc;
    }

    public String getOrgProp() {
        return orgProp;
    }

    public void setOrgProp(String orgProp) {
        this.orgProp = orgProp;
    }
}
