/*
 * Copies the permission grants that one application holds for a form over to a second application.
 * For each (authorized app id, entity number, new app id) triple, upgrade takes a distributed lock
 * and calls one builder per permission table. The builders read a table for both apps and return
 * insert parameters for rows that only the authorized app has, re-keyed to the new app with fresh
 * ids. All inserts then run in one new transaction, and the caches are cleared either way.
 * Operation rules and legacy data rules are built parent first, because child rows need the new
 * parent ids.
 */
package kd.bos.permission.cache.util;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.model.PermResult;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * 【根据应用表单映射关系追加授权】工具类
 *
 */
@SdkInternal
public class AppendPermByAppEntNumMapAuthorizeUtil {

    /**
     * Shared by upgrade and the rule object builder. Skipped input entries are logged at debug
     * level and failures at warn level.
     */
    private static final Log logger = LogFactory.getLog(AppendPermByAppEntNumMapAuthorizeUtil.class);


    /**
     * 升级逻辑
     *
     * appIdEntNumMapObjList  object二维数组，每一项依索引是授权信息：已授权应用id、表单编码、新增授权应用
     */
    public static PermResult upgrade(List<Object[]> appIdEntNumMapObjList, StringBuilder pProcessInfo) {
        // Declared outside the try so that the finally block can release it. It stays null if
        // DLock.create throws, and the null check in finally then skips unlock.
        DLock lock = null;
        try {
            // A fixed lock name serializes every upgrade call. Without it, two concurrent runs
            // could both see the same rows missing from the new app and both insert them.
            lock = DLock.create("bos/permissinon/AppendPermByAppEntNumMapAuthorizeUtil");
            lock.lock();
            // A null argument is replaced by a local builder, so the error text then stays inside
            // this call. A caller who wants the message must pass its own builder.
            if (null == pProcessInfo) {
                pProcessInfo = new StringBuilder();
            }
            // Thrown rather than returned so that the outer catch turns it into PermResult.fail
            // carrying this message. The finally block still clears caches and unlocks.
            if (null == appIdEntNumMapObjList || appIdEntNumMapObjList.isEmpty()) {
                logger.debug("AppendPermByAppEntNumMapAuthorizeUtil.upgrade appIdEntNumMapList is empty.");
                throw new Exception("AppendPermByAppEntNumMapAuthorizeUtil.upgrade appIdEntNumMapList is empty.");
            }
            // One accumulator per target table. Each triple's rows are appended to it, and writing
            // starts only after the loop, so no table is changed until every triple has been read.
            List<Object[]> adminSchemeDetailInsertParamList = new ArrayList<>(10);
            List<Object[]> admingroupFunpermInsertParamList = new ArrayList<>(10);
            List<Object[]> userPermDetailInsertParamList = new ArrayList<>(10);
            List<Object[]> disFunPermInsertParamList = new ArrayList<>(10);
            List<Object[]> rolePermDetailInsertParamList = new ArrayList<>(10);
            List<Object[]> bizRolePermInsertParamList = new ArrayList<>(10);
            List<Object[]> bizRoleDisPermInsertParamList = new ArrayList<>(10);
            List<Object[]> fieldPermDetailInsertParamList = new ArrayList<>(10);
            List<Object[]> userDirectDrInsertParamList = new ArrayList<>(10);
            List<Object[]> userDirectDrPrInsertParamList = new ArrayList<>(10);
            // Data rule rows go to different tables depending on the role data rule model switch.
            // These key names must match those returned by appendPermForRoleDr and read by
            // DBAppendPermForRoleDr.
            Map<String, List<Object[]>> roleDrInsertParamMap = new HashMap<>(8);

            // Read once and passed to appendPermForRoleDr, so every triple is built for the same
            // model. DBAppendPermForRoleDr reads the switch again by itself.
            boolean hasEnableRoleDataRuleNewModel = PermCommonUtil.hasEnableRoleDataRuleNewModel();
            if (hasEnableRoleDataRuleNewModel) {
                roleDrInsertParamMap.put("paramList_t_perm_roledatarule", new ArrayList<>(1));
                roleDrInsertParamMap.put("paramList_t_perm_roledatarule_prop", new ArrayList<>(1));
            } else {
                roleDrInsertParamMap.put("paramList_t_perm_datarules_entry", new ArrayList<>(1));
                roleDrInsertParamMap.put("paramList_t_perm_datarule", new ArrayList<>(1));
                roleDrInsertParamMap.put("paramList_t_perm_datarule_l", new ArrayList<>(1));
                roleDrInsertParamMap.put("paramList_t_perm_datarule_entry", new ArrayList<>(1));
                roleDrInsertParamMap.put("paramList_t_perm_datarule_prop", new ArrayList<>(1));
            }

            // Operation rule tables form a chain: rule, rule language row, rule object, and then
            // the director, excluded user, user group and role rows that hang off a rule object.
            // All seven are filled from appendPermForSpecialPerm.
            Map<String, List<Object[]>> specialPermInsertParamMap = new HashMap<>(8);
            specialPermInsertParamMap.put("paramList_t_perm_operationrule", new ArrayList<>(1));
            specialPermInsertParamMap.put("paramList_t_perm_operationrule_l", new ArrayList<>(1));
            specialPermInsertParamMap.put("paramList_t_perm_operationruleobj", new ArrayList<>(1));
            specialPermInsertParamMap.put("paramList_t_perm_director", new ArrayList<>(1));
            specialPermInsertParamMap.put("paramList_t_perm_exceptuser", new ArrayList<>(1));
            specialPermInsertParamMap.put("paramList_t_perm_oprexusrgrp", new ArrayList<>(1));
            specialPermInsertParamMap.put("paramList_t_perm_oprexrole", new ArrayList<>(1));

            // Malformed entries are logged and skipped instead of failing the run. That covers
            // null or empty arrays, arrays whose length is not 3, null elements and empty strings.
            // A non-String element throws ClassCastException at the casts below, and the outer
            // catch turns that into a failed result.
            for (int i = 0; i < appIdEntNumMapObjList.size(); i++) {
                Object[] appIdEntNumMapObj = appIdEntNumMapObjList.get(i);
                if (null == appIdEntNumMapObj || Objects.equals(0, appIdEntNumMapObj.length)) {
                    logger.debug("AppendPermByAppEntNumMapAuthorizeUtil.upgrade, appIdEntNumMapObj is empty, i: {}", i);
                    continue;
                } else if (!Objects.equals(3, appIdEntNumMapObj.length)) {
                    logger.debug("AppendPermByAppEntNumMapAuthorizeUtil.upgrade, appIdEntNumMapObj illegal, i: {}", i);
                    continue;
                }
                // 授权已有的应用
                Object authorizedAppIdObj = appIdEntNumMapObj[0];
                // 表单编码
                Object entNumObj = appIdEntNumMapObj[1];
                // 新增授权的应用
                Object newAppIdObj = appIdEntNumMapObj[2];
                if (Objects.isNull(authorizedAppIdObj) || Objects.isNull(entNumObj) || Objects.isNull(newAppIdObj)) {
                    logger.debug("AppendPermByAppEntNumMapAuthorizeUtil.upgrade, authorizedAppIdObj: {}, entNumObj: {}, newAppIdObj: {}, i: {}", authorizedAppIdObj, entNumObj, newAppIdObj, i);
                    continue;
                }
                // Casts happen only after the null check, so a null element never reaches them.
                // Empty strings are filtered right after.
                String authorizedAppId = (String) authorizedAppIdObj;
                String entNumStr = (String) entNumObj;
                String newAppId = (String) newAppIdObj;
                if (StringUtils.isEmpty(authorizedAppId) || StringUtils.isEmpty(entNumStr) || StringUtils.isEmpty(newAppId)) {
                    logger.debug("AppendPermItemAuthByAppUpgradeUtil.upgrade, authorizedAppId or entNumStr or newAppId or entNumStr is empty, authorizedAppId: {}, entNumStr: {}, newAppId: {}, i: {}", authorizedAppId, entNumStr, newAppId, i);
                    continue;
                }

                // Each builder queries the database on its own for this triple. The lists from
                // different triples are concatenated without any further de-duplication across
                // triples.
                adminSchemeDetailInsertParamList.addAll(appendPermForAdminSchemeDetail(newAppId, entNumStr, authorizedAppId));
                admingroupFunpermInsertParamList.addAll(appendPermForAdmingroupFunperm(newAppId, entNumStr, authorizedAppId));
                userPermDetailInsertParamList.addAll(appendPermForUserPermDetail(newAppId, entNumStr, authorizedAppId));
                disFunPermInsertParamList.addAll(appendPermForDisFunPerm(newAppId, entNumStr, authorizedAppId));
                rolePermDetailInsertParamList.addAll(appendPermForRolePermDetail(newAppId, entNumStr, authorizedAppId));
                bizRolePermInsertParamList.addAll(appendPermForBizRolePerm(newAppId, entNumStr, authorizedAppId));
                bizRoleDisPermInsertParamList.addAll(appendPermForBizRoleDisPerm(newAppId, entNumStr, authorizedAppId));
                fieldPermDetailInsertParamList.addAll(appendPermForFieldPermDetail(newAppId, entNumStr, authorizedAppId));
                userDirectDrInsertParamList.addAll(appendPermForUserDirectDr(newAppId, entNumStr, authorizedAppId));
                userDirectDrPrInsertParamList.addAll(appendPermForUserDirectDrPr(newAppId, entNumStr, authorizedAppId));
                // Returns only the keys of the active model, which is why the merge below branches
                // on the same flag.
                Map<String, List<Object[]>> roleDrInsertParamMapOne = appendPermForRoleDr(newAppId, entNumStr, authorizedAppId,hasEnableRoleDataRuleNewModel);
                // Every builder behind appendPermForRoleDr pre-puts an empty list under each of
                // its keys, so these get calls return lists even when nothing needs copying.
                if (hasEnableRoleDataRuleNewModel) {
                    roleDrInsertParamMap.get("paramList_t_perm_roledatarule").addAll(roleDrInsertParamMapOne.get("paramList_t_perm_roledatarule"));
                    roleDrInsertParamMap.get("paramList_t_perm_roledatarule_prop").addAll(roleDrInsertParamMapOne.get("paramList_t_perm_roledatarule_prop"));
                }else{
                    roleDrInsertParamMap.get("paramList_t_perm_datarules_entry").addAll(roleDrInsertParamMapOne.get("paramList_t_perm_datarules_entry"));
                    roleDrInsertParamMap.get("paramList_t_perm_datarule").addAll(roleDrInsertParamMapOne.get("paramList_t_perm_datarule"));
                    roleDrInsertParamMap.get("paramList_t_perm_datarule_l").addAll(roleDrInsertParamMapOne.get("paramList_t_perm_datarule_l"));
                    roleDrInsertParamMap.get("paramList_t_perm_datarule_entry").addAll(roleDrInsertParamMapOne.get("paramList_t_perm_datarule_entry"));
                    roleDrInsertParamMap.get("paramList_t_perm_datarule_prop").addAll(roleDrInsertParamMapOne.get("paramList_t_perm_datarule_prop"));
                }

                // All seven keys are always present in the returned map, even when a list is
                // empty, so the addAll calls never receive a null list.
                Map<String, List<Object[]>> specialPermInsertParamMapOne = appendPermForSpecialPerm(newAppId, entNumStr, authorizedAppId);
                specialPermInsertParamMap.get("paramList_t_perm_operationrule").addAll(specialPermInsertParamMapOne.get("paramList_t_perm_operationrule"));
                specialPermInsertParamMap.get("paramList_t_perm_operationrule_l").addAll(specialPermInsertParamMapOne.get("paramList_t_perm_operationrule_l"));
                specialPermInsertParamMap.get("paramList_t_perm_operationruleobj").addAll(specialPermInsertParamMapOne.get("paramList_t_perm_operationruleobj"));
                specialPermInsertParamMap.get("paramList_t_perm_director").addAll(specialPermInsertParamMapOne.get("paramList_t_perm_director"));
                specialPermInsertParamMap.get("paramList_t_perm_exceptuser").addAll(specialPermInsertParamMapOne.get("paramList_t_perm_exceptuser"));
                specialPermInsertParamMap.get("paramList_t_perm_oprexusrgrp").addAll(specialPermInsertParamMapOne.get("paramList_t_perm_oprexusrgrp"));
                specialPermInsertParamMap.get("paramList_t_perm_oprexrole").addAll(specialPermInsertParamMapOne.get("paramList_t_perm_oprexrole"));
            }
            // All twelve writes share one new transaction, separate from any transaction the
            // caller holds. The operation rule writer inserts rules, then rule objects, then their
            // child rows.
            try (TXHandle h = TX.requiresNew()) {
                try {
                    DBAppendPermForAdminSchemeDetail(adminSchemeDetailInsertParamList);
                    DBAppendPermForAdmingroupFunperm(admingroupFunpermInsertParamList);
                    DBAppendPermForUserPermDetail(userPermDetailInsertParamList);
                    DBAppendPermForDisFunPerm(disFunPermInsertParamList);
                    DBAppendPermForRolePermDetail(rolePermDetailInsertParamList);
                    DBAppendPermForBizRolePerm(bizRolePermInsertParamList);
                    DBAppendPermForBizRoleDisPerm(bizRoleDisPermInsertParamList);
                    DBAppendPermForFieldPermDetail(fieldPermDetailInsertParamList);
                    DBAppendPermForUserDirectDr(userDirectDrInsertParamList);
                    DBAppendPermForUserDirectDrPr(userDirectDrPrInsertParamList);
                    DBAppendPermForRoleDr(roleDrInsertParamMap);
                    DBAppendPermForSpecialPerm(specialPermInsertParamMap);
                } catch (Exception e) {
                    String errInfo = String.format(ResManager.loadKDString("【根据应用表单映射关系追加授权】升级异常，%s",
                            "AppendPermByAppEntNumMapAuthorizeUtil_0", "bos-permission-cache"),
                            e.getMessage());
                    logger.warn(errInfo, e);
                    h.markRollback();
                    pProcessInfo.append(errInfo);
                    throw e;
                }
            }

        } catch (Exception e) {
            // Catches both the empty-input exception and rethrown write failures. The message of
            // the exception becomes the failure text of the result.
            logger.warn("AppendPermByAppEntNumMapAuthorizeUtil.upgrade error", e);
            return PermResult.fail(e.getMessage());
        } finally {
            // Runs on success and failure alike, so cached permission data is refreshed after the
            // inserts. The lock is released last, so no other run starts before the caches are
            // cleared.
            CacheMrg.clearAllCache();
            // 清理是否启用旧管理员开关的缓存
            CacheMrg.clearHasEnableOldAdmin();
            CacheMrg.clearAllLocalCache();
            if (null != lock) {
                lock.unlock();
            }
        }
        // Reached only when nothing was thrown. That includes a run where every triple was skipped
        // or nothing was missing, in which case no row is inserted.
        return PermResult.ok();
    }

