/*
 * Saves a new data rule. It checks the input and rejects a number already in t_perm_datarule,
 * then, under one transaction handle, inserts the header row, one localized row, and the
 * permission-item and property entry rows. Each outcome returns a boolean and appends a message to
 * processInfo; this holds for every failed check, for an exception and for success.
 */
package kd.bos.permission.cache;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.model.DataRuleInfo;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * 数据规则的保存（t_perm_datarule、t_perm_datarule_l、t_perm_datarule_entry、t_perm_datarule_prop）
 */
@SdkInternal
public class DataRuleCache {

    private static final Log logger = LogFactory.getLog(DataRuleCache.class);

    /**
     * Resource project key passed with every message id to ResManager.loadKDString.
     */
    private static final String SYSTEM_TYPE = "bos-permission-cache";

    /**
     * 新增数据规则：生成ID写回 dataRuleInfo，过程信息追加到 processInfo，成功返回true
     */
    public static boolean newDataRule(DataRuleInfo dataRuleInfo, StringBuilder processInfo) {
        // A null info, or an empty number or entity, fails before any database access.
        if (dataRuleInfo == null || StringUtils.isEmpty(dataRuleInfo.getNumber()) || StringUtils.isEmpty(dataRuleInfo.getEntityNum())) {
            processInfo.append(ResManager.loadKDString("数据规则的编码和实体不能为空。", "DataRuleCache_0", SYSTEM_TYPE));
            return false;
        }
        // Only a detail rule must carry a rule object; others may omit it and get a single space
        // stored.
        if (dataRuleInfo.isDetail() && dataRuleInfo.getRule() == null) {
            processInfo.append(ResManager.loadKDString("明细数据规则%1$s没有过滤条件。", "DataRuleCache_1", SYSTEM_TYPE, dataRuleInfo.getNumber()));
            return false;
        }
        // Uniqueness is checked on the number alone, across all apps and entities.
        boolean exists = DB.query(DBRoute.permission, "select fid from t_perm_datarule where fnumber = ?",
            new Object[] {dataRuleInfo.getNumber()}, rs -> rs.next());
        if (exists) {
            processInfo.append(ResManager.loadKDString("数据规则编码%1$s已存在。", "DataRuleCache_2", SYSTEM_TYPE, dataRuleInfo.getNumber()));
            return false;
        }
        // Every insert below runs while this handle is open; the catch marks it for rollback, and
        // close runs on every path.
        TXHandle txHandle = TX.required();
        try {
            // One generated id fills both fid and fmasterid.
            long id = DB.genLongId("t_perm_datarule");
            long userId = RequestContext.get().getCurrUserId();
            Date now = new Date();
            // Only a LocaleString name supplies a value; otherwise, or when that value is empty,
            // the number becomes the name. For example, a rule numbered DR001 with no name is
            // saved named DR001.
            String name = dataRuleInfo.getName() instanceof LocaleString ? ((LocaleString) dataRuleInfo.getName()).getLocaleValue() : null;
            name = StringUtils.isEmpty(name) ? dataRuleInfo.getNumber() : name;
            // A missing description or rule is stored as a single space rather than null.
            String description = dataRuleInfo.getDescription() == null ? " " : dataRuleInfo.getDescription();
            String rule = dataRuleInfo.getRule() == null ? " " : SerializationUtils.toJsonString(dataRuleInfo.getRule());
            // Enable defaults to on: only an explicit FALSE writes 0, so null writes 1.
            String enable = Boolean.FALSE.equals(dataRuleInfo.getEnable()) ? "0" : "1";
            // Status is fixed to C, creator and modifier are both the current user, and both times
            // are the same instant.
            DB.execute(DBRoute.permission, "insert into t_perm_datarule (fid, fmasterid, fnumber, fbizappid, fentitynum, frule, fisdetail, fcreatetime,"
                + " fcreatorid, fmodifytime, fmodifierid, fstatus, fenable, fdescription, frule_tag, fname, fapplyscope, fcloudid)"
                + " values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                new Object[] {id, id, dataRuleInfo.getNumber(), dataRuleInfo.getAppId(), dataRuleInfo.getEntityNum(), rule,
                    dataRuleInfo.isDetail() ? "1" : "0", now, userId, now, userId, "C", enable, description, " ", name, " ", " "});
            // One localized row, in the current request language, repeats the name and
            // description.
            DB.execute(DBRoute.permission, "insert into t_perm_datarule_l (fpkid, fid, flocaleid, fname, fdescription) values (?,?,?,?,?)",
                new Object[] {DB.genStringId("t_perm_datarule_l"), id, RequestContext.get().getLang().name(), name, description});
            List<Object[]> entryParams = new ArrayList<>(8);
            if (dataRuleInfo.getPermItemsDataRule() != null) {
                for (DataRuleInfo.PermItemsDataRule one : dataRuleInfo.getPermItemsDataRule()) {
                    // fseq counts from 1 in list order, as the list size before adding plus one,
                    // so three items get 1, 2 and 3. An item without a data rule stores a null
                    // rule id.
                    entryParams.add(new Object[] {DB.genLongId("t_perm_datarule_entry"), id, entryParams.size() + 1, one.getPermItemId(), " ", " ",
                        one.getDataRule() == null ? null : one.getDataRule().getId()});
                }
            }
            // The batch insert is skipped when there are no rows.
            if (!entryParams.isEmpty()) {
                DB.executeBatch(DBRoute.permission, "insert into t_perm_datarule_entry (fentryid, fid, fseq, fpermitemid, fopkey, foptype, fdataruleid)"
                    + " values (?,?,?,?,?,?,?)", entryParams);
            }
            List<Object[]> propParams = new ArrayList<>(8);
            if (dataRuleInfo.getBdPropsDataRule() != null) {
                for (DataRuleInfo.BdPropsDataRule one : dataRuleInfo.getBdPropsDataRule()) {
                    // Column order here differs from the entry table: fid comes first and fseq
                    // last, matching the insert below.
                    propParams.add(new Object[] {id, DB.genLongId("t_perm_datarule_prop"), one.getPropKey(),
                        one.getDataRule() == null ? null : one.getDataRule().getId(), one.getPropEntNum(), propParams.size() + 1});
                }
            }
            if (!propParams.isEmpty()) {
                DB.executeBatch(DBRoute.permission, "insert into t_perm_datarule_prop (fid, fentryid, fpropkey, fdataruleid, fpropentnum, fseq)"
                    + " values (?,?,?,?,?,?)", propParams);
            }
            // The id is written back only after every insert has succeeded, so a failed save
            // leaves the info's id unchanged.
            dataRuleInfo.setId(id);
            processInfo.append(ResManager.loadKDString("数据规则%1$s保存成功。", "DataRuleCache_3", SYSTEM_TYPE, dataRuleInfo.getNumber()));
            return true;
        } catch (Exception e) {
            // Any exception becomes a false return, with its message appended to processInfo,
            // instead of propagating.
            txHandle.markRollback();
            logger.error("DataRuleCache.newDataRule error: {}", dataRuleInfo.getNumber(), e);
            processInfo.append(ResManager.loadKDString("数据规则%1$s保存失败：%2$s", "DataRuleCache_4", SYSTEM_TYPE, dataRuleInfo.getNumber(), e.getMessage()));
            return false;
        } finally {
            txHandle.close();
        }
    }
}
