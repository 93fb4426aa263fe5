/*
 * Reads user data for the permission cache: basic profile fields, positions, enable state, user
 * types, role ids, field-permission schemes and F7 selection lists, mostly by id sets from
 * bos_user or by direct SQL on the base and permission routes. Several bulk lookups split the ids
 * into batches, run each batch on a shared two-thread pool, wait on a CountDownLatch and merge the
 * futures, returning an empty collection if any batch fails. Role-id lookups and the set of users
 * under authorization editing are kept as JSON strings in CacheMrg. Password reset runs the
 * password change, cache clearing and forced logout in that order.
 */
package kd.bos.permission.cache.helper;

import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.utils.user.UserUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowFormHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.service.SessionComService;
import kd.bos.login.service.impl.SessionComServiceImpl;
import kd.bos.login.utils.DateUtils;
import kd.bos.login.utils.LocalCacheUtils;
import kd.bos.login.utils.StrategeUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.helper.callable.GetUserByIds;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.util.DateUtil;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.UserParam;
import kd.bos.permission.model.perm.UserFieldPermScheme;
import kd.bos.permission.model.perm.user.PermUser;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * <p>
 * 用户维度缓存工具类
 * </p>
 *
 */
@SdkInternal
public class UserHelper {
    
    private static Log logger = LogFactory.getLog(UserHelper.class);
    
    /**
     * Shared by every batched lookup below; with two fixed threads at most two batches run at once
     * and the rest queue, so a call with many batches waits on earlier ones.
     */
    private static ThreadPool pool = ThreadPools.newFixedThreadPool("Perm_UserHelper_Pool", 2);

    /**
     * 根据用户id，获取用户的信息
     *
     * @param userIdSet 用户id集合
     * @param langStr   语种
     * @return List<User>
     */
    public static List<User> getUserListBySet(Set<Long> userIdSet, String langStr) {
        // An empty set returns a new empty list without touching the pool.
        if (CollectionUtils.isEmpty(userIdSet)) {
            return new ArrayList<>(1);
        }

        List<User> list = null;
        try {
            int size = userIdSet.size();
            // The batch count m comes from the SQL IN-size constant and the number of ids; it
            // sizes both the latch and the future list, and the await below returns only after m
            // count-downs.
            int m = SqlUtil.getBatchCount(PermHelperConst.SQL_IN_QUERY_NUM, size);

            CountDownLatch countwnLatch = new CountDownLatch(m);
            List<Future<List<User>>> futureList = new ArrayList<>(m);

            List<Long> userIdList = new ArrayList<>(userIdSet);
            // 将大的无序的List，均匀分拆成多个List
            List<List<Long>> listAvg = ListUtil.averageAssign(userIdList, m);
            for (int i = 0; i < listAvg.size(); i++) {
                List<Long> userIds = listAvg.get(i);
                // Each batch is copied into a new HashSet and handed, together with the shared
                // latch and the language, to a GetUserByIds task on the pool.
                Future<List<User>> oneList = pool.submit(new GetUserByIds(new HashSet<>(userIds), countwnLatch, langStr));
                futureList.add(oneList);
            }
            // Blocks until the latch reaches zero; only then are the futures read, in submission
            // order, so the result lists the batches in the order they were split.
            countwnLatch.await();
            list = new ArrayList<>(size);
            for (Future<List<User>> listFuture : futureList) {
                list.addAll(listFuture.get());
            }
            return list;
        } catch (Exception e) {
            logger.warn("UserHelper.getUserListBySet error", e);
            return new ArrayList<>(1);
        }
    }

    /**
     * 获取指定用户信息
     *
     * @param userIdSet 用户id集合
     * @param langStr   语言标识
     * @return List<User>
     */
    public static List<User> getUserInfoByIds(Set<Long> userIdSet, String langStr) {
        // Delegates with truenameLVBoolean false, so the returned users carry no localized-name
        // object.
        return getUserInfoByIds(userIdSet, false);
    }
    /**
     * Loads the listed bos_user fields for all ids at once and maps each loaded row to a User, in
     * the order the load returns them.
     */
    public static List<User> getUserInfoByIds(Set<Long> userIdSet, boolean truenameLVBoolean) {
        if (CollectionUtils.isEmpty(userIdSet)) {
            return new ArrayList<>(0);
        }
        // One load from bos_user for all ids with a single IN filter; unlike getUserListBySet, no
        // batching or pool is used here.
        DynamicObject[] load = BusinessDataServiceHelper.load("bos_user", "id, name, number, phone, email, username,"
                + " gender, picturefield, islocked, isforbidden, userdisablerid, userdisabletime", new QFilter[]{new QFilter("id", "in", userIdSet)}, "");

        // A null or zero-length load result returns an empty list.
        if (null == load || Objects.equals(Integer.valueOf(0), Integer.valueOf(load.length))) {
            return new ArrayList<>(0);
        }

        List<User> list = new ArrayList<>(userIdSet.size());
        User user = null;
        for (DynamicObject row : load) {
            Long fid = row.getLong("id");
            String truename = row.getString("name");
            String fnumber = row.getString("number");
            String fphone = row.getString("phone");
            String femail = row.getString("email");
            String fusername = row.getString("username");
            String fgender = row.getString("gender");
            String favatar = row.getString("picturefield");
            Boolean fislocked = row.getBoolean("islocked");
            Boolean fisforbidden = row.getBoolean("isforbidden");
            // The _id suffix reads the stored id of the disabler reference rather than the
            // referenced object itself.
            Long fuserdisablerid = row.getLong("userdisablerid_id");
            Object fuserdisabletime = row.get("userdisabletime");

            user = new User(fid, truename, fnumber, fphone, femail, fusername);
            // Only when asked is the raw name value, cast to OrmLocaleValue, attached, so callers
            // that need every language variant of the name can get it from the same load.
            if (truenameLVBoolean) {
                OrmLocaleValue truenameLV = (OrmLocaleValue)row.get("name");
                user.setFtruenameLv(truenameLV);
            }
            user.setFgender(fgender);
            user.setFavatar(favatar);
            // Boolean flags become strings: true gives "1", while false or null gives "0".
            user.setFislocked(null != fislocked && fislocked ? "1" : "0");
            user.setFisforbidden(null != fisforbidden && fisforbidden ? "1" : "0");
            user.setFuserdisablerid(fuserdisablerid);

            Timestamp timestamp = null;
            // The disable time is kept only if the stored value is a Timestamp; any other type, or
            // null, leaves it null.
            if (fuserdisabletime instanceof Timestamp) {
                timestamp = (Timestamp)fuserdisabletime;
            }
            user.setFuserdisabletime(timestamp);

            list.add(user);
        }
        return list;
    }

