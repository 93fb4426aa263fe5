package kd.bos.permission.cache.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.permission.api.ext.IPermCtrlTypeExt;
import kd.bos.permission.model.perm.req.permctrltype.GetSuitableDimTypeReq;
import kd.bos.permission.model.perm.req.permctrltype.GetTreeShowFormCtrlTypeReq;
import kd.bos.permission.model.perm.resp.permctrltype.GetSuitableDimTypeResp;
import kd.bos.permission.model.perm.resp.permctrltype.GetTreeShowFormCtrlTypeResp;

import kd.bos.permission.cache.TestSupport;

class PermCommonUtilDimTypeTest {
    // demo_ctrlbill: DIM_ORG on "org" (view 16, function 02), assist "assistorg" (function 03); demo_grpbill: DIM_USRGRP on "group"
    static final String ORG_BILL = "demo_ctrlbill";
    static final String GRP_BILL = "demo_grpbill";

    @BeforeEach
    void setUp() {
        TestSupport.login(9003L);
        TestSupport.clear("t_perm_ctrltype", "t_perm_ctrltype_l", "t_meta_entity");
        TestSupport.insert("INSERT INTO t_perm_ctrltype (fid, fnumber, fname, fbizobjectid, fenable, fstatus, fseq) VALUES ('k1', 'DIM_ORG', 'Org', 'bos_org', '1', 'C', 1)");
        TestSupport.insert("INSERT INTO t_perm_ctrltype (fid, fnumber, fname, fbizobjectid, fenable, fstatus, fseq) VALUES ('k2', 'DIM_USRGRP', 'Group', 'bos_usrgrp', '1', 'C', 2)");
        TestSupport.insert("INSERT INTO t_perm_ctrltype_l (fid, flocaleid, fname) VALUES ('k2', 'zh_CN', 'Group')");
    }

    // J64: an entity's dim type, as control type number and as dimension entity
    @Test
    void dimTypeOfEntity() {
        assertEquals("bos_org", PermCommonUtil.getDimTypeByEntityNum(ORG_BILL));
        assertEquals("bos_usrgrp", PermCommonUtil.getDimTypeByEntityNum(GRP_BILL));
        assertEquals("DIM_USRGRP", PermCommonUtil.getDimTypeNumByEntityNum(GRP_BILL));
        // no control type at all: the org dimension, or nothing when several dimensions are allowed
        assertEquals("DIM_ORG", PermCommonUtil.getDimTypeNumByEntityNum("perm_role"));
        assertEquals("bos_org", PermCommonUtil.getDimTypeByEntityNum("perm_role"));
        assertEquals("", PermCommonUtil.getDimTypeByEntityNum("perm_role", true));
    }

    // J64: a dim type given by number or by entity resolves to both; DIM_NULL means org unless multi-dim; unknown is empty
    @Test
    void suitableDimType() {
        assertArrayEquals(new String[] {"DIM_USRGRP", "bos_usrgrp", "k2", "Group"}, PermCommonUtil.getSuitableDimType("DIM_USRGRP"));
        assertArrayEquals(new String[] {"DIM_USRGRP", "bos_usrgrp", "k2", "Group"}, PermCommonUtil.getSuitableDimType("bos_usrgrp"));
        assertEquals("bos_org", PermCommonUtil.getSuitableDimType("DIM_NULL")[1]);
        assertArrayEquals(new String[] {"", "", "", ""}, PermCommonUtil.getSuitableDimType("DIM_NULL", true));
        assertArrayEquals(new String[] {"", "", "", ""}, PermCommonUtil.getSuitableDimType("DIM_NONE"));
        assertArrayEquals(new String[] {"", "", "", ""}, PermCommonUtil.getSuitableDimType(null));
    }

    /** An extension that resolves only the dimension type it registered, DIM_EXT. */
    public static class ExtDimType implements IPermCtrlTypeExt {
        public Set<String> getExtIdentitySet() {
            return Collections.singleton("DIM_EXT");
        }

        public GetSuitableDimTypeResp getSuitableDimType(GetSuitableDimTypeReq req) {
            return new GetSuitableDimTypeResp(new String[] {req.getExtIdentity(), "ext_ent", "e1", "Ext"});
        }

