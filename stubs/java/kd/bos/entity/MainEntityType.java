// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

// An entity type described by the metadata file: table, primary key, properties, entries.
public class MainEntityType extends DynamicObjectType {
    private String dbRouteKey = "basedata";
    private String mainOrg;
    private PermissionControlType permissionControlType;

    public MainEntityType(String name, String table, LocaleString displayName) {
        super(name, table, displayName);
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    public ISimpleProperty getPrimaryKey() {
        return (ISimpleProperty) getProperty(getPkName());
    }

    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    // Never null: an entity without permission control gets an empty one.
    public PermissionControlType getPermissionControlType() {
        return permissionControlType == null ? new PermissionControlType() : permissionControlType;
    }

    public void setPermissionControlType(PermissionControlType permissionControlType) {
        this.permissionControlType = permissionControlType;
    }

    // Every field of the entity and of its entries by key, entries themselves left out.
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> map = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof EntryProp) {
                for (IDataEntityProperty ep : ((EntryProp) p).getItemType().getProperties()) {
                    map.putIfAbsent(ep.getName(), ep);
                }
            } else {
                map.put(p.getName(), p);
            }
        }
        return map;
    }

    public List<EntryType> getEntryTypes() {
        List<EntryType> list = new ArrayList<>();
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof EntryProp) {
                list.add((EntryType) ((EntryProp) p).getItemType());
            }
        }
        return list;
    }
}
