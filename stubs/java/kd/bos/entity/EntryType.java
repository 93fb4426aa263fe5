// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

// The row type of an entry: its own table, whose fkColumn holds the owner's primary key.
public class EntryType extends DynamicObjectType {
    private final String fkColumn;

    public EntryType(String name, String table, LocaleString displayName, String fkColumn) {
        super(name, table, displayName);
        this.fkColumn = fkColumn;
    }

    public String getFkColumn() {
        return fkColumn;
    }
}
