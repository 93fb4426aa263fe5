// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class RefEntityTypeCache {
    private static final Map<String, RefEntityType> CACHE = new ConcurrentHashMap<>();

    // null when the metadata has no such entity.
    public static RefEntityType getRefEntityType(String entityNumber, boolean includeRefProps) {
        if (entityNumber == null || !EntityMetadataCache.exists(entityNumber)) {
            return null;
        }
        return CACHE.computeIfAbsent(entityNumber, n -> {
            MainEntityType main = EntityMetadataCache.getDataEntityType(n);
            RefEntityType ref = new RefEntityType(n, main.getAlias(), main.getDisplayName());
            ref.setPrimaryKey(main.getPkName(), main.getPkColumn());
            for (IDataEntityProperty p : main.getProperties()) {
                if (!(p instanceof EntryProp)) {
                    ref.addProperty(((DynamicProperty) p).copy());
                }
            }
            return ref;
        });
    }
}
