/*
 * Supplies the localized texts the permission module shows: labels, button captions, confirmation
 * prompts and error messages. Nearly every method is a stateless static lookup that passes a
 * Chinese default text, a resource key of the form ConstantsHelper_n and the shared SYSTEM_TYPE to
 * ResManager.loadKDString, and returns the result. A few methods then fill placeholders with
 * String.format, pick a text from a control-mode code or from the currently enabled admin scheme,
 * or read form metadata and a permission item name to build a message. The only shared state is
 * the SYSTEM_TYPE constant, so the methods can be called in any order.
 */
package kd.bos.permission.cache.helper;

import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormMetadataCache;
import kd.sdk.annotation.SdkInternal;

public class ConstantsHelper {
    /**
     * Every lookup in this class passes this value as its third argument, so the ConstantsHelper_n
     * keys only need to be unique within this group.
     */
    private static final String SYSTEM_TYPE = "bos-permission-cache";

    /**
     * Each getter hands loadKDString a default text and a key; the key, not the Chinese literal,
     * names the resource. A new text therefore needs an unused key, and the highest key used here
     * is ConstantsHelper_68.
     */
    @SdkInternal
    public static String getYesDesc() {
        return ResManager.loadKDString("是", "ConstantsHelper_0", SYSTEM_TYPE);
    }

    @SdkInternal
    public static String getNoDesc() {
        return ResManager.loadKDString("否", "ConstantsHelper_1", SYSTEM_TYPE);
    }

    @SdkInternal
    public static String getSureDesc() {
        return ResManager.loadKDString("确定", "ConstantsHelper_2", SYSTEM_TYPE);
    }

    @SdkInternal
    public static String getHasRightDesc() {
        return ResManager.loadKDString("有权", "ConstantsHelper_3", SYSTEM_TYPE);
    }

    @SdkInternal
    public static String getNoRightDesc() {
        return ResManager.loadKDString("无权", "ConstantsHelper_4", SYSTEM_TYPE);
    }

    public static String getAdd() {
        return ResManager.loadKDString("新增", "ConstantsHelper_5", SYSTEM_TYPE);
    }

    public static String getDel() {
        return ResManager.loadKDString("删除", "ConstantsHelper_6", SYSTEM_TYPE);
    }


    @SdkInternal
    public static String getUpdate() {
        return ResManager.loadKDString("修改", "ConstantsHelper_7", SYSTEM_TYPE);
    }

    @SdkInternal
    public static String getEnable() {
        return ResManager.loadKDString("启用", "ConstantsHelper_8", SYSTEM_TYPE);
    }

    @SdkInternal
    public static String getDisable() {
        return ResManager.loadKDString("禁用", "ConstantsHelper_9", SYSTEM_TYPE);
    }

    @SdkInternal
    public static String getInclude() {
        return ResManager.loadKDString("包含", "ConstantsHelper_10", SYSTEM_TYPE);
    }

    @SdkInternal
    public static String getNotInclude() {
        return ResManager.loadKDString("不包含", "ConstantsHelper_11", SYSTEM_TYPE);
    }

    @SdkInternal
    public static String getFuncPerm() {
        return ResManager.loadKDString("功能权限", "ConstantsHelper_12", SYSTEM_TYPE);
    }

    @SdkInternal
    public static String getAssignObj() {
        return ResManager.loadKDString("授权对象", "ConstantsHelper_13", SYSTEM_TYPE);
    }

    @SdkInternal
    public static String getFieldPerm() {
        return ResManager.loadKDString("字段权限", "ConstantsHelper_14", SYSTEM_TYPE);
    }

    @SdkInternal
    public static String getFps() {
        return ResManager.loadKDString("字段方案", "ConstantsHelper_15", SYSTEM_TYPE);
    }

    @SdkInternal
    public static String getFpsSensitive() {
        return ResManager.loadKDString("敏感字段方案", "ConstantsHelper_16", SYSTEM_TYPE);
    }

    @SdkInternal
    public static String getDataRule() {
        return ResManager.loadKDString("方案", "ConstantsHelper_17", SYSTEM_TYPE);
    }

    @SdkInternal
    public static String getUseScopeRange() {
        return ResManager.loadKDString("公开范围", "ConstantsHelper_18", SYSTEM_TYPE);
    }

    @SdkInternal
    public static String getCommonRole() {
        return ResManager.loadKDString("通用角色", "ConstantsHelper_19", SYSTEM_TYPE);
    }

