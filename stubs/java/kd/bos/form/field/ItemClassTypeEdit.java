// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

// The type choice of an item-class field; its property is an ItemClassTypeProp.
public class ItemClassTypeEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }
}
