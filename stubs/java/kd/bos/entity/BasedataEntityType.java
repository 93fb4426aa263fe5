// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class BasedataEntityType extends MainEntityType {
    private String numberProperty = "number";
    private String nameProperty = "name";

    public BasedataEntityType(String name, String table, LocaleString displayName) {
        super(name, table, displayName);
    }

    public String getNumberProperty() {
        return numberProperty;
    }

    public void setNumberProperty(String numberProperty) {
        this.numberProperty = numberProperty;
    }

    public String getNameProperty() {
        return nameProperty;
    }

    public void setNameProperty(String nameProperty) {
        this.nameProperty = nameProperty;
    }
}
