// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.entity.list;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

// A property of a query entity type that joins another entity type.
public class JoinProperty extends DynamicProperty {
    private final IDataEntityType complexType;

    public JoinProperty(String name, LocaleString displayName, IDataEntityType complexType) {
        super(name, null, displayName);
        this.complexType = complexType;
    }

    public Object getComplexType() {
        return complexType;
    }
}
