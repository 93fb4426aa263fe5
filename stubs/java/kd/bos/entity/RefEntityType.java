// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

// The referenced side of a basedata property: the main properties of the referenced entity.
public class RefEntityType extends DynamicObjectType {
    public RefEntityType(String name, String table, LocaleString displayName) {
        super(name, table, displayName);
    }
}
