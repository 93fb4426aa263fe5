// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.RefEntityTypeCache;
import kd.bos.entity.ValueMapItem;

// A text column naming the entity type of a sibling item-class field; baseEntityIds are the
// entity types it may name.
public class ItemClassTypeProp extends FieldProp {
    private List<String> baseEntityIds;
    private Map<String, DynamicObjectType> itemTypes;
    private List<ValueMapItem> comboItems;
    private boolean editable;

    public ItemClassTypeProp(String name, String column, LocaleString displayName, List<String> baseEntityIds) {
        super(name, column, displayName, "text");
        this.baseEntityIds = new ArrayList<>(baseEntityIds);
    }

    public List<String> getBaseEntityIds() {
        return baseEntityIds;
    }

    public void setBaseEntityIds(List<String> baseEntityIds) {
        this.baseEntityIds = baseEntityIds;
    }

    public synchronized Map<String, DynamicObjectType> getItemTypes() {
        if (itemTypes == null) {
            itemTypes = new LinkedHashMap<>();
            for (String id : baseEntityIds) {
                RefEntityType t = RefEntityTypeCache.getRefEntityType(id, true);
                if (t != null) {
                    itemTypes.put(id, t);
                }
            }
        }
        return itemTypes;
    }

    public synchronized List<ValueMapItem> getComboItems() {
        if (comboItems == null) {
            comboItems = new ArrayList<>();
            for (Map.Entry<String, DynamicObjectType> e : getItemTypes().entrySet()) {
                comboItems.add(new ValueMapItem("", e.getKey(), e.getValue().getDisplayName()));
            }
        }
        return comboItems;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    @Override
    public ItemClassTypeProp copy() {
        ItemClassTypeProp c = (ItemClassTypeProp) super.copy();
        c.baseEntityIds = new ArrayList<>(baseEntityIds);
        c.itemTypes = itemTypes == null ? null : new LinkedHashMap<>(itemTypes);
        c.comboItems = comboItems == null ? null : new ArrayList<>(comboItems);
        return c;
    }
}