        public GetTreeShowFormCtrlTypeResp getTreeShowFormCtrlType(GetTreeShowFormCtrlTypeReq req) {
            return null;
        }
    }

    // J64: an extension resolves only the dimension types it registered
    @Test
    void extensionResolvesOnlyItsOwnDimType(@TempDir Path dir) throws Exception {
        File services = dir.resolve("META-INF/services").toFile();
        services.mkdirs();
        Files.write(new File(services, IPermCtrlTypeExt.class.getName()).toPath(), ExtDimType.class.getName().getBytes(StandardCharsets.UTF_8));
        Thread thread = Thread.currentThread();
        ClassLoader loader = thread.getContextClassLoader();
        thread.setContextClassLoader(new URLClassLoader(new URL[] {dir.toUri().toURL()}, loader));
        try {
            assertArrayEquals(new String[] {"DIM_EXT", "ext_ent", "e1", "Ext"}, PermCommonUtil.getSuitableDimType("DIM_EXT"));
            assertArrayEquals(new String[] {"DIM_USRGRP", "bos_usrgrp", "k2", "Group"}, PermCommonUtil.getSuitableDimType("DIM_USRGRP"));
        } finally {
            thread.setContextClassLoader(loader);
        }
    }

    // J64: dim control needs function control and a dimension field (for orgs the main org will do)
    @Test
    void needDimControl() {
        assertTrue(PermCommonUtil.needDimControl(ORG_BILL));
        assertTrue(PermCommonUtil.needDimControl(GRP_BILL));
        assertFalse(PermCommonUtil.needDimControl("perm_role"));
        assertFalse(PermCommonUtil.needDimControl(""));
    }

    // J64: the org field checked, its view scheme (scheme before function) and org function; non-org dims have no org field
    @Test
    void orgFieldViewAndFunction() {
        assertEquals("org", PermCommonUtil.getCheckPermOrg(ORG_BILL));
        assertEquals("assistorg", PermCommonUtil.getCheckPermOrg(ORG_BILL, "2"));
        assertNull(PermCommonUtil.getCheckPermOrg(ORG_BILL, "3"));
        assertNull(PermCommonUtil.getCheckPermOrg(GRP_BILL));
        assertEquals("16", PermCommonUtil.getPermOrgViewScheme(ORG_BILL));
        assertEquals("03", PermCommonUtil.getPermOrgViewScheme(ORG_BILL, "2"));
        assertEquals("15", PermCommonUtil.getPermOrgViewScheme(GRP_BILL));
        assertEquals("02", PermCommonUtil.getPermOrgFuncId(ORG_BILL));
        assertEquals("02", PermCommonUtil.getOriginalOrgFuncId(ORG_BILL));
        assertEquals("15", PermCommonUtil.getPermOrgFuncId(GRP_BILL));
        assertEquals("", PermCommonUtil.getOriginalOrgFuncId(GRP_BILL));
        assertEquals("15", PermCommonUtil.getPermOrgViewSchemeByOrgField(ORG_BILL, "mulorg"));
    }

    // J64: the dim object field of the entity: the org field for org dims, else the dimension field
    @Test
    void dimObjFieldKey() {
        assertEquals("org", PermCommonUtil.getCheckPermDimObjFieldKey(ORG_BILL));
        assertEquals("group", PermCommonUtil.getCheckPermDimObjFieldKey(GRP_BILL));
        assertNull(PermCommonUtil.getCheckPermDimObjFieldKey(kd.bos.entity.EntityMetadataCache.getDataEntityType(GRP_BILL), "2"));
        assertNull(PermCommonUtil.getCheckPermDimObjFieldKey("perm_role"));
    }

    // J64: the org view of a base-data field follows its org property; anything else is view 15
    @Test
    void useOrgViewNum() {
        assertEquals("16", PermCommonUtil.getUseOrgViewNum(ORG_BILL, "group"));
        assertEquals("15", PermCommonUtil.getUseOrgViewNum(ORG_BILL, "billno"));
        assertEquals("15", PermCommonUtil.getUseOrgViewNum("no_such_entity", "group"));
        assertEquals("15", PermCommonUtil.getUseOrgViewNum(ORG_BILL, ""));
    }
}
