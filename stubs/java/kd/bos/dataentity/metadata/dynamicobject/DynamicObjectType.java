// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.EntryProp;

// An entity type or entry type: its name, table (alias), primary key column and properties.
public class DynamicObjectType implements IDataEntityType, Cloneable {
    private final String name;
    private final String alias;
    private LocaleString displayName;
    private IDataEntityType parent;
    private String pkName = "id";
    private String pkColumn;
    private DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name, String alias, LocaleString displayName) {
        this.name = name;
        this.alias = alias;
        this.displayName = displayName;
    }

    @Override
    public String getName() {
        return name;
    }

    // The table name.
    public String getAlias() {
        return alias;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    public String getPkName() {
        return pkName;
    }

    public String getPkColumn() {
        return pkColumn;
    }

    public void setPrimaryKey(String pkName, String pkColumn) {
        this.pkName = pkName;
        this.pkColumn = pkColumn;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public void addProperty(DynamicProperty p) {
        p.setParent(this);
        properties.add(p);
    }

    public DynamicProperty getProperty(String name) {
        IDataEntityProperty p = properties.get(name);
        return p instanceof DynamicProperty ? (DynamicProperty) p : null;
    }

    // This type's property, else one of an entry of it.
    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty p = properties.get(name);
        if (p != null) {
            return p;
        }
        for (IDataEntityProperty e : properties) {
            if (e instanceof EntryProp && (p = ((EntryProp) e).getItemType().findProperty(name)) != null) {
                return p;
            }
        }
        return null;
    }

    // A deep copy: the properties (and entry types) are copied, so changing them leaves this type alone.
    @Override
    public Object clone() {
        try {
            DynamicObjectType copy = (DynamicObjectType) super.clone();
            copy.properties = new DataEntityPropertyCollection();
            for (IDataEntityProperty p : properties) {
                DynamicProperty c = ((DynamicProperty) p).copy();
                if (c instanceof EntryProp) {
                    DynamicObjectType item = (DynamicObjectType) ((EntryProp) c).getItemType().clone();
                    item.setParent(copy);
                    ((EntryProp) c).setItemType(item);
                }
                copy.addProperty(c);
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
