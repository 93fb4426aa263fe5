// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

// A property of an entity type; alias is its column in the type's table.
public class DynamicProperty implements IDataEntityProperty, Cloneable {
    private final String name;
    private final String alias;
    private LocaleString displayName;
    private IDataEntityType parent;

    public DynamicProperty(String name, String alias, LocaleString displayName) {
        this.name = name;
        this.alias = alias;
        this.displayName = displayName;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    // A copy for a cloned type; subclasses copy their mutable parts.
    public DynamicProperty copy() {
        try {
            return (DynamicProperty) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
