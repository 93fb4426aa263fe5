package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.permission.model.perm.req.field.GetUserDimFieldPermReq;
import kd.bos.permission.model.perm.resp.field.GetUserDimFieldPermResp;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * Builds the SQL that looks up field permissions by user and dimension. Each method covers one way
 * a user gets a role, and every query returns the same eight columns under the same names.
 */
@SdkInternal
public class PermRoleHelper {

    /**
     * Role assignments made to user groups, expanded to each user in the group, with field
     * permissions taken from the role's field permission details. A null or empty filter set adds
     * no condition, so an empty request matches every row.
     */
    private static GetUserDimFieldPermResp usrGrpComRoleMx(GetUserDimFieldPermReq req) {
        List<Object> paramList = new ArrayList<>(3);
        StringBuilder sb = new StringBuilder();
        // The aliases line up with the other queries (fappid, fentnum, fdimid, fincludesub), so
        // every result set has the same column names.
        sb.append("select ugs.fuserid, fpd.fbizappid fappid, fpd.fentitytypeid fentnum, ugr.fdimtype, ugr.fdimid,  ugr.fincludesub, fpd.ffieldname, fpd.fcontrolmode");
        sb.append(" from t_perm_usrgrprole ugr");
        sb.append(" inner join t_sec_usergroupstaff ugs on ugr.fusrgrpid = ugs.fusergroupid");
        sb.append(" inner join t_perm_rolefieldperm rfp on rfp.froleid = ugr.froleid");
        sb.append(" inner join t_perm_fieldpermdetail fpd on fpd.fid = rfp.ffieldpermid");
        // Rows from roles whose fenable is not '1' drop out of the inner join, so only enabled
        // roles contribute permissions.
        sb.append(" inner join t_perm_role kk on kk.fid = ugr.froleid and kk.fenable='1' ");
        // "1=1" lets every optional filter below start with " and", whichever of them are present.
        sb.append(" where 1=1 ");

        // 用户ID
        Set<Long> userIdSet = req.getUserIdSet();
        // A null or empty set adds no condition here, so that column is not restricted at all.
        if (null != userIdSet && !userIdSet.isEmpty()) {
            // 查询条件里的用户ID集合
            List<String> userIdList = userIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            // Numeric ids go into the SQL text as plain numbers, not as bound parameters. For
            // example, {5, 9} gives " and ugs.fuserid in (5,9)" in some order, because a Set has
            // no fixed order.
            String userIdStr = String.join(",", userIdList);
            if (StringUtils.isNotEmpty(userIdStr)) {
                sb.append(" and ugs.fuserid in (").append(userIdStr).append(")");
            }
        }
        // 应用ID
        Set<String> appIdSet = req.getAppIdSet();
        if (null != appIdSet && !appIdSet.isEmpty()) {
            // 查询条件里的应用ID集合
            String appIdSetStr = appIdSet.stream().map(s -> String.valueOf(s).replace("'", "''")).collect(Collectors.joining("','"));
            // This check only fails when the set holds a single empty string. In that case the
            // filter is dropped instead of matching an empty value.
            if (StringUtils.isNotEmpty(appIdSetStr)) {
                sb.append(" and fpd.fbizappid in ('").append(appIdSetStr).append("')");
            }
        }
        // 实体ID
        Set<String> entityNumSet = req.getEntityNumSet();
        if (null != entityNumSet && !entityNumSet.isEmpty()) {
            // 查询条件里的实体ID集合
            String entityNumSetStr = entityNumSet.stream().map(s -> String.valueOf(s).replace("'", "''")).collect(Collectors.joining("','"));
            if (StringUtils.isNotEmpty(entityNumSetStr)) {
                sb.append(" and fpd.fentitytypeid in ('").append(entityNumSetStr).append("')");
            }
        }
        // 维度类型
        Set<String> dimTypeSet = req.getDimTypeSet();
        if (null != dimTypeSet && !dimTypeSet.isEmpty()) {
            // 查询条件里的维度类型
            String dimTypeSetStr = dimTypeSet.stream().map(s -> String.valueOf(s).replace("'", "''")).collect(Collectors.joining("','"));
            if (StringUtils.isNotEmpty(dimTypeSetStr)) {
                sb.append(" and ugr.fdimtype in ('").append(dimTypeSetStr).append("')");
            }
        }
        // 维度ID
        Set<Long> dimIdSet = req.getDimIdSet();
        if (null != dimIdSet && !dimIdSet.isEmpty()) {
            // 查询条件里的维度ID集合
            List<String> dimIdList = dimIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String dimIdListStr = String.join(",", dimIdList);
            if (StringUtils.isNotEmpty(dimIdListStr)) {
                sb.append(" and ugr.fdimid in (").append(dimIdListStr).append(")");
            }
        }

        // paramList is empty for this query, because every filter above is inlined into the SQL
        // text.
        return wrapUserDimFieldPermResult(req, "PermRoleHelper.usrGrpComRoleMx", sb, paramList);
    }

