// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.entity.filter;

import java.util.Arrays;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

// A field that filter rows may name: its path, caption and the entity it references.
public class FilterField {
    private final String fieldName;
    private final LocaleString caption;
    private final String refEntityId;

    public FilterField(String fieldName, LocaleString caption, String refEntityId) {
        this.fieldName = fieldName;
        this.caption = caption;
        this.refEntityId = refEntityId;
    }

    // The filter field for a path of the entity type ("org", "org.number", "entry.user.name"), or
    // null when the type has no such property. A bare reference becomes "ref.<name property>".
    public static FilterField of(MainEntityType type, String fieldName) {
        if (type == null || fieldName == null) {
            return null;
        }
        String[] parts = fieldName.split("\\.");
        IDataEntityProperty p = type.findProperty(parts[0]);
        if (p instanceof EntryProp && parts.length > 1) {
            p = ((EntryProp) p).getItemType().getProperty(parts[1]);
            parts = Arrays.copyOfRange(parts, 1, parts.length);
        }
        if (p == null) {
            return null;
        }
        String ref = p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId() : p instanceof MulBasedataProp ? ((MulBasedataProp) p).getBaseEntityId() : null;
        if (ref == null) {
            return parts.length == 1 ? new FilterField(fieldName, p.getDisplayName(), null) : null;
        }
        MainEntityType rt = EntityMetadataCache.exists(ref) ? EntityMetadataCache.getDataEntityType(ref) : null;
        if (parts.length == 1) {
            String name = rt instanceof BasedataEntityType ? ((BasedataEntityType) rt).getNameProperty() : "name";
            return new FilterField(fieldName + "." + name, p.getDisplayName(), ref);
        }
        IDataEntityProperty sub = rt == null ? null : rt.findProperty(parts[1]);
        if (rt != null && sub == null && !"id".equals(parts[1])) {
            return null;
        }
        String caption = p.getDisplayName() + (sub == null ? "" : "." + sub.getDisplayName());
        return new FilterField(fieldName, new LocaleString(caption), ref);
    }

    public String getFieldName() {
        return fieldName;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public String getRefEntityId() {
        return refEntityId;
    }
}
