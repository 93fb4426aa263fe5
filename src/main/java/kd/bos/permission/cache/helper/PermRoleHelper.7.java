package kd.bos.permission.cache.helper;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.permission.cache.model.permbase.PermItem;
import kd.bos.permission.cache.util.DateUtil;
import kd.bos.permission.enums.ComRoleContentEnum;
import kd.bos.permission.model.perm.ComRole;
import kd.bos.permission.model.perm.ComRoleAdminGrp;
import kd.bos.permission.model.perm.Entity;
import kd.bos.permission.model.perm.FieldPerm;
import kd.bos.permission.model.perm.NewDrPerm;
import kd.bos.permission.model.perm.NewDrPrPerm;
import kd.bos.permission.model.perm.req.ComRoleEnableChangeReq;
import kd.bos.permission.model.perm.req.GetComRoleListReq;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class PermRoleHelper {

    public static void fieldPerm2DB(List<Object[]> t_perm_fieldperm_insertParamList, List<Object[]> t_perm_rolefieldperm_insertParamList,
                                    List<Object[]> t_perm_fieldpermdetail_insertParamList, Set<String> t_perm_fieldperm_delFIdSet,
                                    Set<String> t_perm_rolefieldperm_delFIdSet, Set<String> t_perm_fieldpermdetail_delEntryIdSet) {

        // 字段权限方案
        if (null != t_perm_fieldperm_insertParamList && !t_perm_fieldperm_insertParamList.isEmpty()) {
            String sql_t_perm_fieldperm = "insert into t_perm_fieldperm(fid, fnumber) values (?,?)";
            DB.executeBatch(DBRoute.basedata, sql_t_perm_fieldperm, t_perm_fieldperm_insertParamList);
        }
        // 角色字段权限
        if (null != t_perm_rolefieldperm_insertParamList && !t_perm_rolefieldperm_insertParamList.isEmpty()) {
            String sql_t_perm_rolefieldperm = "insert into t_perm_rolefieldperm (fid, froleid, ffieldpermid, finheritmode) values(?,?,?, ' ')";
            DB.executeBatch(DBRoute.basedata, sql_t_perm_rolefieldperm, t_perm_rolefieldperm_insertParamList);
        }
        // 控制方案
        if (null != t_perm_fieldpermdetail_insertParamList && !t_perm_fieldpermdetail_insertParamList.isEmpty()) {
            String sql_t_perm_fieldpermdetail = "INSERT INTO t_perm_fieldpermdetail (fentryid, fid, fseq, fentitytypeid, ffieldname, fcontrolmode, fbizappid) VALUES(?, ?, ?, ?, ?, ?, ?)";
            DB.executeBatch(DBRoute.basedata, sql_t_perm_fieldpermdetail, t_perm_fieldpermdetail_insertParamList);
        }
        // 删除字段权限方案_控制方案
        if (null != t_perm_fieldpermdetail_delEntryIdSet && !t_perm_fieldpermdetail_delEntryIdSet.isEmpty()) {
            StringBuilder delQuerysb = new StringBuilder();
            delQuerysb.append("delete from t_perm_fieldpermdetail where fentryid in (").append(inPlaceholders(t_perm_fieldpermdetail_delEntryIdSet.size())).append(")");
            DB.execute(DBRoute.basedata, delQuerysb.toString(), t_perm_fieldpermdetail_delEntryIdSet.toArray());
        }
        // 删除字段权限方案
        if (null != t_perm_fieldperm_delFIdSet && !t_perm_fieldperm_delFIdSet.isEmpty()) {
            StringBuilder delQuerysb = new StringBuilder();
            delQuerysb.append("delete from t_perm_fieldperm where fid in (").append(inPlaceholders(t_perm_fieldperm_delFIdSet.size())).append(")");
            DB.execute(DBRoute.basedata, delQuerysb.toString(), t_perm_fieldperm_delFIdSet.toArray());
        }
        // 删除角色字段权限
        if (null != t_perm_rolefieldperm_delFIdSet && !t_perm_rolefieldperm_delFIdSet.isEmpty()) {
            StringBuilder delQuerysb = new StringBuilder();
            delQuerysb.append("delete from t_perm_rolefieldperm where fid in (").append(inPlaceholders(t_perm_rolefieldperm_delFIdSet.size())).append(")");
            DB.execute(DBRoute.basedata, delQuerysb.toString(), t_perm_rolefieldperm_delFIdSet.toArray());
        }
    }

    @Deprecated
    public static void funcPerm2DB(List<Object[]> t_perm_roleperm_insertParamList, List<Object[]> t_perm_rolepermdetial_insertParamList,
                                   Set<String> t_perm_rolepermdetial_delEntryIdSet) {
        funcPerm2DB(t_perm_roleperm_insertParamList, t_perm_rolepermdetial_insertParamList, null, t_perm_rolepermdetial_delEntryIdSet, null);
    }

    public static void funcPerm2DB(List<Object[]> t_perm_roleperm_insertParamList, List<Object[]> t_perm_rolepermdetial_insertParamList,
                                   List<Object[]> t_perm_rolepermdetial_updateParamList, Set<String> t_perm_rolepermdetial_delEntryIdSet, Set<String> t_perm_roleperm_delFidSet) {
        // 新增功能权限方案
        if (null != t_perm_roleperm_insertParamList && !t_perm_roleperm_insertParamList.isEmpty()) {
            String sql_t_perm_roleperm = "insert into t_perm_roleperm(fid, froleid, fcreatetime, fcreatorid, fmodifytime, fmodifierid) values (?,?,?,?,?,?)";
            DB.executeBatch(DBRoute.basedata, sql_t_perm_roleperm, t_perm_roleperm_insertParamList);
        }
        // 新增功能权限方案_控制方案
        if (null != t_perm_rolepermdetial_insertParamList && !t_perm_rolepermdetial_insertParamList.isEmpty()) {
            String sql_t_perm_rolepermdetial = "insert into t_perm_rolepermdetial(fid, fentryid, fseq, fcontrolmode, fpermitemid, finheritmode, fentitytypeid, fbizappid, froleid) values (?,?,?,?,?,?,?,?,?)";
            DB.executeBatch(DBRoute.basedata, sql_t_perm_rolepermdetial, t_perm_rolepermdetial_insertParamList);
        }
        // 更新功能权限方案_控制方案
        if (null != t_perm_rolepermdetial_updateParamList && !t_perm_rolepermdetial_updateParamList.isEmpty()) {
            String sql = "update t_perm_rolepermdetial set fbizappid = ?, fentitytypeid = ?, fpermitemid = ? where froleid = ? and fentryid = ?";
            DB.executeBatch(DBRoute.basedata, sql, t_perm_rolepermdetial_updateParamList);
        }
        // 删除功能权限方案_控制方案
        if (null != t_perm_rolepermdetial_delEntryIdSet && !t_perm_rolepermdetial_delEntryIdSet.isEmpty()) {
            StringBuilder delQuerysb = new StringBuilder();
            delQuerysb.append("delete from t_perm_rolepermdetial where fentryid in (").append(inPlaceholders(t_perm_rolepermdetial_delEntryIdSet.size())).append(")");
            DB.execute(DBRoute.basedata, delQuerysb.toString(), t_perm_rolepermdetial_delEntryIdSet.toArray());
        }
        // 删除功能权限方案
        if (null != t_perm_roleperm_delFidSet && !t_perm_roleperm_delFidSet.isEmpty()) {
            StringBuilder delQuerysb = new StringBuilder();
            delQuerysb.append("delete from t_perm_roleperm where fid in (").append(inPlaceholders(t_perm_roleperm_delFidSet.size())).append(")");
            DB.execute(DBRoute.basedata, delQuerysb.toString(), t_perm_roleperm_delFidSet.toArray());
        }
    }

    /**
     * 获取权限角色基本信息
     *
     * @return <fid,ComRole>
     */
    public static Map<String, ComRole> getComRoleBaseMap(Set<String> roleIdSet, GetComRoleListReq req) {

        List<Object> paramList = new ArrayList<>(8);
        StringBuilder sb = new StringBuilder();
        sb.append("select a.fid afid,");
        sb.append(" a.ftype aftype, a.fnumber afnumber, a.fbizdomainid afbizdomainid, ");
        sb.append(" a.fcreatetime afcreatetime, a.fcreatorid afcreatorid, a.fmodifytime afmodifytime, a.fmodifierid afmodifierid,");
        sb.append(" a.fstatus afstatus, a.fenable afenable,");
        sb.append(" a.fgroupid afgroupid, a.fissystem afissystem, a.fremark afremark, ");
        sb.append(" a.fname afname, a.fdimtypeid afdimtypeid, a.fcreateadmingrp afcreateadmingrp, a.fusescope afusescope, ");
        sb.append(" b.fname bfname ");
        sb.append(" from t_perm_role a ");
        sb.append(" left join t_perm_role_l b on a.fid = b.fid and b.flocaleid = ? ");
        paramList.add(RequestContext.get().getLang().name());
        sb.append(" where 1=1 ");
        if (null != roleIdSet && !roleIdSet.isEmpty()) {
            sb.append(" and a.fid in (").append(inPlaceholders(roleIdSet.size())).append(") ");
            paramList.addAll(roleIdSet);
        }

        if (null != req) {
            String name = req.getName();
            if (StringUtils.isNotEmpty(name)) {
                sb.append(" and b.fname like ?");
                paramList.add("%" + name + "%");
            }
            String dimTypeId = req.getDimTypeId();
            if (StringUtils.isNotEmpty(dimTypeId)) {
                sb.append(" and a.fdimtypeid = ? ");
                paramList.add(dimTypeId);
            }
            String number = req.getNumber();
            if (StringUtils.isNotEmpty(number)) {
                sb.append(" and a.fnumber like ?");
                paramList.add("%" + number + "%");
            }
            boolean enable = req.isEnable();
            sb.append(" and a.fenable = ?");
            paramList.add(enable ? "1" : "0");
        }
        sb.append(" order by a.fmodifytime desc ");

        Map<String, ComRole> map = DB.query(DBRoute.basedata, sb.toString(), paramList.toArray(new Object[paramList.size()]),
                new ResultSetHandler<Map<String, ComRole>>() {
                    @Override
                    public Map<String, ComRole> handle(ResultSet rs) throws Exception {
                        Map<String, ComRole> map = new LinkedHashMap<>(8);
                        ComRole comRole = null;
                        while (rs.next()) {
                            comRole = new ComRole();

                            String afid = rs.getString("afid");
                            comRole.setId(afid);

                            comRole.setType(rs.getString("aftype"));
                            comRole.setNumber(rs.getString("afnumber"));
                            comRole.setBizDomainId(rs.getString("afbizdomainid"));

                            String afcreatetime = rs.getString("afcreatetime");
                            comRole.setCreateTime(StringUtils.isEmpty(afcreatetime) ? null : DateUtil.toDate(afcreatetime.substring(0, 19), "yyyy-MM-dd HH:mm:ss"));

                            comRole.setCreatorId(rs.getString("afcreatorid"));

                            String afmodifytime = rs.getString("afmodifytime");
                            comRole.setModifyTime(StringUtils.isEmpty(afmodifytime) ? null : DateUtil.toDate(afmodifytime.substring(0, 19), "yyyy-MM-dd HH:mm:ss"));

                            comRole.setModifierId(rs.getString("afmodifierid"));

                            comRole.setStatus(rs.getString("afstatus"));
                            // 空值、空格或 "0" 均视为未启用
                            String afenable = rs.getString("afenable");
                            comRole.setEnable(!StringUtils.isEmpty(afenable) && !" ".equals(afenable) && !"0".equals(afenable));
                            comRole.setGroupId(rs.getString("afgroupid"));
                            // 空值、空格或 "0" 均视为非系统预置
                            String afissystem = rs.getString("afissystem");
                            comRole.setSystem(!StringUtils.isEmpty(afissystem) && !" ".equals(afissystem) && !"0".equals(afissystem));

                            comRole.setRemark(rs.getString("afremark"));

                            String afname = rs.getString("afname");
                            String bfname = rs.getString("bfname");
                            comRole.setName(StringUtils.isEmpty(bfname) ? afname : bfname);

                            comRole.setDimTypeId(rs.getString("afdimtypeid"));
                            comRole.setCreateAdminGrp(rs.getString("afcreateadmingrp"));
                            comRole.setUseScope(rs.getString("afusescope"));
                            map.put(afid, comRole);
                        }
                        return map;
                    }
                });
        return map;
    }

    /**
     * 获取角色已分配用户姓名Map
     */
    public static Map<String, Set<String>> getComRoleIdAssignedUTrueNameMap(Set<String> comRoleIdSet) {
        Map<String, List<String>> comRoleIdAssignedUTrueNameListMap = getComRoleIdAssignedUTrueNameListMap(comRoleIdSet);
        if (null != comRoleIdAssignedUTrueNameListMap && !comRoleIdAssignedUTrueNameListMap.isEmpty()) {
            Map<String, Set<String>> map = new HashMap<>(8);
            for (Map.Entry<String, List<String>> one : comRoleIdAssignedUTrueNameListMap.entrySet()) {
                map.put(one.getKey(), new HashSet<>(one.getValue()));
            }
            return map;
        }
        return new HashMap<>(0);
    }

    /**
     * 获取角色已分配用户姓名Map
     */
    public static Map<String, List<String>> getComRoleIdAssignedUTrueNameListMap(Set<String> comRoleIdSet) {
        return getComRoleIdAssignedUTrueNameListMap(comRoleIdSet, null, null);
    }

    /**
     * 获取角色已分配用户姓名Map
     */
    public static Map<String, List<String>> getComRoleIdAssignedUTrueNameListMap(
            Set<String> comRoleIdSet, Integer topN,String orderBy) {
        String langStr = RequestContext.get().getLang().toString();
        StringBuilder sb = new StringBuilder();
        sb.append("select ");
        if (null != topN && topN > 0) {
            sb.append(" top ").append(topN);
        }
        sb.append(" t.froleid,u.ftruename,ul.ftruename name_l ");
        sb.append(" from t_perm_userrole t ");
        sb.append(" inner join t_sec_user u on t.fuserid = u.fid ");
        sb.append(" left join t_sec_user_l ul on u.fid = ul.fid and ul.flocaleid = ? ");
        sb.append(" where 1=1 ");
        List<Object> paramList = new ArrayList<>(8);
        paramList.add(langStr);

        if (null != comRoleIdSet && !comRoleIdSet.isEmpty()) {
            sb.append(" and t.froleid in (").append(inPlaceholders(comRoleIdSet.size())).append(")");
            paramList.addAll(comRoleIdSet);
        }
        if (StringUtils.isNotEmpty(orderBy)) {
            sb.append(" order by ").append(orderBy);
        }
        Map<String, List<String>> map = DB.query(DBRoute.permission, sb.toString(),
                paramList.toArray(), new ResultSetHandler<Map<String, List<String>>>() {
                    @Override
                    public Map<String, List<String>> handle(ResultSet rs) throws Exception {
                        Map<String, List<String>> map = new HashMap<>(8);
                        while (rs.next()) {
                            String roleId = rs.getString("froleid");
                            String ftruename = rs.getString("name_l");
                            if (StringUtils.isEmpty(ftruename)) {
                                ftruename = rs.getString("ftruename");
                            }
                            map.computeIfAbsent(roleId, k -> new ArrayList<>(10)).add(ftruename);
                        }
                        return map;
                    }
                });
        return map;
    }

    /**
     * 获取角色已分配用户组名字Map
     */
    public static Map<String, Set<String>> getComRoleIdAssignedUgNameMap(Set<String> comRoleIdSet) {
        Map<String, List<String>> comRoleIdAssignedUgNameListMap = getComRoleIdAssignedUgNameListMap(comRoleIdSet);
        if (null != comRoleIdAssignedUgNameListMap && !comRoleIdAssignedUgNameListMap.isEmpty()) {
            Map<String, Set<String>> map = new HashMap<>(8);
            for (Map.Entry<String, List<String>> one : comRoleIdAssignedUgNameListMap.entrySet()) {
                map.put(one.getKey(), new HashSet<>(one.getValue()));
            }
            return map;
        }
        return new HashMap<>(0);
    }

    /**
     * 获取角色已分配用户组姓名Map
     */
    public static Map<String, List<String>> getComRoleIdAssignedUgNameListMap(Set<String> comRoleIdSet) {
        String langStr = RequestContext.get().getLang().toString();
        StringBuilder sb = new StringBuilder();
        sb.append("select a.froleid , b.fname , bL.fname bLName ");
        sb.append(" from t_perm_usrgrprole a ");
        sb.append(" inner join t_sec_usergroup b on a.fusrgrpid = b.fid ");
        sb.append(" left join t_sec_usergroup_l bL on bL.fid = b.fid  and bL.flocaleid = ? ");
        sb.append(" where 1=1 ");
        List<Object> paramList = new ArrayList<>(8);
        paramList.add(langStr);
        if (null != comRoleIdSet && !comRoleIdSet.isEmpty()) {
            sb.append(" and a.froleid in (").append(inPlaceholders(comRoleIdSet.size())).append(")");
            paramList.addAll(comRoleIdSet);
        }
        Map<String, List<String>> map = DB.query(DBRoute.permission, sb.toString(),
                paramList.toArray(), new ResultSetHandler<Map<String, List<String>>>() {
                    @Override
                    public Map<String, List<String>> handle(ResultSet rs) throws Exception {
                        Map<String, List<String>> map = new HashMap<>(8);
                        while (rs.next()) {
                            String roleId = rs.getString("froleid");
                            String bLName = rs.getString("bLName");
                            if (StringUtils.isEmpty(bLName)) {
                                bLName = rs.getString("fname");
                            }
                            map.computeIfAbsent(roleId, k -> new ArrayList<>(10)).add(bLName);
                        }
                        return map;
                    }
                });
        return map;
    }

    /**
     * 权限角色启用/禁用<br>
     * <b>这是一个快捷方法, 内部的业务细节自行控制</b>
     */
    public static void enableChange(ComRoleEnableChangeReq req) {
        Set<String> roleIdSet = req.getRoleIdSet();
        if (null == roleIdSet || roleIdSet.isEmpty()) {
            return;
        }
        boolean enable = req.isEnable();
        StringBuilder sb = new StringBuilder();
        sb.append("update t_perm_role set fenable = ?, fmodifytime = ?, fmodifierid = ? where fid in (")
                .append(inPlaceholders(roleIdSet.size())).append(") ");
        List<Object> paramList = new ArrayList<>(roleIdSet.size() + 3);
        paramList.add(enable ? "1" : "0");
        paramList.add(new Date());
        paramList.add(RequestContext.get().getCurrUserId());
        paramList.addAll(roleIdSet);
        DB.execute(DBRoute.basedata, sb.toString(), paramList.toArray());
    }

    /**
     * 获取权限角色列表(带更多选项)
     */
    public static List<ComRole> getList(GetComRoleListReq req) {

        // 基本信息
        Map<String, ComRole> comRoleBaseMap = getComRoleBaseMap(req.getComRoleIdSet(), req);

        Set<String> roleIdSet = comRoleBaseMap.keySet();
        if (null == roleIdSet || roleIdSet.isEmpty()) {
            return Collections.emptyList();
        }

        Set<String> queryRangeSet = req.getQueryRangeSet();

        boolean containsBase = queryRangeSet.contains(ComRoleContentEnum.BASE.getType());
        boolean containsFunc = queryRangeSet.contains(ComRoleContentEnum.FUNC.getType());
        boolean containsField = queryRangeSet.contains(ComRoleContentEnum.FIELD.getType());
        boolean containsNewDr = queryRangeSet.contains(ComRoleContentEnum.NEWDR.getType());
        boolean containsNewAdminGroup = queryRangeSet.contains(ComRoleContentEnum.ADMINGROUP.getType());

        // 功能权限
        Map<String, Set<kd.bos.permission.model.perm.PermItem>> funcPermSetMap = containsFunc
                ? getFuncPermSetMap(roleIdSet, null)
                : (Map) Collections.emptyMap();

        // 字段权限
        Map<String, Set<FieldPerm>> fieldPermSetMap = containsField
                ? getFieldPermSetMap(roleIdSet, null)
                : (Map) Collections.emptyMap();

        // 新数据权限方案
        Map<String, Set<NewDrPerm>> newDrPermSetMap = containsNewDr
                ? getNewDrPermSetMap(roleIdSet, null)
                : (Map) Collections.emptyMap();

        // 新数据权限策略
        Map<String, Set<NewDrPrPerm>> newDrPrPermSetMap = containsNewDr
                ? getNewDrPrPermSetMap(roleIdSet, null)
                : (Map) Collections.emptyMap();

        // 角色管理组
        Map<String, Set<ComRoleAdminGrp>> comRoleAdminGrpSetMap = containsNewAdminGroup
                ? getComRoleAdminGrpSetMap(roleIdSet, null)
                : (Map) Collections.emptyMap();

        List<ComRole> list = new ArrayList<>(comRoleBaseMap.size());
        ComRole one = null;
        for (Map.Entry<String, ComRole> comRoleBase : comRoleBaseMap.entrySet()) {
            String roleId = comRoleBase.getKey();
            ComRole value = comRoleBase.getValue();
            one = new ComRole();

            // 基础信息
            if (containsBase) {
                one = value;
            } else {
                one.setId(roleId);
            }

            // 功能权限
            one.setFuncPermSet(containsFunc ? funcPermSetMap.get(roleId) : null);

            // 字段权限
            one.setFieldPermSet(containsField ? fieldPermSetMap.get(roleId) : null);

            // 新数据权限
            one.setNewDrPermSet(containsNewDr ? newDrPermSetMap.get(roleId) : null);
            one.setNewDrPrPermSet(containsNewDr ? newDrPrPermSetMap.get(roleId) : null);
            // 角色管理组
            one.setComRoleAdminGrpSet(containsNewAdminGroup ? comRoleAdminGrpSetMap.get(roleId) : null);

            list.add(one);
        }
        return list;
    }
    /**
     * 根据角色编号列表获取角色编号id对应map
     *
     * @return <number, id>
     */
    public static Map<String, String> getRoleNumIdMap(Set<String> roleNumSet) {
        if (null == roleNumSet || roleNumSet.isEmpty()) {
            return Collections.emptyMap();
        }
        StringBuilder sb = new StringBuilder();
        sb.append("select fid, fnumber from t_perm_role ");
        sb.append(" where fnumber in (").append(inPlaceholders(roleNumSet.size())).append(") ");
        Map<String, String> map = DB
                .query(DBRoute.basedata, sb.toString(), roleNumSet.toArray(), new ResultSetHandler<Map<String, String>>() {
                    @Override
                    public Map<String, String> handle(ResultSet rs) throws Exception {
                        Map<String, String> map = new HashMap<>(8);
                        while (rs.next()) {
                            map.put(rs.getString("fnumber"), rs.getString("fid"));
                        }
                        return map;
                    }
                });
        return map;
    }
    /**
     * 获取权限角色权限维值类型<br>
     * 通过动态实体维值类型配置 + 固定维权限维值类型
     *
     * @param includeAssignedDim 是否包含固定维权限维值类型
     * @param includeFormDim     是否包含动态实体维值类型
     * @return <roleId,Set<dimTypeId>>
     */
    public static Map<String, Set<String>> getRoleDimTypeSetMap(Set<String> roleIdSet, boolean includeAssignedDim, boolean includeFormDim) {

        if (null == roleIdSet || roleIdSet.isEmpty()) {
            return new HashMap<>(1);
        }
        Map<String, Set<String>> resultMap = new HashMap<>(roleIdSet.size());

        // 动态实体维值类型
        if (includeFormDim) {

            Map<String, Map<String, Set<Entity>>> roleDimTypeEntityMap = getRoleDimTypeEntityMap(roleIdSet, null);
            for (Map.Entry<String, Map<String, Set<Entity>>> roleDimTypeEntity : roleDimTypeEntityMap.entrySet()) {
                Map<String, Set<Entity>> value = roleDimTypeEntity.getValue();

                for (Map.Entry<String, Set<Entity>> dimTypeEntityMap : value.entrySet()) {
                    resultMap.computeIfAbsent(roleDimTypeEntity.getKey(), k -> new HashSet<>(8)).add(dimTypeEntityMap.getKey());
                }
            }
        }

        // 固定维数据权限
        if (includeAssignedDim) {
            Map<String, Set<String>> roleDimTypeSetMapByAssinedDim = getRoleDimTypeSetMapByAssinedDim(roleIdSet);
            for (Map.Entry<String, Set<String>> roleDimTypeEntity : roleDimTypeSetMapByAssinedDim.entrySet()) {
                resultMap.computeIfAbsent(roleDimTypeEntity.getKey(), k -> new HashSet<>(8)).addAll(roleDimTypeEntity.getValue());
            }
        }
        return resultMap;
    }
    private static Map<String, Set<String>> getRoleDimTypeSetMapByAssinedDim(Set<String> roleIdSet) {
        return getRoleDimTypeSetMapByAssined(roleIdSet, null);
    }

    private static String inPlaceholders(int size) {
        return String.join(",", Collections.nCopies(size, "?"));
    }

}
