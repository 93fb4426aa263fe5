/*
 * Writes localized display names for the two standard encryption schemes into
 * T_PERM_ENCRYPTIONSCHEME_L, one row per enabled language. preset is the entry point: it holds a
 * distributed lock, opens a new transaction, loads the enabled languages once, and passes that
 * list to the SM4 step and then the AES step. Each step looks up its scheme's FID by number and
 * does nothing if the scheme row is absent. For each language it chooses a name and calls
 * insertLangData, which replaces any existing row for that scheme and locale. Any exception rolls
 * back both steps together.
 */
package kd.bos.permission.cache.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.inte.api.EnabledLang;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * 标准加密方案多语言信息预置
 *
 */
@SdkInternal
public class EncryptionSchemeStandardLangUpgradeUtil {

    private static final Log LOG = LogFactory.getLog(EncryptionSchemeStandardLangUpgradeUtil.class);

    /**
     * 标准SM4-128加密方案
     */
    private static final String KEY_SM4_NUMBER = "STANDARD-SM4-128";

    /**
     * 标准AES-256加密方案
     */
    private static final String KEY_AES_NUMBER = "STANDARD-AES-256";

    /**
     * Returns true only when both schemes were processed without an exception. A scheme whose row
     * is missing is skipped silently and still counts as success. On failure, the exception
     * message is appended to info. A null info is replaced by a local builder, so the caller sees
     * no text in that case.
     */
    public static boolean preset(UpgradeResult result, StringBuilder info) {
        if (info == null) {
            info = new StringBuilder();
        }
        boolean isSuccess;

        // The lock is keyed by this class name, so concurrent upgrade runs on other nodes apply
        // these writes one at a time. It is released in finally, even if opening the transaction
        // fails.
        DLock lock = DLock.create("kd.bos.permission.cache.util.EncryptionSchemeStandardLangUpgradeUtil");
        lock.lock();
        try (TXHandle handle = TX.requiresNew()) {
            try {
                // Loaded once and shared by both schemes, so the two schemes get rows for the same
                // set of locales.
                List<Lang> langList = getEnableLangList();
                result.setLog(ResManager.loadKDString("开始预置标准SM4-128加密方案多语言数据", "EncryptionSchemeStandardLangUpgradeUtil_1", "bos-permission-cache"));
                insetStandSM4128SchemeLang(langList);

                result.setLog(ResManager.loadKDString("开始预置标准AES-256加密方案多语言数据", "EncryptionSchemeStandardLangUpgradeUtil_2", "bos-permission-cache"));
                insetStandAES256SchemeLang(langList);
                isSuccess = true;
            } catch (Exception ex) {
                info.append(ex.getMessage());
                LOG.error(String.format(ResManager.loadKDString("标准加密方案多语言数据预置失败，原因：%1$s", "EncryptionSchemeStandardLangUpgradeUtil_0", "bos-permission-cache"), ExceptionUtils.getExceptionStackTraceMessage(ex)));
                isSuccess = false;
                // Marking rollback inside the handle's scope undoes any delete or insert already
                // done for either scheme before the handle closes.
                handle.markRollback();
            }
        } finally {
            lock.unlock();
        }

        return isSuccess;
    }

    /**
     * The two Chinese variants take their text from the resource bundle. The other four listed
     * languages use fixed strings, and any other enabled language falls back to the scheme number
     * as its name.
     */
    private static void insetStandSM4128SchemeLang(List<Lang> langList) {
        long schemeId = getSchemeId(KEY_SM4_NUMBER);
        // getSchemeId returns 0 when no row has this number, so nothing is written for a scheme
        // that was never created.
        if (schemeId == 0) {
            return;
        }

        LocaleString localeString = ResManager.getLocaleString("标准SM4-128加密方案", "EncryptionSchemeStandardLangUpgradeUtil_3", "bos-permission-cache");
        // Used as the fallback when the resource has no entry for zh_CN or zh_TW.
        String localeValue = localeString.getLocaleValue();

        for (Lang lang : langList) {
            switch (lang) {
                case zh_CN:
                    insertLangData(schemeId, Lang.zh_CN.name(), (String) localeString.getOrDefault(Lang.zh_CN.toString(), localeValue));
                    break;
                case zh_TW:
                    insertLangData(schemeId, Lang.zh_TW.name(), (String) localeString.getOrDefault(Lang.zh_TW.toString(), localeValue));
                    break;
                case en_US:
                    insertLangData(schemeId, Lang.en_US.name(), "Standard SM4-128 Encryption Scheme");
                    break;
                case vi_VN:
                    insertLangData(schemeId, Lang.vi_VN.name(), "Mã hóa tiêu chuẩn sm4-128");
                    break;
                case AF:
                    insertLangData(schemeId, Lang.AF.name(), "Standaard SM4-128 koderingskema");
                    break;
                case th_TH:
                    insertLangData(schemeId, Lang.th_TH.name(), "รูปแบบการเข้ารหัสมาตรฐาน SM4-128");
                    break;
                // A language without a fixed translation, for example any locale outside the six
                // cases, stores "STANDARD-SM4-128" as its display name.
                default:
                    insertLangData(schemeId, lang.name(), KEY_SM4_NUMBER);
                    break;
            }
        }
    }