    /**
     * 角色下的特殊操作类权限
     */
    private static void DBAppendPermForSpecialPerm(Map<String, List<Object[]>> specialPermInsertParamMap) {
        // Writes the seven operation rule lists from parent to child. Rules and their language
        // rows come first, then rule objects that reference rule ids, then director, excluded
        // user, user group and role rows that reference rule object ids. Missing or empty lists
        // are skipped, so no empty batch is sent.
        if (null == specialPermInsertParamMap || specialPermInsertParamMap.isEmpty()) {
            return;
        }
        List<Object[]> paramList_t_perm_operationrule = specialPermInsertParamMap.get("paramList_t_perm_operationrule");
        if (null != paramList_t_perm_operationrule && !paramList_t_perm_operationrule.isEmpty()) {
            StringBuilder insertSql = new StringBuilder();
            insertSql.append("INSERT INTO t_perm_operationrule ");
            insertSql.append(" (fid, fenabled, foperationtype, fentitytypeid, fispublic, fbizappid, fispreset, frule, foperationkey, fname, fdescription) ");
            insertSql.append(" VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
            // executeBatch runs the statement once per Object[]. Each array's order must match the
            // column list above, as built by paramMap_t_perm_operationrule.
            DB.executeBatch(DBRoute.basedata, insertSql.toString(), paramList_t_perm_operationrule);
        }
        List<Object[]> paramList_t_perm_operationrule_l = specialPermInsertParamMap.get("paramList_t_perm_operationrule_l");
        if (null != paramList_t_perm_operationrule_l && !paramList_t_perm_operationrule_l.isEmpty()) {
            StringBuilder insertSql = new StringBuilder();
            insertSql.append("INSERT INTO t_perm_operationrule_l ");
            insertSql.append(" (fpkid, fid, flocaleid, fname, fdescription) ");
            insertSql.append(" VALUES(?, ?, ?, ?, ?);");
            // Language rows are built in step with their rules, so each row's fid is a rule id
            // inserted just before.
            DB.executeBatch(DBRoute.basedata, insertSql.toString(), paramList_t_perm_operationrule_l);
        }
        List<Object[]> paramList_t_perm_operationruleobj = specialPermInsertParamMap.get("paramList_t_perm_operationruleobj");
        if (null != paramList_t_perm_operationruleobj && !paramList_t_perm_operationruleobj.isEmpty()) {
            StringBuilder insertSql = new StringBuilder();
            insertSql.append("INSERT INTO t_perm_operationruleobj ");
            insertSql.append(" (fid, foperationruleid, fseq, fentitytypeid, fobjenabled, fbizappid) ");
            insertSql.append(" VALUES(?, ?, ?, ?, ?, ?);");
            // Rule object rows carry the new ids already handed to the child builders, so the
            // director and excluded-member rows below reference them.
            DB.executeBatch(DBRoute.basedata, insertSql.toString(), paramList_t_perm_operationruleobj);
        }
        List<Object[]> paramList_t_perm_director = specialPermInsertParamMap.get("paramList_t_perm_director");
        if (null != paramList_t_perm_director && !paramList_t_perm_director.isEmpty()) {
            StringBuilder insertSql = new StringBuilder();
            insertSql.append("INSERT INTO t_perm_director ");
            insertSql.append(" (fid, foperationruleobjid, fdirectorid, forgid) ");
            insertSql.append(" VALUES(?, ?, ?, ?);");
            DB.executeBatch(DBRoute.basedata, insertSql.toString(), paramList_t_perm_director);
        }
        List<Object[]> paramList_t_perm_exceptuser = specialPermInsertParamMap.get("paramList_t_perm_exceptuser");
        if (null != paramList_t_perm_exceptuser && !paramList_t_perm_exceptuser.isEmpty()) {
            StringBuilder insertSql = new StringBuilder();
            insertSql.append("INSERT INTO t_perm_exceptuser ");
            insertSql.append(" (fid, foperationruleobjid, fuserid)  ");
            insertSql.append(" VALUES(?, ?, ?);");
            DB.executeBatch(DBRoute.basedata, insertSql.toString(), paramList_t_perm_exceptuser);
        }
        List<Object[]> paramList_t_perm_oprexusrgrp = specialPermInsertParamMap.get("paramList_t_perm_oprexusrgrp");
        if (null != paramList_t_perm_oprexusrgrp && !paramList_t_perm_oprexusrgrp.isEmpty()) {
            StringBuilder insertSql = new StringBuilder();
            insertSql.append("INSERT INTO t_perm_oprexusrgrp ");
            insertSql.append(" (fid, foperationruleobjid, fusergroupid) ");
            insertSql.append(" VALUES(?, ?, ?);");
            DB.executeBatch(DBRoute.basedata, insertSql.toString(), paramList_t_perm_oprexusrgrp);
        }
        List<Object[]> paramList_t_perm_oprexrole = specialPermInsertParamMap.get("paramList_t_perm_oprexrole");
        if (null != paramList_t_perm_oprexrole && !paramList_t_perm_oprexrole.isEmpty()) {
            StringBuilder insertSql = new StringBuilder();
            insertSql.append("INSERT INTO t_perm_oprexrole ");
            insertSql.append(" (fid, foperationruleobjid, froleid) ");
            insertSql.append(" VALUES(?, ?, ?);");
            DB.executeBatch(DBRoute.basedata, insertSql.toString(), paramList_t_perm_oprexrole);
        }
    }

    /**
     * Builds in dependency order. New rules come first because private rule objects need the new
     * rule id from appidEntnumFopratonruleidMap. Rule objects come next, and their old-to-new id
     * map lets the four child tables point at the new objects. The returned map always has all
     * seven keys.
     */
    private static Map<String, List<Object[]>> appendPermForSpecialPerm(String newAppId, String entNumStr, String authorizedAppId) {
        // t_perm_operationrule
        Map<String, Object> paramMap_t_perm_operationrule = paramMap_t_perm_operationrule(newAppId, entNumStr, authorizedAppId);
        // The rule builder stores lists and an id map under fixed keys in one Map<String,Object>.
        // These unchecked casts rely on those key strings matching.
        List<Object[]> paramList_t_perm_operationrule = (List<Object[]>) paramMap_t_perm_operationrule.get("paramList_t_perm_operationrule");
        List<Object[]> paramList_t_perm_operationrule_l = (List<Object[]>) paramMap_t_perm_operationrule.get("paramList_t_perm_operationrule_l");
        Map<String, String> appidEntnumFopratonruleidMap = (Map<String, String>) paramMap_t_perm_operationrule.get("appidEntnumFopratonruleidMap");

        // t_perm_operationruleobj
        Map<String, Object> paramMap_t_perm_operationruleobj = paramMap_t_perm_operationruleobj(appidEntnumFopratonruleidMap, newAppId, entNumStr, authorizedAppId);
        List<Object[]> paramList_t_perm_operationruleobj = (List<Object[]>) paramMap_t_perm_operationruleobj.get("paramList_t_perm_operationruleobj");
         // 旧业务规则主体id -> (新增授权应用id+实体编码 -> 新业务规则主体id)
        Map<String, Map<String,String>> oldObjId2NewObjIdMap = (Map<String, Map<String,String>>)paramMap_t_perm_operationruleobj.get("oldObjId2NewObjIdMap");

        // t_perm_director
        List<Object[]> paramList_t_perm_director = paramList_t_perm_director(oldObjId2NewObjIdMap, newAppId, entNumStr, authorizedAppId);
        // t_perm_exceptuser
        List<Object[]> paramList_t_perm_exceptuser = paramList_t_perm_exceptuser(oldObjId2NewObjIdMap, newAppId, entNumStr, authorizedAppId);
        // t_perm_oprexusrgrp
        List<Object[]> paramList_t_perm_oprexusrgrp = paramList_t_perm_oprexusrgrp(oldObjId2NewObjIdMap, newAppId, entNumStr, authorizedAppId);
        // t_perm_oprexrole
        List<Object[]> paramList_t_perm_oprexrole = paramList_t_perm_oprexrole(oldObjId2NewObjIdMap, newAppId, entNumStr, authorizedAppId);
        // Fixed key names, read back one by one in upgrade when the lists are merged across
        // triples.
        Map<String, List<Object[]>> map = new HashMap<>(8);
        map.put("paramList_t_perm_operationrule", paramList_t_perm_operationrule);
        map.put("paramList_t_perm_operationrule_l", paramList_t_perm_operationrule_l);
        map.put("paramList_t_perm_operationruleobj", paramList_t_perm_operationruleobj);
        map.put("paramList_t_perm_director", paramList_t_perm_director);
        map.put("paramList_t_perm_exceptuser", paramList_t_perm_exceptuser);
        map.put("paramList_t_perm_oprexusrgrp", paramList_t_perm_oprexusrgrp);
        map.put("paramList_t_perm_oprexrole", paramList_t_perm_oprexrole);
        return map;
    }

    /**
     * Copies excluded-role rows of operation rule objects. A source row is kept only when
     * oldObjId2NewObjIdMap has a new object for its old object under newAppId|entity. Example: a
     * row with object o1, entity bd_x and role r9, with the map giving o1 -> {A2|bd_x -> n5},
     * produces the key n5|r9|A2|bd_x and is inserted as (newId, n5, r9).
     */
    private static List<Object[]> paramList_t_perm_oprexrole(Map<String, Map<String, String>> oldObjId2NewObjIdMap, String newAppId, String entNumStr, String authorizedAppId) {
        /**
         * 已授权应用的授权，按 新业务规则主体id +角色id+新增授权应用id+实体编码 组装
         */
        Set<String> need2AppendAuthSet = new HashSet<>(8);
        StringBuilder querySql = new StringBuilder();
        querySql.append("select a.fid, a.foperationruleobjid, a.froleid, b.fbizappid, b.fentitytypeid, b.foperationruleid ");
        querySql.append(" from t_perm_oprexrole a ");
        querySql.append(" inner join t_perm_operationruleobj b on a.foperationruleobjid = b.fid ");
        // Each in (?) binds a single value, so this filter behaves as equality on app id and
        // entity number.
        querySql.append(" where b.fbizappid in (?)");
        querySql.append(" and b.fentitytypeid in (?)");
        try (DataSet dataSet = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#paramList_t_perm_oprexrole_1", DBRoute.basedata, querySql.toString(), new Object[]{authorizedAppId, entNumStr})) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // Source objects that were not copied, such as private objects with no new rule,
                // have no entry here. Their role rows are skipped.
                Map<String,String> newappentruleidObjIdMap = oldObjId2NewObjIdMap.get(row.getString("foperationruleobjid"));
                if(null == newappentruleidObjIdMap || newappentruleidObjIdMap.isEmpty()){
                    continue;
                }
                // The inner map is keyed by new app id plus entity number, the same way
                // paramMap_t_perm_operationruleobj filled it.
                String newObjId = newappentruleidObjIdMap.get(newAppId + "|" +row.get("fentitytypeid"));
                if(StringUtils.isEmpty(newObjId)){
                    continue;
                }
                need2AppendAuthSet.add(newObjId + "|" + row.get("froleid") + "|" + newAppId + "|" + row.get("fentitytypeid"));
            }
        }
        /**
         * 新增授权应用现有授权
         * 业务规则主体id +角色id+应用id+实体编码
         */
        querySql.setLength(0);
        // Same join and filter as above, now bound to the new app. This gathers what it already
        // has so it can be subtracted.
        querySql.append("select a.fid, a.foperationruleobjid, a.froleid, b.fbizappid, b.fentitytypeid");
        querySql.append(" from t_perm_oprexrole a ");
        querySql.append(" inner join t_perm_operationruleobj b on a.foperationruleobjid = b.fid ");
        querySql.append(" where b.fbizappid in (?)");
        querySql.append(" and b.fentitytypeid in (?)");

        try(DataSet ds = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#paramList_t_perm_oprexrole_2", DBRoute.basedata, querySql.toString(), new Object[]{newAppId, entNumStr})){
            while (ds.hasNext()) {
                Row row = ds.next();
                // A key is dropped only when it equals one built above exactly. Here the key uses
                // the existing row's own object id and app id.
                need2AppendAuthSet.remove(row.get("foperationruleobjid") + "|" + row.get("froleid") + "|" + row.get("fbizappid") + "|" + row.get("fentitytypeid"));
            }
        }
        // Returns a fresh empty list rather than null, so the caller's addAll is safe.
        if(null == need2AppendAuthSet || need2AppendAuthSet.isEmpty()){
            return new ArrayList<>(1);
        }
        List<Object[]> insertParams = new ArrayList<>(10);
        // One id is drawn per set entry. Ids belonging to entries skipped below are left unused.
        String[] ids = DB.genStringIds("t_perm_oprexrole", need2AppendAuthSet.size());
        int index = 0;
        for (String need2AppendAuth : need2AppendAuthSet) {
            if (StringUtils.isEmpty(need2AppendAuth)) {
                continue;
            }
            // A value containing '|' changes the part count, and such entries fail the length
            // check. String.split with no limit also drops trailing empty parts, so an empty last
            // value is rejected the same way.
            String[] split = need2AppendAuth.split("\\|");
            if (null == split || !Objects.equals(4, split.length)) {
                continue;
            }
            // Three columns: new id, rule object id and role id. The role id is written as a
            // String, while the user group, user and director builders convert theirs with
            // Long.valueOf.
            Object[] params = new Object[3];
            params[0] = ids[index++];
            // 业务规则主体id
            params[1] = split[0];
            // 角色id
            params[2] = split[1];
            insertParams.add(params);
        }
        return insertParams;
    }

    /**
     * Same flow as the excluded-role builder, applied to excluded user groups. Each source row's
     * object is mapped to the new object for this app and entity, keys already built from the new
     * app's rows are subtracted, and (new id, object id, user group id) is emitted.
     */
    private static List<Object[]> paramList_t_perm_oprexusrgrp(Map<String, Map<String, String>> oldObjId2NewObjIdMap, String newAppId, String entNumStr, String authorizedAppId) {
        /**
         * 已授权应用的授权，按 新业务规则主体id +用户组id+新增授权应用id+实体编码 组装
         */
        Set<String> need2AppendAuthSet = new HashSet<>(8);
        StringBuilder querySql = new StringBuilder();
        querySql.append("select a.fid, a.foperationruleobjid, a.fusergroupid, b.fbizappid, b.fentitytypeid");
        querySql.append(" from t_perm_oprexusrgrp a ");
        querySql.append(" inner join t_perm_operationruleobj b on a.foperationruleobjid = b.fid ");
        querySql.append(" where b.fbizappid in (?)");
        querySql.append(" and b.fentitytypeid in (?)");

        // Source rows are read for the authorized app. Objects are resolved through
        // oldObjId2NewObjIdMap, exactly as in paramList_t_perm_oprexrole.
        try (DataSet dataSet = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#paramList_t_perm_oprexusrgrp_1", DBRoute.basedata, querySql.toString(), new Object[]{authorizedAppId, entNumStr})) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Map<String,String> newappentruleidObjIdMap = oldObjId2NewObjIdMap.get(row.getString("foperationruleobjid"));
                if(null == newappentruleidObjIdMap || newappentruleidObjIdMap.isEmpty()){
                    continue;
                }
                String newObjId = newappentruleidObjIdMap.get(newAppId + "|" +row.get("fentitytypeid"));
                if(StringUtils.isEmpty(newObjId)){
                    continue;
                }
                // Entity number and app id stay in the key only for matching against the new app's
                // rows. They are not inserted, because the object already carries them.
                need2AppendAuthSet.add(newObjId + "|" + row.get("fusergroupid") + "|" + newAppId + "|" + row.get("fentitytypeid"));
            }
        }
        /**
         * 新增授权应用现有授权
         * 业务规则主体id +用户组id+应用id+实体编码
         */
        querySql.setLength(0);
        querySql.append("select a.fid, a.foperationruleobjid, a.fusergroupid, b.fbizappid, b.fentitytypeid");
        querySql.append(" from t_perm_oprexusrgrp a ");
        querySql.append(" inner join t_perm_operationruleobj b on a.foperationruleobjid = b.fid ");
        querySql.append(" where b.fbizappid in (?)");
        querySql.append(" and b.fentitytypeid in (?)");