    @SdkInternal
    public static String getBusiRole() {
        return ResManager.loadKDString("业务角色", "ConstantsHelper_20", SYSTEM_TYPE);
    }

    @SdkInternal
    public static String getBcPerm() {
        return ResManager.loadKDString("补充权限", "ConstantsHelper_21", SYSTEM_TYPE);
    }

    /**
     * Uses the same characters as getBcPerm in reversed word order under its own key,
     * ConstantsHelper_62, which sits out of sequence among the numbered keys; the two methods are
     * separate resources.
     */
    @SdkInternal
    public static String getBcPerm2() {
        return ResManager.loadKDString("权限补充", "ConstantsHelper_62", SYSTEM_TYPE);
    }

    @SdkInternal
    public static String getForbidPerm() {
        return ResManager.loadKDString("禁用权限", "ConstantsHelper_22", SYSTEM_TYPE);
    }

    /**
     * Pairs with getForbidPerm the way getBcPerm2 pairs with getBcPerm, with ConstantsHelper_63
     * also out of sequence.
     */
    @SdkInternal
    public static String getForbidPerm2() {
        return ResManager.loadKDString("权限禁用", "ConstantsHelper_63", SYSTEM_TYPE);
    }

    @SdkInternal
    public static String getOrgRange() {
        return ResManager.loadKDString("组织范围", "ConstantsHelper_23", SYSTEM_TYPE);
    }

    @SdkInternal
    public static String getOrgUser(String dimTypeName) {
        // The loaded pattern holds one %s that String.format fills with the dimension type name.
        // For dimTypeName "Sales" the default text gives "Sales用户", and a null name gives
        // "null用户", because String.format prints null as "null".
        return String.format(ResManager.loadKDString("%s用户", "ConstantsHelper_24", SYSTEM_TYPE), dimTypeName);
    }

    @SdkInternal
    public static String getDimUsrGrp(String dimTypeName) {
        // Same single-%s pattern as getOrgUser, with a user-group suffix instead of the user
        // suffix.
        return String.format(ResManager.loadKDString("%s用户组", "ConstantsHelper_25", SYSTEM_TYPE), dimTypeName);
    }

    @SdkInternal
    public static String getUser() {
        return ResManager.loadKDString("用户", "ConstantsHelper_26", SYSTEM_TYPE);
    }

    @SdkInternal
    public static String getOrg() {
        return ResManager.loadKDString("组织", "ConstantsHelper_27", SYSTEM_TYPE);
    }

    @SdkInternal
    public static String getCopyCommonRole() {
        return ResManager.loadKDString("复制已分配通用角色", "ConstantsHelper_28", SYSTEM_TYPE);
    }

    @SdkInternal
    public static String getCopyBusiRole() {
        return ResManager.loadKDString("复制已分配业务角色", "ConstantsHelper_29", SYSTEM_TYPE);
    }

    @SdkInternal
    public static String getCopyForbidPerm() {
        return ResManager.loadKDString("复制禁用权限", "ConstantsHelper_30", SYSTEM_TYPE);
    }

    @SdkInternal
    public static String getCopyDirectPerm() {
        return ResManager.loadKDString("复制直接授权权限", "ConstantsHelper_31", SYSTEM_TYPE);
    }

    @SdkInternal
    public static String getBusiUnitRange() {
        return ResManager.loadKDString("业务单元管辖范围", "ConstantsHelper_32", SYSTEM_TYPE);
    }

    @SdkInternal
    public static String getGoverOrgRange() {
        return ResManager.loadKDString("行政组织管辖范围", "ConstantsHelper_33", SYSTEM_TYPE);
    }

    @SdkInternal
    public static String getGoverOrgRangeAddUser() {
        return ResManager.loadKDString("行政组织管辖范围外用户", "ConstantsHelper_34", SYSTEM_TYPE);
    }

    @SdkInternal
    public static String getAppRange() {
        return ResManager.loadKDString("应用管辖范围", "ConstantsHelper_35", SYSTEM_TYPE);
    }

    @SdkInternal
    public static String getForbidView() {
        return ResManager.loadKDString("禁止查看", "ConstantsHelper_36", SYSTEM_TYPE);
    }

    @SdkInternal
    public static String getForbidEdit() {
        return ResManager.loadKDString("禁止编辑", "ConstantsHelper_37", SYSTEM_TYPE);
    }

