// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

// An entity (main or entry) of design metadata with its fields and entries.
public class Entity<T, F> extends EntityItem<T> {
    private final List<EntityItem<?>> items = new ArrayList<>();

    public Entity(String id, String key, LocaleString name) {
        super(id, key, name);
    }

    public List<EntityItem<?>> getItems() {
        return items;
    }
}
