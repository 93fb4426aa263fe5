// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.metadata.entity.businessfield;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.Field;

// A field showing a property (refDisplayProp) of the entity referenced by another field.
public class BasedataPropField extends Field<Object> {
    private final String refBaseFieldId;
    private final String refDisplayProp;

    public BasedataPropField(String id, String key, LocaleString name, String refBaseFieldId, String refDisplayProp) {
        super(id, key, name);
        this.refBaseFieldId = refBaseFieldId;
        this.refDisplayProp = refDisplayProp;
    }

    public String getRefBaseFieldId() {
        return refBaseFieldId;
    }

    public String getRefDisplayProp() {
        return refDisplayProp;
    }
}