    /**
     * Business role assignments made to user groups. The dimension type, org id and include-sub
     * flag come from the business role's org rows (bo), not from the assignment row. The
     * permissions come from the common roles linked to the business role.
     */
    private static GetUserDimFieldPermResp usrGrpBizComRoleMx(GetUserDimFieldPermReq req) {
        List<Object> paramList = new ArrayList<>(3);
        StringBuilder sb = new StringBuilder();
        // forgid and fisincludesuborg are aliased to fdimid and fincludesub, so this result
        // matches the other queries' columns.
        sb.append("select ugs.fuserid, fpd.fbizappid fappid, fpd.fentitytypeid fentnum, bo.fdimtype, bo.forgid fdimid, bo.fisincludesuborg fincludesub, fpd.ffieldname , fpd.fcontrolmode");
        sb.append(" from t_perm_usrgrpbizrole ugb");
        sb.append(" inner join t_sec_usergroupstaff ugs on ugb.fusrgrpid = ugs.fusergroupid");
        sb.append(" inner join t_perm_bizroleorg bo on ugb.fbizroleid = bo.fid");
        sb.append(" inner join t_perm_bizrolecomrole bcr on bcr.fid = ugb.fbizroleid");
        sb.append(" inner join t_perm_rolefieldperm rfp on rfp.froleid = bcr.froleid");
        sb.append(" inner join t_perm_fieldpermdetail fpd on fpd.fid = rfp.ffieldpermid");
        sb.append(" inner join t_perm_role kk on kk.fid = bcr.froleid and kk.fenable='1' ");
        sb.append(" where 1=1 ");

        // 业务角色ID
        Long singleBizRoleId = req.getSingleBizRoleId();
        // Only a positive id adds the condition. Null, zero or a negative id leaves all business
        // roles in scope.
        if (null != singleBizRoleId && singleBizRoleId > 0) {
            // This is the only bound parameter in this query, so it is the only entry paramList
            // ever holds here.
            sb.append(" and ugb.fbizroleid = ? ");
            paramList.add(singleBizRoleId);
        }
        // 用户ID
        Set<Long> userIdSet = req.getUserIdSet();
        if (null != userIdSet && !userIdSet.isEmpty()) {
            // 查询条件里的用户ID集合
            List<String> userIdList = userIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String userIdStr = String.join(",", userIdList);
            if (StringUtils.isNotEmpty(userIdStr)) {
                sb.append(" and ugs.fuserid in (").append(userIdStr).append(")");
            }
        }
        // 应用ID
        Set<String> appIdSet = req.getAppIdSet();
        if (null != appIdSet && !appIdSet.isEmpty()) {
            // 查询条件里的应用ID集合
            String appIdSetStr = appIdSet.stream().map(s -> String.valueOf(s).replace("'", "''")).collect(Collectors.joining("','"));
            if (StringUtils.isNotEmpty(appIdSetStr)) {
                sb.append(" and fpd.fbizappid in ('").append(appIdSetStr).append("')");
            }
        }
        // 实体ID
        Set<String> entityNumSet = req.getEntityNumSet();
        if (null != entityNumSet && !entityNumSet.isEmpty()) {
            // 查询条件里的实体ID集合
            String entityNumSetStr = entityNumSet.stream().map(s -> String.valueOf(s).replace("'", "''")).collect(Collectors.joining("','"));
            if (StringUtils.isNotEmpty(entityNumSetStr)) {
                sb.append(" and fpd.fentitytypeid in ('").append(entityNumSetStr).append("')");
            }
        }
        // 维度类型
        Set<String> dimTypeSet = req.getDimTypeSet();
        if (null != dimTypeSet && !dimTypeSet.isEmpty()) {
            // 查询条件里的维度类型
            String dimTypeSetStr = dimTypeSet.stream().map(s -> String.valueOf(s).replace("'", "''")).collect(Collectors.joining("','"));
            if (StringUtils.isNotEmpty(dimTypeSetStr)) {
                // The dimension filters in this method apply to the bo columns, because the
                // dimension comes from the business role's org rows.
                sb.append(" and bo.fdimtype in ('").append(dimTypeSetStr).append("')");
            }
        }
        // 维度ID
        Set<Long> dimIdSet = req.getDimIdSet();
        if (null != dimIdSet && !dimIdSet.isEmpty()) {
            // 查询条件里的维度ID集合
            List<String> dimIdList = dimIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String dimIdListStr = String.join(",", dimIdList);
            if (StringUtils.isNotEmpty(dimIdListStr)) {
                sb.append(" and bo.forgid in (").append(dimIdListStr).append(")");
            }
        }

        return wrapUserDimFieldPermResult(req, "PermRoleHelper.usrGrpBizComRoleMx", sb, paramList);
    }

