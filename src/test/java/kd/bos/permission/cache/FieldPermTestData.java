package kd.bos.permission.cache;

/** Field permission rows, roles and their holders on the sample bill, for the tests of J12-J14, J36, J56. */
public final class FieldPermTestData {
    public static final String APP = "83bfebc8000037ac";
    public static final String ENT = "demo_orgbill";
    /** The class of the sample bill's plain fields (billno, amount), as a field-type scheme names it. */
    public static final String FIELD_CLASS = "kd.bos.metadata.entity.commonfield.Field";

    private FieldPermTestData() {
    }

    /** Clears what these rows touch; sets org view 15 (1 -> 10 -> 100) and the org control type. */
    public static void reset() {
        TestSupport.clear("t_perm_rolefieldperm", "t_perm_fieldperm", "t_perm_fieldpermdetail", "t_perm_userfieldperm", "t_perm_userperm",
                "t_perm_userrole", "t_perm_usrgrprole", "t_sec_usergroupstaff", "t_perm_bizrole", "t_perm_userbizrole", "t_perm_usrgrpbizrole",
                "t_perm_bizroleorg", "t_perm_bizrolecomrole", "t_perm_userdefbizrole", "t_perm_role", "t_perm_role_l", "t_perm_rolefieldscheme",
                "t_perm_userfieldscheme", "t_perm_fieldscheme", "t_perm_fieldscheme_l", "t_perm_fieldschemed", "t_perm_ctrltype",
                "t_perm_custpermserv", "t_org_structure", "t_org_viewschema", "t_bas_sysparaconsole", "t_bas_sysparameter");
        TestSupport.insert("INSERT INTO t_org_viewschema (fid, fnumber) VALUES (15, '15')");
        TestSupport.insert("INSERT INTO t_org_structure (forgid, fviewid, fparentid) VALUES (1, 15, 0), (10, 15, 1), (100, 15, 10)");
        TestSupport.insert("INSERT INTO t_perm_ctrltype (fid, fnumber, fbizobjectid, fenable) VALUES ('ctorg', 'DIM_ORG', 'bos_org', '1')");
    }

    /** A field of a field permission: mode 10 cannot read, 20 cannot write. */
    public static void detail(String fieldPermId, String field, String mode) {
        TestSupport.insert("INSERT INTO t_perm_fieldpermdetail (fid, fentryid, fbizappid, fcontrolmode, fentitytypeid, ffieldname, fseq) "
                + "VALUES (?, ?, ?, ?, ?, ?, 1)", fieldPermId, fieldPermId + field, APP, mode, ENT, field);
        TestSupport.insert("MERGE INTO t_perm_fieldperm (fid, fnumber) KEY (fid) VALUES (?, ?)", fieldPermId, fieldPermId);
    }

    public static void role(String roleId, String enable) {
        TestSupport.insert("MERGE INTO t_perm_role (fid, fenable, fnumber, fname) KEY (fid) VALUES (?, ?, ?, ?)", roleId, enable, roleId, roleId);
        TestSupport.insert("MERGE INTO t_perm_role_l (fid, flocaleid, fname) KEY (fid) VALUES (?, 'zh_CN', ?)", roleId, roleId + " name");
    }

    public static void roleFieldPerm(String roleId, String fieldPermId, String inheritMode) {
        TestSupport.insert("INSERT INTO t_perm_rolefieldperm (fid, ffieldpermid, finheritmode, froleid) VALUES (?, ?, ?, ?)",
                roleId + fieldPermId, fieldPermId, inheritMode, roleId);
    }

    /** A field permission of one field given to the role (inherit mode 1). */
    public static void roleField(String roleId, String fieldPermId, String field, String mode) {
        roleFieldPerm(roleId, fieldPermId, "1");
        detail(fieldPermId, field, mode);
    }

    /** An enabled role the user holds on an org (bos_org). */
    public static void userRole(long userId, String roleId, long orgId, String includeSub) {
        TestSupport.insert("INSERT INTO t_perm_userrole (fid, fdimtype, fisincludesuborg, forgid, froleid, fuserid) VALUES (?, 'bos_org', ?, ?, ?, ?)",
                userId + roleId + orgId, includeSub, orgId, roleId, userId);
        role(roleId, "1");
    }

