// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.servicehelper.org;

import java.util.Collections;
import java.util.List;

public class OrgViewServiceHelper {
    // All levels below the org in the view with this id; the org itself too when includeSelf.
    public static List<Long> getChildOrgId(long viewId, Long parentId, boolean includeSelf) {
        return OrgStructure.of(viewId).descendants(Collections.singletonList(parentId), includeSelf);
    }
}