    /**
     * 根据被禁用人员id获取其姓名（禁用人）
     * @param users
     * @return Map<Long, String> 键为被禁用人员ID，值为禁用人员姓名
     */
    public static Map<Long, String> getForbiddeName(Collection<User> users) {

        // 禁用人员id集合
        Set<Long> ids = new HashSet<>();
        // 禁用人id-禁用人姓名map映射
        Map<Long, String> hashMap = new HashMap<>(users.size());
        // An empty collection returns the empty map at once, without a query.
        if (CollectionUtils.isEmpty(users)) {
            return hashMap;
        }
        // 从被禁用人的userdisablerid
        for (User user : users) {
            // Users with no disabler id add nothing, so the IN filter can hold fewer ids than
            // there are users, and repeated disablers collapse into one id.
            if (user.getFuserdisablerid() != null) {
                ids.add(user.getFuserdisablerid());
            }
        }
        // 获取被禁用人员的禁用人的信息
        DynamicObject[] userArr = BusinessDataServiceHelper
                .load("bos_user", "id,name", new QFilter[] {new QFilter("id", "in", ids)});
        // Keys are the primary keys of the loaded rows, which are the disabler ids collected
        // above, not the ids of the disabled users; a caller finds a name with
        // user.getFuserdisablerid().
        for (DynamicObject user : userArr) {
            String name = user.getString("name");
            // A blank name is stored as an empty string, so every loaded id maps to a non-null
            // value.
            if (StringUtils.isBlank(name)) {
                name = "";
            }
            hashMap.put((Long)user.getPkValue(), name);
        }
        return hashMap;
    }

