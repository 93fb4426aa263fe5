// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.param;

import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class ParameterOrgUtils {
    // Parameters are kept on the root org of the administrative view.
    public static long getParamRootOrgId() {
        return OrgUnitServiceHelper.getRootOrgId();
    }
}
