// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.metadata.entity.businessfield;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.Field;

// A field referencing another entity.
public class BasedataField extends Field<Object> {
    private final String baseEntityId;

    public BasedataField(String id, String key, LocaleString name, String baseEntityId) {
        super(id, key, name);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
