package kd.bos.permission.cache.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.permission.cache.TestSupport;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.perm.OperationRule;
import kd.bos.permission.model.perm.req.OperationRuleReq;

class OperationRuleHelperTest {
    private static final String RULE = "{\"filterRow\":[{\"fieldName\":\"billno\",\"compareType\":\"=\",\"value\":[{\"value\":\"B1\"}]}]}";
    private static final String GONE_FIELD = "{\"filterRow\":[{\"fieldName\":\"gone.name\",\"compareType\":\"=\",\"value\":[{\"value\":\"B1\"}]}]}";

    // Public rules p1 (save), p2 (audit, unknown field), p3 (print); rules e1 (app A1, submit key) and e2 (app A2);
    // rule objects: o1 enables e1 in A1, o2 holds p1 in A1 disabled.
    private static void rules() {
        TestSupport.login(4301L);
        TestSupport.clear("t_perm_operationrule", "t_perm_operationruleobj");
        TestSupport.insert("INSERT INTO t_perm_operationrule (fid, fname, fbizappid, fentitytypeid, foperationtype, foperationkey, frule, fispublic, fispreset, fenabled) VALUES "
            + "('p1', 'pub save', '', '', 'save', '', ?1, '1', '1', '1'), ('p2', 'pub audit', '', '', 'audit', '', ?2, '1', '0', '1'),"
            + " ('p3', 'pub print', '', '', 'print', '', ?1, '1', '0', '1'), ('e1', 'own', 'A1', 'bos_billtpl', 'submit', 'unsubmit', ?1, '0', '0', '1'),"
            + " ('e2', 'other', 'A2', 'bos_billtpl', 'submit', '', ?1, '0', '0', '1')", RULE, GONE_FIELD);
        TestSupport.insert("INSERT INTO t_perm_operationruleobj (fid, fbizappid, fentitytypeid, fobjenabled, foperationruleid) VALUES "
            + "('o1', 'A1', 'bos_billtpl', '1', 'e1'), ('o2', 'A1', 'bos_billtpl', '0', 'p1')");
    }

    private static Map<String, OperationRule> byId(String appId, String entity, String opType, String opKey) {
        OperationRuleReq req = new OperationRuleReq();
        req.setAppId(appId);
        req.setEntityNum(entity);
        req.setOperationType(opType);
        req.setOperationKey(opKey);
        Map<String, OperationRule> map = new TreeMap<>();
        for (OperationRule rule : OperationRuleHelper.getOperationRule(req)) {
            map.put(rule.getId(), rule);
        }
        return map;
    }

    // J43: an app's rules for an entity: its own and the public ones, enabled by the rule objects
    @Test
    void rulesOfAnAppAndEntity() {
        rules();

        Map<String, OperationRule> rules = byId("A1", "bos_billtpl", null, null);

        assertEquals("[e1, p1]", rules.keySet().toString());
        OperationRule own = rules.get("e1");
        assertTrue(own.isEnable());
        assertEquals("o1", own.getObjId());
        assertEquals("撤销", own.getOperationName());
        assertEquals(RULE, own.getRule());
        OperationRule pub = rules.get("p1");
        assertFalse(pub.isEnable());
        assertEquals("bos_billtpl", pub.getEntity());
        assertEquals("保存", pub.getOperationName());
        // disabled public rules drop out when a field is unknown (p2) or the entity lacks the operation type (p3)
        assertEquals("[p1]", byId("A3", "bos_billtpl", null, null).keySet().toString());
    }

    // J43: without an app only public rules come, named by type; the key filter needs a type
    @Test
    void publicRulesAndFilters() {
        rules();

        Map<String, OperationRule> pub = byId(null, null, null, null);
        assertEquals("[p1, p2, p3]", pub.keySet().toString());
        assertNull(pub.get("p1").getObjId());
        assertEquals("审核", pub.get("p2").getOperationName());
        assertEquals("[e1]", byId("A1", "bos_billtpl", "submit", "unsubmit").keySet().toString());
        assertEquals("[]", byId("A1", "bos_billtpl", "submit", "nokey").keySet().toString());
        assertEquals("[e1]", byId("A1", "bos_billtpl", "submit", null).keySet().toString());
        assertEquals("[e1, p1]", byId("A1", "bos_billtpl", null, "nokey").keySet().toString());
    }

    // J43: another enabled rule object of the same entity, operation and app is a duplicate
    @Test
    void duplicateEnabledRuleObjects() {
        rules();

        assertTrue(PermCommonUtil.existsDuplicateOpRulObjEnable("o9", null, "unsubmit", "bos_billtpl", "A1"));
        assertTrue(PermCommonUtil.existsDuplicateOpRulObjEnable(null, null, "unsubmit", "bos_billtpl", "A1"));
        assertFalse(PermCommonUtil.existsDuplicateOpRulObjEnable("o1", null, "unsubmit", "bos_billtpl", "A1"));
        assertFalse(PermCommonUtil.existsDuplicateOpRulObjEnable("o9", null, "save", "bos_billtpl", "A1"));
    }
}
