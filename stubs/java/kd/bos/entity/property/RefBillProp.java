// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

// A reference to a bill entity: the column holds the bill's primary key.
public class RefBillProp extends DynamicProperty {
    private final String billEntityId;

    public RefBillProp(String name, String column, LocaleString displayName, String billEntityId) {
        super(name, column, displayName);
        this.billEntityId = billEntityId;
    }

    public String getBillEntityId() {
        return billEntityId;
    }
}
