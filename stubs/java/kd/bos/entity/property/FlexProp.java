// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FlexProp extends DynamicProperty {
    public FlexProp(String name, String column, LocaleString displayName) {
        super(name, column, displayName);
    }
}
