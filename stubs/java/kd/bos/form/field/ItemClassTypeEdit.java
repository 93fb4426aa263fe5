// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.form.field;

// The type choice of an item-class field: a combo whose property is an ItemClassTypeProp.
public class ItemClassTypeEdit extends ComboEdit {
}
