// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.license;

import kd.bos.license.api.ILicenseService;

// The licence answers from settings only: system property kd.license.modeType (an int, 0 when unset)
// and kd.license.singleOrgManageMode ("true" to enable; off when unset).
// Registered for ServiceFactory in META-INF/services/kd.bos.license.api.ILicenseService.
public class LicenseServiceImpl implements ILicenseService {
    public static final String MODE_TYPE = "kd.license.modeType";
    public static final String SINGLE_ORG = "kd.license.singleOrgManageMode";

    public int getModeType() {
        return Integer.getInteger(MODE_TYPE, 0);
    }

    public boolean isSingleOrgManageMode() {
        return Boolean.getBoolean(SINGLE_ORG);
    }
}
