// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.EntityItem;

public class Field<T> extends EntityItem<T> {
    public Field(String id, String key, LocaleString name) {
        super(id, key, name);
    }
}
