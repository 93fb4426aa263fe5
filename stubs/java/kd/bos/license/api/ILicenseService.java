// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.license.api;

public interface ILicenseService {
    int getModeType();

    boolean isSingleOrgManageMode();
}
