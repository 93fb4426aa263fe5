// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.entity.param;

// Which app parameter set: app, view type and org (the account book is not kept).
public class AppParam {
    private String appId;
    private String viewType;
    private Object orgId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getViewType() {
        return viewType;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    public Object getOrgId() {
        return orgId;
    }

    public void setOrgId(Object orgId) {
        this.orgId = orgId;
    }

    public void setActBookId(long actBookId) {
    }
}
