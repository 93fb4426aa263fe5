// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.metadata.entity;

import kd.bos.dataentity.entity.LocaleString;

// An element of entity design metadata: id, key and caption.
public abstract class EntityItem<T> {
    private final String id;
    private final String key;
    private final LocaleString name;

    protected EntityItem(String id, String key, LocaleString name) {
        this.id = id;
        this.key = key;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public LocaleString getName() {
        return name;
    }
}
