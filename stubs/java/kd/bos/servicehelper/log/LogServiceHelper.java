// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.servicehelper.log;

import java.util.Date;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.OpLogAppInfo;

// Writes operation-log entries as rows of t_log_operation (platform_schema.sql).
public class LogServiceHelper {
    public static void addLog(AppLogInfo info) {
        insert(info, null, new Date(), null, null);
    }

    public static void addLog(OpLogAppInfo info) {
        insert(info, info.getOpKey(), info.getOpTime() == null ? new Date() : info.getOpTime(), info.getStatus(),
                info.getKeyWord());
    }

    private static void insert(AppLogInfo info, String opKey, Date opTime, String status, String keyWord) {
        DB.execute(DBRoute.log, "insert into t_log_operation (fid, fuserid, forgid, fclienttype, fclientip, fbizappid,"
                + " fbizobjid, fopkey, fopname, fopdescription, foptime, fstatus, fkeyword)"
                + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[]{DB.genLongId("t_log_operation"), info.getUserID(), info.getOrgID(), info.getClientType(),
                        info.getClientIP(), info.getBizAppID(), info.getBizObjID(), opKey, info.getOpName(),
                        info.getOpDescription(), opTime, status, keyWord});
    }
}
