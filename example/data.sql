-- Example data: an admin (9001), a super user (9002) and a clerk (9003) with a common role on the ladder app's expense bill and a field rule on the base app's org bill.
INSERT INTO t_perm_oldadminenable (fid, fenable) VALUES (1, '0');
INSERT INTO t_perm_adminscheme (fid, fenable) VALUES (91, '1');
-- admin type 10 (super admin) manages the base and secm apps
INSERT INTO t_perm_adminschemeentry (fid, fentryid, fadmintype) VALUES (91, 9111, 10);
INSERT INTO t_perm_adminschemedetail (fentryid, fdetailid, fbizappid) VALUES (9111, 91111, '83bfebc8000037ac');
INSERT INTO t_perm_adminschemedetail (fentryid, fdetailid, fbizappid) VALUES (9111, 91112, '0XWTKVOQW+ML');
INSERT INTO t_perm_admingroup (fid, fadminscheme, flevel, fadmintype) VALUES (911, 91, 1, 10);
INSERT INTO t_perm_useradmingroup (fid, fuserid, fadmingroupid) VALUES (9101, 9001, 911);
INSERT INTO t_perm_superuser (fuserid) VALUES (9002);
INSERT INTO t_perm_ctrltype (fid, fnumber, fbizobjectid, fenable) VALUES ('exctorg', 'DIM_ORG', 'bos_org', '1');
INSERT INTO t_perm_role (fid, fnumber, fname, fenable) VALUES ('exclerk', 'clerk', 'Clerk', '1');
INSERT INTO t_perm_userrole (fid, fdimtype, fisincludesuborg, forgid, froleid, fuserid) VALUES ('exur1', 'bos_org', '0', 100000, 'exclerk', 9003);
-- the clerk role may view and add expense bills (items view 47150e89000000ac, new 4715a0df000000ac) in app ladder
INSERT INTO t_perm_rolepermdetial (fentryid, froleid, fbizappid, fentitytypeid, fpermitemid) VALUES ('exrp1', 'exclerk', '15=QTSHP67U2', 'demo_expbill', '47150e89000000ac');
INSERT INTO t_perm_rolepermdetial (fentryid, froleid, fbizappid, fentitytypeid, fpermitemid) VALUES ('exrp2', 'exclerk', '15=QTSHP67U2', 'demo_expbill', '4715a0df000000ac');
-- the clerk role may not read the amount (mode 10) nor change the bill number (mode 20) of the org bill in app base
INSERT INTO t_perm_fieldperm (fid, fnumber) VALUES ('exfp1', 'clerk_fields');
INSERT INTO t_perm_fieldpermdetail (fid, fentryid, fbizappid, fcontrolmode, fentitytypeid, ffieldname, fseq) VALUES ('exfp1', 'exfpd1', '83bfebc8000037ac', '10', 'demo_orgbill', 'amount', 1);
INSERT INTO t_perm_fieldpermdetail (fid, fentryid, fbizappid, fcontrolmode, fentitytypeid, ffieldname, fseq) VALUES ('exfp1', 'exfpd2', '83bfebc8000037ac', '20', 'demo_orgbill', 'billno', 2);
INSERT INTO t_perm_rolefieldperm (fid, ffieldpermid, finheritmode, froleid) VALUES ('exrfp1', 'exfp1', '1', 'exclerk');
-- menus of app ladder: Expenses > List (view), Delete (delete) on the expense bill
INSERT INTO t_meta_entitydesign (fid, fnumber) VALUES ('exe1', 'demo_expbill');
INSERT INTO t_meta_formdesign (fid, fnumber, fentityid) VALUES ('exf1', 'demo_expbill', 'exe1');
INSERT INTO t_perm_functionperm (fentitytypeid, fpermitemid) VALUES ('demo_expbill', '47150e89000000ac');
INSERT INTO t_perm_functionperm (fentitytypeid, fpermitemid) VALUES ('demo_expbill', '4715e1f1000000ac');
INSERT INTO t_meta_menuruntime (fid, fappid, fparentid, fformid, fpermission, fparamtype, fseq) VALUES ('exmenu', 'ladder', '15=QTSHP67U2', NULL, NULL, 'ListShowParameter', 1);
INSERT INTO t_meta_menuruntime (fid, fappid, fparentid, fformid, fpermission, fparamtype, fseq) VALUES ('exlist', 'ladder', 'exmenu', 'demo_expbill', '47150e89000000ac', 'ListShowParameter', 2);
INSERT INTO t_meta_menuruntime (fid, fappid, fparentid, fformid, fpermission, fparamtype, fseq) VALUES ('exdelete', 'ladder', 'exmenu', 'demo_expbill', '4715e1f1000000ac', 'ListShowParameter', 3);
