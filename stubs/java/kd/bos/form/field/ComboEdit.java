// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();
    private boolean mustInput;

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
