/*
 * Adds a localized name row for an existing encryption scheme, looked up by its number, to the
 * scheme's language table. preset serializes callers with a distributed lock named after this
 * class and runs insert in a new transaction. On failure it rolls back, logs the error and appends
 * the message to the caller's buffer.
 */
package kd.bos.permission.cache.util;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * @description: 加密方案升级多语提前预置名称字段
 **/
@SdkInternal
public class EncryptionSchemeLangUpgradeUtil {

    private static final Log LOG = LogFactory.getLog(EncryptionSchemeUpgradeUtil.class);

    /**
     * @param schemeNumber 加密方法编码FNumber
     * @param info         生成信息 备注
     * @return upgrade 生成加密方案是否成功
     */
    public static boolean preset(String schemeNumber, StringBuilder info) {
        // A null buffer is replaced locally, so the failure text is then only logged.
        if (Objects.isNull(info)) {
            info = new StringBuilder();
        }
        DLock lock = DLock.create(EncryptionSchemeLangUpgradeUtil.class.getName());
        lock.lock();
        boolean isSuccess = false;
        // requiresNew keeps this insert apart from any caller transaction, and the finally block
        // releases the lock even if commit or rollback throws.
        try (TXHandle handle = TX.requiresNew()) {
            try {
                insert(schemeNumber);
                isSuccess = true;
            } catch (Exception ex) {
                info.append(ex.getMessage());
                LOG.error(String.format(ResManager.loadKDString("加密方案预置失败，原因：%1$s", "EncryptionSchemeLangUpgradeUtil_1", "bos-permission-cache"), ExceptionUtils.getExceptionStackTraceMessage(ex)));
                // Marking rollback keeps a partial insert from committing, and preset returns
                // false.
                handle.markRollback();
            }
        } finally {
            lock.unlock();
        }
        return isSuccess;
    }

    /**
     * 插入加密方案基准数据的多语记录
     */
    private static void insert(String schemeNumber) {
        String sql = "SELECT FID FROM T_PERM_ENCRYPTIONSCHEME WHERE FNUMBER = ?";
        try (DataSet data = DB.queryDataSet("querySchemeIdByNumber", DBRoute.base, sql, new Object[]{schemeNumber})) {
            // If no scheme has this number, nothing is inserted, yet preset still reports success.
            if (Objects.isNull(data) || data.isEmpty()) {
                return;
            }
            long id = data.next().getLong("FID");
            sql = "SELECT 1 FROM T_PERM_ENCRYPTIONSCHEME_L WHERE FID = ?";
            // The check matches rows in any locale, so an existing row in another language also
            // skips the insert.
            boolean isExit = DB.query(DBRoute.base, sql, new Object[]{id}, ResultSet::next);
            if (isExit) {
                return;
            }
            sql = "INSERT INTO T_PERM_ENCRYPTIONSCHEME_L (FPKID, FID, FLOCALEID, FNAME) VALUES (?, ?, ?, ?)";
            List<Object> params = new ArrayList<>(4);
            String pkId = DB.genStringId("T_PERM_ENCRYPTIONSCHEME_L");
            params.add(pkId);
            params.add(id);
            // The locale is the current request's language, and the name on the next line is
            // loaded in that same context.
            params.add(RequestContext.get().getLang().name());
            params.add(ResManager.loadKDString("许可价签默认加密方案", "EncryptionSchemeLangUpgradeUtil_0", "bos-permission-cache"));
            DB.execute(DBRoute.base, sql, params.toArray());
        }
    }

}