        // Rows that the new app already holds for this entity are read so that identical keys can
        // be removed.
        try(DataSet ds = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#paramList_t_perm_oprexusrgrp_2", DBRoute.basedata, querySql.toString(), new Object[]{newAppId, entNumStr})){
            while (ds.hasNext()) {
                Row row = ds.next();
                need2AppendAuthSet.remove(row.get("foperationruleobjid") + "|" + row.get("fusergroupid") + "|" + row.get("fbizappid") + "|" + row.get("fentitytypeid"));
            }
        }
        if(null == need2AppendAuthSet || need2AppendAuthSet.isEmpty()){
            return new ArrayList<>(1);
        }
        List<Object[]> insertParams = new ArrayList<>(10);
        // The user group id goes through Long.valueOf. A null column is concatenated as the text
        // null, which throws NumberFormatException. Because builders run before the transaction,
        // that exception ends upgrade with nothing written.
        String[] ids = DB.genStringIds("t_perm_oprexusrgrp", need2AppendAuthSet.size());
        int index = 0;
        for (String need2AppendAuth : need2AppendAuthSet) {
            if (StringUtils.isEmpty(need2AppendAuth)) {
                continue;
            }
            String[] split = need2AppendAuth.split("\\|");
            if (null == split || !Objects.equals(4, split.length)) {
                continue;
            }
            Object[] params = new Object[3];
            params[0] = ids[index++];
            // 业务规则主体id
            params[1] = split[0];
            // 用户组id
            params[2] = Long.valueOf(split[1]);
            insertParams.add(params);
        }
        return insertParams;
    }

    /**
     * Same flow for excluded users: objects are mapped through oldObjId2NewObjIdMap, keys held by
     * the new app are subtracted, and (new id, object id, user id as Long) is emitted.
     */
    private static List<Object[]> paramList_t_perm_exceptuser(Map<String, Map<String, String>> oldObjId2NewObjIdMap, String newAppId, String entNumStr, String authorizedAppId) {
        /**
         * 已授权应用的授权，按 新业务规则主体id +用户id+新增授权应用id+实体编码 组装
         */
        Set<String> need2AppendAuthSet = new HashSet<>(8);
        StringBuilder querySql = new StringBuilder();
        querySql.append("select a.fid, a.foperationruleobjid, a.fuserid, b.fbizappid, b.fentitytypeid");
        querySql.append(" from t_perm_exceptuser a ");
        querySql.append(" inner join t_perm_operationruleobj b on a.foperationruleobjid = b.fid ");
        querySql.append(" where b.fbizappid in (?)");
        querySql.append(" and b.fentitytypeid in (?)");

        try (DataSet dataSet = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#paramList_t_perm_exceptuser_1", DBRoute.basedata, querySql.toString(), new Object[]{authorizedAppId, entNumStr})) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Map<String,String> newappentruleidObjIdMap = oldObjId2NewObjIdMap.get(row.getString("foperationruleobjid"));
                if(null == newappentruleidObjIdMap || newappentruleidObjIdMap.isEmpty()){
                    continue;
                }
                String newObjId = newappentruleidObjIdMap.get(newAppId + "|" +row.get("fentitytypeid"));
                if(StringUtils.isEmpty(newObjId)){
                    continue;
                }
                // Key parts are new object id, user id, new app id and entity number. Only the
                // first two are inserted.
                need2AppendAuthSet.add(newObjId + "|" + row.get("fuserid") + "|" + newAppId + "|" + row.get("fentitytypeid"));
            }
        }
        /**
         * 新增授权应用现有授权
         * 业务规则主体id +用户id+应用id+实体编码
         */
        querySql.setLength(0);
        querySql.append("select a.fid, a.foperationruleobjid, a.fuserid, b.fbizappid, b.fentitytypeid");
        querySql.append(" from t_perm_exceptuser a ");
        querySql.append(" inner join t_perm_operationruleobj b on a.foperationruleobjid = b.fid ");
        querySql.append(" where b.fbizappid in (?)");
        querySql.append(" and b.fentitytypeid in (?)");

        try(DataSet ds = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#paramList_t_perm_exceptuser_2", DBRoute.basedata, querySql.toString(), new Object[]{newAppId, entNumStr})){
            while (ds.hasNext()) {
                Row row = ds.next();
                need2AppendAuthSet.remove(row.get("foperationruleobjid") + "|" + row.get("fuserid") + "|" + row.get("fbizappid") + "|" + row.get("fentitytypeid"));
            }
        }
        if(null == need2AppendAuthSet || need2AppendAuthSet.isEmpty()){
            return new ArrayList<>(1);
        }
        List<Object[]> insertParams = new ArrayList<>(10);
        // Ids are drawn as Strings for this table, one per remaining key.
        String[] ids = DB.genStringIds("t_perm_exceptuser", need2AppendAuthSet.size());
        int index = 0;
        for (String need2AppendAuth : need2AppendAuthSet) {
            if (StringUtils.isEmpty(need2AppendAuth)) {
                continue;
            }
            String[] split = need2AppendAuth.split("\\|");
            if (null == split || !Objects.equals(4, split.length)) {
                continue;
            }
            Object[] params = new Object[3];
            params[0] = ids[index++];
            // 业务规则主体id
            params[1] = split[0];
            // 用户id
            params[2] = Long.valueOf(split[1]);
            insertParams.add(params);
        }
        return insertParams;
    }

    /**
     * Same flow for director rows, which carry both a director id and an org id, so the key has
     * five parts. Example: new object n5, director 11, org 22, app A2 and entity bd_x give
     * n5|11|22|A2|bd_x, inserted as (newId, n5, 11L, 22L).
     */
    private static List<Object[]> paramList_t_perm_director(Map<String, Map<String, String>> oldObjId2NewObjIdMap, String newAppId, String entNumStr, String authorizedAppId) {
        /**
         * 已授权应用的授权，按 新业务规则主体id +主管id+组织id+新增授权应用id+实体编码 组装
         */
        Set<String> need2AppendAuthSet = new HashSet<>(8);
        StringBuilder querySql = new StringBuilder();
        querySql.append("select a.fid, a.foperationruleobjid, a.fdirectorid, a.forgid, b.fbizappid, b.fentitytypeid");
        querySql.append(" from t_perm_director a ");
        querySql.append(" inner join t_perm_operationruleobj b on a.foperationruleobjid = b.fid ");
        querySql.append(" where b.fbizappid in (?)");
        querySql.append(" and b.fentitytypeid in (?)");
        try (DataSet dataSet = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#paramList_t_perm_director_1", DBRoute.basedata, querySql.toString(), new Object[]{authorizedAppId, entNumStr})) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Map<String,String> newappentruleidObjIdMap = oldObjId2NewObjIdMap.get(row.getString("foperationruleobjid"));
                if(null == newappentruleidObjIdMap || newappentruleidObjIdMap.isEmpty()){
                    continue;
                }
                String newObjId = newappentruleidObjIdMap.get(newAppId + "|" +row.get("fentitytypeid"));
                if(StringUtils.isEmpty(newObjId)){
                    continue;
                }
                // The org id sits between director id and app id. The split below relies on this
                // order.
                need2AppendAuthSet.add(newObjId + "|" + row.get("fdirectorid") + "|" +row.get("forgid") + "|" + newAppId + "|" + row.get("fentitytypeid"));
            }
        }
        /**
         * 新增授权应用现有授权
         * 业务规则主体id + 主管id+组织id+应用id+实体编码
         */
        querySql.setLength(0);
        querySql.append("select a.fid, a.foperationruleobjid, a.fdirectorid, a.forgid, b.fbizappid, b.fentitytypeid");
        querySql.append(" from t_perm_director a ");
        querySql.append(" inner join t_perm_operationruleobj b on a.foperationruleobjid = b.fid ");
        querySql.append(" where b.fbizappid in (?)");
        querySql.append(" and b.fentitytypeid in (?)");

        try(DataSet ds = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#paramList_t_perm_director_2", DBRoute.basedata, querySql.toString(), new Object[]{newAppId, entNumStr})){
            while (ds.hasNext()) {
                Row row = ds.next();
                need2AppendAuthSet.remove(row.get("foperationruleobjid") + "|" + row.get("fdirectorid") + "|" + row.get("forgid") + "|" + row.get("fbizappid") + "|" + row.get("fentitytypeid"));
            }
        }
        if(null == need2AppendAuthSet || need2AppendAuthSet.isEmpty()){
            return new ArrayList<>(1);
        }
        List<Object[]> insertParams = new ArrayList<>(10);
        String[] ids = DB.genStringIds("t_perm_director", need2AppendAuthSet.size());
        int index = 0;
        for (String need2AppendAuth : need2AppendAuthSet) {
            if (StringUtils.isEmpty(need2AppendAuth)) {
                continue;
            }
            String[] split = need2AppendAuth.split("\\|");
            // Five parts here rather than four, because of the extra org id.
            if (null == split || !Objects.equals(5, split.length)) {
                continue;
            }
            Object[] params = new Object[4];
            params[0] = ids[index++];
            // 业务规则主体id
            params[1] = split[0];
            // 主管id
            params[2] = Long.valueOf(split[1]);
            // 组织id
            params[3] = Long.valueOf(split[2]);
            insertParams.add(params);
        }
        return insertParams;
    }

    /**
     * 特殊操作类
     */
    private static Map<String,Object> paramMap_t_perm_operationruleobj(Map<String, String> appidEntnumFopratonruleidMap, String newAppId, String entNumStr, String authorizedAppId) {
        // Copies rule objects from the authorized app to the new app. A public rule (fispublic
        // "1") is shared, so its copy keeps the rule id. A private rule is replaced by the rule
        // made for newAppId|entity in appidEntnumFopratonruleidMap, and the row is skipped if
        // there is none. Each copy gets its id at once, so child builders can reach it through
        // oldObjId2NewObjIdMap.
        Map<String,Object> map = new HashMap<>(8);
        map.put("paramList_t_perm_operationruleobj",new ArrayList<>(1));
        //  旧业务规则主体表id -> (新增授权应用id+实体编码 -> 新业务规则主体表id)
        Map<String,Map<String,String>> oldObjId2NewObjIdMap =new HashMap<>(8);
        // The same map instance is put now and again at the end, so early returns still hand child
        // builders whatever mapping exists.
        map.put("oldObjId2NewObjIdMap",oldObjId2NewObjIdMap);
        // Kept index-aligned with need2AppendAuthList, which is a list rather than a set. Position
        // i holds the id generated for the i-th key, so removals below take the same index from
        // both lists.
        List<String> newObjIdList = new ArrayList<>(10);

        /**
         * 新增授权应用id+实体编码+业务规则
         */
        List<String> need2AppendAuthList = new ArrayList<>(10);

        /**
         * 根据已有授权信息 查询需要追加的授权信息
         */
        StringBuilder querySql = new StringBuilder();
        // The join with t_perm_operationrule supplies fispublic, which decides whether the copy
        // keeps the source rule or switches to the new app's private rule.
        querySql.append("select a.fid, a.foperationruleid, a.fseq, a.fentitytypeid, a.fobjenabled, a.fbizappid,  b.fispublic ");
        querySql.append(" from t_perm_operationruleobj a ");
        querySql.append(" inner join t_perm_operationrule b on a.foperationruleid = b.fid");
        querySql.append(" where a.fbizappid in (?)");
        querySql.append(" and a.fentitytypeid in (?)");
        try (DataSet dataSet = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#paramMap_t_perm_operationruleobj_1", DBRoute.basedata, querySql.toString(), new Object[]{authorizedAppId, entNumStr})) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Object entNum = row.get("fentitytypeid");
                String oldObjId = row.getString("fid");
                // 业务规则主体信息需要对应的业务规则id
                String fopratonruleid = "";
                String fispublic = row.getString("fispublic");
                // Example: a public row with foperationruleid r1 keeps r1. A private row for
                // entity bd_x looks up A2|bd_x and uses the rule id created by
                // paramMap_t_perm_operationrule, or is dropped when that lookup is empty.
                if(Objects.equals("1",fispublic)){
                    fopratonruleid = row.getString("foperationruleid");
                }else{
                    fopratonruleid = appidEntnumFopratonruleidMap.get(newAppId + "|" +entNum);
                }
                if(StringUtils.isEmpty(fopratonruleid)){
                    continue;
                }
                // Key order is rule id, seq, entity, enabled flag, app. The subtraction below
                // rebuilds it in the same order from the new app's rows.
                need2AppendAuthList.add(fopratonruleid + "|" +  row.get("fseq") + "|" + entNum + "|" + row.get("fobjenabled") +  "|" + newAppId);
                // Generated per source row before filtering, so this method and the child builders
                // share one id per copy.
                String newObjId = DB.genStringId("t_perm_operationruleobj");
                // Outer key is the old object id and inner key is newAppId|entity. Child rows look
                // up their new parent this way.
                oldObjId2NewObjIdMap.computeIfAbsent(oldObjId,k->new HashMap<>(8)).put(newAppId +"|" +entNum,newObjId);
                newObjIdList.add(newObjId);
            }
        }
        /**
         * 查询新增授权应用已有的授权信息 需要过滤掉
         */
        querySql.setLength(0);
        // Rows the new app already has for this entity. A match needs the same rule id, seq,
        // entity and enabled flag.
        querySql.append("select fid, foperationruleid, fseq, fentitytypeid, fobjenabled, fbizappid from t_perm_operationruleobj ");
        querySql.append(" where fbizappid in (?)");
        querySql.append(" and fentitytypeid in (?)");
        try(DataSet ds = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#paramMap_t_perm_operationruleobj_2", DBRoute.basedata, querySql.toString(), new Object[]{newAppId, entNumStr})){
            while (ds.hasNext()) {
                Row row = ds.next();
                // 过滤已有信息保留差集
                // The new id is dropped with its key, and from the child-row map, so later objects
                // keep their own ids and no child row points at an object that is never written.
                int idx = need2AppendAuthList.indexOf(row.get("foperationruleid") + "|"+ row.get("fseq") + "|" + row.get("fentitytypeid") + "|"+ row.get("fobjenabled") +  "|" +  row.get("fbizappid"));
                if (idx >= 0) {
                    need2AppendAuthList.remove(idx);
                    String removedObjId = newObjIdList.remove(idx);
                    oldObjId2NewObjIdMap.values().forEach(m -> m.values().remove(removedObjId));
                }
            }
        }
        // When every key was removed, the map still holds the empty list and the id map with the
        // removed ids deleted. Child builders then find no new object for those rows.
        if(null == need2AppendAuthList || need2AppendAuthList.isEmpty()){
            return map;
        }

        // 真正的新增授权信息组装成待插入参数
        List<Object[]> insertParams = new ArrayList<>(10);
        int index = 0;
        // index walks newObjIdList in step with this list. The id written into params[0] is the
        // one handed to the child builders.
        for(String need2AppendAuth:need2AppendAuthList){
            if(StringUtils.isEmpty(need2AppendAuth)){
                continue;
            }
            String[] split = need2AppendAuth.split("\\|");
            // 业务规则id  序号 实体编码 可见 新增授权应用id
            if( null == split || !Objects.equals(5,split.length)){
                continue;
            }
            // Six columns in insert order: id, rule id, seq as Long, entity, enabled flag and app
            // id.
            Object[] params = new Object[6];
            params[0] = newObjIdList.get(index++);
            // 业务规则id
            params[1] = split[0];
            // 序号
            params[2] = Long.valueOf(split[1]);
            // 实体编码
            params[3] = split[2];
            // 可见
            params[4] = split[3];
            // 应用id
            params[5] = split[4];
            insertParams.add(params);
        }
        // Re-putting the id map stores the same instance placed at the start. The debug log shows
        // the final old-to-new mapping.
        map.put("paramList_t_perm_operationruleobj",insertParams);
        map.put("oldObjId2NewObjIdMap",oldObjId2NewObjIdMap);
        logger.debug("oldObjId2NewObjIdMap:{}", JSON.toJSONString(oldObjId2NewObjIdMap));
        return map;
    }

    /**
     * 特殊操作类
     */
    private static Map<String,Object> paramMap_t_perm_operationrule(String newAppId, String entNumStr, String authorizedAppId) {
        // Copies operation rules of the entity from the authorized app to the new app. All ten
        // columns except fid, with the app swapped, form the key, so a rule counts as present in
        // the new app only when all ten values match. Each copy gets a new id, a language row with
        // the rule name, and an entry newAppId|entity -> new id for the rule object step.
        Map<String,Object> map = new HashMap<>(8);
        map.put("paramList_t_perm_operationrule",new ArrayList<>(1));
        map.put("paramList_t_perm_operationrule_l",new ArrayList<>(1));
        // 新应用 业务实体 忽略 操作类型
        Map<String,String> appidEntnumFopratonruleidMap = new HashMap<>(8);
        map.put("appidEntnumFopratonruleidMap",appidEntnumFopratonruleidMap);

        /**
         * 新增授权应用id+实体编码+操作类型
         */
        Set<String> need2AppendAuthSet = new HashSet<>(8);
        /**
         * 根据已有授权信息 查询需要追加的授权信息
         */
        StringBuilder querySql = new StringBuilder();
        querySql.append("select fid, fenabled, foperationtype, fentitytypeid, fispublic, fbizappid, fispreset, frule, foperationkey, fname, fdescription from t_perm_operationrule ");
        querySql.append(" where fbizappid in (?)");
        querySql.append(" and fentitytypeid in (?)");
        try (DataSet dataSet = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#paramMap_t_perm_operationrule_1", DBRoute.basedata, querySql.toString(), new Object[]{authorizedAppId, entNumStr})) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // An empty description becomes a space because it is the last part. String.split
                // with no limit drops trailing empty strings, so an empty value would give 9 parts
                // and fail the 10-part check. The subtraction applies the same replacement so keys
                // still match, and copies then store " ".
                need2AppendAuthSet.add(row.get("fenabled") + "|" + row.get("foperationtype") + "|"+  row.get("fentitytypeid") + "|" + row.get("fispublic") + "|" +  newAppId + "|" + row.get("fispreset")
                        + "|" + row.get("frule")  + "|" + row.get("foperationkey") + "|" + row.get("fname") + "|" + (StringUtils.isEmpty(row.getString("fdescription"))?" ":row.getString("fdescription")));
            }
        }
        /**
         * 查询新增授权应用已有的授权信息 需要过滤掉
         */
        querySql.setLength(0);
        querySql.append("select fid, fenabled, foperationtype, fentitytypeid, fispublic, fbizappid, fispreset, frule, foperationkey, fname, fdescription from t_perm_operationrule ");
        querySql.append(" where fbizappid in (?)");
        querySql.append(" and fentitytypeid in (?)");

        // The new app's rules for this entity are subtracted by full-key equality. Any single
        // differing column, such as a renamed rule, still produces a copy.
        try(DataSet ds = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#paramMap_t_perm_operationrule_2", DBRoute.basedata, querySql.toString(), new Object[]{newAppId, entNumStr})){
            while (ds.hasNext()) {
                Row row = ds.next();
                // 过滤已有信息保留差集
                need2AppendAuthSet.remove(row.get("fenabled") + "|" + row.get("foperationtype") + "|" + row.get("fentitytypeid") + "|" + row.get("fispublic")
                        + "|" + row.get("fbizappid") + "|" + row.get("fispreset") + "|" + row.get("frule") + "|" + row.get("foperationkey")
                        + "|" + row.get("fname") + "|" + (StringUtils.isEmpty(row.getString("fdescription"))?" ":row.getString("fdescription")));
            }
        }
        // The map then keeps its pre-put empty lists and an empty id map, so every private rule
        // object of this triple is skipped.
        if(null == need2AppendAuthSet || need2AppendAuthSet.isEmpty()){
            return map;
        }
        // 真正的新增授权信息组装成待插入参数
        List<Object[]> insertParams = new ArrayList<>(10);
        List<Object[]> insertLParams = new ArrayList<>(10);
        // Two id batches of the same size, one for rules and one for their language rows. index
        // and pkidsIndex advance together, once per emitted rule.
        String[] ids = DB.genStringIds("t_perm_operationrule", need2AppendAuthSet.size());
        String[] pkids = DB.genStringIds("t_perm_operationrule_l", need2AppendAuthSet.size());
        int index = 0;
        int pkidsIndex = 0;
        for(String need2AppendAuth:need2AppendAuthSet){
            if(StringUtils.isEmpty(need2AppendAuth)){
                continue;
            }
            String[] split = need2AppendAuth.split("\\|");
            // Ten parts are required, matching the ten columns joined above.
            if( null == split || !Objects.equals(10,split.length)){
                continue;
            }
            Object[] params = new Object[11];
            params[0] = ids[index++];
            // 是否启用
            params[1] = split[0];
            // 操作类型id
            params[2] = split[1];
            // 业务对象表id
            params[3] = split[2];
            // 是否公共
            params[4] = split[3];
            // 应用id
            params[5] = split[4];
            // 是否预设
            params[6] = split[5];
            // 规则
            params[7] = split[6];
            // operationKey
            params[8] = split[7];
            // name
            params[9] = split[8];
            // description
            params[10] = split[9];
            insertParams.add(params);
            // 新应用 表单id 忽略 操作类型
            appidEntnumFopratonruleidMap.put(params[5] + "|" + params[3],String.valueOf(params[0]));
            // Language row columns are fpkid, fid, flocaleid, fname and fdescription. The row uses
            // a fixed zh_CN locale, the rule name and a single space as description.
            insertLParams.add(new Object[]{
                    pkids[pkidsIndex++],
                    params[0],
                    "zh_CN",
                    params[9],
                    " "
            });
        }
        // Replaces the pre-put empty lists. The id map is the same instance placed at the start.
        map.put("paramList_t_perm_operationrule",insertParams);
        map.put("paramList_t_perm_operationrule_l",insertLParams);
        map.put("appidEntnumFopratonruleidMap",appidEntnumFopratonruleidMap);
        return map;
    }


    /**
     * 数据规则、关联属性、数据规则条件、数据规则字段、屏蔽字段
     */
    private static void DBAppendPermForRoleDr(Map<String, List<Object[]>> roleDrInsertParamMap) {
        // Writes either the two new-model tables or the five legacy data rule tables. The switch
        // is read again here, while the map holds only the keys of the model chosen in upgrade. If
        // the two reads disagreed, each get would return null and its null check would skip that
        // table.
        if (null == roleDrInsertParamMap || roleDrInsertParamMap.isEmpty()) {
            return;
        }
        boolean hasEnableRoleDataRuleNewModel = PermCommonUtil.hasEnableRoleDataRuleNewModel();
        if (hasEnableRoleDataRuleNewModel) {
            List<Object[]> paramList_t_perm_roledatarule = roleDrInsertParamMap.get("paramList_t_perm_roledatarule");
            if (null != paramList_t_perm_roledatarule && !paramList_t_perm_roledatarule.isEmpty()) {
                StringBuilder insertSql = new StringBuilder();
                insertSql.append("INSERT INTO t_perm_roledatarule ");
                insertSql.append(" (fid,froleid,fappid,fentitynum,fpermitemid,fdataruleid,fcreatorid,fcreatetime) ");
                insertSql.append(" VALUES(?, ?, ?, ?, ?, ?, ?, ?);");
                // New-model rows name the copied rule directly by fdataruleid, so no rule rows are
                // copied in this mode.
                DB.executeBatch(DBRoute.basedata, insertSql.toString(), paramList_t_perm_roledatarule);
            }

            List<Object[]> paramList_t_perm_roledatarule_prop = roleDrInsertParamMap.get("paramList_t_perm_roledatarule_prop");
            if (null != paramList_t_perm_roledatarule_prop && !paramList_t_perm_roledatarule_prop.isEmpty()) {
                StringBuilder insertSql = new StringBuilder();
                insertSql.append("INSERT INTO t_perm_roledatarule_prop ");
                insertSql.append(" (fid,froleid,fappid,fentitynum,fpropkey,fpropentnum,fdataruleid,fcreatorid,fcreatetime) ");
                insertSql.append(" VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?);");
                DB.executeBatch(DBRoute.basedata, insertSql.toString(), paramList_t_perm_roledatarule_prop);
            }
        } else {
            // Legacy order is rule links in datarules_entry, then the copied rules, their language
            // rows, conditions and properties. All of them are in the same transaction.
            List<Object[]> paramList_t_perm_datarules_entry = roleDrInsertParamMap.get("paramList_t_perm_datarules_entry");
            if (null != paramList_t_perm_datarules_entry && !paramList_t_perm_datarules_entry.isEmpty()) {
                StringBuilder insertSql = new StringBuilder();
                insertSql.append("INSERT INTO t_perm_datarules_entry ");
                insertSql.append(" (fentryid, fid, fseq, fbizappid, fentitynum, fdataruleid) ");
                insertSql.append(" VALUES(?, ?, ?, ?, ?, ?);");
                DB.executeBatch(DBRoute.basedata, insertSql.toString(), paramList_t_perm_datarules_entry);
            }
            List<Object[]> paramList_t_perm_datarule = roleDrInsertParamMap.get("paramList_t_perm_datarule");
            if (null != paramList_t_perm_datarule && !paramList_t_perm_datarule.isEmpty()) {
                StringBuilder insertSql = new StringBuilder();
                insertSql.append("INSERT INTO t_perm_datarule ");
                insertSql.append(" (fid, fmasterid, fnumber, fbizappid, fentitynum, frule, fisdetail, fcreatetime, fcreatorid, fmodifytime, fmodifierid, fstatus, fenable, fdescription, frule_tag, fname, fapplyscope, fcloudid) ");
                insertSql.append(" VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
                // Eighteen parameters per row, in the column order of the select in
                // paramMap_t_perm_datarule.
                DB.executeBatch(DBRoute.basedata, insertSql.toString(), paramList_t_perm_datarule);
            }
            List<Object[]> paramList_t_perm_datarule_l = roleDrInsertParamMap.get("paramList_t_perm_datarule_l");
            if (null != paramList_t_perm_datarule_l && !paramList_t_perm_datarule_l.isEmpty()) {
                StringBuilder insertSql = new StringBuilder();
                insertSql.append("INSERT INTO t_perm_datarule_l ");
                insertSql.append(" (fid, flocaleid, fname, fdescription, fpkid) ");
                insertSql.append(" VALUES(?, ?, ?, ?, ?);");
                // The language row's fid is the new rule id and fpkid is a separately generated
                // id.
                DB.executeBatch(DBRoute.basedata, insertSql.toString(), paramList_t_perm_datarule_l);
            }
            List<Object[]> paramList_t_perm_datarule_entry = roleDrInsertParamMap.get("paramList_t_perm_datarule_entry");
            if (null != paramList_t_perm_datarule_entry && !paramList_t_perm_datarule_entry.isEmpty()) {
                StringBuilder insertSql = new StringBuilder();
                insertSql.append("INSERT INTO t_perm_datarule_entry ");
                insertSql.append(" (fentryid, fid, fseq, fpermitemid, fopkey, foptype, fdataruleid) ");
                insertSql.append(" VALUES(?, ?, ?, ?, ?, ?, ?);");
                DB.executeBatch(DBRoute.basedata, insertSql.toString(), paramList_t_perm_datarule_entry);
            }
            List<Object[]> paramList_t_perm_datarule_prop = roleDrInsertParamMap.get("paramList_t_perm_datarule_prop");
            if (null != paramList_t_perm_datarule_prop && !paramList_t_perm_datarule_prop.isEmpty()) {
                StringBuilder insertSql = new StringBuilder();
                insertSql.append("INSERT INTO t_perm_datarule_prop ");
                insertSql.append(" (fid, fentryid, fpropkey, fdataruleid, fpropentnum, fseq) ");
                insertSql.append(" VALUES(?, ?, ?, ?, ?, ?);");
                DB.executeBatch(DBRoute.basedata, insertSql.toString(), paramList_t_perm_datarule_prop);
            }
        }

    }

    /**
     * In the legacy model, datarules_entry is built first because it creates the old-to-new rule
     * id map. The rule, condition and property builders only copy rules present in that map, so a
     * rule that no datarules_entry row of the authorized app references is not copied.
     */
    private static Map<String,List<Object[]>> appendPermForRoleDr(String newAppId, String entNumStr, String authorizedAppId, boolean hasEnableRoleDataRuleNewModel) {
        if (hasEnableRoleDataRuleNewModel) {
            // New model needs no id mapping. It returns the two role rule lists directly.
            Map<String, List<Object[]>> paramMap = paramMap_roleDataRuleNewModel(newAppId, entNumStr, authorizedAppId);
            return paramMap;
        }

        Map<String,List<Object[]>> map = new HashMap<>(8);
        // t_perm_datarules_entry
        Map<String,Object> paramMap_t_perm_datarules_entry = paramMap_t_perm_datarules_entry(newAppId, entNumStr, authorizedAppId);
        List<Object[]> paramList_t_perm_datarules_entry = (List<Object[]>) paramMap_t_perm_datarules_entry.get("paramList_t_perm_datarules_entry");
        // 【新增授权应用】+【实体编号】 + 【旧数据规则id】 -> 【新数据规则id】
        Map<String, Long> appidEntnumFDataruleidMap = (Map<String,Long>)paramMap_t_perm_datarules_entry.get("appidEntnumFDataruleidMap");

        // t_perm_datarule
        Map<String,Object> paramMap_t_perm_datarule = paramMap_t_perm_datarule(appidEntnumFDataruleidMap, newAppId, entNumStr, authorizedAppId);
        List<Object[]> paramList_t_perm_datarule = (List<Object[]>) paramMap_t_perm_datarule.get("paramList_t_perm_datarule");
        List<Object[]> paramList_t_perm_datarule_l = (List<Object[]>) paramMap_t_perm_datarule.get("paramList_t_perm_datarule_l");
        // t_perm_datarule_entry
        Map<String,Object> paramMap_t_perm_datarule_entry = paramMap_t_perm_datarule_entry(appidEntnumFDataruleidMap, newAppId, entNumStr, authorizedAppId);
        List<Object[]> paramList_t_perm_datarule_entry = (List<Object[]>) paramMap_t_perm_datarule_entry.get("paramList_t_perm_datarule_entry");
        // t_perm_datarule_prop
        Map<String,Object> paramMap_t_perm_datarule_prop = paramMap_t_perm_datarule_prop(appidEntnumFDataruleidMap, newAppId, entNumStr, authorizedAppId);
        List<Object[]> paramList_t_perm_datarule_prop = (List<Object[]>) paramMap_t_perm_datarule_prop.get("paramList_t_perm_datarule_prop");

        // Keys match those pre-put in upgrade for the legacy model. Each list is non-null because
        // every builder seeds its key with an empty list.
        map.put("paramList_t_perm_datarules_entry", paramList_t_perm_datarules_entry);
        map.put("paramList_t_perm_datarule", paramList_t_perm_datarule);
        map.put("paramList_t_perm_datarule_l", paramList_t_perm_datarule_l);
        map.put("paramList_t_perm_datarule_entry", paramList_t_perm_datarule_entry);
        map.put("paramList_t_perm_datarule_prop",paramList_t_perm_datarule_prop);
        return map;
    }

    /**
     * 屏蔽字段
     */
    private static Map<String,Object> paramMap_t_perm_datarule_prop(Map<String, Long> appidEntnumFDataruleidMap, String newAppId, String entNumStr, String authorizedAppId) {
        // Copies masked-field rows of data rules whose fisdetail is '0'. Only rules with a new id
        // in appidEntnumFDataruleidMap are copied. Each copy gets the new rule id as fid, keeps
        // property key, referenced rule id, property entity and seq, and receives a fresh
        // fentryid.
        Map<String,Object> map = new HashMap<>(8);
        map.put("paramList_t_perm_datarule_prop",new ArrayList<>(1));
        // Serves only the emptiness check: with no new rule ids there is nothing to attach
        // properties to.
        Set<Long> dataruleidSet = appidEntnumFDataruleidMap.values().stream().collect(Collectors.toSet());
        if(null == dataruleidSet || dataruleidSet.isEmpty()){
           return map;
        }
        // 新数据规则id + 属性 + 数据规则id + 属性实体 + 序号 + 实体编码
        Set<String> need2AppendAuthSet = new HashSet<>(8);
        StringBuilder querySql = new StringBuilder();
        // The join with t_perm_datarule supplies app, entity and fisdetail, because the property
        // table itself is filtered through its rule.
        querySql.append("select a.fid, a.fentryid, a.fpropkey, a.fdataruleid, a.fpropentnum, a.fseq, b.fbizappid, b.fentitynum  from t_perm_datarule_prop a ");
        querySql.append(" inner join t_perm_datarule b on a.fid = b.fid  ");
        querySql.append("  where b.fbizappid in (?)");
        querySql.append("  and b.fentitynum in (?)");
        querySql.append("  and b.fisdetail = '0'");
        try (DataSet dataSet = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#paramMap_t_perm_datarule_prop_1", DBRoute.basedata, querySql.toString(), new Object[]{authorizedAppId, entNumStr})) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // Lookup key is newAppId|entity|old rule id, as written by
                // paramMap_t_perm_datarules_entry. A missing or zero id skips the row.
                Long dataruleid = appidEntnumFDataruleidMap.get(newAppId+"|"+row.get("fentitynum")+"|"+row.getString("fid"));
                if(null == dataruleid || 0 == dataruleid){
                    continue;
                }
                // Example: old rule 900 mapped to 7001, with prop key p1, referenced rule 901,
                // prop entity bd_y, seq 1 and entity bd_x, gives 7001|p1|901|bd_y|1|bd_x.
                need2AppendAuthSet.add(dataruleid + "|" + row.get("fpropkey") + "|" + row.get("fdataruleid") + "|" + row.get("fpropentnum") + "|" + row.get("fseq") + "|" + row.get("fentitynum"));
            }
        }
        /**
         * 新增授权应用
         */
        querySql.setLength(0);
        querySql.append("select a.fid, a.fentryid, a.fpropkey, a.fdataruleid, a.fpropentnum, a.fseq, b.fbizappid, b.fentitynum  from t_perm_datarule_prop a ");
        querySql.append(" inner join t_perm_datarule b on a.fid = b.fid ");
        querySql.append("  where b.fbizappid in (?)");
        querySql.append("  and b.fentitynum in (?)");
        querySql.append("  and b.fisdetail = '0'");
        try(DataSet ds = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#paramMap_t_perm_datarule_prop_2", DBRoute.basedata, querySql.toString(), new Object[]{newAppId, entNumStr})){
            while (ds.hasNext()) {
                Row row = ds.next();
                // 过滤已有信息保留差集
                need2AppendAuthSet.remove(row.get("fid") + "|" + row.get("fpropkey") + "|" + row.get("fdataruleid") + "|" + row.get("fpropentnum") + "|" + row.get("fseq") + "|" + row.get("fentitynum"));
            }
        }
        if(null == need2AppendAuthSet || need2AppendAuthSet.isEmpty()){
            return map;
        }
        // 真正的新增授权信息组装成待插入参数
        List<Object[]> insertParams = new ArrayList<>(10);
        int size = need2AppendAuthSet.size();
        // Long ids, one per remaining key, written as fentryid.
        long[] fentryids = DB.genLongIds("t_perm_datarule_prop", size);
        int fentryidsIdx = 0;
        for (String need2AppendAuth : need2AppendAuthSet) {
            if (StringUtils.isEmpty(need2AppendAuth)) {
                continue;
            }
            // With a limit of 6, the array never exceeds six parts and trailing empty parts are
            // kept. The sixth part, entity number, only distinguishes keys and is not inserted.
            String[] split = need2AppendAuth.split("\\|",6);
            if (null == split || !Objects.equals(6, split.length)) {
                continue;
            }
            Object[] params = new Object[6];
            // fid
            params[0] = Long.valueOf(split[0]);
            // fentryid
            params[1] = fentryids[fentryidsIdx++];
            // fpropkey
            params[2] = split[1];
            // fdataruleid
            params[3] = Long.valueOf(split[2]);
            // fpropentnum
            params[4] = split[3];
            // fseq
            params[5] = Long.valueOf(split[4]);
            insertParams.add(params);
        }
        map.put("paramList_t_perm_datarule_prop",insertParams);
        return map;
    }
    /**
     * 数据规则条件
     */
    private static Map<String,Object> paramMap_t_perm_datarule_entry(Map<String, Long> appidEntnumFDataruleidMap, String newAppId, String entNumStr, String authorizedAppId) {
        // Copies condition rows of the rules being copied, following the same pattern as the
        // property builder. Source rows whose rule has a new id get that id as fid. They keep seq,
        // permission item, op key, op type and referenced rule id, and receive a fresh fentryid.
        Map<String,Object> map = new HashMap<>(8);
        // 新增授权应用 + 实体编码 + 数据规则id + 数据规则条件
        map.put("paramList_t_perm_datarule_entry",new ArrayList<>(1));
        // Without new rule ids there is no parent to attach conditions to, so the method returns
        // before querying.
        Set<Long> dataruleidSet = appidEntnumFDataruleidMap.values().stream().collect(Collectors.toSet());
        if(null == dataruleidSet || dataruleidSet.isEmpty()){
            return map;
        }
        // 新数据规则id + 序号 + 权限项 + 操作key + 操作类型 + 数据规则id + 实体编码
        Set<String> need2AppendAuthSet = new HashSet<>(8);
        StringBuilder querySql = new StringBuilder();
        querySql.append("select a.fentryid, a.fid, a.fseq, a.fpermitemid, a.fopkey, a.foptype, a.fdataruleid, b.fbizappid, b.fentitynum ");
        querySql.append(" from t_perm_datarule_entry a ");
        querySql.append(" inner join t_perm_datarule b on a.fid = b.fid  ");
        querySql.append("  where b.fbizappid in (?)");
        querySql.append("  and b.fentitynum in (?)");
        querySql.append("  and b.fisdetail = '0'");
        try (DataSet dataSet = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#paramMap_t_perm_datarule_entry_1", DBRoute.basedata, querySql.toString(), new Object[]{authorizedAppId, entNumStr})) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // Lookup by newAppId|entity|source rule id. Conditions of rules that were not
                // mapped are skipped.
                Long dataruleid = appidEntnumFDataruleidMap.get(newAppId+"|"+row.get("fentitynum")+"|"+row.getString("fid"));
                if(null == dataruleid || 0 == dataruleid){
                    continue;
                }
                // Example: rule 900 mapped to 7001, with seq 2, item p1, op key save, op type t,
                // referenced rule 901 and entity bd_x, gives 7001|2|p1|save|t|901|bd_x.
                need2AppendAuthSet.add(dataruleid + "|" + row.get("fseq") + "|" + row.get("fpermitemid") + "|" + row.get("fopkey") + "|" + row.get("foptype") + "|" + row.get("fdataruleid") + "|" + row.get("fentitynum"));
            }
        }
        /**
         * 新增授权应用
         */
        querySql.setLength(0);
        querySql.append("select a.fentryid, a.fid, a.fseq, a.fpermitemid, a.fopkey, a.foptype, a.fdataruleid, b.fbizappid, b.fentitynum ");
        querySql.append(" from t_perm_datarule_entry a ");
        querySql.append(" inner join t_perm_datarule b on a.fid = b.fid  ");
        querySql.append("  where b.fbizappid in (?)");
        querySql.append("  and b.fentitynum in (?)");
        querySql.append("  and b.fisdetail = '0'");
        try(DataSet ds = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#paramMap_t_perm_datarule_entry_2", DBRoute.basedata, querySql.toString(), new Object[]{newAppId, entNumStr})){
            while (ds.hasNext()) {
                Row row = ds.next();
                // 过滤已有信息保留差集
                need2AppendAuthSet.remove(row.get("fid") + "|" + row.get("fseq") + "|" + row.get("fpermitemid") + "|" + row.get("fopkey") + "|" + row.get("foptype")
                                + "|" + row.get("fdataruleid") + "|" + row.get("fentitynum"));
            }
        }
        if(null == need2AppendAuthSet || need2AppendAuthSet.isEmpty()){
            return map;
        }
        // 真正的新增授权信息组装成待插入参数
        List<Object[]> insertParams = new ArrayList<>(10);
        int size = need2AppendAuthSet.size();
        // One long id per remaining key, used as the new fentryid.
        long[] fentryids = DB.genLongIds("t_perm_datarule_entry", size);
        int fentryidsIdx = 0;
        for (String need2AppendAuth : need2AppendAuthSet) {
            if (StringUtils.isEmpty(need2AppendAuth)) {
                continue;
            }
            // With a limit of 7, the array never exceeds seven parts and trailing empty parts are
            // kept. The seventh part, entity number, is only in the key.
            String[] split = need2AppendAuth.split("\\|",7);
            if (null == split || !Objects.equals(7, split.length)) {
                continue;
            }
            Object[] params = new Object[7];
            //fentryid
            params[0] = fentryids[fentryidsIdx++];
            // fid
            params[1] = Long.valueOf(split[0]);
            // 序号
            params[2] = Long.valueOf(split[1]);
            // 权限项id
            params[3] = split[2];
            // 操作key
            params[4] = split[3];
            // 操作类型
            params[5] = split[4];
            // 数据规则id
            params[6] = Long.valueOf(split[5]);
            insertParams.add(params);
        }
        map.put("paramList_t_perm_datarule_entry",insertParams);
        return map;
    }

    /**
     * 数据规则
     */
    @Deprecated
    private static Map<String,Object> paramMap_t_perm_datarule(Map<String, Long> appidEntnumFDataruleidMap, String newAppId, String entNumStr, String authorizedAppId) {
        // Copies the data rules with fisdetail '0' that received a new id. Master id, number, rule
        // text, audit fields, status and the remaining columns are kept, and fbizappid becomes the
        // new app. Each copy also gets a language row in the current request language.
        Map<String,Object> map = new HashMap<>(8);
        // 新增授权应用id + 新规则id  + 规则编码 + 实体编码 + 规则
        map.put("paramList_t_perm_datarule",new ArrayList<>(1));
        // 新增授权应用id + 新规则id  + 语言id
        map.put("paramList_t_perm_datarule_l",new ArrayList<>(1));

        /**
         * 新增授权应用id + 新规则id  + 规则编码 + 实体编码 + 规则
         */
        Set<String> need2AppendAuthSet = new HashSet<>(8);
        /**
         * 根据已有授权信息 查询需要追加的授权信息
         */
        StringBuilder querySql = new StringBuilder();
        querySql.append("select fid, fmasterid, fnumber, fbizappid, fentitynum, frule, fisdetail, fcreatetime, fcreatorid, fmodifytime");
        querySql.append(", fmodifierid, fstatus, fenable, fdescription, frule_tag, fname, fapplyscope, fcloudid from t_perm_datarule ");
        querySql.append(" where fbizappid in (?)");
        querySql.append(" and fentitynum in (?)");
        querySql.append(" and fisdetail = '0' ");
        try (DataSet dataSet = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#paramMap_t_perm_datarule_1", DBRoute.basedata, querySql.toString(), new Object[]{authorizedAppId, entNumStr})) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String fentitynum = row.getString("fentitynum");
                // Rules of this entity that no datarules_entry row referenced have no mapping and
                // are not copied.
                Object fdataruleid = appidEntnumFDataruleidMap.get(newAppId+"|"+fentitynum+"|"+row.getString("fid"));
                if(null == fdataruleid ){
                    continue;
                }
                String newFnumber = row.getString("fnumber");
                // Times are cut to their first 19 characters, the length of yyyy-MM-dd HH:mm:ss,
                // and parsed back with that pattern below. Anything finer than seconds is not
                // copied.
                need2AppendAuthSet.add(fdataruleid + "|" + row.get("fmasterid") + "|" +  newFnumber + "|" +  newAppId + "|" + fentitynum + "|" + row.get("frule") + "|"
                        + row.get("fisdetail") + "|" + (StringUtils.isEmpty(row.getString("fcreatetime"))?"":row.getString("fcreatetime").substring(0,19)) + "|" + row.get("fcreatorid")
                        + "|" + (StringUtils.isEmpty(row.getString("fmodifytime"))?"":row.getString("fmodifytime").substring(0,19)) + "|" + row.get("fmodifierid")
                        + "|" + row.get("fstatus") + "|" + row.get("fenable") + "|" + row.get("fdescription") + "|" + row.get("frule_tag") + "|" + row.get("fname")
                        + "|" + row.get("fapplyscope") + "|" + row.get("fcloudid"));
            }
        }
        /**
         * 新增授权应用现有授权
         * 根规则id +规则编码 + 实体编码 + 规则字段
         */
        querySql.setLength(0);
        querySql.append("select fid, fmasterid, fnumber, fbizappid, fentitynum, frule, fisdetail, fcreatetime, fcreatorid, fmodifytime");
        querySql.append(", fmodifierid, fstatus, fenable, fdescription, frule_tag, fname, fapplyscope, fcloudid from t_perm_datarule ");
        querySql.append(" where fbizappid in (?)");
        querySql.append(" and fentitynum in (?)");
        querySql.append(" and fisdetail = '0' ");
        try(DataSet ds = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#paramMap_t_perm_datarule_2", DBRoute.basedata, querySql.toString(), new Object[]{newAppId, entNumStr})){
            while (ds.hasNext()) {
                Row row = ds.next();
                // The existing rule's own fid is the first key part here, while keys above start
                // with the newly generated id.
                need2AppendAuthSet.remove(row.get("fid") + "|" + row.get("fmasterid") + "|" + row.get("fnumber") + "|" + row.get("fbizappid") + "|"
                        + row.get("fentitynum") + "|" + row.get("frule") + "|" + row.get("fisdetail") + "|" + (StringUtils.isEmpty(row.getString("fcreatetime"))?"":row.getString("fcreatetime").substring(0,19)) + "|" + row.get("fcreatorid")
                        + "|" + (StringUtils.isEmpty(row.getString("fmodifytime"))?"":row.getString("fmodifytime").substring(0,19)) + "|" + row.get("fmodifierid")
                        + "|" + row.get("fstatus") + "|" + row.get("fenable") + "|" + row.get("fdescription") + "|" + row.get("frule_tag") + "|" + row.get("fname")
                        + "|" + row.get("fapplyscope") + "|" + row.get("fcloudid"));
            }
        }
        if(null == need2AppendAuthSet || need2AppendAuthSet.isEmpty()){
            return map;
        }

        // 真正的新增授权信息组装成待插入参数
        List<Object[]> insertParams = new ArrayList<>(10);
        List<Object[]> insertLParams = new ArrayList<>(10);
        // Locale of the current request, written with each copied rule's name.
        String localName = RequestContext.get().getLang().name();
        // String ids for the language table's fpkid, one per rule.
        String[] fpkids = DB.genStringIds("t_perm_datarule_l", need2AppendAuthSet.size());
        int fpkidsIdx = 0;
        for(String need2AppendAuth:need2AppendAuthSet){
            if(StringUtils.isEmpty(need2AppendAuth)){
                continue;
            }
            // With a limit of 18, the array never exceeds 18 parts and an empty trailing fcloudid
            // still counts. The check therefore only rejects keys that have fewer parts.
            String[] split = need2AppendAuth.split("\\|",18);
            if( null == split || !Objects.equals(18,split.length)){
                continue;
            }
            Object[] params = new Object[18];
            params[0] = Long.valueOf(split[0]);
            params[1] = Long.valueOf(split[1]);
            params[2] = split[2];
            params[3] = split[3];
            params[4] = split[4];
            params[5] = split[5];
            params[6] = split[6];
            // An empty time string becomes null instead of a parsed date.
            params[7] = StringUtils.isEmpty(split[7])?null:DateUtil.toDate(split[7],"yyyy-MM-dd HH:mm:ss");
            params[8] = Long.valueOf(split[8]);
            params[9] = StringUtils.isEmpty(split[9])?null:DateUtil.toDate(split[9],"yyyy-MM-dd HH:mm:ss");
            params[10] = Long.valueOf(split[10]);
            params[11] = split[11];
            params[12] = split[12];
            params[13] = split[13];
            params[14] = split[14];
            params[15] = split[15];
            params[16] = split[16];
            params[17] = split[17];
            insertParams.add(params);
            // Language row order is fid, locale, name, description, fpkid, matching the column
            // list in DBAppendPermForRoleDr. The name is part 15 (fname) and the description is a
            // single space.
            insertLParams.add(new Object[]{Long.valueOf(split[0]),localName,split[15]," ",fpkids[fpkidsIdx++]});
        }
        map.put("paramList_t_perm_datarule",insertParams);
        map.put("paramList_t_perm_datarule_l",insertLParams);
        return map;
    }

    /**
     * 角色数据规则（新模型）
     * 角色 + 应用id + 实体编码 + 权限项 -> 数据规则id
     */
    private static Map<String, List<Object[]>> paramMap_roleDataRuleNewModel(String newAppId, String entNumStr, String authorizedAppId) {
        // New-model copy of role data rules and role property rules, read through the permission
        // route for the authorized app. Entries are kept in a map keyed
        // role|newApp|entity|permItem (or propKey), so source rows with the same key collapse to
        // the last one read. Keys the new app already has are removed. Each copy keeps its rule
        // id, records the current user and time, and gets an id from genLongId.
        Map<String,List<Object[]>> result = new HashMap<>(8);
        // 在该map种的数据需要插入
        Map<String,Object[]> insertRoleDataRuleInfo = new HashMap<>(8);
        StringBuilder querySql = new StringBuilder();
        querySql.append("select fid,froleid,fappid,fentitynum,fpermitemid,fdataruleid from t_perm_roledatarule ");
        // Plain equality, unlike the in (?) filters elsewhere. The same SQL text serves both the
        // source read and the existing-row read.
        querySql.append(" where fappid = ? and fentitynum = ? ");

        // 行级权限 基于实体创建的数据规则
        try (DataSet dataSet = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#paramMap_roleDataRuleNewModel", DBRoute.permission, querySql.toString(), new Object[]{authorizedAppId,entNumStr})) {
            long curUserId = RequestContext.get().getCurrUserId();
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // An id is drawn for every source row, including rows that are later removed as
                // already present.
                Long newPkId = DB.genLongId("t_perm_roledatarule");
                String roleId = row.getString("froleid");
                String entNum = row.getString("fentitynum");
                String permItemId = row.getString("fpermitemid");
                Long dataRuleId = row.getLong("fdataruleid");
                Long creatorId = curUserId;
                Date now = new Date();

                // Both loops build the key with newAppId, so a source row and an existing new-app
                // row match when role, entity and permission item agree.
                String uniqueStr = new StringBuilder(50).append(roleId).append("|").append(newAppId).append("|").append(entNum).append("|").append(permItemId).toString();
                Object[] paramArr = new Object[]{newPkId, roleId, newAppId, entNum, permItemId, dataRuleId, creatorId, now};
                insertRoleDataRuleInfo.put(uniqueStr,paramArr);
            }
        }

        // 已存在的权限数据
        try (DataSet dataSet = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#paramMap_roleDataRuleNewModel", DBRoute.permission, querySql.toString(), new Object[]{newAppId,entNumStr})) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String roleId = row.getString("froleid");
                String entNum = row.getString("fentitynum");
                String permItemId = row.getString("fpermitemid");
                String uniqueStr = new StringBuilder(50).append(roleId).append("|").append(newAppId).append("|").append(entNum).append("|").append(permItemId).toString();
                // The rule id is not part of the key. An existing new-app row with a different
                // rule therefore still blocks the copy.
                insertRoleDataRuleInfo.remove(uniqueStr);
            }
        }

        List<Object[]> t_perm_datarule_insertParams = new ArrayList<>(8);
        // Copies the surviving parameter arrays. Their order follows HashMap iteration, which does
        // not matter for a batch insert.
        for(Object[] paramArr : insertRoleDataRuleInfo.values()){
            t_perm_datarule_insertParams.add(paramArr);
        }
        result.put("paramList_t_perm_roledatarule",t_perm_datarule_insertParams);

        // 角色关联下的字段权限数据
        Map<String,Object[]> insertRoleDataRulePropInfo = new HashMap<>(8);
        querySql.setLength(0);
        // Second table, same approach. The columns here carry a property key and property entity
        // instead of a permission item.
        querySql.append("select fid,froleid,fappid,fentitynum,fpropkey,fpropentnum,fdataruleid from t_perm_roledatarule_prop ");
        querySql.append(" where fappid = ? and fentitynum = ? ");
        // 关联属性控制规则
        try (DataSet dataSet = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#paramMap_roleDataRuleNewModel", DBRoute.permission, querySql.toString(), new Object[]{authorizedAppId,entNumStr})) {
            long curUserId = RequestContext.get().getCurrUserId();
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long newPkId = DB.genLongId("t_perm_roledatarule_prop");
                String roleId = row.getString("froleid");
                String entNum = row.getString("fentitynum");
                String propKey = row.getString("fpropkey");
                String propEntNum = row.getString("fpropentnum");
                Long dataRuleId = row.getLong("fdataruleid");
                Long creatorId = curUserId;
                Date now = new Date();

                // Property rules are identified by role, app, entity and property key. Property
                // entity and rule id are copied but are not part of the key.
                String uniqueStr = new StringBuilder(50).append(roleId).append("|").append(newAppId).append("|").append(entNum).append("|").append(propKey).toString();
                Object[] paramArr = new Object[]{newPkId, roleId, newAppId, entNum, propKey, propEntNum, dataRuleId, creatorId, now};
                insertRoleDataRulePropInfo.put(uniqueStr,paramArr);
            }
        }

        // 已存在的字段权限数据
        try (DataSet dataSet = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#paramMap_roleDataRuleNewModel", DBRoute.permission, querySql.toString(), new Object[]{newAppId,entNumStr})) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String roleId = row.getString("froleid");
                String entNum = row.getString("fentitynum");
                String propKey = row.getString("fpropkey");
                String uniqueStr = new StringBuilder(50).append(roleId).append("|").append(newAppId).append("|").append(entNum).append("|").append(propKey).toString();
                insertRoleDataRulePropInfo.remove(uniqueStr);
            }
        }
        List<Object[]> t_perm_datarule_prop_insertParams = new ArrayList<>(8);
        for(Object[] paramArr : insertRoleDataRulePropInfo.values()){
            t_perm_datarule_prop_insertParams.add(paramArr);
        }
        // Returns only the two new-model keys, which is what upgrade merges when the switch is on.
        result.put("paramList_t_perm_roledatarule_prop",t_perm_datarule_prop_insertParams);
        return result;
    }

    /**
     * 数据规则条件
     */
    @Deprecated
    private static Map<String,Object> paramMap_t_perm_datarules_entry(String newAppId, String entNumStr, String authorizedAppId) {
        // Copies the rows that link a header fid to a data rule for an app and entity, and gives
        // every referenced old rule a new id. Two maps are built: newApp|entity|fid -> old rule
        // id, and newApp|entity|old rule id -> new rule id. Example: fid 500, entity bd_x, rule
        // 900 and app A2 give A2|bd_x|500 -> 900 and A2|bd_x|900 -> 7001, so the row becomes
        // (entryId, 500, seq, A2, bd_x, 7001).
        Map<String,Object> map = new HashMap<>(8);
        // 新增授权应用id + 新增规则id  + 序号 + 编码 + 规则
        map.put("paramList_t_perm_datarules_entry",new ArrayList<>(1));
        // 【新增授权应用】+【实体编号】 + 【旧数据规则id】 -> 【新数据规则id】
        Map<String, Long> appidEntnumFDataruleidMap = new HashMap<>(8);
        // Put early so that an early return still hands callers the id map filled by the first
        // loop.
        map.put("appidEntnumFDataruleidMap",appidEntnumFDataruleidMap);

        // 【新增授权应用】+【实体编号】 + fid -> 旧数据规则id
        Map<String,Long> appentfid2newolddataruleidMap = new HashMap<>(8);
        /**
         * fid+序号+新增授权应用+实体编码
         */
        Set<String> need2AppendAuthSet = new HashSet<>(8);
        /**
         * 根据已有授权信息 查询需要追加的授权信息
         */
        StringBuilder querySql = new StringBuilder();
        querySql.append("select fentryid, fid, fseq, fbizappid, fentitynum, fdataruleid from t_perm_datarules_entry ");
        querySql.append(" where fbizappid in (?)");
        querySql.append(" and fentitynum in (?)");
        try (DataSet dataSet = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#paramList_t_perm_datarules_entry_1", DBRoute.basedata, querySql.toString(), new Object[]{authorizedAppId, entNumStr})) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // The rule id is not in this key. The rule is resolved again through the two maps
                // when parameters are built.
                need2AppendAuthSet.add(row.get("fid") + "|" + row.get("fseq") + "|" + newAppId + "|" + row.get("fentitynum"));
                // When one header has several rows for the same entity, a later row replaces this
                // entry.
                appentfid2newolddataruleidMap.put(newAppId+"|"+row.get("fentitynum") +"|"+ row.get("fid"),row.getLong("fdataruleid"));
                // 每次都生成新的数据规则id
                appidEntnumFDataruleidMap.put(newAppId+"|"+row.get("fentitynum") +"|" + row.get("fdataruleid"),DB.genLongId("t_perm_datarule"));
            }
        }
        /**
         * 新增授权应用现有授权
         * fid + 序号 + 业务应用 + 实体编码
         */
        querySql.setLength(0);
        querySql.append("select fentryid, fid, fseq, fbizappid, fentitynum, fdataruleid from t_perm_datarules_entry ");
        querySql.append(" where fbizappid in (?)");
        querySql.append(" and fentitynum in (?)");
        // Existing links of the new app, matched on fid, seq, app and entity.
        try(DataSet ds = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#paramList_t_perm_datarules_entry_2", DBRoute.basedata, querySql.toString(), new Object[]{newAppId, entNumStr})){
            while (ds.hasNext()) {
                Row row = ds.next();
                // 过滤已有信息保留差集 fid+序号+应用id+实体编码
                need2AppendAuthSet.remove(row.get("fid") +"|"+ row.get("fseq") + "|" + row.get("fbizappid") + "|" +  row.get("fentitynum"));
            }
        }
        // The returned map still carries the id map filled above, so the rule, condition and
        // property builders run on it even when no link row is inserted.
        if(null == need2AppendAuthSet || need2AppendAuthSet.isEmpty()){
            return map;
        }
        // 真正的新增授权信息组装成待插入参数
        List<Object[]> insertParams = new ArrayList<>(10);
        int size = need2AppendAuthSet.size();
        // One long id per remaining key, used as fentryid.
        long[] fentryids = DB.genLongIds("t_perm_datarules_entry", size);
        int fentryidsIdx = 0;
        int fdataruleIdx = 0;
        for(String need2AppendAuth:need2AppendAuthSet){
            if(StringUtils.isEmpty(need2AppendAuth)){
                continue;
            }
            // Four parts are required. A null column appears as the text null and then fails in
            // Long.valueOf.
            String[] split = need2AppendAuth.split("\\|");
            if( null == split || !Objects.equals(4,split.length)){
                continue;
            }
            Object[] params = new Object[6];
            // fentryid
            params[0] = fentryids[fentryidsIdx++];
            // fid
            params[1] = Long.valueOf(split[0]);
            // 序号
            params[2] = Long.valueOf(split[1]);
            // 应用id
            params[3] = split[2];
            // 实体编码
            params[4] = split[3];
            // 数据规则id
            Long oldDataruleid = appentfid2newolddataruleidMap.get(params[3] +"|"+ params[4]+"|"+params[1]);
            // Two lookups turn a header id into a new rule id. The first gets the old rule for
            // newApp|entity|fid, and the second gets its new id for newApp|entity|old rule.
            params[5] = appidEntnumFDataruleidMap.get(params[3] +"|"+ params[4]+"|"+oldDataruleid);
            insertParams.add(params);
        }
        map.put("paramList_t_perm_datarules_entry",insertParams);
        map.put("appidEntnumFDataruleidMap",appidEntnumFDataruleidMap);
        return map;
    }

    /**
     * Batch insert of user property data rules. Column order matches the 14 parameters built by
     * appendPermForUserDirectDrPr.
     */
    private static void DBAppendPermForUserDirectDrPr(List<Object[]> paramList) {
        if (null == paramList || paramList.isEmpty()) {
            return;
        }
        StringBuilder insertSql = new StringBuilder();
        insertSql.append("INSERT INTO t_perm_userdatarule_prop ");
        insertSql.append(" (fid, fuserid, fappid, fentitynum, fpropkey, fpropentnum, fdataruleid, fdimid, fisincludesub, fdimtype, fcreatetime, fcreatorid, fmodifytime, fmodifierid)  ");
        insertSql.append(" VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
        DB.executeBatch(DBRoute.basedata, insertSql.toString(), paramList);
    }

    /**
     * Copies user property data rules from the authorized app to the new app. Every column but
     * fid, with the app swapped, forms the key. Times are cut to seconds, and audit ids are
     * included in the key. Rule ids are reused rather than re-mapped, so the copies point at the
     * same data rules as their sources.
     */
    private static List<Object[]> appendPermForUserDirectDrPr(String newAppId, String entNumStr, String authorizedAppId) {
        // userid+新增授权应用 +实体编码+...
        Set<String> need2AppendAuthSet = new HashSet<>(8);
        /**
         * 根据已有授权信息 查询需要追加的授权信息
         */
        StringBuilder querySql = new StringBuilder();
        querySql.append("select fid, fuserid, fappid, fentitynum, fpropkey, fpropentnum, fdataruleid, fdimid, fisincludesub, fdimtype, fcreatetime, fcreatorid, fmodifytime, fmodifierid from t_perm_userdatarule_prop ");
        querySql.append(" where fappid in (?)");
        querySql.append(" and fentitynum in (?)");
        try (DataSet dataSet = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#appendPermForUserDirectDrPr_1", DBRoute.basedata, querySql.toString(), new Object[]{authorizedAppId, entNumStr})) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // Key order: user, new app, entity, property key, property entity, rule, dimension
                // id, include-sub flag, dimension type, create time, creator, modify time,
                // modifier. The parameter builder below depends on this order.
                need2AppendAuthSet.add(row.get("fuserid") + "|" + newAppId +"|"+ row.get("fentitynum") +"|"+ row.get("fpropkey") +"|"+ row.get("fpropentnum") +"|"+ row.get("fdataruleid")
                        + "|" + row.get("fdimid") + "|" +  row.get("fisincludesub") + "|" + row.get("fdimtype") + "|" + (StringUtils.isEmpty(row.getString("fcreatetime"))?"":row.getString("fcreatetime").substring(0,19)) + "|" + row.get("fcreatorid")
                        + "|" + (StringUtils.isEmpty(row.getString("fmodifytime"))?"":row.getString("fmodifytime").substring(0,19)) + "|" + row.get("fmodifierid"));
            }
        }
        /**
         * 新增授权应用现有授权
         */
        querySql.setLength(0);
        querySql.append("select fid, fuserid, fappid, fentitynum, fpropkey, fpropentnum, fdataruleid, fdimid, fisincludesub, fdimtype, fcreatetime, fcreatorid, fmodifytime, fmodifierid from t_perm_userdatarule_prop ");
        querySql.append(" where fappid in (?)");
        querySql.append(" and fentitynum in (?)");
        // Existing rows of the new app. A copy is skipped only when all thirteen values match.
        try(DataSet ds = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#appendPermForUserDirectDrPr_2", DBRoute.basedata, querySql.toString(), new Object[]{newAppId, entNumStr})){
            while (ds.hasNext()) {
                Row row = ds.next();
                // 过滤已有信息保留差集
                need2AppendAuthSet.remove(row.get("fuserid") + "|" + row.get("fappid") +"|"+ row.get("fentitynum") +"|"+ row.get("fpropkey")+"|" +  row.get("fpropentnum") + "|" + row.get("fdataruleid")
                        + "|" + row.get("fdimid") + "|" +  row.get("fisincludesub") + "|" + row.get("fdimtype") + "|" + (StringUtils.isEmpty(row.getString("fcreatetime"))?"":row.getString("fcreatetime").substring(0,19)) + "|" + row.get("fcreatorid")
                        + "|" + (StringUtils.isEmpty(row.getString("fmodifytime"))?"":row.getString("fmodifytime").substring(0,19)) + "|" + row.get("fmodifierid"));
            }
        }
        if(null == need2AppendAuthSet || need2AppendAuthSet.isEmpty()){
            return new ArrayList<>(1);
        }
        List<Object[]> insertParams = new ArrayList<>(10);
        // One long id per remaining key, used as the new fid.
        long[] ids = DB.genLongIds("t_perm_userdatarule_prop", need2AppendAuthSet.size());
        int index = 0;
        for (String need2AppendAuth : need2AppendAuthSet) {
            if (StringUtils.isEmpty(need2AppendAuth)) {
                continue;
            }
            String[] split = need2AppendAuth.split("\\|");
            // Thirteen parts are required. Empty time values sit in the middle and are kept by
            // split. A null id column appears as the text null, which Long.valueOf rejects with
            // NumberFormatException, ending upgrade before any write.
            if (null == split || !Objects.equals(13, split.length)) {
                continue;
            }
            Object[] params = new Object[14];
            // fid
            params[0] = ids[index++];
            // fuserid
            params[1] = Long.valueOf(split[0]);
            // fappid
            params[2] = split[1];
            // fentitynum
            params[3] = split[2];
            // fpropkey
            params[4] = split[3];
            // fpropentnum
            params[5] = split[4];
            // fdataruleid
            params[6] = Long.valueOf(split[5]);
            // fdimid
            params[7] = Long.valueOf(split[6]);
            // fisincludesub
            params[8] = split[7];
            // fdimtype
            params[9] = split[8];
            // fcreatetime
            params[10] = StringUtils.isEmpty(split[9])?null:DateUtil.toDate(split[9],"yyyy-MM-dd HH:mm:ss");
            // fcreatorid
            params[11] = Long.valueOf(split[10]);
            // fmodifytime
            params[12] = StringUtils.isEmpty(split[11])?null:DateUtil.toDate(split[11],"yyyy-MM-dd HH:mm:ss");
            // fmodifierid
            params[13] = Long.valueOf(split[12]);
            insertParams.add(params);
        }
        return insertParams;
    }

    /**
     * Batch insert of user data rules, with thirteen columns in the order built by
     * appendPermForUserDirectDr.
     */
    private static void DBAppendPermForUserDirectDr(List<Object[]> paramList) {
        if (null == paramList || paramList.isEmpty()) {
            return;
        }
        StringBuilder insertSql = new StringBuilder();
        insertSql.append("INSERT INTO t_perm_userdatarule ");
        insertSql.append(" (fid, fuserid, fappid, fentitynum, fpermitemid, fdataruleid, fdimid, fisincludesub, fdimtype, fcreatetime, fcreatorid, fmodifytime, fmodifierid) ");
        insertSql.append(" VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
        DB.executeBatch(DBRoute.basedata, insertSql.toString(), paramList);
    }

    /**
     * Same approach for user data rules per permission item. All columns but fid form the key, the
     * app id is swapped for newAppId, and copies keep the source rule, dimension and audit values.
     */
    private static List<Object[]> appendPermForUserDirectDr(String newAppId, String entNumStr, String authorizedAppId) {
        // 新增授权应用 + 实体编码 + 权限项 -> 数据规则id
        Set<String> need2AppendAuthSet = new HashSet<>(8);
        StringBuilder querySql = new StringBuilder();
        querySql.append("select fid, fuserid, fappid, fentitynum, fpermitemid, fdataruleid, fdimid, fisincludesub, fdimtype, fcreatetime, fcreatorid, fmodifytime, fmodifierid from t_perm_userdatarule ");
        querySql.append(" where fappid in (?)");
        querySql.append(" and fentitynum in (?)");
        try (DataSet dataSet = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#appendPermForUserDirectDr_1", DBRoute.basedata, querySql.toString(), new Object[]{authorizedAppId, entNumStr})) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // Key order: user, new app, entity, permission item, rule, dimension id,
                // include-sub flag, dimension type, create time, creator, modify time, modifier.
                need2AppendAuthSet.add(row.get("fuserid") + "|" + newAppId +"|"+ row.get("fentitynum") +"|"+ row.get("fpermitemid") +"|"+ row.get("fdataruleid")
                        + "|" + row.get("fdimid") + "|" +  row.get("fisincludesub") + "|" + row.get("fdimtype") + "|" + (StringUtils.isEmpty(row.getString("fcreatetime"))?"":row.getString("fcreatetime").substring(0,19)) + "|" + row.get("fcreatorid")
                        + "|" + (StringUtils.isEmpty(row.getString("fmodifytime"))?"":row.getString("fmodifytime").substring(0,19)) + "|" + row.get("fmodifierid"));
            }
        }
        /**
         * 新增授权应用现有授权
         */
        querySql.setLength(0);
        querySql.append("select fid, fuserid, fappid, fentitynum, fpermitemid, fdataruleid, fdimid, fisincludesub, fdimtype, fcreatetime, fcreatorid, fmodifytime, fmodifierid from t_perm_userdatarule ");
        querySql.append(" where fappid in (?)");
        querySql.append(" and fentitynum in (?)");
        // The new app's existing rows are built into keys the same way, so exact duplicates are
        // not copied.
        try(DataSet ds = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#appendPermForUserDirectDr_2", DBRoute.basedata, querySql.toString(), new Object[]{newAppId, entNumStr})){
            while (ds.hasNext()) {
                Row row = ds.next();
                // 过滤已有信息保留差集
                need2AppendAuthSet.remove(row.get("fuserid") + "|" + row.get("fappid") +"|"+ row.get("fentitynum") +"|"+ row.get("fpermitemid")+"|" +  row.get("fdataruleid") + "|" + row.get("fdimid")
                        + "|" +row.get("fisincludesub") + "|" + row.get("fdimtype") + "|" + (StringUtils.isEmpty(row.getString("fcreatetime"))?"":row.getString("fcreatetime").substring(0,19)) + "|" + row.get("fcreatorid")
                        + "|" + (StringUtils.isEmpty(row.getString("fmodifytime"))?"":row.getString("fmodifytime").substring(0,19)) + "|" + row.get("fmodifierid"));
            }
        }
        if(null == need2AppendAuthSet || need2AppendAuthSet.isEmpty()){
            return new ArrayList<>(1);
        }
        List<Object[]> insertParams = new ArrayList<>(10);
        long[] ids = DB.genLongIds("t_perm_userdatarule", need2AppendAuthSet.size());
        int index = 0;
        for (String need2AppendAuth : need2AppendAuthSet) {
            if (StringUtils.isEmpty(need2AppendAuth)) {
                continue;
            }
            String[] split = need2AppendAuth.split("\\|");
            // Twelve parts, one per column besides fid. The new long id fills the first parameter.
            if (null == split || !Objects.equals(12, split.length)) {
                continue;
            }
            Object[] params = new Object[13];
            // fid
            params[0] = ids[index++];
            // fuserid
            params[1] = Long.valueOf(split[0]);
            // fappid
            params[2] = split[1];
            // fentitynum
            params[3] = split[2];
            // permitemid
            params[4] = split[3];
            // fdataruleid
            params[5] = Long.valueOf(split[4]);
            // fdimid
            params[6] = Long.valueOf(split[5]);
            // fisincludesub
            params[7] = split[6];
            // fdimtype
            params[8] = split[7];
            // fcreatetime
            params[9] = StringUtils.isEmpty(split[8])?null:DateUtil.toDate(split[8],"yyyy-MM-dd HH:mm:ss");
            // fcreatorid
            params[10] = Long.valueOf(split[9]);
            // fmodifytime
            params[11] = StringUtils.isEmpty(split[10])?null:DateUtil.toDate(split[10],"yyyy-MM-dd HH:mm:ss");
            // fmodifierid
            params[12] = Long.valueOf(split[11]);
            insertParams.add(params);
        }
        return insertParams;
    }

    /**
     * Batch insert of field permission rows, with seven columns in the order built by
     * appendPermForFieldPermDetail.
     */
    private static void DBAppendPermForFieldPermDetail(List<Object[]> paramList) {
        if (null == paramList || paramList.isEmpty()) {
            return;
        }
        StringBuilder insertSql = new StringBuilder();
        insertSql.append("INSERT INTO t_perm_fieldpermdetail");
        insertSql.append(" (fentryid, fid, fseq, fentitytypeid, ffieldname, fcontrolmode, fbizappid) ");
        insertSql.append(" VALUES(?, ?, ?, ?, ?, ?, ?);");
        DB.executeBatch(DBRoute.basedata, insertSql.toString(), paramList);
    }

    /**
     * Copies field permission rows of the entity. The header fid is copied unchanged, so each new
     * row belongs to the same header as its source with only the app swapped, and fentryid is new.
     * Example: fid f1, seq 3, entity bd_x, field amount, mode m and app A2 give
     * f1|3|bd_x|amount|m|A2.
     */
    private static List<Object[]> appendPermForFieldPermDetail(String newAppId, String entNumStr, String authorizedAppId) {
        // 表单fid+序号+实体编码+fieldname+控制模式+新应用id
        Set<String> need2AppendAuthSet = new HashSet<>(8);
        /**
         * 根据已有授权信息 查询需要追加的授权信息
         */
        StringBuilder querySql = new StringBuilder();
        querySql.append("select fentryid, fid, fseq, fentitytypeid, ffieldname, fcontrolmode, fbizappid from t_perm_fieldpermdetail ");
        querySql.append(" where fbizappid in (?)");
        querySql.append(" and fentitytypeid in (?)");
        try (DataSet dataSet = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#appendPermForFieldPermDetail_1", DBRoute.basedata, querySql.toString(), new Object[]{authorizedAppId, entNumStr})) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                need2AppendAuthSet.add(row.get("fid") + "|" + row.get("fseq") + "|" + row.get("fentitytypeid") + "|" + row.get("ffieldname") + "|" + row.get("fcontrolmode") + "|" + newAppId);
            }
        }
        /**
         * 新增授权应用
         */
        querySql.setLength(0);
        querySql.append("select fentryid, fid, fseq, fentitytypeid, ffieldname, fcontrolmode, fbizappid from t_perm_fieldpermdetail ");
        querySql.append(" where fbizappid in (?)");
        querySql.append(" and fentitytypeid in (?)");
        // Existing rows of the new app, compared on the same six values.
        try(DataSet ds = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#appendPermForFieldPermDetail_2", DBRoute.basedata, querySql.toString(), new Object[]{newAppId, entNumStr})){
            while (ds.hasNext()) {
                Row row = ds.next();
                // 过滤已有信息保留差集
                need2AppendAuthSet.remove(row.get("fid") + "|" + row.get("fseq") + "|" + row.get("fentitytypeid") +"|"+ row.get("ffieldname") +"|"+ row.get("fcontrolmode") +"|" + row.get("fbizappid"));
            }
        }
        if(null == need2AppendAuthSet || need2AppendAuthSet.isEmpty()){
            return new ArrayList<>(1);
        }
        // 真正的新增授权信息组装成待插入参数
        List<Object[]> insertParams = new ArrayList<>(10);
        // String ids are used for this table's new fentryid.
        String[] entryIds = DB.genStringIds("t_perm_fieldpermdetail", need2AppendAuthSet.size());
        int index = 0;
        for (String need2AppendAuth : need2AppendAuthSet) {
            if (StringUtils.isEmpty(need2AppendAuth)) {
                continue;
            }
            String[] split = need2AppendAuth.split("\\|");
            // Six parts are required. The header fid stays a String, and seq becomes a Long.
            if (null == split || !Objects.equals(6, split.length)) {
                continue;
            }
            Object[] params = new Object[7];
            // fentryid
            params[0] = entryIds[index++];
            // fid
            params[1] = split[0];
            // 序号
            params[2] = Long.valueOf(split[1]);
            // 实体编码
            params[3] = split[2];
            // 字段名称
            params[4] = split[3];
            // 控制模式
            params[5] = split[4];
            // 应用id
            params[6] = split[5];
            insertParams.add(params);
        }
        return insertParams;
    }

    /**
     * Batch insert of t_perm_bizroledisperm rows. The six parameters are ordered fentryid, fid,
     * seq, permission item, entity, app.
     */
    private static void DBAppendPermForBizRoleDisPerm(List<Object[]> paramList) {
        if (null == paramList || paramList.isEmpty()) {
            return;
        }
        StringBuilder insertSql = new StringBuilder();
        insertSql.append("INSERT INTO t_perm_bizroledisperm");
        insertSql.append(" (fentryid, fid, fseq, fpermitemid, fentitytypeid, fbizappid)");
        insertSql.append(" VALUES(?,?,?,?,?,?);");
        DB.executeBatch(DBRoute.basedata, insertSql.toString(), paramList);
    }

    /**
     * Copies t_perm_bizroledisperm rows. Header fid, seq, permission item and entity are kept, the
     * app becomes newAppId, and fentryid is newly generated. Because fid is kept, each copy stays
     * under the same header as its source.
     */
    private static List<Object[]> appendPermForBizRoleDisPerm(String newAppId, String entNumStr, String authorizedAppId) {
        // fid+序号+权限项+实体编码+新增授权应用id
        Set<String> need2AppendAuthSet = new HashSet<>(8);
        /**
         * 根据已有授权信息 查询需要追加的授权信息
         */
        StringBuilder querySql = new StringBuilder();
        querySql.append("select fentryid, fid, fseq, fpermitemid, fentitytypeid, fbizappid from t_perm_bizroledisperm ");
        querySql.append(" where fbizappid in (?)");
        querySql.append(" and fentitytypeid in (?)");
        try (DataSet dataSet = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#appendPermForBizRoleDisPerm_1", DBRoute.basedata, querySql.toString(), new Object[]{authorizedAppId, entNumStr})) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // Example: fid 300, seq 1, item p1, entity bd_x and app A2 give 300|1|p1|bd_x|A2.
                need2AppendAuthSet.add(row.get("fid") + "|" + row.get("fseq") + "|" + row.get("fpermitemid") + "|" + row.get("fentitytypeid") + "|" + newAppId);
            }
        }
        /**
         * 新增授权应用
         */
        querySql.setLength(0);
        querySql.append("select fentryid, fid, fseq, fpermitemid, fentitytypeid, fbizappid from t_perm_bizroledisperm ");
        querySql.append(" where fbizappid in (?)");
        querySql.append(" and fentitytypeid in (?)");
        try(DataSet ds = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#appendPermForBizRoleDisPerm_2", DBRoute.basedata, querySql.toString(), new Object[]{newAppId, entNumStr})){
            while (ds.hasNext()) {
                Row row = ds.next();
                // 过滤已有信息保留差集
                need2AppendAuthSet.remove(row.get("fid") + "|" + row.get("fseq") + "|" + row.get("fpermitemid") +"|"+ row.get("fentitytypeid") +"|"+ row.get("fbizappid"));
            }
        }
        if(null == need2AppendAuthSet || need2AppendAuthSet.isEmpty()){
            return new ArrayList<>(1);
        }
        // 真正的新增授权信息组装成待插入参数
        List<Object[]> insertParams = new ArrayList<>(10);
        // Long ids, one per remaining key, used as fentryid.
        long[] entryIds = DB.genLongIds("t_perm_bizroledisperm", need2AppendAuthSet.size());
        int index = 0;
        for (String need2AppendAuth : need2AppendAuthSet) {
            if (StringUtils.isEmpty(need2AppendAuth)) {
                continue;
            }
            String[] split = need2AppendAuth.split("\\|");
            // Five parts are required. fid and seq are converted with Long.valueOf, so a null
            // value there throws.
            if (null == split || !Objects.equals(5, split.length)) {
                continue;
            }
            Object[] params = new Object[6];
            // fentryid
            params[0] = entryIds[index++];
            // fid
            params[1] = Long.valueOf(split[0]);
            // 序号
            params[2] = Long.valueOf(split[1]);
            // 权限项id
            params[3] = split[2];
            // 实体编码
            params[4] = split[3];
            // 应用id
            params[5] = split[4];
            insertParams.add(params);
        }
        return insertParams;
    }

    /**
     * Batch insert of t_perm_bizroleperm rows, using the same column layout as the table above.
     */
    private static void DBAppendPermForBizRolePerm(List<Object[]> paramList) {
        if (null == paramList || paramList.isEmpty()) {
            return;
        }
        StringBuilder insertSql = new StringBuilder();
        insertSql.append("INSERT INTO t_perm_bizroleperm");
        insertSql.append(" (fentryid, fid, fseq, fpermitemid, fentitytypeid, fbizappid)");
        insertSql.append(" VALUES(?,?,?,?,?,?);");
        DB.executeBatch(DBRoute.basedata, insertSql.toString(), paramList);
    }

    /**
     * Copies t_perm_bizroleperm rows with the same key and parameter layout as
     * appendPermForBizRoleDisPerm. Header fid, seq, permission item and entity are kept, the app
     * is swapped, and fentryid is new.
     */
    private static List<Object[]> appendPermForBizRolePerm(String newAppId, String entNumStr, String authorizedAppId) {
        // fid+序号+权限项+实体编码+新增授权应用id
        Set<String> need2AppendAuthSet = new HashSet<>(8);
        /**
         * 根据已有授权信息 查询需要追加的授权信息
         */
        StringBuilder querySql = new StringBuilder();
        querySql.append("select fentryid, fid, fseq, fpermitemid, fentitytypeid, fbizappid from t_perm_bizroleperm ");
        querySql.append(" where fbizappid in (?)");
        querySql.append(" and fentitytypeid in (?)");
        try (DataSet dataSet = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#appendPermForBizRolePerm_1", DBRoute.basedata, querySql.toString(), new Object[]{authorizedAppId, entNumStr})) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                need2AppendAuthSet.add(row.get("fid") + "|" + row.get("fseq") + "|" + row.get("fpermitemid") + "|" + row.get("fentitytypeid") + "|" + newAppId);
            }
        }

        /**
         * 新增授权应用
         */
        querySql.setLength(0);
        querySql.append("select fentryid, fid, fseq, fpermitemid, fentitytypeid, fbizappid from t_perm_bizroleperm ");
        querySql.append(" where fbizappid in (?)");
        querySql.append(" and fentitytypeid in (?)");
        // Existing rows of the new app, subtracted by full-key equality.
        try(DataSet ds = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#appendPermForBizRolePerm_2", DBRoute.basedata, querySql.toString(), new Object[]{newAppId, entNumStr})){
            while (ds.hasNext()) {
                Row row = ds.next();
                // 过滤已有信息保留差集
                need2AppendAuthSet.remove(row.get("fid") + "|" + row.get("fseq") + "|" + row.get("fpermitemid") +"|"+ row.get("fentitytypeid") +"|"+ row.get("fbizappid"));
            }
        }
        if(null == need2AppendAuthSet || need2AppendAuthSet.isEmpty()){
            return new ArrayList<>(1);
        }

        // 真正的新增授权信息组装成待插入参数
        List<Object[]> insertParams = new ArrayList<>(10);
        // Long ids, one per remaining key, used as fentryid.
        long[] entryIds = DB.genLongIds("t_perm_bizroleperm", need2AppendAuthSet.size());
        int index = 0;
        for (String need2AppendAuth : need2AppendAuthSet) {
            if (StringUtils.isEmpty(need2AppendAuth)) {
                continue;
            }
            String[] split = need2AppendAuth.split("\\|");
            if (null == split || !Objects.equals(5, split.length)) {
                continue;
            }
            Object[] params = new Object[6];
            // fentryid
            params[0] = entryIds[index++];
            // fid
            params[1] = Long.valueOf(split[0]);
            // 序号
            params[2] = Long.valueOf(split[1]);
            // 权限项id
            params[3] = split[2];
            // 实体编码
            params[4] = split[3];
            // 应用id
            params[5] = split[4];
            insertParams.add(params);
        }
        return insertParams;
    }

    /**
     * Batch insert of role permission rows. Nine columns, with fid first and the new fentryid
     * second.
     */
    private static void DBAppendPermForRolePermDetail(List<Object[]> paramList) {
        if (null == paramList || paramList.isEmpty()) {
            return;
        }
        StringBuilder insertSql = new StringBuilder();
        insertSql.append("INSERT INTO t_perm_rolepermdetial");
        insertSql.append(" (fid, fentryid, fseq, fcontrolmode, fpermitemid, finheritmode, fentitytypeid, fbizappid, froleid)");
        insertSql.append(" VALUES(?,?,?,?,?,?,?,?,?);");
        DB.executeBatch(DBRoute.basedata, insertSql.toString(), paramList);
    }

    /**
     * Copies role permission rows. The key covers fid, seq, control mode, permission item, inherit
     * mode, entity, app and role. fid and role id are copied, so each copy stays under the same
     * role header, and fentryid is a new String id.
     */
    private static List<Object[]> appendPermForRolePermDetail(String newAppId, String entNumStr, String authorizedAppId) {
        // fid+序号+控制模式+权限项+是否继承+实体编码+新应用id+角色id
        Set<String> need2AppendAuthSet = new HashSet<>(8);
        /**
         * 根据已有授权信息 查询需要追加的授权信息
         */
        StringBuilder querySql = new StringBuilder();
        querySql.append("select fid, fentryid, fseq, fcontrolmode, fpermitemid, finheritmode, fentitytypeid, fbizappid, froleid from t_perm_rolepermdetial ");
        querySql.append(" where fbizappid in (?)");
        querySql.append(" and fentitytypeid in (?)");
        try (DataSet dataSet = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#appendPermForRolePermDetail_1", DBRoute.basedata, querySql.toString(), new Object[]{authorizedAppId, entNumStr})) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // Key order: fid, seq, control mode, permission item, inherit mode, entity, new
                // app, role.
                need2AppendAuthSet.add(row.get("fid") + "|" + row.get("fseq") + "|" + row.get("fcontrolmode") + "|" + row.get("fpermitemid") + "|" + row.get("finheritmode") + "|" + row.get("fentitytypeid") + "|" + newAppId + "|" + row.get("froleid"));
            }
        }
        /**
         * 新增授权应用
         */
        querySql.setLength(0);
        querySql.append("select fid, fentryid, fseq, fcontrolmode, fpermitemid, finheritmode, fentitytypeid, fbizappid, froleid from t_perm_rolepermdetial ");
        querySql.append(" where fbizappid in (?)");
        querySql.append(" and fentitytypeid in (?)");
        try(DataSet ds = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#appendPermForRolePermDetail_2", DBRoute.basedata, querySql.toString(), new Object[]{newAppId, entNumStr})){
            while (ds.hasNext()) {
                Row row = ds.next();
                // 过滤已有信息保留差集
                need2AppendAuthSet.remove(row.get("fid") + "|" + row.get("fseq") + "|" + row.get("fcontrolmode") +"|"+ row.get("fpermitemid") + "|" + row.get("finheritmode") +"|"+ row.get("fentitytypeid")+"|" +  row.get("fbizappid") + "|" + row.get("froleid"));
            }
        }
        if(null == need2AppendAuthSet || need2AppendAuthSet.isEmpty()){
            return new ArrayList<>(1);
        }
        // 真正的新增授权信息组装成待插入参数
        List<Object[]> insertParams = new ArrayList<>(10);
        // String ids for the new fentryid values.
        String[] entryIds = DB.genStringIds("t_perm_rolepermdetial", need2AppendAuthSet.size());
        int index = 0;
        for (String need2AppendAuth : need2AppendAuthSet) {
            if (StringUtils.isEmpty(need2AppendAuth)) {
                continue;
            }
            String[] split = need2AppendAuth.split("\\|");
            // Eight parts are required, and only seq is converted to a number.
            if (null == split || !Objects.equals(8, split.length)) {
                continue;
            }
            Object[] params = new Object[9];
            // fid
            params[0] = split[0];
            // fentryid
            params[1] = entryIds[index++];
            // 序号
            params[2] = Long.valueOf(split[1]);
            // 控制模式
            params[3] = split[2];
            // 权限项id
            params[4] = split[3];
            // 是否继承
            params[5] = split[4];
            // 实体编码
            params[6] = split[5];
            // 应用id
            params[7] = split[6];
            // 角色id
            params[8] = split[7];
            insertParams.add(params);
        }
        return insertParams;
    }

    /**
     * Batch insert of t_perm_disfunperm rows, with twelve columns in the order built by
     * appendPermForDisFunPerm.
     */
    private static void DBAppendPermForDisFunPerm(List<Object[]> paramList) {
        if (null == paramList || paramList.isEmpty()) {
            return;
        }
        StringBuilder insertSql = new StringBuilder();
        insertSql.append("INSERT INTO t_perm_disfunperm");
        insertSql.append(" (fid, fuserid, forgid, fpermitemid, fentitytypeid, fentryid, ffrom, fbizappid, fsource, fbizroleid, fdimtype, fisincludesuborg)");
        insertSql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?);");
        DB.executeBatch(DBRoute.basedata, insertSql.toString(), paramList);
    }

    /**
     * Copies t_perm_disfunperm rows. Every column but fid, including the source fentryid, is in
     * the key, and fentryid is copied unchanged, so only fid is new. User, org, ffrom and business
     * role ids become Long, so a null in any of them ends the run through NumberFormatException.
     */
    private static List<Object[]> appendPermForDisFunPerm(String newAppId, String entNumStr, String authorizedAppId) {
        Set<String> need2AppendAuthSet = new HashSet<>(8);
        StringBuilder querySql = new StringBuilder();
        querySql.append("select fid, fuserid, forgid, fpermitemid, fentitytypeid, fentryid, ffrom, fbizappid, fsource, fbizroleid, fdimtype, fisincludesuborg from t_perm_disfunperm");
        querySql.append(" where fbizappid in (?)");
        querySql.append(" and fentitytypeid in (?)");
        try (DataSet dataSet = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#appendPermForDisFunPerm_1", DBRoute.basedata, querySql.toString(), new Object[]{authorizedAppId, entNumStr})) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // Key order: user, org, permission item, entity, entry id, ffrom, new app, source,
                // business role, dimension type, include-sub-org flag.
                need2AppendAuthSet.add(row.get("fuserid") + "|" + row.get("forgid") + "|" + row.get("fpermitemid")  + "|" + row.get("fentitytypeid") + "|" + row.get("fentryid")
                        + "|" + row.get("ffrom") + "|" + newAppId + "|" + row.get("fsource") + "|" + row.get("fbizroleid") + "|" + row.get("fdimtype") + "|" + row.get("fisincludesuborg"));
            }
        }
        /**
         * 新增授权应用
         */
        querySql.setLength(0);
        querySql.append("select fid, fuserid, forgid, fpermitemid, fentitytypeid, fentryid, ffrom, fbizappid, fsource, fbizroleid, fdimtype, fisincludesuborg from t_perm_disfunperm");
        querySql.append(" where fbizappid in (?)");
        querySql.append(" and fentitytypeid in (?)");
        try(DataSet ds = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#appendPermForDisFunPerm_2", DBRoute.basedata, querySql.toString(), new Object[]{newAppId, entNumStr})){
            while (ds.hasNext()) {
                Row row = ds.next();
                // 过滤已有信息保留差集
                need2AppendAuthSet.remove(row.get("fuserid") + "|"+ row.get("forgid") + "|" + row.get("fpermitemid") +  "|" + row.get("fentitytypeid") + "|" + row.get("fentryid")
                        + "|"+ row.get("ffrom") +"|"+ row.get("fbizappid") + "|" + row.get("fsource")  + "|" + row.get("fbizroleid") + "|" + row.get("fdimtype") + "|" + row.get("fisincludesuborg"));
            }
        }
        if(null == need2AppendAuthSet || need2AppendAuthSet.isEmpty()){
            return new ArrayList<>(1);
        }
        List<Object[]> insertParams = new ArrayList<>(10);
        // String ids for the new fid values.
        String[] ids = DB.genStringIds("t_perm_disfunperm", need2AppendAuthSet.size());
        int index = 0;
        for (String need2AppendAuth : need2AppendAuthSet) {
            if (StringUtils.isEmpty(need2AppendAuth)) {
                continue;
            }
            String[] split = need2AppendAuth.split("\\|");
            // Eleven parts are required, and each one maps to a column after fid.
            if (null == split || !Objects.equals(11, split.length)) {
                continue;
            }
            Object[] params = new Object[12];
            // fid
            params[0] = ids[index++];
            // fuserid
            params[1] = Long.valueOf(split[0]);
            // forgid
            params[2] = Long.valueOf(split[1]);
            // permitemid
            params[3] = split[2];
            // fentitytypeid
            params[4] = split[3];
            // fentryid
            params[5] = split[4];
            // ffrom
            params[6] = Long.valueOf(split[5]);
            // fbizappid
            params[7] = split[6];
            // fsource
            params[8] = split[7];
            // fbizroleid
            params[9] = Long.valueOf(split[8]);
            // fdimtype
            params[10] = split[9];
            // fisincludesuborg
            params[11] = split[10];
            insertParams.add(params);
        }
        return insertParams;
    }

    /**
     * Batch insert of user permission detail rows, with thirteen columns in the order built by
     * appendPermForUserPermDetail.
     */
    private static void DBAppendPermForUserPermDetail(List<Object[]> paramList) {
        if (null == paramList || paramList.isEmpty()) {
            return;
        }
        StringBuilder insertSql = new StringBuilder();
        insertSql.append("INSERT INTO t_perm_userpermdetail");
        insertSql.append(" (fid, fuserid, fdimtype, fdimid, fisincludesub, fentryid, fseq, fcontrolmode, fpermitemid, fentitytypeid, fbizappid, fsource, fbizroleid)");
        insertSql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?);");
        DB.executeBatch(DBRoute.basedata, insertSql.toString(), paramList);
    }

    /**
     * Copies user permission detail rows. Here fid is copied and fentryid is new. The source
     * fentryid is not in the key, so two source rows that differ only in fentryid produce a single
     * copy.
     */
    private static List<Object[]> appendPermForUserPermDetail(String newAppId, String entNumStr, String authorizedAppId) {
        Set<String> need2AppendAuthSet = new HashSet<>(8);
        /**
         * 根据已有授权信息 查询需要追加的授权信息
         */
        StringBuilder querySql = new StringBuilder();
        querySql.append("select fid, fuserid, fdimtype, fdimid, fisincludesub, fentryid, fseq, fcontrolmode, fpermitemid, fentitytypeid, fbizappid, fsource, fbizroleid from t_perm_userpermdetail ");
        querySql.append(" where fbizappid in (?)");
        querySql.append(" and fentitytypeid in (?)");
        try (DataSet dataSet = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#appendPermForUserPermDetail_1", DBRoute.basedata, querySql.toString(), new Object[]{authorizedAppId, entNumStr})) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // Key order: fid, user, dimension type, dimension id, include-sub flag, seq,
                // control mode, permission item, entity, new app, source, business role.
                need2AppendAuthSet.add(row.get("fid") + "|" + row.get("fuserid") + "|" + row.get("fdimtype")  + "|" + row.get("fdimid") + "|" + row.get("fisincludesub") + "|" + row.get("fseq")
                        + "|" + row.get("fcontrolmode") + "|" + row.get("fpermitemid") + "|" + row.get("fentitytypeid") + "|" + newAppId + "|" + row.get("fsource") + "|" + row.get("fbizroleid"));
            }
        }
        /**
         * 新增授权应用
         */
        querySql.setLength(0);
        querySql.append("select fid, fuserid, fdimtype, fdimid, fisincludesub, fentryid, fseq, fcontrolmode, fpermitemid, fentitytypeid, fbizappid, fsource, fbizroleid from t_perm_userpermdetail ");
        querySql.append(" where fbizappid in (?)");
        querySql.append(" and fentitytypeid in (?)");
        try(DataSet ds = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#appendPermForUserPermDetail_2", DBRoute.basedata, querySql.toString(), new Object[]{newAppId, entNumStr})){
            while (ds.hasNext()) {
                Row row = ds.next();
                // 过滤已有信息保留差集
                need2AppendAuthSet.remove(row.get("fid") + "|" + row.get("fuserid") + "|"+ row.get("fdimtype") + "|" + row.get("fdimid") + "|" + row.get("fisincludesub")
                        + "|" +  row.get("fseq") + "|" + row.get("fcontrolmode") + "|" + row.get("fpermitemid") + "|" + row.get("fentitytypeid")
                        + "|"+ row.get("fbizappid") +"|"+ row.get("fsource")  + "|" + row.get("fbizroleid"));
            }
        }
        if(null == need2AppendAuthSet || need2AppendAuthSet.isEmpty()){
            return new ArrayList<>(1);
        }
        List<Object[]> insertParams = new ArrayList<>(10);
        // Long ids are generated here, and each one is written as its String form into fentryid.
        long[] entryIds = DB.genLongIds("t_perm_userpermdetail", need2AppendAuthSet.size());
        int index = 0;
        for (String need2AppendAuth : need2AppendAuthSet) {
            if (StringUtils.isEmpty(need2AppendAuth)) {
                continue;
            }
            String[] split = need2AppendAuth.split("\\|");
            // Twelve parts are required. seq is written as an Integer, while user, dimension and
            // business role ids become Long.
            if (null == split || !Objects.equals(12, split.length)) {
                continue;
            }
            Object[] params = new Object[13];
            // fid
            params[0] = split[0];
            // fuserid
            params[1] = Long.valueOf(split[1]);
            // fdimtype
            params[2] = split[2];
            // fdimid
            params[3] = Long.valueOf(split[3]);
            // fisincludesub
            params[4] = split[4];
            // fentryid
            params[5] = String.valueOf(entryIds[index++]);
            // fseq
            params[6] = Integer.valueOf(split[5]);
            // fcontrolmode
            params[7] = split[6];
            // fpermitemid
            params[8] = split[7];
            // fentitytypeid
            params[9] = split[8];
            // fbizappid
            params[10] = split[9];
            // fsource
            params[11] = split[10];
            // fbizroleid
            params[12] = Long.valueOf(split[11]);
            insertParams.add(params);
        }
        return insertParams;
    }

    /**
     * Batch insert of admin group function permissions in the order fid, user group, app,
     * permission item, entity.
     */
    private static void DBAppendPermForAdmingroupFunperm(List<Object[]> paramList) {
        if (null == paramList || paramList.isEmpty()) {
            return;
        }
        StringBuilder insertSql = new StringBuilder();
        insertSql.append("INSERT INTO t_perm_admingroupfunperm");
        insertSql.append(" (fid, fusergroupid, fappid, fpermitemid, fentitynum)");
        insertSql.append(" VALUES(?,?,?,?,?);");
        DB.executeBatch(DBRoute.basedata, insertSql.toString(), paramList);
    }

    /**
     * Copies admin group function permissions. User group, app, permission item and entity form
     * the key, the new app replaces the old one, and fid is newly generated. Example: group 42,
     * app A2, item p1 and entity bd_x give 42|A2|p1|bd_x.
     */
    private static List<Object[]> appendPermForAdmingroupFunperm(String newAppId, String entNumStr, String authorizedAppId) {
        // 用户组id+新应用id+permItemId+实体编码
        Set<String> need2AppendAuthSet = new HashSet<>(8);
        /**
         * 根据已有授权信息 查询需要追加的授权信息
         */
        StringBuilder querySql = new StringBuilder();
        querySql.append("select fid, fusergroupid, fappid, fpermitemid, fentitynum from t_perm_admingroupfunperm ");
        querySql.append(" where fappid in (?)");
        querySql.append(" and fentitynum in (?)");
        try (DataSet dataSet = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#appendPermForAdmingroupFunperm_1", DBRoute.basedata, querySql.toString(), new Object[]{authorizedAppId, entNumStr})) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                need2AppendAuthSet.add(row.get("fusergroupid") + "|" + newAppId + "|" + row.get("fpermitemid")  + "|" + row.get("fentitynum"));
            }
        }
        /**
         * 新增授权应用
         */
        querySql.setLength(0);
        querySql.append("select fid, fusergroupid, fappid, fpermitemid, fentitynum from t_perm_admingroupfunperm ");
        querySql.append(" where fappid in (?)");
        querySql.append(" and fentitynum in (?)");

        // The new app's existing grants, keyed the same way, so groups that already have the item
        // are not copied again.
        try(DataSet ds = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#appendPermForAdmingroupFunperm_2", DBRoute.basedata, querySql.toString(), new Object[]{newAppId, entNumStr})){
            while (ds.hasNext()) {
                Row row = ds.next();
                // 过滤已有信息保留差集
                need2AppendAuthSet.remove(row.get("fusergroupid")  + "|"+ row.get("fappid") + "|" +  row.get("fpermitemid") +  "|" + row.get("fentitynum"));
            }
        }
        if(null == need2AppendAuthSet || need2AppendAuthSet.isEmpty()){
            return new ArrayList<>(1);
        }
        List<Object[]> insertParams = new ArrayList<>(10);
        // Long ids, one per remaining key, used as fid.
        long[] ids = DB.genLongIds("t_perm_admingroupfunperm", need2AppendAuthSet.size());
        int index = 0;
        for (String need2AppendAuth : need2AppendAuthSet) {
            if (StringUtils.isEmpty(need2AppendAuth)) {
                continue;
            }
            String[] split = need2AppendAuth.split("\\|");
            if (null == split || !Objects.equals(4, split.length)) {
                continue;
            }
            Object[] params = new Object[5];
            // fid
            params[0] = ids[index++];
            // fusergroupid
            params[1] = Long.valueOf(split[0]);
            // fappid
            params[2] = split[1];
            // fpermitemid
            params[3] = split[2];
            // fentitynum
            params[4] = split[3];
            insertParams.add(params);
        }
        return insertParams;
    }

    /**
     * Batch insert of admin scheme detail rows in the order fentryid, fdetailid, seq, app, entity,
     * permission item.
     */
    private static void DBAppendPermForAdminSchemeDetail( List<Object[]> paramList) {
        if (null == paramList || paramList.isEmpty()) {
            return;
        }
        StringBuilder insertSql = new StringBuilder();
        insertSql.append("insert into t_perm_adminschemedetail");
        insertSql.append(" (fentryid, fdetailid, fseq, fbizappid, fentitynum, fpermitemid)");
        insertSql.append(" values(?, ?, ?, ?, ?, ?);");
        DB.executeBatch(DBRoute.basedata, insertSql.toString(), paramList);
    }

    /**
     * Copies admin scheme detail rows. The source fentryid is kept as the parent link, written as
     * Long, and fdetailid is newly generated. Example: entry 1001, seq 2, app A2, entity bd_x and
     * item p1 give 1001|2|A2|bd_x|p1, inserted as (1001L, newId, 2, A2, bd_x, p1).
     */
    private static List<Object[]> appendPermForAdminSchemeDetail(String newAppId, String entNumStr, String authorizedAppId) {
        // fentryid+序号+新应用id+实体编码+permItemId
        Set<String> need2AppendAuthSet = new HashSet<>(8);
        /**
         * 根据已有授权信息 查询需要追加的授权信息
         */
        StringBuilder querySql = new StringBuilder();
        querySql.append("select fentryid, fdetailid, fseq, fbizappid, fentitynum, fpermitemid from t_perm_adminschemedetail ");
        querySql.append(" where fbizappid in (?)");
        querySql.append(" and fentitynum in (?)");
        try (DataSet dataSet = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#appendPermForAdminSchemeDetail_1", DBRoute.basedata, querySql.toString(), new Object[]{authorizedAppId, entNumStr})) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                need2AppendAuthSet.add(row.get("fentryid") + "|" + row.get("fseq") + "|" + newAppId  + "|" + row.get("fentitynum") + "|" + row.get("fpermitemid"));
            }
        }
        /**
         * 新增授权应用
         */
        querySql.setLength(0);
        querySql.append("select fentryid, fdetailid, fseq, fbizappid, fentitynum, fpermitemid from t_perm_adminschemedetail ");
        querySql.append(" where fbizappid in (?)");
        querySql.append(" and fentitynum in (?)");

        // Existing rows of the new app. A copy is skipped when entry, seq, app, entity and item
        // all match.
        try(DataSet ds = DB.queryDataSet("AppendPermByAppEntNumMapAuthorizeUtil#appendPermForAdminSchemeDetail_2", DBRoute.basedata, querySql.toString(), new Object[]{newAppId, entNumStr})){
            while (ds.hasNext()) {
                Row row = ds.next();
                // 过滤已有信息保留差集
                need2AppendAuthSet.remove(row.get("fentryid") + "|" + row.get("fseq") + "|"+ row.get("fbizappid") + "|" +  row.get("fentitynum") +  "|" + row.get("fpermitemid"));
            }
        }
        if(null == need2AppendAuthSet || need2AppendAuthSet.isEmpty()){
            return new ArrayList<>(1);
        }
        List<Object[]> insertParams = new ArrayList<>(10);
        // One long id per remaining key, used as fdetailid.
        long[] detailIds = DB.genLongIds("t_perm_adminschemedetail", need2AppendAuthSet.size());
        int index = 0;
        for (String need2AppendAuth : need2AppendAuthSet) {
            if (StringUtils.isEmpty(need2AppendAuth)) {
                continue;
            }
            String[] split = need2AppendAuth.split("\\|");
            // Five parts are required. fentryid becomes Long and seq becomes Integer, so a null
            // value in either throws NumberFormatException.
            if (null == split || !Objects.equals(5, split.length)) {
                continue;
            }
            Object[] params = new Object[6];
            // fentryid
            params[0] = Long.valueOf(split[0]);
            // fdetailid
            params[1] = detailIds[index++];
            // fseq
            params[2] = Integer.valueOf(split[1]);
            // fbizappid
            params[3] = split[2];
            // fentitynum
            params[4] = split[3];
            // fpermitemid
            params[5] = split[4];
            insertParams.add(params);
        }
        return insertParams;
    }
}
