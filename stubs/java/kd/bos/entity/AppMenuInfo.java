// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.entity;

// A menu of an app; appId holds the app number.
public class AppMenuInfo {
    private String id;
    private String appId;
    private String parentId;
    private String formId;
    private String permission;
    private String paramType;
    private String params;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public String getParamType() {
        return paramType;
    }

    public void setParamType(String paramType) {
        this.paramType = paramType;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    // Open type, navigation, icon and order are not kept: nothing here reads them.
    public void setOpenType(String openType) {
    }

    public void setNaviVector(String naviVector) {
    }

    public void setShortcutIcon(String shortcutIcon) {
    }

    public void setSeq(short seq) {
    }
}
