// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.servicehelper.user;

import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.model.UserParam;
import kd.bos.servicehelper.org.OrgServiceHelper;

// Users over t_sec_user and their positions in t_sec_userposition (fid user, fdptid org,
// fisincharge '1' when the user is in charge of that org).
public class UserServiceHelper {
    public static final String INIT_PASSWORD = "kd.user.initPassword";

    // Resets each user's password (t_sec_user.fpassword, a SHA-256 hex digest) to the initial
    // password set in the system property kd.user.initPassword; marks each UserParam with the outcome.
    public static void changePsw(List<UserParam> users) {
        String initPassword = System.getProperty(INIT_PASSWORD);
        for (UserParam user : users) {
            if (initPassword == null || initPassword.isEmpty()) {
                fail(user, "no initial password is set (" + INIT_PASSWORD + ")");
            } else if (!exists(user.getId())) {
                fail(user, "user " + user.getId() + " does not exist");
            } else {
                DB.execute(DBRoute.base, "update t_sec_user set fpassword = ? where fid = ?",
                        new Object[]{DigestUtils.sha256Hex(initPassword), user.getId()});
                user.setSuccess(true);
            }
        }
    }

    // The orgs the user is in charge of, with all orgs below them when includeSub.
    public static List<Long> getInchargeOrgs(Long userId, boolean includeSub) {
        List<Long> orgs = orgs("select distinct fdptid from t_sec_userposition where fid = ? and fisincharge = '1'"
                + " and fdptid is not null", userId);
        return includeSub ? OrgServiceHelper.getAllSubordinateOrgs(orgs, true) : orgs;
    }

    // The orgs the user holds a position in.
    public static List<Long> getOrgsUserJoin(Long userId) {
        return orgs("select distinct fdptid from t_sec_userposition where fid = ? and fdptid is not null", userId);
    }

    private static List<Long> orgs(String sql, Long userId) {
        return DB.queryColumn(DBRoute.base, sql, new Object[]{userId}, Long.class);
    }

    private static boolean exists(Long userId) {
        return userId != null && DB.query(DBRoute.base, "select 1 from t_sec_user where fid = ?", new Object[]{userId},
                rs -> rs.next());
    }

    private static void fail(UserParam user, String msg) {
        user.setSuccess(false);
        user.setMsg(msg);
    }
}
