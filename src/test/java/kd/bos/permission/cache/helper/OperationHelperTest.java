package kd.bos.permission.cache.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.permission.cache.TestSupport;

class OperationHelperTest {
    // J43: an entity's operations by key and by type: entity operations plus view and modify; none named defaults to the template
    @Test
    void operationsOfAnEntity() {
        TestSupport.login(4302L);

        Map<String, String> byKey = new TreeMap<>(OperationHelper.getOperationInfoMap("bos_billtpl"));

        assertEquals("[audit, delete, modify, new, save, submit, unaudit, unsubmit, view]", byKey.keySet().toString());
        assertEquals("保存", byKey.get("save"));
        assertFalse(byKey.containsKey("refresh"));
        assertEquals(byKey, new TreeMap<>(OperationHelper.getOperationTypeInfoMap("")));
        assertEquals(byKey.size(), OperationHelper.getOpInfoList("bos_billtpl").size());
    }
}
