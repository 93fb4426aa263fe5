// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.org.service;

import java.util.List;

import kd.bos.org.api.IOrgService;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

// Registered for ServiceFactory in META-INF/services/kd.bos.org.api.IOrgService.
public class OrgServiceImpl implements IOrgService {
    public List<Long> filterOrgDuty(List<Long> orgIds, String viewNumber) {
        return OrgUnitServiceHelper.filterOrgDuty(orgIds, viewNumber);
    }
}
