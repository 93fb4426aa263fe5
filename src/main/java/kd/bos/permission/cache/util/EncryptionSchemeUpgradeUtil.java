/*
 * Adds one encryption scheme row for a caller-supplied number if no row with that number exists
 * yet. preset wraps the single insert in a distributed lock and a new transaction, and rolls back
 * on any exception. The row always uses AES/GCM/NoPadding with length "128" and a fixed localized
 * name.
 */
package kd.bos.permission.cache.util;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * 加密方案预置
 *
 */
@SdkInternal
public class EncryptionSchemeUpgradeUtil {

    private static final Log LOG = LogFactory.getLog(EncryptionSchemeUpgradeUtil.class);

    /**
     * Returns true both when a row is inserted and when the number already exists. It returns
     * false only on an exception, whose message is appended to info when info is non-null.
     */
    public static boolean preset(String schemeNumber, StringBuilder info) {
        if (info == null) {
            info = new StringBuilder();
        }
        boolean isSuccess;
        DLock lock = DLock.create("kd.bos.permission.cache.util.EncryptionSchemeUpgradeUtil");
        lock.lock();
        try (TXHandle handle = TX.requiresNew()) {
            try {
                insert(schemeNumber);
                isSuccess = true;
            } catch (Exception ex) {
                info.append(ex.getMessage());
                LOG.error(String.format(ResManager.loadKDString("加密方案预置失败，原因：%1$s", "EncryptionSchemeUpgradeUtil_1", "bos-permission-cache"), ExceptionUtils.getExceptionStackTraceMessage(ex)));
                isSuccess = false;
                handle.markRollback();
            }
        } finally {
            lock.unlock();
        }
        return isSuccess;
    }

    private static void insert(String schemeNumber) {
        String sql = "SELECT 1 FROM T_PERM_ENCRYPTIONSCHEME WHERE FNUMBER = ?";
        boolean isExit = DB.query(DBRoute.base, sql, new Object[]{schemeNumber}, ResultSet::next);
        // An existing row with this number is left untouched, which makes repeated upgrade runs
        // harmless.
        if (isExit) {
            return;
        }
        sql = "INSERT INTO T_PERM_ENCRYPTIONSCHEME (FID, FALGORITHM, FLENGTH, FNUMBER, FNAME, FENABLE, FCREATORID, FCREATETIME, FISSYSTEM) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?);";
        List<Object> params = new ArrayList<>(9);

        long schemeId = DB.genLongId("T_PERM_ENCRYPTIONSCHEME");
        params.add(schemeId);
        // The algorithm and length are fixed whatever the number, so different numbers produce
        // rows with identical settings.
        params.add("AES/GCM/NoPadding");
        params.add("128");
        params.add(schemeNumber);
        params.add(ResManager.loadKDString("许可价签默认加密方案", "EncryptionSchemeUpgradeUtil_0", "bos-permission-cache"));
        params.add("1");
        params.add(1);
        params.add(TimeServiceHelper.now());
        params.add("1");

        DB.execute(DBRoute.base, sql, params.toArray());
    }

}
