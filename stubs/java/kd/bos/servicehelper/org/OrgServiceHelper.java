// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.servicehelper.org;

import java.util.List;

public class OrgServiceHelper {
    // All levels below the given orgs in the administrative org view ("01").
    public static List<Long> getAllSubordinateOrgs(List<Long> orgIds, boolean includeSelf) {
        return OrgUnitServiceHelper.getAllSubordinateOrgs(OrgStructure.ADMIN_VIEW, orgIds, includeSelf, false);
    }
}
