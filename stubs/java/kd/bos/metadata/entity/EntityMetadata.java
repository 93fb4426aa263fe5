// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.Field;

// The design metadata of an entity type: the main entity and its entries, each with one item per
// field (ids are the field keys).
public class EntityMetadata extends AbstractMetadata {
    private final List<Entity<?, ?>> entitys = new ArrayList<>();
    private final List<EntityItem<?>> items = new ArrayList<>();

    public EntityMetadata(String id, MainEntityType type) {
        super(id, type.getName());
        Entity<Object, Object> main = new Entity<>(type.getName(), type.getName(), type.getDisplayName());
        entitys.add(main);
        items.add(main);
        addFields(main, type);
    }

    private void addFields(Entity<?, ?> owner, DynamicObjectType type) {
        for (IDataEntityProperty ip : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (p instanceof PKFieldProp) {
                continue;
            }
            EntityItem<?> item;
            if (p instanceof EntryProp) {
                EntryEntity e = new EntryEntity(p.getName(), p.getName(), p.getDisplayName());
                entitys.add(e);
                items.add(e);
                owner.getItems().add(e);
                addFields(e, ((EntryProp) p).getItemType());
                continue;
            } else if (p instanceof BasedataProp || p instanceof MulBasedataProp) {
                item = new BasedataField(p.getName(), p.getName(), p.getDisplayName(),
                        p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId() : ((MulBasedataProp) p).getBaseEntityId());
            } else {
                item = new Field<Object>(p.getName(), p.getName(), p.getDisplayName());
            }
            owner.getItems().add(item);
            items.add(item);
        }
    }

    public List<Entity<?, ?>> getEntitys() {
        return entitys;
    }

    public List<EntityItem<?>> getItems() {
        return items;
    }

    public Object getFieldById(String id) {
        for (EntityItem<?> item : items) {
            if (item instanceof Field && item.getId().equals(id)) {
                return item;
            }
        }
        return null;
    }
}