    /**
     * Roles assigned directly to users. There is no group expansion, so the user filter applies to
     * ur.fuserid.
     */
    private static GetUserDimFieldPermResp userComRoleMx(GetUserDimFieldPermReq req) {
        List<Object> paramList = new ArrayList<>(3);
        StringBuilder sb = new StringBuilder();
        // forgid and fisincludesuborg are aliased so the columns match the group-based queries.
        sb.append("select ur.fuserid, fpd.fbizappid fappid, fpd.fentitytypeid fentnum, ur.fdimtype, ur.forgid fdimid, ur.fisincludesuborg fincludesub, fpd.ffieldname, fpd.fcontrolmode");
        sb.append(" from t_perm_userrole ur");
        sb.append(" inner join t_perm_rolefieldperm rfp on rfp.froleid = ur.froleid");
        sb.append(" inner join t_perm_fieldpermdetail fpd on fpd.fid = rfp.ffieldpermid");
        sb.append(" inner join t_perm_role kk on kk.fid = ur.froleid and kk.fenable='1' ");
        sb.append(" where 1=1 ");

        // 用户ID
        Set<Long> userIdSet = req.getUserIdSet();
        if (null != userIdSet && !userIdSet.isEmpty()) {
            // 查询条件里的用户ID集合
            List<String> userIdList = userIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String userIdStr = String.join(",", userIdList);
            if (StringUtils.isNotEmpty(userIdStr)) {
                sb.append(" and ur.fuserid in (").append(userIdStr).append(")");
            }
        }
        // 应用ID
        Set<String> appIdSet = req.getAppIdSet();
        if (null != appIdSet && !appIdSet.isEmpty()) {
            // 查询条件里的应用ID集合
            String appIdSetStr = appIdSet.stream().map(s -> String.valueOf(s).replace("'", "''")).collect(Collectors.joining("','"));
            if (StringUtils.isNotEmpty(appIdSetStr)) {
                sb.append(" and fpd.fbizappid in ('").append(appIdSetStr).append("')");
            }
        }
        // 实体ID
        Set<String> entityNumSet = req.getEntityNumSet();
        if (null != entityNumSet && !entityNumSet.isEmpty()) {
            // 查询条件里的实体ID集合
            String entityNumSetStr = entityNumSet.stream().map(s -> String.valueOf(s).replace("'", "''")).collect(Collectors.joining("','"));
            if (StringUtils.isNotEmpty(entityNumSetStr)) {
                sb.append(" and fpd.fentitytypeid in ('").append(entityNumSetStr).append("')");
            }
        }
        // 维度类型
        Set<String> dimTypeSet = req.getDimTypeSet();
        if (null != dimTypeSet && !dimTypeSet.isEmpty()) {
            // 查询条件里的维度类型
            String dimTypeSetStr = dimTypeSet.stream().map(s -> String.valueOf(s).replace("'", "''")).collect(Collectors.joining("','"));
            if (StringUtils.isNotEmpty(dimTypeSetStr)) {
                sb.append(" and ur.fdimtype in ('").append(dimTypeSetStr).append("')");
            }
        }
        // 维度ID
        Set<Long> dimIdSet = req.getDimIdSet();
        if (null != dimIdSet && !dimIdSet.isEmpty()) {
            // 查询条件里的维度ID集合
            List<String> dimIdList = dimIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String dimIdListStr = String.join(",", dimIdList);
            if (StringUtils.isNotEmpty(dimIdListStr)) {
                sb.append(" and ur.forgid in (").append(dimIdListStr).append(")");
            }
        }

        return wrapUserDimFieldPermResult(req, "PermRoleHelper.userComRoleMx", sb, paramList);
    }