    @SdkInternal
    public static String getDirector() {
        return ResManager.loadKDString("指定主管", "ConstantsHelper_38", SYSTEM_TYPE);
    }

    @SdkInternal
    public static String getExUsr() {
        return ResManager.loadKDString("例外用户", "ConstantsHelper_39", SYSTEM_TYPE);
    }

    @SdkInternal
    public static String getExUsrGrp() {
        return ResManager.loadKDString("例外用户组", "ConstantsHelper_40", SYSTEM_TYPE);
    }

    @SdkInternal
    public static String getExRole() {
        return ResManager.loadKDString("例外通用角色", "ConstantsHelper_41", SYSTEM_TYPE);
    }

    public static String getSave() {
        return ResManager.loadKDString("保存", "ConstantsHelper_42", SYSTEM_TYPE);
    }

    @SdkInternal
    public static String getSaveAndAdd() {
        return ResManager.loadKDString("保存并新增", "ConstantsHelper_43", SYSTEM_TYPE);
    }

    @SdkInternal
    public static String getClearPerm() {
        return ResManager.loadKDString("清除权限", "ConstantsHelper_44", SYSTEM_TYPE);
    }

    @SdkInternal
    public static String getFz() {
        return ResManager.loadKDString("分组", "ConstantsHelper_45", SYSTEM_TYPE);
    }

    @SdkInternal
    public static String getPartOk() {
        // Returned as a whole sentence with no placeholders, so callers show it as is.
        return ResManager.loadKDString("本次操作部分失败，为了确保操作期望结果，可再次执行本操作或联系管理员。", "ConstantsHelper_46", SYSTEM_TYPE);
    }

    @SdkInternal
    public static String getSyncByGroup() {
        return ResManager.loadKDString("手动同步", "ConstantsHelper_47", SYSTEM_TYPE);
    }

    @SdkInternal
    public static String getUserGroupUserRelate() {
        return ResManager.loadKDString("用户组-用户关系", "ConstantsHelper_48", SYSTEM_TYPE);
    }

    @SdkInternal
    public static String getUserGroupBusiRoleRelate() {
        return ResManager.loadKDString("用户组-业务角色关系", "ConstantsHelper_49", SYSTEM_TYPE);
    }

    @SdkInternal
    public static String getNameIsEmpty() {
        return ResManager.loadKDString("（名称为空）", "ConstantsHelper_50", SYSTEM_TYPE);
    }

    /**
     * Maps a stored control-mode code to its label and returns an empty string for anything it
     * does not know, so callers always get a non-null text.
     */
    @SdkInternal
    public static String getControlModelDesc(String controlMode) {
        // This check runs before the switch, because a switch on a null String throws
        // NullPointerException.
        if (StringUtils.isEmpty(controlMode)) {
            return "";
        }
        // The codes are compared as strings. "10" gives the forbid-view label, "20" gives the
        // forbid-edit label, and a numeric-looking value such as "010" falls to the default.
        switch (controlMode) {
            case "10":
                return ConstantsHelper.getForbidView();
            case "20":
                return ConstantsHelper.getForbidEdit();
            default:
                return "";
        }
    }

    @SdkInternal
    public static String getSaveBeforeSwitchTab(String ctrlTypeName) {
        // Unlike the other parameterized getters, this one hands the tab name to loadKDString as
        // an extra argument instead of formatting the loaded pattern itself with String.format.
        return ResManager.loadKDString("请先保存“%s”页签下的数据再切换页签。", "ConstantsHelper_51", SYSTEM_TYPE, ctrlTypeName);
    }

    @SdkInternal
    public static String getConfigureAuthDataRange() {
        return ResManager.loadKDString("请配置“授权数据范围”。", "ConstantsHelper_52", SYSTEM_TYPE);
    }

    @SdkInternal
    public static String getPermFormDesc() {
        return ResManager.loadKDString("权限表单", "ConstantsHelper_53", SYSTEM_TYPE);
    }

    @SdkInternal
    public static String getWeiDesc() {
        return ResManager.loadKDString("为", "ConstantsHelper_54", SYSTEM_TYPE);
    }