    /** An enabled role a user group, with the user in it, holds on an org. */
    public static void groupRole(long groupId, long userId, String roleId, long orgId, String includeSub) {
        TestSupport.insert("INSERT INTO t_perm_usrgrprole (fdimid, fdimtype, fincludesub, froleid, fusrgrpid) VALUES (?, 'bos_org', ?, ?, ?)",
                orgId, includeSub, roleId, groupId);
        TestSupport.insert("INSERT INTO t_sec_usergroupstaff (fusergroupid, fuserid) VALUES (?, ?)", groupId, userId);
        role(roleId, "1");
    }

    /** A business role on an org of one enabled role, held by the user or, if groupId is not 0, by a group of the user. */
    public static void bizRole(long bizRoleId, long userId, long groupId, String roleId, long orgId, String includeSub) {
        TestSupport.insert("INSERT INTO t_perm_bizrole (fid, fenable, fnumber) VALUES (?, '1', ?)", bizRoleId, "biz" + bizRoleId);
        TestSupport.insert("INSERT INTO t_perm_bizroleorg (fid, fentryid, fdimtype, fisincludesuborg, forgid) VALUES (?, ?, 'bos_org', ?, ?)",
                bizRoleId, bizRoleId, includeSub, orgId);
        TestSupport.insert("INSERT INTO t_perm_bizrolecomrole (fid, fentryid, froleid) VALUES (?, ?, ?)", bizRoleId, bizRoleId, roleId);
        if (groupId == 0L) {
            TestSupport.insert("INSERT INTO t_perm_userbizrole (fbizroleid, fuserid) VALUES (?, ?)", bizRoleId, userId);
        } else {
            TestSupport.insert("INSERT INTO t_perm_usrgrpbizrole (fbizroleid, fusrgrpid) VALUES (?, ?)", bizRoleId, groupId);
            TestSupport.insert("INSERT INTO t_sec_usergroupstaff (fusergroupid, fuserid) VALUES (?, ?)", groupId, userId);
        }
        role(roleId, "1");
    }

    /** An enabled field scheme of the sample bill: by the fields given ("2"), or by field class ("1") if fieldType is set. */
    public static void scheme(long schemeId, String fieldType, String mode, String... fields) {
        TestSupport.insert("INSERT INTO t_perm_fieldscheme (fid, fappid, fentnum, ffieldfrom, fcontrolfieldtype, fcontrolmode, fenable, fnumber, fname) "
                + "VALUES (?, ?, ?, ?, ?, ?, '1', ?, ?)", schemeId, APP, ENT, fieldType == null ? "2" : "1", fieldType, mode,
                "fps" + schemeId, "scheme " + schemeId);
        TestSupport.insert("INSERT INTO t_perm_fieldscheme_l (fid, flocaleid, fname) VALUES (?, 'zh_CN', ?)", schemeId, "scheme " + schemeId);
        for (String field : fields) {
            TestSupport.insert("INSERT INTO t_perm_fieldschemed (fid, fcontrolmode, ffieldname) VALUES (?, ?, ?)", schemeId, mode, field);
        }
    }

    public static void roleScheme(String roleId, long schemeId) {
        TestSupport.insert("INSERT INTO t_perm_rolefieldscheme (fappid, fentnum, ffieldpermschemeid, froleid) VALUES (?, ?, ?, ?)", APP, ENT, schemeId, roleId);
    }

    /** A field scheme given to the user directly on an org. */
    public static void userScheme(long userId, long schemeId, long orgId, String includeSub) {
        TestSupport.insert("INSERT INTO t_perm_userfieldscheme (fappid, fdimid, fdimtype, fentnum, ffieldpermschemeid, fincludesub, fuserid) "
                + "VALUES (?, ?, 'bos_org', ?, ?, ?, ?)", APP, orgId, ENT, schemeId, includeSub, userId);
    }
}