    /**
     * Business roles assigned directly to users. The dimension comes from the business role's org
     * rows, and the permissions come from the linked common roles.
     */
    private static GetUserDimFieldPermResp userBizComRoleMx(GetUserDimFieldPermReq req) {
        List<Object> paramList = new ArrayList<>(3);
        StringBuilder sb = new StringBuilder();
        sb.append("select ubr.fuserid, fpd.fbizappid fappid, fpd.fentitytypeid fentnum, bo.fdimtype, bo.forgid fdimid, bo.fisincludesuborg fincludesub, fpd.ffieldname, fpd.fcontrolmode");
        sb.append(" from t_perm_userbizrole ubr");
        sb.append(" inner join t_perm_bizroleorg bo on ubr.fbizroleid = bo.fid");
        sb.append(" inner join t_perm_bizrolecomrole bcr on bcr.fid = ubr.fbizroleid");
        sb.append(" inner join t_perm_rolefieldperm rfp on rfp.froleid = bcr.froleid");
        sb.append(" inner join t_perm_fieldpermdetail fpd on fpd.fid = rfp.ffieldpermid");
        sb.append(" inner join t_perm_role kk on kk.fid = bcr.froleid and kk.fenable='1' ");
        sb.append(" where 1=1 ");

        // 业务角色ID
        Long singleBizRoleId = req.getSingleBizRoleId();
        if (null != singleBizRoleId && singleBizRoleId > 0) {
            // This is the only bound parameter here, and it is added only when the id is positive.
            sb.append(" and ubr.fbizroleid = ? ");
            paramList.add(singleBizRoleId);
        }
        // 用户ID
        Set<Long> userIdSet = req.getUserIdSet();
        if (null != userIdSet && !userIdSet.isEmpty()) {
            // 查询条件里的用户ID集合
            List<String> userIdList = userIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String userIdStr = String.join(",", userIdList);
            if (StringUtils.isNotEmpty(userIdStr)) {
                sb.append(" and ubr.fuserid in (").append(userIdStr).append(")");
            }
        }
        // 应用ID
        Set<String> appIdSet = req.getAppIdSet();
        if (null != appIdSet && !appIdSet.isEmpty()) {
            // 查询条件里的应用ID集合
            String appIdSetStr = appIdSet.stream().map(s -> String.valueOf(s).replace("'", "''")).collect(Collectors.joining("','"));
            if (StringUtils.isNotEmpty(appIdSetStr)) {
                sb.append(" and fpd.fbizappid in ('").append(appIdSetStr).append("')");
            }
        }
        // 实体ID
        Set<String> entityNumSet = req.getEntityNumSet();
        if (null != entityNumSet && !entityNumSet.isEmpty()) {
            // 查询条件里的实体ID集合
            String entityNumSetStr = entityNumSet.stream().map(s -> String.valueOf(s).replace("'", "''")).collect(Collectors.joining("','"));
            if (StringUtils.isNotEmpty(entityNumSetStr)) {
                sb.append(" and fpd.fentitytypeid in ('").append(entityNumSetStr).append("')");
            }
        }
        // 维度类型
        Set<String> dimTypeSet = req.getDimTypeSet();
        if (null != dimTypeSet && !dimTypeSet.isEmpty()) {
            // 查询条件里的维度类型
            String dimTypeSetStr = dimTypeSet.stream().map(s -> String.valueOf(s).replace("'", "''")).collect(Collectors.joining("','"));
            if (StringUtils.isNotEmpty(dimTypeSetStr)) {
                sb.append(" and bo.fdimtype in ('").append(dimTypeSetStr).append("')");
            }
        }
        // 维度ID
        Set<Long> dimIdSet = req.getDimIdSet();
        if (null != dimIdSet && !dimIdSet.isEmpty()) {
            // 查询条件里的维度ID集合
            List<String> dimIdList = dimIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String dimIdListStr = String.join(",", dimIdList);
            if (StringUtils.isNotEmpty(dimIdListStr)) {
                sb.append(" and bo.forgid in (").append(dimIdListStr).append(")");
            }
        }

        return wrapUserDimFieldPermResult(req, "PermRoleHelper.userBizComRoleMx", sb, paramList);
    }

