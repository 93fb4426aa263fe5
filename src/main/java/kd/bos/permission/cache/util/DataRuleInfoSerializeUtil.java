/*
 * Converts data-rule permission models to and from JSON text. Serializing is a direct fastjson
 * `toJSONString` call. Parsing walks the parsed `JSONObject` field by field and fills new
 * `DataRulesInfo`, `DataRuleInfo` and `EntDataRuleInfo` objects. The map parser hands each value
 * to `fromJsonStrForDataRulesInfo`, which hands each entry's `dataRule` to `fromJsonStr`, and
 * `fromJsonStr` calls itself for the rules nested under a non-detail rule. The new-model parser
 * keeps only the ids of nested rules, while the two `NewDrPerm` map readers use Jackson and log
 * parse failures instead of throwing.
 */
package kd.bos.permission.cache.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.enums.EnumsDataChangeType;
import kd.bos.permission.model.DataRuleInfo;
import kd.bos.permission.model.DataRulesInfo;
import kd.bos.permission.model.EntDataRuleInfo;
import kd.bos.permission.model.perm.NewDrPerm;
import kd.bos.permission.model.perm.NewDrPrPerm;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class DataRuleInfoSerializeUtil {

    /**
     * Used only by the two Jackson readers, to record a parse failure before they return their
     * fallback map.
     */
    private static Log logger = LogFactory.getLog(DataRuleInfoSerializeUtil.class);

    public static String toJsonStr(Map<String, DataRulesInfo> map) {
        return JSON.toJSONString(map);
    }

    /**
     * Returns an empty mutable map, never null, for null or empty input; entries with an empty key
     * or a null value are dropped, so {"a":{"id":1},"":{"id":2}} yields one entry under "a".
     */
    public static Map<String, DataRulesInfo> fromJsonStrForDataRulesInfoMap(String dataRulesInfoJson)
            throws KDException {
        Map<String, DataRulesInfo> res = new HashMap<String, DataRulesInfo>(8);
        if (StringUtils.isEmpty(dataRulesInfoJson)) {
            return res;
        }
        // Parsing the whole string first means malformed JSON fails here with a fastjson exception
        // before any entry is built.
        Set<Map.Entry<String, Object>> entries = JSON.parseObject(dataRulesInfoJson).entrySet();
        for (Map.Entry<String, Object> entry : entries) {
            String key = entry.getKey();
            if (StringUtils.isEmpty(key) || null == entry.getValue()) {
                continue;
            }
            // Each value must be a JSON object; an array or scalar value makes this cast throw
            // ClassCastException.
            JSONObject value = (JSONObject)entry.getValue();
            if (null == value) {
                continue;
            }
            // The object is turned back into text so that the single-object parser can be reused,
            // and any KDException it raises for a nested rule propagates out of the whole map
            // parse.
            DataRulesInfo dataRulesInfo = fromJsonStrForDataRulesInfo(value.toString());
            res.put(key, dataRulesInfo);
        }
        return res;
    }

    public static String toJsonStr(DataRulesInfo drsi) {
        return JSON.toJSONString(drsi);
    }

    /**
     * Reads the older model: id, number, localized name and entryInfos. Returns null for empty
     * input, and every absent field leaves whatever the new `DataRulesInfo` starts with.
     */
    public static DataRulesInfo fromJsonStrForDataRulesInfo(String dataRulesInfoJson)
            throws KDException {
        if (StringUtils.isEmpty(dataRulesInfoJson)) {
            return null;
        }
        JSONObject parseObject = JSON.parseObject(dataRulesInfoJson);
        DataRulesInfo drsi = new DataRulesInfo();
        // id
        Long id = parseObject.getLong("id");
        if (id != null) {
            drsi.setId(id);
        }
        // number
        String number = parseObject.getString("number");
        if (StringUtils.isNotEmpty(number)) {
            drsi.setNumber(number);
        }
        // name
        JSONObject nameMap = parseObject.getJSONObject("name");
        // Each language entry is copied into a `LocaleString` with its value cast to String, so a
        // non-string name value throws ClassCastException.
        if (!CollectionUtils.isEmpty(nameMap)) {
            ILocaleString lsName = new LocaleString();
            for (Map.Entry<String, Object> entry : nameMap.entrySet()) {
                lsName.put(entry.getKey(), (String)entry.getValue());
            }
            drsi.setName(lsName);
        }

        // entryInfos
        JSONArray entryInfoArr = parseObject.getJSONArray("entryInfos");
        // When entryInfos is absent or empty, `setEntryInfos` is never called.
        if (!CollectionUtils.isEmpty(entryInfoArr)) {
            List<DataRulesInfo.DataRulesEntryInfo> eifos = new ArrayList<>();
            for (Object entryObj : entryInfoArr) {
                DataRulesInfo.DataRulesEntryInfo drei = new DataRulesInfo.DataRulesEntryInfo();
                JSONObject entryJsonObj = (JSONObject)entryObj;
                String appId = entryJsonObj.getString("appId");
                String entityNum = entryJsonObj.getString("entityNum");
                // dataRule
                JSONObject dataRuleJsonObj = entryJsonObj.getJSONObject("dataRule");
                // An entry without a dataRule object is still added, with only appId and entityNum
                // set.
                if (null != dataRuleJsonObj) {
                    String dataRuleStr = dataRuleJsonObj.toString();
                    // The full rule, including its filter rows or nested rules, is rebuilt by
                    // `fromJsonStr`.
                    DataRuleInfo pidrDataRule = fromJsonStr(dataRuleStr);
                    drei.setDataRule(pidrDataRule);
                }
                drei.setAppId(appId);
                drei.setEntityNum(entityNum);
                eifos.add(drei);
            }
            drsi.setEntryInfos(eifos);
        }
        return drsi;
    }

    /**
     * Reads the newer change-tracking model, where dataChangeType appears at the top, on each
     * entity and on each nested rule link. `EnumsDataChangeType.valueOf` throws
     * IllegalArgumentException for any text that is not a constant name. Results are appended to
     * the lists returned by the getters rather than set as new lists.
     */
    public static DataRulesInfo fromJsonStrForDataRulesInfoNewMdl(String dataRulesInfoJson)
            throws KDException {
        if (StringUtils.isEmpty(dataRulesInfoJson)) {
            return null;
        }
        JSONObject parseObject = JSON.parseObject(dataRulesInfoJson);
        DataRulesInfo drsi = new DataRulesInfo();
        // dataChangeType
        String strDataChangeType = parseObject.getString("dataChangeType");
        if (StringUtils.isNotEmpty(strDataChangeType)) {
            EnumsDataChangeType edct = EnumsDataChangeType.valueOf(strDataChangeType);
            drsi.setDataChangeType(edct);
        }

        // entDataRuleInfos
        JSONArray edriInfosJsonObj = parseObject.getJSONArray("entDataRuleInfos");
        // With no entity rules, the result carries only the top-level change type, or none.
        if (CollectionUtils.isEmpty(edriInfosJsonObj)) {
            return drsi;
        }
        for (Object edriObj : edriInfosJsonObj) {
            JSONObject edriJsonObj = (JSONObject)edriObj;
            // Null array elements are skipped rather than added as empty entities.
            if (edriJsonObj == null) {
                continue;
            }
            EntDataRuleInfo edr = new EntDataRuleInfo();
            // appId
            String appId = edriJsonObj.getString("appId");
            edr.setAppId(appId);
            // entityNum
            String entNum = edriJsonObj.getString("entityNum");
            edr.setEntityNum(entNum);
            // dataChangeType
            String entDrDataChgType = edriJsonObj.getString("dataChangeType");
            if (StringUtils.isNotEmpty(entDrDataChgType)) {
                EnumsDataChangeType edct = EnumsDataChangeType.valueOf(entDrDataChgType);
                edr.setDataChangeType(edct);
            }
            // permItemsDataRule
            JSONArray pidrJsonArr = edriJsonObj.getJSONArray("permItemsDataRule");
            // Each element is read as an object with permItemId, an optional dataChangeType and a
            // dataRule object.
            for (Object pidrEle : pidrJsonArr) {
                EntDataRuleInfo.PermItemsDataRule pidr = new EntDataRuleInfo.PermItemsDataRule();
                JSONObject pidrObj = (JSONObject)pidrEle;
                // permItemId
                String permItemId = pidrObj.getString("permItemId");
                pidr.setPermItemId(permItemId);
                // dataChangeType
                String pidrDtChgType = pidrObj.getString("dataChangeType");
                if (StringUtils.isNotEmpty(pidrDtChgType)) {
                    EnumsDataChangeType edct = EnumsDataChangeType.valueOf(pidrDtChgType);
                    pidr.setDataChangeType(edct);
                }
                // dataRule
                JSONObject drObj = pidrObj.getJSONObject("dataRule");
                // Only the id of the linked rule is carried over; its name, number, filter and
                // nested rules stay unset on the new `DataRuleInfo`.
                Long drId = drObj.getLong("id");
                DataRuleInfo dri = new DataRuleInfo();
                dri.setId(drId);
                pidr.setDataRule(dri);

                edr.getPermItemsDataRule().add(pidr);
            }
            // bdPropsDataRule
            JSONArray bdprJsonArr = edriJsonObj.getJSONArray("bdPropsDataRule");
            // Base-data property links are read the same way, keyed by propKey and propEntNum, and
            // again keep only the linked rule's id.
            for (Object bdprEle : bdprJsonArr) {
                EntDataRuleInfo.BdPropsDataRule bpdr = new EntDataRuleInfo.BdPropsDataRule();
                JSONObject bdprObj = (JSONObject)bdprEle;
                // propKey
                String propKey = bdprObj.getString("propKey");
                bpdr.setPropKey(propKey);
                // propEntNum
                String propEntNum = bdprObj.getString("propEntNum");
                bpdr.setPropEntNum(propEntNum);
                // dataChangeType
                String bdprDtChgType = bdprObj.getString("dataChangeType");
                if (StringUtils.isNotEmpty(bdprDtChgType)) {
                    EnumsDataChangeType edct = EnumsDataChangeType.valueOf(bdprDtChgType);
                    bpdr.setDataChangeType(edct);
                }
                // dataRule
                JSONObject drObj = bdprObj.getJSONObject("dataRule");
                Long drId = drObj.getLong("id");
                DataRuleInfo dri = new DataRuleInfo();
                dri.setId(drId);
                bpdr.setDataRule(dri);

                edr.getBdPropsDataRule().add(bpdr);
            }
            // The entity is added only after both of its link lists are filled.
            drsi.getEntDataRuleInfos().add(edr);
        }
        return drsi;
    }

    public static String toJsonStr(DataRuleInfo dri) {
        return JSON.toJSONString(dri);
    }

    public static String toJsonStr(EntDataRuleInfo dri) {
        return JSON.toJSONString(dri);
    }

    /**
     * Returns null for empty input. It copies the scalar fields and then takes one of two branches
     * on the detail flag. A detail rule rebuilds its `FilterCondition` from rule.filterRow, and a
     * non-detail rule rebuilds its permission-item and base-data property links, each through a
     * recursive call.
     */
    public static DataRuleInfo fromJsonStr(String dataRuleJson) throws KDException {
        if (StringUtils.isEmpty(dataRuleJson)) {
            return null;
        }
        JSONObject parseObject = JSON.parseObject(dataRuleJson);
        DataRuleInfo dri = new DataRuleInfo();
        // appId
        String appId = parseObject.getString("appId");
        if (StringUtils.isNotEmpty(appId)) {
            dri.setAppId(appId);
        }
        // description
        String description = parseObject.getString("description");
        if (StringUtils.isNotEmpty(description)) {
            dri.setDescription(description);
        }
        // detail
        boolean isDetail = parseObject.getBooleanValue("detail");
        dri.setDetail(isDetail);
        // entityNum
        String entityNum = parseObject.getString("entityNum");
        if (StringUtils.isNotEmpty(entityNum)) {
            dri.setEntityNum(entityNum);
        }
        // id
        Long id = parseObject.getLong("id");
        if (id != null) {
            dri.setId(id);
        }
        // name
        JSONObject nameMap = parseObject.getJSONObject("name");
        if (!CollectionUtils.isEmpty(nameMap)) {
            ILocaleString lsName = new LocaleString();
            for (Map.Entry<String, Object> entry : nameMap.entrySet()) {
                lsName.put(entry.getKey(), (String)entry.getValue());
            }
            dri.setName(lsName);
        }
        // number
        String number = parseObject.getString("number");
        if (StringUtils.isNotEmpty(number)) {
            dri.setNumber(number);
        }

        // 是否明细规则
        if (isDetail) {
            // With no rule object, `setRule` is never called; with a rule object but no filterRow,
            // an empty `FilterCondition` is still set.
            JSONObject ruleJsonObj = parseObject.getJSONObject("rule");
            if (ruleJsonObj != null) {
                FilterCondition fc = new FilterCondition();
                JSONArray filterRows = ruleJsonObj.getJSONArray("filterRow");
                if (!CollectionUtils.isEmpty(filterRows)) {
                    List<SimpleFilterRow> sfrList = new ArrayList<>();
                    for (Object filterRowObj : filterRows) {
                        JSONObject filterRowJsonObj = (JSONObject)filterRowObj;
                        String filterRowId = filterRowJsonObj.getString("id");
                        String leftBracket = filterRowJsonObj.getString("leftBracket");
                        String compareType = filterRowJsonObj.getString("compareType");
                        String compareTypeDesc = filterRowJsonObj.getString("compareTypeDesc");
                        String fieldName = filterRowJsonObj.getString("fieldName");
                        String rightBracket = filterRowJsonObj.getString("rightBracket");
                        String logic = filterRowJsonObj.getString("logic");
                        String entityNumber = filterRowJsonObj.getString("entityNumber");

                        // Each field is set only when its text is non-empty, so blank JSON values
                        // leave the `SimpleFilterRow` defaults in place, and numbers are read
                        // through `getString` as their text.
                        SimpleFilterRow sfr = new SimpleFilterRow();
                        if (StringUtils.isNotEmpty(filterRowId)) {
                            sfr.setId(filterRowId);
                        }
                        if (StringUtils.isNotEmpty(leftBracket)) {
                            sfr.setLeftBracket(leftBracket);
                        }
                        if (StringUtils.isNotEmpty(compareType)) {
                            sfr.setCompareType(compareType);
                        }
                        if (StringUtils.isNotEmpty(compareTypeDesc)) {
                            sfr.setCompareTypeDesc(compareTypeDesc);
                        }
                        if (StringUtils.isNotEmpty(fieldName)) {
                            sfr.setFieldName(fieldName);
                        }
                        if (StringUtils.isNotEmpty(rightBracket)) {
                            sfr.setRightBracket(rightBracket);
                        }
                        if (StringUtils.isNotEmpty(logic)) {
                            sfr.setLogic(logic);
                        }
                        if (StringUtils.isNotEmpty(entityNumber)) {
                            sfr.setEntityNumber(entityNumber);
                        }
                        // Only the id and value members of each filter value are copied, and a
                        // value is added even when both are blank.
                        JSONArray filterValues = filterRowJsonObj.getJSONArray("value");
                        if (!CollectionUtils.isEmpty(filterValues)) {
                            List<FilterValue> fvList = new ArrayList<>();
                            for (Object filterValue : filterValues) {
                                JSONObject filterValueJsonObj = (JSONObject)filterValue;
                                String filterValueId = filterValueJsonObj.getString("id");
                                String filterValueStr = filterValueJsonObj.getString("value");
                                FilterValue fv = new FilterValue();
                                if (StringUtils.isNotEmpty(filterValueId)) {
                                    fv.setId(filterValueId);
                                }
                                if (StringUtils.isNotEmpty(filterValueStr)) {
                                    fv.setValue(filterValueStr);
                                }
                                fvList.add(fv);
                            }
                            sfr.setValue(fvList);
                        }
                        // Rows keep their JSON order, which matters because brackets and logic
                        // across rows form a single expression.
                        sfrList.add(sfr);
                    }

                    fc.setFilterRow(sfrList);
                }
                // Set even when the filter has no rows.
                dri.setRule(fc);
            }
        } else {
            // 非明细规则
            // permItemsDataRule
            JSONArray pidrJsonArr = parseObject.getJSONArray("permItemsDataRule");
            if (!CollectionUtils.isEmpty(pidrJsonArr)) {
                List<DataRuleInfo.PermItemsDataRule> pidrList = new ArrayList<>();
                for (Object pidrObj : pidrJsonArr) {
                    DataRuleInfo.PermItemsDataRule pidr = new DataRuleInfo.PermItemsDataRule();
                    JSONObject pidrJsonObj = (JSONObject)pidrObj;
                    // permItemId
                    String permItemId = pidrJsonObj.getString("permItemId");
                    pidr.setPermItemId(permItemId);
                    // dataRule
                    JSONObject dataRuleJsonObj = pidrJsonObj.getJSONObject("dataRule");
                    String dataRuleStr = dataRuleJsonObj.toString();
                    // The nested rule is matched as raw text against this exact pattern, and a
                    // match aborts the whole parse with a KDException. Nested rules here are
                    // expected to be detail rules, so the recursive fromJsonStr call below
                    // normally takes the filter branch.
                    // fastjson writes "detail":false without a space.
                    if (dataRuleStr.indexOf("\"detail\":false") != -1) {
                        // 如果非权限项，或者基础资料的属性的数据规则方案配置了非明细方案，报异常
                        throw new KDException(
                            new ErrorCode("datarule_not_detail", ResManager.loadKDString(
                                "当前数据规则方案配置了非明细方案，可能数据有问题，请检查",
                                "DataRuleInfoSerializeUtil_0", "bos-permission-cache")));
                    }
                    // The recursive call applies the same rules again, so a nested rule whose text
                    // has no detail key passes the check above and is read through the non-detail
                    // branch.
                    DataRuleInfo pidrDataRule = fromJsonStr(dataRuleJsonObj.toString());
                    pidr.setDataRule(pidrDataRule);
                    pidrList.add(pidr);
                }
                // The list is set only when at least one permission-item link exists.
                dri.setPermItemsDataRule(pidrList);
            }
            // bdPropsDataRule
            JSONArray bdPropsDataRule = parseObject.getJSONArray("bdPropsDataRule");
            if (!CollectionUtils.isEmpty(bdPropsDataRule)) {
                List<DataRuleInfo.BdPropsDataRule> bpdrList = new ArrayList<>();
                for (Object bpdrObj : bdPropsDataRule) {
                    DataRuleInfo.BdPropsDataRule bpdr = new DataRuleInfo.BdPropsDataRule();
                    JSONObject bpdrJsonObj = (JSONObject)bpdrObj;
                    String propEntNum = bpdrJsonObj.getString("propEntNum");
                    String propKey = bpdrJsonObj.getString("propKey");
                    bpdr.setPropEntNum(propEntNum);
                    bpdr.setPropKey(propKey);
                    JSONObject dataRuleJsonObj = bpdrJsonObj.getJSONObject("dataRule");
                    String dataRuleStr = dataRuleJsonObj.toString();
                    // Same text check as for permission items, with a separate error code so base
                    // data property rules can be told apart in the message.
                    // fastjson writes "detail":false without a space.
                    if (dataRuleStr.indexOf("\"detail\":false") != -1) {
                        // 如果非权限项，或者基础资料的属性的数据规则方案配置了非明细方案，报异常
                        throw new KDException(
                            new ErrorCode("basedata_datarule_not_detail", ResManager.loadKDString(
                                "基础资料属性的数据规则方案配置了非明细方案，可能数据有问题，请检查",
                                "DataRuleInfoSerializeUtil_1", "bos-permission-cache")));
                    }
                    // The nested rule is parsed recursively from the same object text that was
                    // checked above.
                    DataRuleInfo bdprDataRule = fromJsonStr(dataRuleJsonObj.toString());
                    bpdr.setDataRule(bdprDataRule);
                    bpdrList.add(bpdr);
                }
                dri.setBdPropsDataRule(bpdrList);
            }
        }
        return dri;
    }

    /**
     * Builds a new Jackson `ObjectMapper` on each call. Any exception, including a property the
     * default mapper cannot map onto `NewDrPerm`, is logged and yields an empty map rather than a
     * partial one. Input that is the JSON literal null makes `readValue` return null, which is
     * passed back as is.
     */
    public static Map<String, List<NewDrPerm>> fromJsonStrForNewDrPermMap(String jsonStr) {
        Map<String, List<NewDrPerm>> map = new HashMap<>(8);
        try {
            map = new ObjectMapper().readValue(jsonStr,
                new TypeReference<HashMap<String, List<NewDrPerm>>>() {});
        } catch (Exception e) {
            logger.warn(e);
        }
        return map;
    }

    /**
     * Same as the `NewDrPerm` reader, but for `NewDrPrPerm` lists; failures are logged and yield
     * an empty map.
     */
    public static Map<String, List<NewDrPrPerm>> fromJsonStrForNewDrPrPermMap(String jsonStr) {
        Map<String, List<NewDrPrPerm>> map = new HashMap<>(8);
        try {
            map = new ObjectMapper().readValue(jsonStr,
                new TypeReference<HashMap<String, List<NewDrPrPerm>>>() {});
        } catch (Exception e) {
            logger.warn(e);
        }
        return map;
    }

    /**
     * Every `toJsonStr` overload ends in this same fastjson call, so which overload the compiler
     * picks never changes the output.
     */
    public static String toJsonStr(Object obj) {
        return JSON.toJSONString(obj);
    }

}
