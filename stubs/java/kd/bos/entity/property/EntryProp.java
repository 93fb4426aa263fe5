// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

// An entry (child rows in their own table); the item type describes one row.
public class EntryProp extends DynamicProperty {
    private DynamicObjectType itemType;

    public EntryProp(String name, LocaleString displayName, DynamicObjectType itemType) {
        super(name, itemType.getAlias(), displayName);
        this.itemType = itemType;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }
}
