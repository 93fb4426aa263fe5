// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.base.utils.user;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.cache.AdminPermCache;

public class UserUtils {
    // The users (bos_user) an administrator is in charge of: those holding a position in an org of
    // the administrator's charge range in the administrative view ("01"). null when the range is
    // every org, i.e. no restriction. The list parameter and the last argument are not used here.
    public static QFilter getAdminChargeUsersFilter(long adminUserId, ListShowParameter lsp, Object extra) {
        HasPermOrgResult range = AdminPermCache.getAdminChargeOrgRange(adminUserId, "01");
        if (range.hasAllOrgPerm()) {
            return null;
        }
        List<Long> users = new ArrayList<>();
        List<Long> orgs = range.getHasPermOrgs();
        if (orgs != null && !orgs.isEmpty()) {
            StringBuilder in = new StringBuilder();
            for (int i = 0; i < orgs.size(); i++) {
                in.append(i == 0 ? "?" : ", ?");
            }
            users = DB.queryColumn(DBRoute.base, "select distinct fid from t_sec_userposition where fdptid in (" + in + ")",
                    orgs.toArray(), Long.class);
        }
        return users.isEmpty() ? new QFilter("id", "=", 0L) : new QFilter("id", "in", users);
    }
}
