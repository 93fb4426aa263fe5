// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;

// The configuration of a form: its entity, the number of the app it belongs to and its caption.
public class FormConfig {
    private String entityTypeId;
    private String bizAppNumber;
    private LocaleString caption;

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public void setEntityTypeId(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    public String getBizAppNumber() {
        return bizAppNumber;
    }

    public void setBizAppNumber(String bizAppNumber) {
        this.bizAppNumber = bizAppNumber;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }
}
