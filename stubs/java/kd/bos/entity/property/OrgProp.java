// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.property.org.OrgViewSchemeProp;

// A reference to bos_org with its org function and view scheme.
public class OrgProp extends BasedataProp {
    private String orgFunc;
    private OrgViewSchemeProp orgViewScheme;

    public OrgProp(String name, String column, LocaleString displayName, String baseEntityId) {
        super(name, column, displayName, baseEntityId);
    }

    public String getOrgFunc() {
        return orgFunc;
    }

    public void setOrgFunc(String orgFunc) {
        this.orgFunc = orgFunc;
    }

    public OrgViewSchemeProp getOrgViewScheme() {
        return orgViewScheme;
    }

    public void setOrgViewScheme(OrgViewSchemeProp orgViewScheme) {
        this.orgViewScheme = orgViewScheme;
    }
}
