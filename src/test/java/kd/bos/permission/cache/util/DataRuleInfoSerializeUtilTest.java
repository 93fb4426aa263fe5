/*
 * Round-trips permission data-rule models through DataRuleInfoSerializeUtil's JSON text. Each test
 * builds a model, serialises it with toJsonStr, reads it back with the matching fromJsonStr
 * variant and checks that the nested fields survived. detailRule builds the one-row detail rule
 * that every test nests. Other checks feed hand-written JSON to cover refused nesting, null or
 * empty text, unknown enum names and the perm map reader.
 */
package kd.bos.permission.cache.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDException;
import kd.bos.permission.cache.enums.EnumsDataChangeType;
import kd.bos.permission.model.DataRuleInfo;
import kd.bos.permission.model.DataRulesInfo;
import kd.bos.permission.model.EntDataRuleInfo;
import kd.bos.permission.model.perm.NewDrPerm;

class DataRuleInfoSerializeUtilTest {

    /**
     * Builds a detail rule with number "dr"+id, a zh_CN name "rule"+id, fixed app and entity, and
     * a filter of one row holding the given field, a fixed compare type, an opening bracket and
     * one value. For example, id 2 gives number dr2 and name rule2.
     */
    private static DataRuleInfo detailRule(long id, String field, String value) {
        DataRuleInfo dri = new DataRuleInfo();
        dri.setId(id);
        dri.setNumber("dr" + id);
        dri.setName(new LocaleString("zh_CN", "rule" + id));
        dri.setAppId("app1");
        dri.setEntityNum("ent1");
        dri.setDetail(true);
        SimpleFilterRow row = new SimpleFilterRow();
        row.setFieldName(field);
        row.setCompareType("67");
        row.setLeftBracket("(");
        FilterValue fv = new FilterValue();
        fv.setValue(value);
        row.setValue(Collections.singletonList(fv));
        FilterCondition fc = new FilterCondition();
        fc.setFilterRow(Collections.singletonList(row));
        dri.setRule(fc);
        return dri;
    }

    // J76: a summary rule carries nested detail rules (with their filter rows) per perm item and base data property
    @Test
    void summaryRuleNestsDetailRules() {
        // The summary rule sets no detail flag and no filter of its own; it only nests detail
        // rules, one per perm item and one per base data property.
        DataRuleInfo sum = new DataRuleInfo();
        sum.setId(1L);
        DataRuleInfo.PermItemsDataRule pidr = new DataRuleInfo.PermItemsDataRule();
        pidr.setPermItemId("item1");
        pidr.setDataRule(detailRule(2L, "creator", "5"));
        sum.setPermItemsDataRule(Collections.singletonList(pidr));
        DataRuleInfo.BdPropsDataRule bpdr = new DataRuleInfo.BdPropsDataRule();
        bpdr.setPropKey("org");
        bpdr.setPropEntNum("bos_org");
        bpdr.setDataRule(detailRule(3L, "number", "A"));
        sum.setBdPropsDataRule(Collections.singletonList(bpdr));

        // Serialises and parses back, so each assertion below checks that a field survived the
        // round trip.
        DataRuleInfo back = DataRuleInfoSerializeUtil.fromJsonStr(DataRuleInfoSerializeUtil.toJsonStr(sum));
        assertEquals("item1", back.getPermItemsDataRule().get(0).getPermItemId());
        DataRuleInfo nested = back.getPermItemsDataRule().get(0).getDataRule();
        assertEquals("rule2", nested.getName().get("zh_CN"));
        assertTrue(nested.isDetail());
        SimpleFilterRow row = nested.getRule().getFilterRow().get(0);
        // The field name, bracket and value are joined so that one assert covers all three:
        // creator, ( and 5.
        assertEquals("creator:(:5", row.getFieldName() + ":" + row.getLeftBracket() + ":" + row.getValue().get(0).getValue());
        assertEquals("bos_org", back.getBdPropsDataRule().get(0).getPropEntNum());
        assertEquals(Long.valueOf(3L), back.getBdPropsDataRule().get(0).getDataRule().getId());
        // Empty text gives null rather than an error.
        assertNull(DataRuleInfoSerializeUtil.fromJsonStr(""));
    }

    // J76: a nested rule that is not a detail rule is refused, with a code per kind of nesting
    @Test
    void nestedSummaryRuleIsRefused() {
        // Both strings have a summary parent whose nested rule also has detail false; they differ
        // only in whether that rule sits under permItemsDataRule or bdPropsDataRule.
        String item = "{\"id\":1,\"detail\":false,\"permItemsDataRule\":[{\"permItemId\":\"i\",\"dataRule\":{\"id\":2,\"detail\":false}}]}";
        String prop = "{\"id\":1,\"detail\":false,\"bdPropsDataRule\":[{\"propKey\":\"p\",\"dataRule\":{\"id\":2,\"detail\":false}}]}";
        // The error code tells which kind of nesting held the non-detail rule.
        assertEquals("datarule_not_detail",
                assertThrows(KDException.class, () -> DataRuleInfoSerializeUtil.fromJsonStr(item)).getErrorCode().getCode());
        assertEquals("basedata_datarule_not_detail",
                assertThrows(KDException.class, () -> DataRuleInfoSerializeUtil.fromJsonStr(prop)).getErrorCode().getCode());
    }