    /**
     * Field permissions that come from field schemes linked to group-assigned roles, rather than
     * from field permission details. The app and entity filters therefore use the scheme link's
     * fappid and fentnum columns.
     */
    private static GetUserDimFieldPermResp usrGrpComRoleFieldFps(GetUserDimFieldPermReq req) {
        List<Object> paramList = new ArrayList<>(4);
        StringBuilder sb = new StringBuilder();
        sb.append("select b.fuserid, d.fappid, d.fentnum, a.fdimtype, a.fdimid fdimid, a.fincludesub fincludesub, f.ffieldname, f.fcontrolmode ");
        sb.append(" from t_perm_usrgrprole a");
        sb.append(" inner join t_sec_usergroupstaff b on a.fusrgrpid = b.fusergroupid");
        sb.append(" inner join t_perm_rolefieldscheme d on d.froleid = a.froleid");
        sb.append(" inner join t_perm_fieldscheme e on e.fid = d.ffieldpermschemeid");
        // Scheme detail rows are matched by scheme id, so each enabled scheme contributes all of
        // its field rows.
        sb.append(" inner join t_perm_fieldschemed f on f.fid = e.fid");
        sb.append(" inner join t_perm_role kk on kk.fid = a.froleid and kk.fenable='1' ");
        // The two placeholders are filled by the two values added next, in this order: "2" for
        // ffieldfrom, then "1" for fenable. Reordering either the SQL or the adds would swap them.
        sb.append(" where e.ffieldfrom = ? and e.fenable = ? ");
        paramList.add("2");
        paramList.add("1");

        // 用户ID
        Set<Long> userIdSet = req.getUserIdSet();
        if (null != userIdSet && !userIdSet.isEmpty()) {
            // 查询条件里的用户ID集合
            List<String> userIdList = userIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String userIdStr = String.join(",", userIdList);
            if (StringUtils.isNotEmpty(userIdStr)) {
                sb.append(" and b.fuserid in (").append(userIdStr).append(")");
            }
        }
        // 应用ID
        Set<String> appIdSet = req.getAppIdSet();
        if (null != appIdSet && !appIdSet.isEmpty()) {
            // 查询条件里的应用ID集合
            String appIdSetStr = appIdSet.stream().map(s -> String.valueOf(s).replace("'", "''")).collect(Collectors.joining("','"));
            if (StringUtils.isNotEmpty(appIdSetStr)) {
                sb.append(" and d.fappid in ('").append(appIdSetStr).append("')");
            }
        }
        // 实体ID
        Set<String> entityNumSet = req.getEntityNumSet();
        if (null != entityNumSet && !entityNumSet.isEmpty()) {
            // 查询条件里的实体ID集合
            String entityNumSetStr = entityNumSet.stream().map(s -> String.valueOf(s).replace("'", "''")).collect(Collectors.joining("','"));
            if (StringUtils.isNotEmpty(entityNumSetStr)) {
                sb.append(" and d.fentnum in ('").append(entityNumSetStr).append("')");
            }
        }
        // 维度类型
        Set<String> dimTypeSet = req.getDimTypeSet();
        if (null != dimTypeSet && !dimTypeSet.isEmpty()) {
            // 查询条件里的维度类型
            String dimTypeSetStr = dimTypeSet.stream().map(s -> String.valueOf(s).replace("'", "''")).collect(Collectors.joining("','"));
            if (StringUtils.isNotEmpty(dimTypeSetStr)) {
                sb.append(" and a.fdimtype in ('").append(dimTypeSetStr).append("')");
            }
        }
        // 维度ID
        Set<Long> dimIdSet = req.getDimIdSet();
        if (null != dimIdSet && !dimIdSet.isEmpty()) {
            // 查询条件里的维度ID集合
            List<String> dimIdList = dimIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String dimIdListStr = String.join(",", dimIdList);
            if (StringUtils.isNotEmpty(dimIdListStr)) {
                sb.append(" and a.fdimid in (").append(dimIdListStr).append(")");
            }
        }
        return wrapUserDimFieldPermResult(req, "PermRoleHelper.usrGrpComRoleFieldFps", sb, paramList);
    }

