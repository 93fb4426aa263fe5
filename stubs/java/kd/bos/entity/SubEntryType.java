// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class SubEntryType extends EntryType {
    public SubEntryType(String name, String table, LocaleString displayName, String fkColumn) {
        super(name, table, displayName, fkColumn);
    }
}