    private static void insetStandAES256SchemeLang(List<Lang> langList) {
        long schemeId = getSchemeId(KEY_AES_NUMBER);
        if (schemeId == 0) {
            return;
        }
        // Same lookup, fallback and language mapping as the SM4 method, with AES texts. The
        // default name here is "STANDARD-AES-256".
        LocaleString localeString = ResManager.getLocaleString("标准AES-256加密方案", "EncryptionSchemeStandardLangUpgradeUtil_4", "bos-permission-cache");
        String localeValue = localeString.getLocaleValue();

        for (Lang lang : langList) {
            switch (lang) {
                case zh_CN:
                    insertLangData(schemeId, Lang.zh_CN.name(), (String) localeString.getOrDefault(Lang.zh_CN.toString(), localeValue));
                    break;
                case zh_TW:
                    insertLangData(schemeId, Lang.zh_TW.name(), (String) localeString.getOrDefault(Lang.zh_TW.toString(), localeValue));
                    break;
                case en_US:
                    insertLangData(schemeId, Lang.en_US.name(), "Standard AES-256 Encryption Scheme");
                    break;
                case vi_VN:
                    insertLangData(schemeId, Lang.vi_VN.name(), "Mã hóa tiêu chuẩn aes-256");
                    break;
                case AF:
                    insertLangData(schemeId, Lang.AF.name(), "Standaard AES-256 koderingskema");
                    break;
                case th_TH:
                    insertLangData(schemeId, Lang.th_TH.name(), "รูปแบบการเข้ารหัสมาตรฐาน AES-256");
                    break;
                default:
                    insertLangData(schemeId, lang.name(), KEY_AES_NUMBER);
                    break;
            }
        }
    }

    /**
     * Reads only the first matching row. The result is 0 when the number is not found, and callers
     * treat 0 as "scheme absent".
     */
    private static long getSchemeId(String schemeNumber) {
        String sql = "SELECT FID FROM T_PERM_ENCRYPTIONSCHEME WHERE FNUMBER = ?";
        return DB.query(DBRoute.base, sql, new Object[]{schemeNumber}, rh -> {
            long id = 0;
            if (rh.next()) {
                id = rh.getLong("FID");
            }
            return id;
        });
    }

    private static void insertLangData(long schemeId, String lang, String schemeName) {
        // Deleting before inserting makes the write idempotent. Rerunning the upgrade replaces the
        // name for a scheme and locale instead of adding a second row.
        String sql = "DELETE FROM T_PERM_ENCRYPTIONSCHEME_L WHERE FID = ? and FLOCALEID = ? ";
        DB.execute(DBRoute.base, sql, new Object[]{schemeId, lang});

        sql = "INSERT INTO T_PERM_ENCRYPTIONSCHEME_L (FPKID, FID, FLOCALEID, FNAME) VALUES (?, ?, ?, ?)";
        List<Object> params = new ArrayList<>(4);
        String pkId = DB.genStringId("T_PERM_ENCRYPTIONSCHEME_L");
        params.add(pkId);
        params.add(schemeId);
        params.add(lang);
        params.add(schemeName);

        DB.execute(DBRoute.base, sql, params.toArray());
    }

    private static List<Lang> getEnableLangList() {
        List<Lang> langList;
        try {
            // Each enabled language number is mapped through Lang.from. The list keeps the
            // service's order, which is also the order of the writes.
            List<EnabledLang> enabledLang = InteServiceHelper.getEnabledLang();
            langList = new ArrayList<>(enabledLang.size());
            for (EnabledLang lang : enabledLang) {
                langList.add(Lang.from(lang.getNumber()));
            }
            LOG.debug("getEnableLangList return:" + langList);
        } catch (Exception ex) {
            // If the language service fails, the method falls back to zh_CN, en_US and zh_TW so
            // the preset still writes the basic locales.
            LOG.error("getEnableLangList failed:" + ex);
            langList = new ArrayList<>(3);
            langList.add(Lang.zh_CN);
            langList.add(Lang.en_US);
            langList.add(Lang.zh_TW);
        }
        return langList;
    }


}
