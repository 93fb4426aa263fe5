// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.IFormView;

// A field control on a page: the view it is on and the property it edits.
public class FieldEdit {
    private IFormView view;
    private IDataEntityProperty property;

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public void setProperty(IDataEntityProperty property) {
        this.property = property;
    }
}
