// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.org.api;

import java.util.List;

public interface IOrgService {
    // The given orgs that belong to the org view with this number.
    List<Long> filterOrgDuty(List<Long> orgIds, String viewNumber);
}
