// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

// A deployed app: id, number (appId), name, cloud, order and whether every user may use it.
public class AppInfo {
    private String id;
    private String appId;
    private LocaleString name;
    private String cloudId;
    private Short seq;
    private boolean allUserApp;

    public AppInfo() {
    }

    public AppInfo(String id, String appId, LocaleString name, String cloudId, Short seq, boolean allUserApp) {
        this.id = id;
        this.appId = appId;
        this.name = name;
        this.cloudId = cloudId;
        this.seq = seq;
        this.allUserApp = allUserApp;
    }

    public String getId() {
        return id;
    }

    // The app number.
    public String getAppId() {
        return appId;
    }

    public LocaleString getName() {
        return name;
    }

    public String getCloudId() {
        return cloudId;
    }

    public Short getSeq() {
        return seq;
    }

    public boolean isAllUserApp() {
        return allUserApp;
    }
}