    @SdkInternal
    public static String getPleaseConfigDim(String ctrlTypeName) {
        // Both positional placeholders get the same argument. With ctrlTypeName "Org", %1$s and
        // %2$s each become "Org", so the name appears twice in the prompt.
        return String.format(ResManager.loadKDString("没有配置“%1$s”信息，会造成分配了该业务角色的用户没有“%2$s”维度权限，确认保存吗？", "ConstantsHelper_55", SYSTEM_TYPE), ctrlTypeName, ctrlTypeName);
    }

    @SdkInternal
    public static String getKeepSave() {
        return ResManager.loadKDString("仍然保存", "ConstantsHelper_56", SYSTEM_TYPE);
    }

    @SdkInternal
    public static String getResetPsswConfirmMsg() {
        return ResManager.loadKDString("用户重置密码是恢复为出厂密码。确认执行？", "ConstantsHelper_57", SYSTEM_TYPE);
    }

    @SdkInternal
    public static String getAllDesc() {
        return ResManager.loadKDString("全部", "ConstantsHelper_58", SYSTEM_TYPE);
    }

    @SdkInternal
    public static String getAllreadyAssignDesc() {
        return ResManager.loadKDString("已分配", "ConstantsHelper_59", SYSTEM_TYPE);
    }

    @SdkInternal
    public static String getImportData() {
        return ResManager.loadKDString("导入数据", "ConstantsHelper_60", SYSTEM_TYPE);
    }

    @SdkInternal
    public static String getUserBusiRoleRelateDesc() {
        return ResManager.loadKDString("用户与业务角色关系", "ConstantsHelper_61", SYSTEM_TYPE);
    }

    /**
     * Builds a fresh node on each call, with an empty string and "-1" as the first two constructor
     * arguments and the caller's caption and isParent flag after them.
     */
    @SdkInternal
    public static TreeNode getTreeRootNode(boolean isParent, String text) {
        return new TreeNode("", "-1", text, isParent);
    }

    /**
     * Chooses between two admin-restriction messages by comparing the currently enabled admin
     * scheme id with one fixed id.
     */
    @SdkInternal
    public static String getAdminCannotUseDesc() {
        Long curEnableSchemeId = AdminSchemeHelper.getCurEnableSchemeId();
        // Objects.equals compares the boxed values by content, not by identity, so a Long read
        // elsewhere still matches. A null scheme id is handled without an exception and leads to
        // the second message.
        if (Objects.equals(Long.valueOf(586817719983145984L), curEnableSchemeId)) {
            return ResManager.loadKDString("当前用户不是管理员，不能使用管理员功能。", "ConstantsHelper_64", SYSTEM_TYPE);
        }
        // Every scheme id other than the fixed one, including null, gets this
        // virtual-administrator wording under key ConstantsHelper_65.
        return ResManager.loadKDString("当前用户不是虚拟管理员，不能使用虚拟管理员功能。", "ConstantsHelper_65", SYSTEM_TYPE);
    }

    @SdkInternal
    public static String getAdminTransferLogOutDesc(String dataStr) {
        // The caller's already-formatted time text is inserted unchanged at %1$s. This method does
        // no date parsing or formatting of its own.
        return String.format(ResManager.loadKDString("您的账号已于%1$s转让，被迫下线。如需帮助，请联系更高级别的系统管理员。", "ConstantsHelper_66", SYSTEM_TYPE), dataStr);
    }

    @SdkInternal
    public static String getDesc_PleaseChooseEntNodeFirst() {
        return ResManager.loadKDString("请先选择业务对象节点。", "ConstantsHelper_67", SYSTEM_TYPE);
    }

    /**
     * Builds a no-permission message from two lookups: the form caption of entNum from
     * FormMetadataCache, and the permission item's display name from PermItemHelper.
     */
    @SdkInternal
    public static String getDesc_NoPerm(String entNum, String permItemId) {
        // The getFormConfig, getCaption and toString calls are chained with no checks, so entNum
        // must name a form whose config and caption exist.
        String curEntityName = FormMetadataCache.getFormConfig(entNum).getCaption().toString();
        String permItemName = PermItemHelper.getPermItemNameById(permItemId);
        // Arguments are positional: %1$s takes the entity caption and %2$s the permission item
        // name. For caption "Order" and item name "View", both names appear in the message in that
        // order.
        String finalMsg =
                String.format(ResManager.loadKDString("无“%1$s”的“%2$s”权限，请联系管理员。", "ConstantsHelper_68", SYSTEM_TYPE), curEntityName, permItemName);
        return finalMsg;
    }
}