    /**
     * 获取用户的基础信息
     *
     * @param userIdSet 用户id集合
     * @param langStr   语言标识
     * @return Map<Long, User>
     */
    public static Map<Long, User> getUserInfoMapByIds(Set<Long> userIdSet, String langStr) {
        // Same as the three-argument form, without the localized-name object.
        return getUserInfoMapByIds(userIdSet, langStr, false);
    }
        /**
     * 获取用户的基础信息
     *
     * @param userIdSet 用户id集合
     * @param langStr   语言标识
     * @return Map<Long, User>
     */
    public static Map<Long, User> getUserInfoMapByIds(Set<Long> userIdSet, String langStr, boolean truenameLVBoolean) {
        if (CollectionUtils.isEmpty(userIdSet)) {
            return new HashMap<>(0);
        }

        // Builds the user list through getUserInfoByIds and then indexes it by id.
        List<User> userInfoByIds = getUserInfoByIds(userIdSet, truenameLVBoolean);
        if (CollectionUtils.isEmpty(userInfoByIds)) {
            return new HashMap<>(0);
        }

        // If two users share an id the merge function keeps the later one: for ids 1, 2, 1 the map
        // holds the second object read for key 1.
        Map<Long, User> resultMap = userInfoByIds.stream().collect(
                Collectors.toMap(User::getFid, Function.identity(), (key1, key2) -> key2)
        );
        return resultMap;
    }
    /**
     * 获取用户的部门、职位信息
     *
     * @param userIdSet 用户id集合
     * @param langStr   语言标识
     * @return Map<Long, User>
     */
    public static Map<Long, User> getUserPositionInfoMapByIds(Set<Long> userIdSet, String langStr) {
        if (CollectionUtils.isEmpty(userIdSet)) {
            return new HashMap<>(1);
        }

        List<String> userIdList = userIdSet.stream().map(String::valueOf).collect(Collectors.toList());
        // Ids are joined into the IN list as bare numbers, so {3, 8} becomes "3,8"; only the
        // language id is a bind parameter.
        String userIdStr = String.join(",", userIdList);

        StringBuilder sb = new StringBuilder();
        sb.append("select a.fid, a.fdptid, a.fposition aposition, b.fposition bposition, a.fentryid positionEntryId, a.fispartjob");
        sb.append(" from t_sec_userposition a ");
        // The left join keeps a position row even when no translation exists for the requested
        // locale, in which case bposition is null.
        sb.append(" left join t_sec_userposition_l b on a.fentryid = b.fentryid and b.flocaleid=?");
        sb.append(" where a.fid in (").append(userIdStr).append(")");
        Object[] params = new Object[]{langStr};

        Map<Long, User> resultMap = DB.query(DBRoute.base, sb.toString(), params, new ResultSetHandler<Map<Long, User>>() {
            @Override
            public Map<Long, User> handle(ResultSet rs) throws Exception {
                Map<Long, User> map = new HashMap<>(userIdList.size());
                User user = null;
                while (rs.next()) {
                    Long fid = rs.getLong("fid");
                    // ResultSet.getLong returns 0 for a SQL NULL, so a row without a department
                    // yields fdptid 0, not null.
                    Long fdptid = rs.getLong("fdptid");
                    String aposition = rs.getString("aposition");
                    String bposition = rs.getString("bposition");

                    // The translated position wins unless it is null, empty or only whitespace;
                    // with bposition "  " and aposition "Manager" the user gets "Manager".
                    user = new User(fid, fdptid, !StringUtils.isEmpty(bposition) && !StringUtils.isEmpty(bposition.trim()) ? bposition : aposition);
                    Long positionEntryId = rs.getLong("positionEntryId");
                    user.setPositionEntryId(positionEntryId);

                    String fispartjob = rs.getString("fispartjob");
                    user.setFispartjob(fispartjob);
                    // A user with several position rows keeps only the last row read, since each
                    // row overwrites the same key.
                    map.put(fid, user);
                }
                return map;
            }
        });
        return resultMap;
    }
    /**
     * 获取主职、或部门id为null的记录
     *
     * @param userIdSet
     * @param langStr
     * @return Map<Long, User>
     */
    public static Map<Long, User> getUPIFullJobMapByIds(Set<Long> userIdSet, String langStr) {
        if (CollectionUtils.isEmpty(userIdSet)) {
            return new HashMap<>(1);
        }

        try {
            int size = userIdSet.size();
            // Batches are sized by CONST_200 rather than by the IN-query constant used in
            // getUserListBySet.
            int m = SqlUtil.getBatchCount(PermHelperConst.CONST_200, size);
            CountDownLatch countDownLatch = new CountDownLatch(m);
            List<Future<Map<Long, User>>> futureList = new LinkedList<>();

            List<Long> idList = new ArrayList<>(userIdSet);
            List<List<Long>> listAvg = ListUtil.averageAssign(idList, m);
            for (int i = 0; i < listAvg.size(); i++) {
                List<Long> idSchemes= listAvg.get(i);
                Future<Map<Long, User>> oneList = pool.submit(new Callable<Map<Long, User>>() {
                    @Override
                    public Map<Long, User> call() throws Exception {
                        try {
                            List<String> userIdList = idSchemes.stream().map(String::valueOf).collect(Collectors.toList());
                            String userIdStr = String.join(",", userIdList);

                            StringBuilder sb = new StringBuilder();
                            sb.append("select a.fid, a.fdptid, a.fposition aposition, b.fposition bposition, a.fentryid positionEntryId, a.fispartjob");
                            sb.append(" from t_sec_userposition a ");
                            sb.append(" left join t_sec_userposition_l b on a.fentryid = b.fentryid and b.flocaleid=?");
                            sb.append(" where a.fid in (").append(userIdStr).append(")");
                            // Keeps only main-job rows (fispartjob '0') or rows with no
                            // department, so part-time positions that have a department are left
                            // out.
                            sb.append(" and (a.fispartjob = '0' or a.fdptid is null)");
                            Object[] params = new Object[]{langStr};

                            Map<Long, User> map = DB.query(DBRoute.base, sb.toString(), params, new ResultSetHandler<Map<Long, User>>() {
                                @Override
                                public Map<Long, User> handle(ResultSet rs) throws Exception {
                                    Map<Long, User> map = new HashMap<>(userIdList.size());
                                    User user = null;
                                    while (rs.next()) {
                                        Long fid = rs.getLong("fid");
                                        Long fdptid = rs.getLong("fdptid");
                                        String aposition = rs.getString("aposition");
                                        String bposition = rs.getString("bposition");
                                        user = new User(fid, fdptid, !StringUtils.isEmpty(bposition) && !StringUtils.isEmpty(bposition.trim()) ? bposition : aposition);
                                        Long positionEntryId = rs.getLong("positionEntryId");
                                        user.setPositionEntryId(positionEntryId);

                                        String fispartjob = rs.getString("fispartjob");
                                        user.setFispartjob(fispartjob);
                                        // Within a batch, a user with both a main-job row and a
                                        // null-department row keeps whichever is read last; a null
                                        // department reads as 0 through getLong.
                                        map.put(fid, user);
                                    }
                                    return map;
                                }
                            });
                            return map;
                        } catch (Exception e) {
                            logger.warn("UserHelper.getUPIFullJobMapByIds.call error.", e);
                            // The cause is logged here and replaced by a KDBizException;
                            // Future.get in the caller wraps it, and the outer catch turns it into
                            // an empty map.
                            throw new KDBizException(new ErrorCode("0", "UserHelper.getUPIFullJobMapByIds.call error."));
                        } finally {
                            // Counting down in finally means a failing batch still releases the
                            // latch, so the await below is not left waiting on a batch that threw.
                            if (null != countDownLatch) {
                                countDownLatch.countDown();
                            }
                        }
                    }
                });
                futureList.add(oneList);
            }
            countDownLatch.await();

            Map<Long, User> map = new HashMap<>(size);
            for (Future<Map<Long, User>> listFuture : futureList) {
                Map<Long, User> part = listFuture.get();
                // Partial maps are merged in submission order; if any batch failed, get throws and
                // the whole call returns an empty map.
                map.putAll(part);
            }
            return map;
        } catch (Exception e) {
            logger.warn("UserHelper.getUPIFullJobMapByIds error", e);
            return new HashMap<>(1);
        }
    }
    /**
     * 获取用户信息
     *
     * @param userIdSet 用户id集合
     * @return Map<Object, DynamicObject>
     */
    public static Map<Object, DynamicObject> getUserDynMap(Set<Long> userIdSet) {
        // The size check sits inside the try, so a null set ends in the logged empty-map return
        // rather than an exception to the caller.
        try {
            int size = userIdSet.size();
            if (0 == size) {
                return new HashMap<>(1);
            }
            int m = SqlUtil.getBatchCount(PermHelperConst.CONST_200, size);
            CountDownLatch countDownLatch = new CountDownLatch(m);
            List<Future<Map<Object, DynamicObject>>> futureList = new LinkedList<>();

            List<Long> idList = new ArrayList<>(userIdSet);
            List<List<Long>> listAvg = ListUtil.averageAssign(idList, m);
            for (int i = 0; i < listAvg.size(); i++) {
                List<Long> idSchemes= listAvg.get(i);
                Future<Map<Object, DynamicObject>> oneList = pool.submit(new Callable<Map<Object, DynamicObject>>() {
                    @Override
                    public Map<Object, DynamicObject> call() throws Exception {
                        try {
                            QFilter uFilter = new QFilter("id", "in", idSchemes);
                            // Loads through the business-data cache, keyed by primary key, with
                            // only the listed fields, including the name reached through
                            // usertypes.
                            Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bos_user",
                                    "email, "
                                            + " enable, masterid, name, number, phone, usertypes.name",
                                    new QFilter[] {uFilter});
                            return map;
                        } catch (Exception e) {
                            logger.warn("UserHelper.getUserDynMap.call error.", e);
                            throw new KDBizException(new ErrorCode("0", "UserHelper.getUserDynMap.call error."));
                        } finally {
                            if (null != countDownLatch) {
                                countDownLatch.countDown();
                            }
                        }
                    }
                });
                futureList.add(oneList);
            }
            countDownLatch.await();

            Map<Object, DynamicObject> map = new HashMap<>(size);
            for (Future<Map<Object, DynamicObject>> listFuture : futureList) {
                Map<Object, DynamicObject> part = listFuture.get();
                map.putAll(part);
            }
            return map;
        } catch (Exception e) {
            logger.warn("UserHelper.getUserDynMap error", e);
            return new HashMap<>(1);
        }
    }

    /**
     * 获取用户类型字符串(分号分隔)
     *
     * @param user
     * @return String
     */
    public static String getUserTypesStr(DynamicObject user) {
        DynamicObjectCollection usertypesDoc = user.getDynamicObjectCollection("usertypes");
        // Each usertypes entry points at base data through fbasedataid, whose name is read in the
        // current locale and joined with a full-width semicolon, so two types give "A；B" and no
        // types give an empty string.
        if (!CollectionUtils.isEmpty(usertypesDoc)) {
            // 系统管理员；超级管理员
            return usertypesDoc.stream().map(x -> {
                LocaleString localeString = x.getDynamicObject("fbasedataid").getLocaleString("name");
                return localeString.getLocaleValue();
            }).collect(Collectors.joining("；"));
        }
        return "";
    }

    /***
     * 获取用户类型集合Map
     *
     * @param userIdSet
     * @return Map<Long, Set<String>>
     */
    public static Map<Long, Set<String>> getUserTypeMap(Set<Long> userIdSet) {
        // Null or empty ids return an empty map before any load.
        if (null == userIdSet || userIdSet.isEmpty()) {
            return new HashMap<>(0);
        }

        Map<Object, DynamicObject> doc = (Map<Object, DynamicObject>)BusinessDataServiceHelper
                .loadFromCache("bos_user", "usertypes",
                        new QFilter[] {new QFilter("id", "in", userIdSet)});
        if (null == doc || doc.isEmpty()) {
            return new HashMap<>(0);
        }
        Map<Long, Set<String>> map = new HashMap<>(doc.size());

        for (Map.Entry<Object, DynamicObject> dd : doc.entrySet()) {
            Object userIdObj = dd.getKey();
            DynamicObject value = dd.getValue();
            // Entries with a null key or value are skipped, so such users are absent from the
            // result rather than mapped to an empty set.
            if (null == userIdObj || null == value) {
                continue;
            }
            Long userId = (Long)userIdObj;

            DynamicObjectCollection usertypesDoc = value.getDynamicObjectCollection("usertypes");
            if (CollectionUtils.isEmpty(usertypesDoc)) {
                // A user with no types maps to an empty set, which tells it apart from a user that
                // was not loaded at all.
                map.put(userId, new HashSet<>(0));
                continue;
            }

            // The set holds user-type ids as strings read from fbasedataid_id, not names; repeated
            // ids collapse.
            Set<String> fbasedataidId = usertypesDoc.stream().map(x -> x.getString("fbasedataid_id"))
                    .collect(Collectors.toSet());
            map.put(userId, fbasedataidId);
        }
        return map;
    }

    /**
     * 指定组织维度或某个组织维度下，用户拥有的角色的id
     *
     * @param userId
     * @param dimType    维度
     * @param dimIdList  维度id列表
     * @param includeSub 包含下级
     * @param orgView    所属业务视图
     * @return Set<String>
     */
    public static Set<String> getCommRoleIds(Long userId, String dimType, List<Long> dimIdList, String includeSub,
        String orgView) {

        // region 过滤数据
        Map<String, Object> commParam = new HashMap<>(8);
        // Builds the request map for PermRoleHelper.getCommRoleInfoMap; this lookup always asks
        // for getRoleIdSet, enabled entries ('1') and the user-group staff and role flags.
        commParam.put("queryType", "getRoleIdSet");
        commParam.put("userId", userId);

        // 判断维度是否合法
        boolean addDimTypeFilter = IsoDimHelper.addDimTypeFilter(dimType);
        // A dimension type that IsoDimHelper rejects is sent as an empty list rather than null,
        // and a null or empty dimIdList also becomes an empty list, so neither key ever holds
        // null.
        commParam.put("dimTypeList", addDimTypeFilter ? Collections.singletonList(dimType) : new ArrayList<>(1));
        commParam.put("dimIdList", null != dimIdList && !dimIdList.isEmpty() ? dimIdList : new ArrayList<>(1));
        commParam.put("includeSub", includeSub);
        commParam.put("orgView", orgView);
        commParam.put("enable", "1");
        commParam.put("selectTSecUserGroupStaff", "1");
        // The org-structure flag is added only when the dimension type is non-empty, IsoDimHelper
        // reports it as a multi-org dimension and an orgView is given; otherwise the key is
        // absent.
        if (StringUtils.isNotEmpty(dimType) && IsoDimHelper.checkOrgDimMulti(dimType)
                && StringUtils.isNotEmpty(orgView)) {
            commParam.put("selectTOrgStructure", "1");
        }
        commParam.put("selectTPermRole", "1");
        // endregion

        Map<String, Object> curOrgDimCommMap = PermRoleHelper.getCommRoleInfoMap(commParam);
        if (CollectionUtils.isEmpty(curOrgDimCommMap)) {
            return new HashSet<>(1);
        }

        // The role ids come back under the roleIdSet key; a missing or empty set is replaced with
        // a new empty set, so this method never returns null.
        Set<String> roleIdSet = (Set<String>)curOrgDimCommMap.get("roleIdSet");
        if (CollectionUtils.isEmpty(roleIdSet)) {
            return new HashSet<>(1);
        }
        return roleIdSet;
    }
    /**
     * 只包含通用角色-用户、通用角色-用户组-用户的关系中关联的已启用通用角色，不包含业务角色
     *
     * @param userId
     * @return Set<String>
     */
    public static Set<String> getJustCommRoleIdSetByUserId(Long userId) {
        // Starts as an empty set so the catch block has something to return if a failure comes
        // before any other assignment.
        Set<String> resultSet = new HashSet<>(8);
        try {
            String cacheType = CacheMrg.getType4UserOwnJustCommRoleIds();
            String cacheKey = String.valueOf(userId);
            // The cache is keyed by the user id as a string; any non-empty cached JSON is returned
            // as is, without a query.
            String cachedStr = CacheMrg.getCache(cacheType, cacheKey);
            if (StringUtils.isNotEmpty(cachedStr)) {
                resultSet = SerializationUtils.fromJsonString(cachedStr, Set.class);
                return resultSet;
            }

            // Unlike getCommRoleIds, no dimension, org view or user-group flags are sent, leaving
            // only user id, enable and the role flag.
            Map<String, Object> commParam = new HashMap<>(8);
            commParam.put("queryType", "getRoleIdSet");
            commParam.put("userId", userId);
            commParam.put("enable", "1");
            commParam.put("selectTPermRole", "1");
            Map<String, Object> curOrgDimCommMap = PermRoleHelper.getCommRoleInfoMap(commParam);
            if (CollectionUtils.isEmpty(curOrgDimCommMap)) {
                // An empty answer is returned without being cached, so the next call for this user
                // queries again.
                return new HashSet<>(1);
            }

            resultSet = (Set<String>)curOrgDimCommMap.get("roleIdSet");
            // The result is written to the cache before returning, so later calls for this user
            // take the cached branch above.
            CacheMrg.putCache(cacheType, cacheKey, SerializationUtils.toJsonString(resultSet));
            return resultSet;
        } catch (Exception e) {
            logger.warn("UserHelper.getJustCommRoleIdSetByUserId,只包含通用角色-用户、通用角色-用户组-用户的关系中关联的已启用的通用角色，不包含业务角色， 接口异常", e);
            return resultSet;
        }
    }
    
    /**
     * 获取某用户，拥有的已经授权，但尚未生效的通用角色的最小开始时间
     *
     * @param userId
     * @param dimType
     * @param dimIdList
     * @param includeSub
     * @return Date 说明userId对应用户在所有未生效的通用角色中，最小的开始生效时间是啥时间
     */
    public static Date getCommRoleMinStartTimeByUserId(Long userId, String dimType, List<Long> dimIdList,
        String includeSub) {
        // Parameters are collected in the same order the placeholders are appended: user id first,
        // then dimType and includeSub when present.
        List<Object> paramList = new ArrayList<>(6);
        StringBuilder sb = new StringBuilder();
        sb.append("select min(ur.fstarttime) min_starttime");
        sb.append(" from t_perm_role r inner join t_perm_userrole ur on r.fid=ur.froleid");
        sb.append(" where ur.fuserid=?");
        paramList.add(userId);

        if (!CollectionUtils.isEmpty(dimIdList)) {
            List<String> dimIds = dimIdList.stream().map(String::valueOf).collect(Collectors.toList());
            // Org ids are inlined as quoted strings rather than bind parameters: [1, 2] becomes in
            // ('1','2').
            String dimIdsStr = String.join("','", dimIds);
            sb.append(" and ur.forgid in ('").append(dimIdsStr).append("')");
        }
        if (StringUtils.isNotEmpty(dimType)) {
            sb.append(" and ur.fdimtype = ?");
            paramList.add(dimType);
        }
        if (StringUtils.isNotEmpty(includeSub)) {
            sb.append(" and ur.fisincludesuborg = ? ");
            paramList.add(includeSub);
        }
        // Only enabled roles whose assignment starts after the database's current time count, so
        // assignments already in force never set the minimum.
        sb.append(" and r.fenable = '1' and  now() < ur.fstarttime ");

        // 从权限库查询用户角色关系
        return DB.query(DBRoute.permission, sb.toString(), paramList.toArray(new Object[paramList.size()]),
                new ResultSetHandler<Date>() {
                    @Override
                    public Date handle(ResultSet rs) throws Exception {
                        Date minStartTime = null;
                        if (rs.next()) {
                            // MIN yields one row whose value is null when nothing matches, which
                            // gives a null Date; otherwise the first 19 characters, the length of
                            // the yyyy-MM-dd HH:mm:ss pattern, are parsed, dropping any fractional
                            // seconds.
                            String min_starttime = rs.getString("min_starttime");
                            minStartTime = StringUtils.isEmpty(min_starttime) ? null
                                    : DateUtil.toDate(min_starttime.substring(0, 19), "yyyy-MM-dd HH:mm:ss");
                        }
                        return minStartTime;
                    }
                });
    }

    /**
     * 获取该用户拥有的最小的一个通用角色的结束时间
     *
     * @param userId
     * @param dimType
     * @param dimIdList
     * @param includeSub
     * @return Date
     */
    public static Date getCommRoleMinEndTimeByUserId(Long userId, String dimType, List<Long> dimIdList,
            String includeSub) {
        List<Object> paramList = new ArrayList<>(6);
        StringBuilder sb = new StringBuilder();
        // Takes the earliest end time among enabled role assignments that have not yet ended, with
        // the same optional org, dimension and include-sub filters as the start-time query.
        sb.append("select min(ur.fendtime) min_endtime");
        sb.append(" from t_perm_role r inner join t_perm_userrole ur on r.fid=ur.froleid");
        sb.append(" where ur.fuserid=?");
        paramList.add(userId);

        if (!CollectionUtils.isEmpty(dimIdList)) {
            List<String> dimIds = dimIdList.stream().map(String::valueOf).collect(Collectors.toList());
            String dimIdsStr = String.join("','", dimIds);
            sb.append(" and ur.forgid in ('").append(dimIdsStr).append("')");
        }
        if (StringUtils.isNotEmpty(dimType)) {
            sb.append(" and ur.fdimtype = ?");
            paramList.add(dimType);
        }
        if (StringUtils.isNotEmpty(includeSub)) {
            sb.append(" and ur.fisincludesuborg = ? ");
            paramList.add(includeSub);
        }
        // Start time is not checked here, so an assignment that has not begun yet can still supply
        // the minimum end time.
        sb.append(" and r.fenable = '1' and now() < ur.fendtime ");

        // 从权限库查询用户角色关系
        Object query = DB.query(DBRoute.permission, sb.toString(), paramList.toArray(new Object[paramList.size()]),
                new ResultSetHandler<Date>() {
                    @Override
                    public Date handle(ResultSet rs) throws Exception {
                        Date minEndDate = null;
                        // The loop runs once for the single aggregate row; a null minimum leaves
                        // the result null.
                        while (rs.next()) {
                            String min_endtime = rs.getString("min_endtime");
                            minEndDate = StringUtils.isEmpty(min_endtime) ? null
                                    : DateUtil.toDate(min_endtime.substring(0, 19), "yyyy-MM-dd HH:mm:ss");
                        }
                        return minEndDate;
                    }
                });
        return (Date)query;
    }

    /**
     * 获取用户ID集合
     *
     * @param fenable
     * @param notInSet 不需要被包含的id集合
     * @return Set<Long>
     */
    public static Set<Long> getUserIdSet(String fenable, Set<Long> notInSet) {
        StringBuilder sql = new StringBuilder();
        // The 1=1 lets every optional condition start with " and", whichever of them are present.
        sql.append("select fid from t_sec_user where 1=1");
        List<Object> paramList = new ArrayList<>(8);

        // An empty fenable adds no filter, so users of every enable state are returned.
        if (StringUtils.isNotEmpty(fenable)) {
            sql.append(" and fenable = ?");
            paramList.add(fenable);
        }

        if (null != notInSet && notInSet.size() > 0) {
            List<String> notInList = notInSet.stream().map(String::valueOf).collect(Collectors.toList());
            String notInStr = String.join(",", notInList);
            // Excluded ids are inlined: {5, 7} appends " and fid not in (5,7)".
            sql.append(" and fid not in (").append(notInStr).append(')');
        }

        return DB.query(DBRoute.base, sql.toString(), paramList.toArray(new Object[paramList.size()]), resultSet -> {
            Set<Long> allUsersId = new HashSet<>(128);
            while (resultSet.next()) {
                // Ids are gathered into a set, so the result carries no order.
                allUsersId.add(resultSet.getLong("fid"));
            }
            return allUsersId;
        });
    }

    /**
     * 获取用户数量
     * @param fenable
     * @param notInSet
     * @return Long
     */
    public static Long getUserCount(String fenable, Set<Long> notInSet) {
        StringBuilder sql = new StringBuilder();
        // Uses the same optional filters as getUserIdSet, counting the rows instead of listing
        // them.
        sql.append("select count(*) num from t_sec_user where 1=1");
        List<Object> paramList = new ArrayList<>(8);

        if (StringUtils.isNotEmpty(fenable)) {
            sql.append(" and fenable = ?");
            paramList.add(fenable);
        }

        if (null != notInSet && notInSet.size() > 0) {
            List<String> notInList = notInSet.stream().map(String::valueOf).collect(Collectors.toList());
            String notInStr = String.join(",", notInList);
            sql.append(" and fid not in (").append(notInStr).append(')');
        }

        return DB.query(DBRoute.base, sql.toString(), paramList.toArray(new Object[paramList.size()]), rs -> {

            if (rs.next()) {
                return rs.getLong("num");
            }
            // Returns 0 when no row comes back.
            return 0L;
        });
    }

    /**
     * 重置密码
     *
     * @param userInfoMap
     * @return PermResult
     */
    public static PermResult resetPssw(Map<Long, User> userInfoMap) {
        try {
            // A null or empty map fails at once, with no password change attempted.
            if (null == userInfoMap || userInfoMap.isEmpty()) {
                return PermResult.fail("userInfoMap is empty");
            }

            // 一次性收集所有用户id、重置密码、更新缓存、下线
            // step1 收集要重置的用户的id
            Set<Long> userIdSet = userInfoMap.keySet();
            // Only the id is set on each UserParam; outcomes are read back later from these same
            // objects.
            List<UserParam> updateUsers = userIdSet.stream().map(userId -> {
                UserParam userParam = new UserParam();
                userParam.setId(userId);
                return userParam;
            }).collect(Collectors.toList());

            // step2 重置密码
            UserServiceHelper.changePsw(updateUsers);

            // step3 剔除登录失败次数缓存
            // 对逐个重设密码情况进行处理，收集重设密码成功用户的id，调用接口失败，收集用户ID
            Set<Long> successUserIdSet = new HashSet<>(8);
            Map<Long, String> errorMsgMap = new HashMap<>(8);

            // Each UserParam is checked after changePsw: failures keep their message by id, while
            // successes go on to cache clearing and logout.
            for (UserParam updateUser : updateUsers) {
                // 是否重设密码成功，调用接口
                boolean success = updateUser.isSuccess();
                if (!success) {
                    // 重设密码失败，用户ID，错误信息
                    errorMsgMap.put(updateUser.getId(), updateUser.getMsg());
                    continue;
                }
                successUserIdSet.add(updateUser.getId());
            }

            // Cache clearing and forced logout run only for users whose change succeeded; if none
            // succeeded, the result reports only the failures.
            if (null != successUserIdSet && !successUserIdSet.isEmpty()) {
                // 逐个用户删除缓存
                for (Long successUserId : successUserIdSet) {
                    // 逐个用户删除缓存
                    User user = userInfoMap.get(successUserId);
                    // A success id without an entry in userInfoMap has no username, phone or email
                    // to clear, so it is skipped here, though it is still logged out below.
                    if (null == user) {
                        continue;
                    }
                    // 逐个用户删除缓存
                    removePasswordCache(user.getFusername(), user.getFphone(), user.getFemail(),
                            String.valueOf(successUserId));
                }

                // step4 强制下线
                String date = DateUtils.getDate();// 当前时间
                String userName = RequestContext.get().getUserName();

                // The logout message is filled with the current time and the name of the operator
                // taken from the request context.
                String logOutDesc = String.format(ResManager.loadKDString(
                    "您的账号已于%1$s被管理员%2$s重置密码，被迫下线。如需帮助，请联系您的系统管理员。", "UserHelper_0",
                    "bos-permission-cache", new Object[0]),
                    date, userName);
                removeSessionByUserId(successUserIdSet, logOutDesc);
            }

            // With no failures a success result carries the localized guidance text; one or more
            // failures make the whole result a fail.
            if (null == errorMsgMap || errorMsgMap.isEmpty()) {
                return PermResult.ok(new StringBuilder()
                    .append(ResManager.loadKDString(
                        "用户重置密码成功，恢复为出厂密码。请告知用户通过以下方式重置新密码：登录界面->找回密码。",
                        "UserHelper_1", "bos-permission-cache", new Object[0])));
            }

            StringBuilder sb = new StringBuilder();
            for (Map.Entry<Long, String> errorMsg : errorMsgMap.entrySet()) {
                Long uId = errorMsg.getKey();
                User user = userInfoMap.get(uId);
                if (null == user) {
                    continue;
                }
                // 提示信息：张三 00001：失败原因
                sb.append("\n");
                // Each failing user adds a line of true name, two spaces, number, a full-width
                // colon and the message; failures without a map entry add nothing.
                sb.append(user.getFtruename()).append("  ").append(user.getFnumber()).append("：").append(errorMsg.getValue());
            }

            // 存在重置密码失败的用户
            String failMes = String.format(ResManager.loadKDString("用户重置密码存在失败，详情如下：%1$s",
                "UserHelper_2", "bos-permission-cache", new Object[0]), sb.toString());
            return PermResult.fail(failMes);
        } catch (Exception e) {
            // Any exception, including one thrown by changePsw before outcomes are read, yields a
            // fail that carries the exception message.
            logger.warn("UserHelper.resetPssw error", e);
            return PermResult.fail(e.getMessage());
        }
    }
    
    private static void removePasswordCache(String fusername, String fphone, String femail, String userId) {
        // Wrong-password counts are cleared for the current account and the WEB client only.
        Account currentCenter = AccountUtils.getAccountById(RequestContext.get().getAccountId());
        StrategeUtils.clearPasswordWrongTimes(currentCenter, userId, LoginClientEnum.WEB.toString());

        String loginPassword = "s_login_password";
        // Username, phone and email can each serve as a login name, so the local cache entry built
        // from each of them plus the s_login_password suffix is removed.
        LocalCacheUtils.remove(fusername + loginPassword);
        LocalCacheUtils.remove(fphone + loginPassword);
        LocalCacheUtils.remove(femail + loginPassword);
    }

    /**
     * 强制下线
     * @param userIdSet
     * @param logOutDesc
     * @return PermResult
     */
    public static PermResult removeSessionByUserId(Set<Long> userIdSet, String logOutDesc) {
        try {
            // An empty set fails without contacting the session service.
            if (null == userIdSet || userIdSet.isEmpty()) {
                return PermResult.fail("userIdSet is empty");
            }

            List<String> userIdList = userIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            SessionComService service = new SessionComServiceImpl();
            // Sessions are removed for all listed users in one call carrying the given message; a
            // false answer becomes a fail result.
            boolean ok = service.removeSessionByUserId(userIdList, logOutDesc, false);
            if (ok) {
                return PermResult.ok();
            }
            return PermResult.fail("removeSessionByUserId fail");
        } catch (Exception e) {
            logger.warn("UserHelper.removeSessionByUserId error", e);
            return PermResult.fail(e.getMessage());
        }
    }

    /**
     * 获取用户组Id
     *
     * @param userId
     * @return Set<Long>
     */
    public static Set<Long> getUsrGrpId(Long userId) {
        List<Object> paramList = new ArrayList<>(6);
        StringBuilder sb = new StringBuilder();
        // Reads memberships from the permission route; a user in no group gets an empty set.
        sb.append("select fusergroupid");
        sb.append(" from t_sec_usergroupstaff");
        sb.append(" where fuserid = ? ");
        paramList.add(userId);

        return DB.query(DBRoute.permission, sb.toString(), paramList.toArray(new Object[paramList.size()]),
            new ResultSetHandler<Set<Long>>() {
                @Override
                public Set<Long> handle(ResultSet rs) throws Exception {
                    Set<Long> set = new HashSet<>(8);
                    while (rs.next()) {
                        set.add(rs.getLong("fusergroupid"));
                    }
                    return set;
                }
            });
    }

    // region 字段权限方案关联用户信息
    public static Map<Long, Set<UserFieldPermScheme>> getFpsUserMap(Set<Long> fpdIdSet) {
        // Null or empty input returns an empty map without a query.
        if (null == fpdIdSet || fpdIdSet.isEmpty()) {
            return new HashMap<>(1);
        }

        Map<Long, Set<UserFieldPermScheme>> map = new HashMap<>(8);
        List<Object> paramList = new ArrayList<>(8);
        StringBuilder sb = new StringBuilder();
        sb.append(" select a.fuserid, a.ffieldpermschemeid, b.fnumber fpsNumber, c.fnumber userNum, c.ftruename cName, cL.ftruename cLName  ");
        sb.append("  from t_perm_userfieldscheme a ");
        sb.append(" inner join t_perm_fieldscheme b on b.fid = a.ffieldpermschemeid ");
        sb.append(" inner join t_sec_user c on c.fid = a.fuserid ");
        // The inner join to the language table uses the request's language, so a user with no row
        // for that locale is dropped from the result.
        sb.append(" inner join t_sec_user_l cL on cL.fid = c.fid and cL.flocaleid=? ");

        Set<String> collect = fpdIdSet.stream().map(String::valueOf).collect(Collectors.toSet());
        String fpdIdSetStr = String.join(",", collect);
        // Scheme ids are inlined into the IN list; the locale is the only bind parameter.
        sb.append(" where a.ffieldpermschemeid in (").append(fpdIdSetStr).append(")");
        paramList.add(RequestContext.get().getLang().name());

        // try-with-resources closes the DataSet even when reading a row fails.
        try (DataSet dataSet = DB.queryDataSet("PermRoleHelper.getFpsComRoleIdSetMap", DBRoute.basedata,
            sb.toString(), paramList.toArray(new Object[paramList.size()]))) {
            UserFieldPermScheme one = null;
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                one = new UserFieldPermScheme();
                one.setUserId(row.getLong("fuserid"));
                one.setUserNumber(row.getString("userNum"));
                String cName = row.getString("cName");
                String cLName = row.getString("cLName");
                // The localized name is preferred, falling back to the base name when it is empty.
                one.setUserName(StringUtils.isEmpty(cLName) ? cName : cLName);
                one.setNumber(row.getString("fpsNumber"));
                // Grouped by field-permission scheme id, so each scheme maps to the set of users
                // assigned to it.
                map.computeIfAbsent(row.getLong("ffieldpermschemeid"), k -> new HashSet<>(8)).add(one);
            }
        }
        return map;
    }

    /**
     * 获取用户字段权限分配集合Map
     *
     * @param userIdSet
     * @return Map
     */
    public static Map<Long, Set<UserFieldPermScheme>> getFpsSetMap(Set<Long> userIdSet) {
        if (null == userIdSet || userIdSet.isEmpty()) {
            return new HashMap<>(1);
        }

        // Ids are inlined as a comma list, and the query has no bind parameters.
        String userIdSetStr = userIdSet.stream().map(String::valueOf).collect(Collectors.joining(","));

        StringBuilder sb = new StringBuilder();
        sb.append("select a.fuserid, a.ffieldpermschemeid, a.fappid, a.fentnum, a.fdimtype, a.fdimid, a.fincludesub, b.fsensitive");
        sb.append(" from t_perm_userfieldscheme a");
        // A left join, so an assignment whose scheme row is missing still appears, with a null
        // sensitive flag.
        sb.append(" left join t_perm_fieldscheme b on b.fid = a.ffieldpermschemeid");
        sb.append(" where a.fuserid in (").append(userIdSetStr).append(") ");

        return DB.query(DBRoute.base, sb.toString(), new ResultSetHandler<Map<Long, Set<UserFieldPermScheme>>>() {
            @Override
            public Map<Long, Set<UserFieldPermScheme>> handle(ResultSet rs) throws Exception {
                Map<Long, Set<UserFieldPermScheme>> map = new HashMap<>(8);
                UserFieldPermScheme one = null;
                while (rs.next()) {
                    Long fuserid = rs.getLong("fuserid");
                    one = new UserFieldPermScheme();
                    one.setUserId(fuserid);
                    one.setId(rs.getLong("ffieldpermschemeid"));
                    one.setAppId(rs.getString("fappid"));
                    one.setEntityNumber(rs.getString("fentnum"));
                    one.setDimType(rs.getString("fdimtype"));
                    one.setDimId(rs.getLong("fdimid"));
                    one.setIncludeSub(rs.getString("fincludesub"));
                    one.setSensitive(rs.getString("fsensitive"));
                    // Grouped by user id: each user maps to every one of its assignment rows, each
                    // carrying the app, entity, dimension and include-sub settings.
                    map.computeIfAbsent(fuserid, k -> new HashSet<>()).add(one);
                }
                return map;
            }
        });
    }

    // endregion

    /**
     * 当前正在授权的用户列表
     * @return
     */
    public static Set<String> getEditingPermUserId() {
        // 查询正在授权的用户
        String type = CacheMrg.getType4EditingPermUserId();
        // All users under authorization editing live in one JSON set under the single key "ids"; a
        // missing or empty entry gives a new empty set.
        String key = "ids";
        String str = CacheMrg.getCache(type, key);
        if (StringUtils.isNotEmpty(str)) {
            return SerializationUtils.fromJsonString(str, Set.class);
        }
        return new HashSet<>(1);
    }

    /**
     * 添加正在授权的用户缓存
     * 
     * @param userIds
     */
    public static void addEditingPermUserId(List<String> userIds) {
        // A null list is treated as empty, which rewrites the current set unchanged.
        if (null == userIds) {
            userIds = new ArrayList<>(1);
        }
        // Reads the current set, adds the new ids and writes the whole set back under the same
        // key.
        Set<String> collect = getEditingPermUserId();
        collect.addAll(new HashSet<>(userIds));
        String type = CacheMrg.getType4EditingPermUserId();
        String key = "ids";
        CacheMrg.putCache(type, key, SerializationUtils.toJsonString(collect));
    }

    /**
     * 清除正在授权的用户缓存的信息
     * 
     * @param delUserIds
     */
    public static void delEditingPermUserId(List<String> delUserIds) {

        if (null == delUserIds) {
            delUserIds = new ArrayList<>(1);
        }
        Set<String> ori = getEditingPermUserId();
        // Sets.difference gives the ids that are in the cache but not in delUserIds; it is
        // serialized at once, so the cached value holds exactly the remaining ids.
        Set<String> leaved = Sets.difference(ori, new HashSet<>(delUserIds));
        String type = CacheMrg.getType4EditingPermUserId();
        String key = "ids";
        CacheMrg.putCache(type, key, SerializationUtils.toJsonString(leaved));
    }

    /**
     * 获取用户启用状态
     * @param userIdSet
     * @return Map<Long, Boolean>
     */
    public static Map<Long, Boolean> getUserEnableMap(Set<Long> userIdSet) {
        try {
            // The size check sits inside the try, so a null set ends in the logged empty-map
            // return.
            int size = userIdSet.size();
            if (0 == size) {
                return new HashMap<>(1);
            }
            int m = SqlUtil.getBatchCount(PermHelperConst.CONST_200, size);
            CountDownLatch countDownLatch = new CountDownLatch(m);
            List<Future<Map<Long, Boolean>>> futureList = new LinkedList<>();

            List<Long> idList = new ArrayList<>(userIdSet);
            List<List<Long>> listAvg = ListUtil.averageAssign(idList, m);
            for (int i = 0; i < listAvg.size(); i++) {
                List<Long> idSchemes = listAvg.get(i);
                Future<Map<Long, Boolean>> oneList = pool.submit(new Callable<Map<Long, Boolean>>() {
                    @Override
                    public Map<Long, Boolean> call() throws Exception {
                        try {
                            QFilter uFilter = new QFilter("id", "in", idSchemes);
                            // 只查enable
                            // 设置缓存，查询缓存
                            Map<Object, DynamicObject> bos_userMap = BusinessDataServiceHelper
                                    .loadFromCache("bos_user", " enable", new QFilter[] {uFilter});
                            Map<Long, Boolean> map = new HashMap<>(size);
                            for (Map.Entry<Object, DynamicObject> partOne : bos_userMap.entrySet()) {
                                DynamicObject value = partOne.getValue();
                                if (null == value) {
                                    continue;
                                }
                                // Null objects are skipped; keys are cast to Long to match the id
                                // type used in the filter.
                                map.put((Long)partOne.getKey(), value.getBoolean("enable"));
                            }
                            return map;
                        } catch (Exception e) {
                            logger.warn("UserHelper.getUserEnableMap.call error.", e);
                            // A batch failure surfaces at Future.get in the caller and makes the
                            // whole method return an empty map.
                            throw new KDBizException(new ErrorCode("0", "UserHelper.getUserEnableMap.call error."));
                        } finally {
                            if (null != countDownLatch) {
                                countDownLatch.countDown();
                            }
                        }
                    }
                });
                futureList.add(oneList);
            }
            countDownLatch.await();

            Map<Long, Boolean> map = new HashMap<>(size);
            for (Future<Map<Long, Boolean>> listFuture : futureList) {
                Map<Long, Boolean> part = listFuture.get();
                map.putAll(part);
            }
            return map;
        } catch (Exception e) {
            logger.warn("UserHelper.getUserEnableMap error", e);
            return new HashMap<>(1);
        }
    }

    // region 转换业务员为用户信息
    /**
     * 获取用户
     *
     * @param idOrNumberOrTrueNameSet  idOrNumberOrTrueNameSet
     * @param keyType id number name
     * @return Map<String, Set<User>>
     */
    public static Map<String, Set<User>> getUserMap(Set<String> idOrNumberOrTrueNameSet, String keyType) {
        // The map is keyed by the searched value in string form; each key can hold several users,
        // since names need not be unique.
        Map<String, Set<User>> map = new HashMap<>(8);
        // 构建查询条件
        List<QFilter> qFilterList = new ArrayList<>(10);
        // 去用户基础数据查询
        if (null != idOrNumberOrTrueNameSet && !idOrNumberOrTrueNameSet.isEmpty()
                && Objects.equals("id", keyType)) {
            // With keyType "id" the strings are parsed as longs, so "12" filters id 12; a
            // non-numeric string throws NumberFormatException out of this method.
            qFilterList.add(new QFilter("id", "in",
                    idOrNumberOrTrueNameSet.stream().map(Long::valueOf).collect(Collectors.toSet())));
        }
        if (null != idOrNumberOrTrueNameSet && !idOrNumberOrTrueNameSet.isEmpty()
                && Objects.equals("number", keyType)) {
            qFilterList.add(new QFilter("number", "in", idOrNumberOrTrueNameSet));
        }
        if (null != idOrNumberOrTrueNameSet && !idOrNumberOrTrueNameSet.isEmpty()
                && Objects.equals("name", keyType)) {
            qFilterList.add(new QFilter("name", "in", idOrNumberOrTrueNameSet));
        }
        // With a null or empty set, or a keyType other than id, number or name, no filter is added
        // and an empty map is returned without querying.
        if (qFilterList.isEmpty()) {
            return map;
        }
        try (DataSet ds = QueryServiceHelper.queryDataSet("UserHelper.getUserMap", "bos_user",
                "id, number, name", qFilterList.toArray(new QFilter[qFilterList.size()]), "")) {
            User one = null;
            while (ds.hasNext()) {
                Row row = ds.next();
                one = new User();
                Long id = row.getLong("id");
                String number = row.getString("number");
                String name = row.getString("name");
                one.setFid(id);
                one.setFnumber(number);
                one.setFtruename(name);
                // The key follows keyType: for "id" it is the id as text (12 gives "12"), and for
                // "name" or "number" it is the loaded field, so a name lookup groups all users
                // sharing that name.
                if (Objects.equals("id", keyType)) {
                    map.computeIfAbsent(String.valueOf(id), k -> new HashSet<>()).add(one);
                }
                if (Objects.equals("name", keyType)) {
                    map.computeIfAbsent(name, k -> new HashSet<>()).add(one);
                } else if (Objects.equals("number", keyType)) {
                    map.computeIfAbsent(number, k -> new HashSet<>()).add(one);
                }
            }
        }
        return map;
    }
    // endregion

    // region 获取用户过滤条件数据

    /**
     * 获取用户基础资料的过滤条件
     *
     * @param lspFilter          过滤器
     * @param isOrgBaseAdmin     isOrgBaseAdmin
     * @param externalUserType   externalUserType
     * @param excludeUserIdSet   excludeUserIdSet
     * @param excludeSelf        excludeSelf
     * @param enableSet          enableSet
     * @param forbiddenSet       forbiddenSet
     * @param userTypeNotInSet userTypeNotInSet
     * @return List<QFilter>
     */
    public static List<QFilter> getUserF7QfilterList(boolean lspFilter, Boolean isOrgBaseAdmin,
        String externalUserType, Set<Long> excludeUserIdSet, boolean excludeSelf,
        Set<String> enableSet, Set<String> forbiddenSet, Set<String>  userTypeNotInSet) {
        List<QFilter> rangeFilterList = new ArrayList<>(10);
        // When the caller passes a set and excludeSelf is true, the current user's id is added to
        // that same set, so the caller sees the change.
        Set<Long> filterUserIds = null == excludeUserIdSet ? new HashSet<>(8) : excludeUserIdSet;
        long currUserId = RequestContext.get().getCurrUserId();
        // 是否排除当前登录用户自己
        if (excludeSelf) {
            filterUserIds.add(currUserId);
        }
        // Each condition is added only when its input is non-empty; an empty list means no
        // condition applies.
        if (kd.bos.util.CollectionUtils.isNotEmpty(filterUserIds)) {
            rangeFilterList.add(new QFilter("id", "not in", filterUserIds));
        }
        if (null != enableSet && !enableSet.isEmpty()) {
            rangeFilterList.add(new QFilter("enable", "in", enableSet));
        }
        if (null != forbiddenSet && !forbiddenSet.isEmpty()) {
            rangeFilterList.add(new QFilter("isforbidden", "in", forbiddenSet));
        }
        if (null != userTypeNotInSet && !userTypeNotInSet.isEmpty()) {
            rangeFilterList.add(new QFilter("usertype", "not in", userTypeNotInSet));
        }
        // The list-show parameter only carries isOrgBaseAdmin and externalUserType into
        // UserUtils.getAdminChargeUsersFilter for the current user; a null filter adds nothing.
        if (lspFilter) {
            ListShowParameter lsp = ShowFormHelper.createShowListForm("bos_user", true);
            if (null != isOrgBaseAdmin) {
                lsp.setCustomParam("isOrgBaseAdmin", isOrgBaseAdmin);
            }
            if (StringUtils.isNotEmpty(externalUserType)) {
                lsp.setCustomParam("externalUserType", externalUserType);
            }
            QFilter adminChargeUsersFilter =
                UserUtils.getAdminChargeUsersFilter(currUserId, lsp, null);
            if (null != adminChargeUsersFilter) {
                rangeFilterList.add(adminChargeUsersFilter);
            }
        }
        return rangeFilterList;
    }

    /***
     * 获取用户列表
     *
     * @param lspFilter          lspFilter
     * @param isOrgBaseAdmin     isOrgBaseAdmin
     * @param externalUserType   externalUserType
     * @param excludeUserIdSet   excludeUserIdSet
     * @param excludeSelf        excludeSelf
     * @param enableSet          enableSet
     * @param forbiddenSet       forbiddenSet
     * @param userTypeNotInSet userTypeNotInSet
     * @return Set<PermUser>
     */
    public static Set<PermUser> getF7Users(boolean lspFilter, Boolean isOrgBaseAdmin, String externalUserType,
        Set<Long> excludeUserIdSet, boolean excludeSelf, Set<String> enableSet, Set<String> forbiddenSet,
        Set<String> userTypeNotInSet) {
        Set<PermUser> resultSet = new HashSet<>(8);
        List<QFilter> userF7Qfilter = getUserF7QfilterList(lspFilter, isOrgBaseAdmin, externalUserType,
            excludeUserIdSet, excludeSelf, enableSet, forbiddenSet, userTypeNotInSet);
        // With no filter at all the method returns an empty set instead of reading every user:
        // lspFilter false, excludeSelf false and every set null or empty give no query.
        if (null == userF7Qfilter || userF7Qfilter.isEmpty()) {
            return resultSet;
        }
        try (DataSet ds = QueryServiceHelper.queryDataSet("UserHelper.getF7Users", "bos_user",
            "id, name, number", userF7Qfilter.toArray(userF7Qfilter.toArray(new QFilter[userF7Qfilter.size()])),
            "")) {
            PermUser one = null;
            while (ds.hasNext()) {
                Row row = ds.next();
                // Each row becomes a PermUser built from id, number and name, in that argument
                // order.
                one = new PermUser(row.getLong("id"),
                    row.getString("number"),
                    row.getString("name"));
                resultSet.add(one);
            }
        }
        return resultSet;
    }

    // endregion
}
