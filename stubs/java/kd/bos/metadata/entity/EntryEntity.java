// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.metadata.entity;

import kd.bos.dataentity.entity.LocaleString;

public class EntryEntity extends Entity<Object, Object> {
    public EntryEntity(String id, String key, LocaleString name) {
        super(id, key, name);
    }
}
