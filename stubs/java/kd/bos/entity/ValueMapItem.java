// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

// One option of a combo: value and caption (the image key is not kept).
public class ValueMapItem {
    private final String value;
    private final LocaleString name;

    public ValueMapItem(String imageKey, String value, LocaleString name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public LocaleString getName() {
        return name;
    }
}
