// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

// One option of a combo: image key, value and caption.
public class ValueMapItem {
    private final String imageKey;
    private final String value;
    private final LocaleString name;

    public ValueMapItem(String imageKey, String value, LocaleString name) {
        this.imageKey = imageKey;
        this.value = value;
        this.name = name;
    }

    public String getImageKey() {
        return imageKey;
    }

    public String getValue() {
        return value;
    }

    public LocaleString getName() {
        return name;
    }
}
