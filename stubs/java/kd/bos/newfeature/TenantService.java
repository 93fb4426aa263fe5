// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.newfeature;

import java.time.LocalDate;

/**
 * The tenant's creation date and product version are the system properties tenant.createDate
 * (yyyy-MM-dd) and tenant.version (e.g. 5.0.011); an unset one stands for a tenant created today
 * on the current version, which meets any feature's requirement.
 */
public class TenantService {
    /** True when the tenant was created on or after versionDate and runs versionNumber or later. */
    public static boolean isNewTenantByFeatureOFCosmic(String versionDate, String versionNumber) {
        String created = System.getProperty("tenant.createDate");
        String version = System.getProperty("tenant.version");
        boolean dateOk = created == null || !LocalDate.parse(created).isBefore(LocalDate.parse(versionDate));
        boolean versionOk = version == null || compareVersions(version, versionNumber) >= 0;
        return dateOk && versionOk;
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }
}
