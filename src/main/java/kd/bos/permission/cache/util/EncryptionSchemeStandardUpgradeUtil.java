/*
 * Creates the standard SM4-128 and AES-256 encryption scheme rows and a name row for the current
 * request language. preset first retires two legacy rows with fixed IDs by renaming their numbers.
 * It then makes sure a scheme row exists for each standard number and adds a name row in the
 * caller's language. All of this runs under a distributed lock in one new transaction, and any
 * exception rolls back the whole run. Rerunning it does not duplicate rows, because insert and
 * insertLang both check for an existing row first.
 */
package kd.bos.permission.cache.util;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * 标准加密方案预置
 *
 */
@SdkInternal
public class EncryptionSchemeStandardUpgradeUtil {

    private static final Log LOG = LogFactory.getLog(EncryptionSchemeStandardUpgradeUtil.class);

    /**
     * Returns false and appends the exception message to info on failure. A null info means the
     * message is only logged.
     */
    public static boolean preset(UpgradeResult result, StringBuilder info) {
        if (info == null) {
            info = new StringBuilder();
        }
        boolean isSuccess;
        DLock lock = DLock.create("kd.bos.permission.cache.util.EncryptionSchemeStandardUpgradeUtil");
        lock.lock();
        try (TXHandle handle = TX.requiresNew()) {
            try {
                // This must run before the inserts. Renaming the legacy rows' FNUMBER stops
                // insert's lookup by number from finding and reusing them. Without it, the old IDs
                // 100001 and 100002 would be returned as the standard schemes.
                discardOldSchemes();

                result.setLog(ResManager.loadKDString("开始预置标准SM4-128加密方案", "EncryptionSchemeStandardUpgradeUtil_0", "bos-permission-cache"));
                insetStandSM4128Scheme();
                result.setLog(ResManager.loadKDString("开始预置标准AES-256加密方案", "EncryptionSchemeStandardUpgradeUtil_1", "bos-permission-cache"));
                insetStandAES256Scheme();
                isSuccess = true;
            } catch (Exception ex) {
                info.append(ex.getMessage());
                LOG.error(String.format(ResManager.loadKDString("加密方案预置失败，原因：%1$s", "EncryptionSchemeLangUpgradeUtil_1", "bos-permission-cache"), ExceptionUtils.getExceptionStackTraceMessage(ex)));
                isSuccess = false;
                handle.markRollback();
            }
        } finally {
            lock.unlock();
        }
        return isSuccess;
    }

    /**
     * 预置标准SM4-128加密信息
     */
    private static void insetStandSM4128Scheme() {
        String schemeNumber = "STANDARD-SM4-128";
        String schemeName = ResManager.loadKDString("标准SM4-128加密方案", "EncryptionSchemeStandardUpgradeUtil_2", "bos-permission-cache");
        String algorithm = "SM4/GCM/NoPadding";
        String length = "128";
        // The name row is written only for the language of the current request. Other locales are
        // left to the separate language preset.
        String lang = RequestContext.get().getLang().name();
        long schemeId = insert(schemeNumber, schemeName, algorithm, length);
        insertLang(schemeId, schemeName, lang);
    }

    /**
     * 预置标准AES-256加密信息
     */
    private static void insetStandAES256Scheme() {
        String schemeNumber = "STANDARD-AES-256";
        String schemeName = ResManager.loadKDString("标准AES-256加密方案", "EncryptionSchemeStandardUpgradeUtil_3", "bos-permission-cache");
        String algorithm = "AES/GCM/NoPadding";
        String length = "256";
        String lang = RequestContext.get().getLang().name();
        long schemeId = insert(schemeNumber, schemeName, algorithm, length);
        insertLang(schemeId, schemeName, lang);
    }

    /**
     * Returns the FID of an existing row with this number unchanged, without updating its
     * algorithm, length or name. Otherwise it generates a new ID and inserts the row, so the
     * caller always gets a usable FID.
     */
    private static long insert(String schemeNumber, String schemeName, String algorithm, String length) {
        String sql = "SELECT FID FROM T_PERM_ENCRYPTIONSCHEME WHERE FNUMBER = ?";
        long schemeId = DB.query(DBRoute.base, sql, new Object[]{schemeNumber}, rh -> {
            long id = 0;
            if (rh.next()) {
                id = rh.getLong("FID");
            }
            return id;
        });

        if (schemeId != 0) {
            return schemeId;
        }

        sql = "INSERT INTO T_PERM_ENCRYPTIONSCHEME (FID, FALGORITHM, FLENGTH, FNUMBER, FNAME, FENABLE, FCREATORID, FCREATETIME, FISSYSTEM) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?);";
        List<Object> params = new ArrayList<>(9);

        schemeId = DB.genLongId("T_PERM_ENCRYPTIONSCHEME");
        params.add(schemeId);
        params.add(algorithm);
        params.add(length);
        params.add(schemeNumber);
        params.add(schemeName);
        // New rows get FENABLE "1", creator ID 1, the current server time and FISSYSTEM "1".
        // Retired legacy rows are set to FENABLE "2" instead.
        params.add("1");
        params.add(1);
        params.add(TimeServiceHelper.now());
        params.add("1");

        DB.execute(DBRoute.base, sql, params.toArray());
        return schemeId;
    }

    /**
     * Skips the insert when a row for this scheme and locale already exists, so an existing name
     * is kept, not overwritten. This differs from the language preset, which deletes the row and
     * reinserts it.
     */
    private static void insertLang(long schemeId, String schemeName, String lang) {
        String sql = "SELECT 1 FROM T_PERM_ENCRYPTIONSCHEME_L WHERE FID = ? and FLOCALEID = ?";
        boolean isExit = DB.query(DBRoute.base, sql, new Object[]{schemeId, lang}, ResultSet::next);
        if (isExit) {
            return;
        }
        sql = "INSERT INTO T_PERM_ENCRYPTIONSCHEME_L (FPKID, FID, FLOCALEID, FNAME) VALUES (?, ?, ?, ?)";
        List<Object> params = new ArrayList<>(4);
        String pkId = DB.genStringId("T_PERM_ENCRYPTIONSCHEME_L");
        params.add(pkId);
        params.add(schemeId);
        params.add(lang);
        params.add(schemeName);

        DB.execute(DBRoute.base, sql, params.toArray());
    }

    /**
     * 废弃旧的标准加密方案数据
     */
    private static void discardOldSchemes() {
        // Both updates go out as a single batch keyed by fixed FIDs. If neither ID exists, the
        // batch changes nothing and the preset continues.
        String sql = "UPDATE T_PERM_ENCRYPTIONSCHEME set fnumber = ?, fname = ?, fenable = ? WHERE FID = ?;";
        List<Object[]> params = new ArrayList<>(2);
        params.add(new Object[]{"STANDARD-SM4-128-DISPOSAL", ResManager.loadKDString("标准SM4-128加密方案（废弃）", "EncryptionSchemeStandardUpgradeUtil_4", "bos-permission-cache"), "2", 100001});
        params.add(new Object[]{"STANDARD-AES-256-DISPOSAL", ResManager.loadKDString("标准AES-256加密方案（废弃）", "EncryptionSchemeStandardUpgradeUtil_5", "bos-permission-cache"), "2", 100002});
        DB.executeBatch(DBRoute.base, sql, params);
    }


}