    /**
     * Field-scheme permissions reached through group-assigned business roles and their linked
     * common roles. The dimension comes from the business role's org rows (c).
     */
    private static GetUserDimFieldPermResp usrGrpBizComRoleFieldFps(GetUserDimFieldPermReq req) {
        List<Object> paramList = new ArrayList<>(4);
        StringBuilder sb = new StringBuilder();
        sb.append("select b.fuserid, d.fappid, d.fentnum, c.fdimtype, c.forgid fdimid, c.fisincludesuborg fincludesub, f.ffieldname, f.fcontrolmode");
        sb.append(" from t_perm_usrgrpbizrole a");
        sb.append(" inner join t_sec_usergroupstaff b on a.fusrgrpid = b.fusergroupid");
        sb.append(" inner join t_perm_bizroleorg c on a.fbizroleid = c.fid");
        sb.append(" inner join t_perm_bizrolecomrole bcr on bcr.fid = a.fbizroleid");
        sb.append(" inner join t_perm_rolefieldscheme d on d.froleid = bcr.froleid");
        sb.append(" inner join t_perm_fieldscheme e on e.fid = d.ffieldpermschemeid");
        sb.append(" inner join t_perm_fieldschemed f on f.fid = e.fid");
        sb.append(" inner join t_perm_role kk on kk.fid = bcr.froleid and kk.fenable='1' ");
        // The same fixed pair as in the other field-scheme query: "2" binds to ffieldfrom and "1"
        // to fenable.
        sb.append(" where e.ffieldfrom = ? and e.fenable = ? ");
        paramList.add("2");
        paramList.add("1");

        // 业务角色ID
        Long singleBizRoleId = req.getSingleBizRoleId();
        // The role id must be bound after the two fixed values, because its placeholder comes
        // after theirs in the SQL text.
        if (null != singleBizRoleId && singleBizRoleId > 0) {
            sb.append(" and a.fbizroleid = ? ");
            paramList.add(singleBizRoleId);
        }
        // 用户ID
        Set<Long> userIdSet = req.getUserIdSet();
        if (null != userIdSet && !userIdSet.isEmpty()) {
            // 查询条件里的用户ID集合
            List<String> userIdList = userIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String userIdStr = String.join(",", userIdList);
            if (StringUtils.isNotEmpty(userIdStr)) {
                sb.append(" and b.fuserid in (").append(userIdStr).append(")");
            }
        }
        // 应用ID
        Set<String> appIdSet = req.getAppIdSet();
        if (null != appIdSet && !appIdSet.isEmpty()) {
            // 查询条件里的应用ID集合
            String appIdSetStr = appIdSet.stream().map(s -> String.valueOf(s).replace("'", "''")).collect(Collectors.joining("','"));
            if (StringUtils.isNotEmpty(appIdSetStr)) {
                sb.append(" and d.fappid in ('").append(appIdSetStr).append("')");
            }
        }
        // 实体ID
        Set<String> entityNumSet = req.getEntityNumSet();
        if (null != entityNumSet && !entityNumSet.isEmpty()) {
            // 查询条件里的实体ID集合
            String entityNumSetStr = entityNumSet.stream().map(s -> String.valueOf(s).replace("'", "''")).collect(Collectors.joining("','"));
            if (StringUtils.isNotEmpty(entityNumSetStr)) {
                sb.append(" and d.fentnum in ('").append(entityNumSetStr).append("')");
            }
        }
        // 维度类型
        Set<String> dimTypeSet = req.getDimTypeSet();
        if (null != dimTypeSet && !dimTypeSet.isEmpty()) {
            // 查询条件里的维度类型
            String dimTypeSetStr = dimTypeSet.stream().map(s -> String.valueOf(s).replace("'", "''")).collect(Collectors.joining("','"));
            if (StringUtils.isNotEmpty(dimTypeSetStr)) {
                // The dimension type and id filters apply to c, the business role's org rows,
                // matching the columns this query selects.
                sb.append(" and c.fdimtype in ('").append(dimTypeSetStr).append("')");
            }
        }
        // 维度ID
        Set<Long> dimIdSet = req.getDimIdSet();
        if (null != dimIdSet && !dimIdSet.isEmpty()) {
            // 查询条件里的维度ID集合
            List<String> dimIdList = dimIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String dimIdListStr = String.join(",", dimIdList);
            if (StringUtils.isNotEmpty(dimIdListStr)) {
                sb.append(" and c.forgid in (").append(dimIdListStr).append(")");
            }
        }
        return wrapUserDimFieldPermResult(req, "PermRoleHelper.usrGrpBizComRoleFieldFps", sb, paramList);
    }

}
