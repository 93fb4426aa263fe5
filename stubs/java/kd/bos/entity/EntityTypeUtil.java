// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.filter.FieldName;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public class EntityTypeUtil {
    // One filter field per main-entity field: "key" for plain fields, "key.<name property>" for
    // references.
    public static List<FilterField> getFilterFields(GetFilterFieldsParameter parameter) {
        List<FilterField> list = new ArrayList<>();
        for (IDataEntityProperty p : parameter.getDataEntityType().getProperties()) {
            if (!(p instanceof EntryProp) && !(p instanceof MulBasedataProp)) {
                FilterField f = FilterField.of(parameter.getDataEntityType(), p.getName());
                if (f != null) {
                    list.add(f);
                }
            }
        }
        return list;
    }

    // Fields that only carry the structure: the primary key and the tree parent.
    public static Map<String, String> getKeyFields(MainEntityType type) {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("pk", type.getPkName());
        if (type.getProperty("parent") instanceof BasedataProp) {
            map.put("parent", "parent.id");
        }
        return map;
    }

    // The caption of a field path of the entity type given as dataType; null when unknown.
    public static FieldName getORMFieldName(String fieldKey, Object dataType) {
        if (!(dataType instanceof MainEntityType) || fieldKey == null) {
            return null;
        }
        String head = fieldKey.split("\\.")[0];
        IDataEntityProperty p = ((MainEntityType) dataType).findProperty(head);
        return p == null ? null : new FieldName(fieldKey, ((DynamicProperty) p).getDisplayName());
    }
}