    // J76: a map of rule schemes round-trips, empty keys and null values dropped
    @Test
    void dataRulesInfoMapRoundTrip() {
        DataRulesInfo drsi = new DataRulesInfo();
        drsi.setId(9L);
        drsi.setNumber("drs9");
        DataRulesInfo.DataRulesEntryInfo entry = new DataRulesInfo.DataRulesEntryInfo();
        entry.setAppId("app1");
        entry.setEntityNum("ent1");
        entry.setDataRule(detailRule(4L, "org", "1"));
        drsi.setEntryInfos(Collections.singletonList(entry));
        Map<String, DataRulesInfo> map = new HashMap<>();
        map.put("k1", drsi);
        // The null value under k2 should be gone after the round trip, leaving k1 as the only key.
        map.put("k2", null);

        Map<String, DataRulesInfo> back = DataRuleInfoSerializeUtil.fromJsonStrForDataRulesInfoMap(DataRuleInfoSerializeUtil.toJsonStr(map));
        assertEquals(Collections.singleton("k1"), back.keySet());
        assertEquals("drs9", back.get("k1").getNumber());
        assertEquals(Long.valueOf(4L), back.get("k1").getEntryInfos().get(0).getDataRule().getId());
        // Null text gives an empty map, not null.
        assertTrue(DataRuleInfoSerializeUtil.fromJsonStrForDataRulesInfoMap(null).isEmpty());
    }

    // J76: the per-entity model reads change types at each level, keeping only nested rule ids
    @Test
    void newModelReadsChangeTypes() {
        DataRulesInfo drsi = new DataRulesInfo();
        // A different change type is set at each of three levels (scheme UPDATE, entity ADD, perm
        // item DEL), so the read at each level can be told apart.
        drsi.setDataChangeType(EnumsDataChangeType.UPDATE);
        EntDataRuleInfo edr = new EntDataRuleInfo();
        edr.setAppId("app1");
        edr.setEntityNum("ent1");
        edr.setDataChangeType(EnumsDataChangeType.ADD);
        EntDataRuleInfo.PermItemsDataRule pidr = new EntDataRuleInfo.PermItemsDataRule();
        pidr.setPermItemId("item1");
        pidr.setDataChangeType(EnumsDataChangeType.DEL);
        pidr.setDataRule(detailRule(5L, "org", "1"));
        // Adds through the lists that the getters return, which relies on a new object's getters
        // giving mutable lists.
        edr.getPermItemsDataRule().add(pidr);
        drsi.getEntDataRuleInfos().add(edr);

        DataRulesInfo back = DataRuleInfoSerializeUtil.fromJsonStrForDataRulesInfoNewMdl(DataRuleInfoSerializeUtil.toJsonStr(drsi));
        assertEquals(EnumsDataChangeType.UPDATE, back.getDataChangeType());
        EntDataRuleInfo e = back.getEntDataRuleInfos().get(0);
        assertEquals(EnumsDataChangeType.ADD, e.getDataChangeType());
        EntDataRuleInfo.PermItemsDataRule p = (EntDataRuleInfo.PermItemsDataRule) e.getPermItemsDataRule().get(0);
        assertEquals(EnumsDataChangeType.DEL, p.getDataChangeType());
        assertEquals(Long.valueOf(5L), p.getDataRule().getId());
        // Only the nested rule's id is read back; its filter is not, so getRule is null.
        assertNull(p.getDataRule().getRule());
        // A change type name that is not a known constant makes parsing fail with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> DataRuleInfoSerializeUtil.fromJsonStrForDataRulesInfoNewMdl("{\"dataChangeType\":\"MOVE\"}"));
    }

    // J76: perm maps read with Jackson; unreadable text gives an empty map
    @Test
    void newDrPermMap() {
        // A JSON object maps each user key to a list of perms; dataRuleId 3 comes back as a Long.
        Map<String, List<NewDrPerm>> map = DataRuleInfoSerializeUtil.fromJsonStrForNewDrPermMap(
                "{\"u1\":[{\"appId\":\"a\",\"entityNumber\":\"e\",\"permItemId\":\"p\",\"dataRuleId\":3}]}");
        assertEquals(Long.valueOf(3L), map.get("u1").get(0).getDataRuleId());
        // Text that is not JSON gives an empty map rather than an exception.
        assertTrue(DataRuleInfoSerializeUtil.fromJsonStrForNewDrPermMap("not json").isEmpty());
    }
}
