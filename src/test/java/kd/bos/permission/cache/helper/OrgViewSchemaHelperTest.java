package kd.bos.permission.cache.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.permission.cache.TestSupport;

class OrgViewSchemaHelperTest {
    // J44: a view's id by its number; 0 for an unknown or empty number
    @Test
    void viewIdByNumber() {
        TestSupport.login(9006L);
        TestSupport.clear("t_org_viewschema");
        TestSupport.insert("INSERT INTO t_org_viewschema (fid, fnumber) VALUES (15, '15'), (9601, 'sales')");
        assertEquals(9601L, OrgViewSchemaHelper.getViewId("sales"));
        assertEquals(0L, OrgViewSchemaHelper.getViewId("nosuch"));
        assertEquals(0L, OrgViewSchemaHelper.getViewId(""));
    }
}
