/*
 * Models one permission assignment that links a user group, a role and a dimension (data range)
 * with a sub-member flag and a validity window, and compares two snapshots of such assignments.
 * logCompareMutiThread groups both snapshots by dimension type, cuts each type's distinct
 * dimension ids into batches, submits a diff task per batch to the shared static pool, then waits
 * on every future and appends its del and add results. logCompare does the per-batch subtraction
 * in both directions. equals and hashCode decide which records count as the same.
 */
package kd.bos.permission.cache.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.sdk.annotation.SdkInternal;

/**
 * 权限维度模型
 */
@SdkInternal
public class UgRoleDim extends kd.bos.permission.model.perm.DataChangeType implements Serializable {

    private static final long serialVersionUID = 7099052672247157957L;

    private static final Log log = LogFactory.getLog(UgRoleDim.class);

    /**
     * Static, so every call of logCompareMutiThread submits its batch tasks to this one pool,
     * which is created once, with a size argument of 1, when the class loads.
     */
    private static ThreadPool pool = ThreadPools.newFixedThreadPool("Permission_UgRoleDim_Pool", 1);

    /**
     * 用户组id
     */
    private Long usrGrpId;
    /**
     * The name and number fields here and for role and dimension, plus includeSubDesc and
     * dimTypeDesc, are outside equals and hashCode, so a record that differs only in them compares
     * as unchanged.
     */
    private String usrGrpName;
    private String usrGrpNumber;

    /**
     * 角色id
     */
    private String roleId;
    private String roleName;
    private String roleNumber;

    /**
     * 维度/数据范围id
     */
    private Long dimId;
    private String dimName;
    private String dimNumber;

    // 是否包含子成员标志
    private String includeSub;
    private String includeSubDesc;

    // 维度类型
    private String dimType;
    private String dimTypeDesc;

    /**
     * Both dates are part of equals, so a record whose start or end changes is no longer equal to
     * its earlier copy.
     */
    private Date starttime;
    private Date endtime;

    /**
     * Returns a map with the keys del, add and update, each holding a LinkedList; update stays
     * empty because logCompare never fills it. Records are bucketed by dimType, and within a type
     * by distinct dimId. Since equals covers both dimType and dimId, two equal records always fall
     * in the same batch, so the batch results add up to a diff of the whole lists. Any failure
     * ends as a KDBizException carrying the cause's message.
     */
    public static Map<String, Object> logCompareMutiThread(List<UgRoleDim> preList,
                                                           List<UgRoleDim> afterList) {
        // The lists are created first, so the early return still hands back all three keys, each
        // with an empty list.
        Map<String, Object> map = new HashMap<>(3);
        map.put("del", new LinkedList<UgRoleDim>());
        map.put("add", new LinkedList<UgRoleDim>());
        map.put("update", new LinkedList<UgRoleDim>());
        try {
            // Maps dimType to the distinct dimIds found in both snapshots. The set puts an id that
            // appears in both lists, or several times, into just one batch. Null types and null
            // ids are kept as ordinary keys and members.
            Map<String, Set<Long>> dimTypeDimIdSetMap = new HashMap<>(8);
            for (UgRoleDim one : preList) {
                dimTypeDimIdSetMap.computeIfAbsent(one.getDimType(), k -> new HashSet<>(8))
                        .add(one.getDimId());
            }
            for (UgRoleDim one : afterList) {
                dimTypeDimIdSetMap.computeIfAbsent(one.getDimType(), k -> new HashSet<>(8))
                        .add(one.getDimId());
            }
            // The map is empty only when both input lists are empty, because every record adds its
            // type as a key.
            if (null == dimTypeDimIdSetMap || dimTypeDimIdSetMap.isEmpty()) {
                return map;
            }
            // These are the lists already held in the result map, so appending to them fills the
            // returned map directly.
            List<UgRoleDim> del = (List<UgRoleDim>) map.get("del");
            List<UgRoleDim> add = (List<UgRoleDim>) map.get("add");
            List<UgRoleDim> update = (List<UgRoleDim>) map.get("update");
            for (Map.Entry<String, Set<Long>> dimTypeDimIdSet : dimTypeDimIdSetMap.entrySet()) {
                Set<Long> dimIdSet = dimTypeDimIdSet.getValue();
                // Only records of this type take part in its batches.
                List<UgRoleDim> typePreList = preList.stream()
                        .filter(x -> Objects.equals(dimTypeDimIdSet.getKey(), x.getDimType())).collect(Collectors.toList());
                List<UgRoleDim> typeAfterList = afterList.stream()
                        .filter(x -> Objects.equals(dimTypeDimIdSet.getKey(), x.getDimType())).collect(Collectors.toList());
                // 相同维度类型下，按每个线程处理的数量分批提交
                Iterator<Long> iterator = dimIdSet.iterator();
                int i = 1;
                int oneThreadDeal = 15;
                List<Long> list = new ArrayList<>(oneThreadDeal);
                // The capacity is only a sizing hint. For example, 40 ids give 40 / 15 + 1 = 3
                // slots.
                List<Future> futureList = new ArrayList<>(dimIdSet.size() / oneThreadDeal + 1);
                while (iterator.hasNext()) {
                    list.add(iterator.next());
                    // The bitwise AND with 15 is zero only when i is a multiple of 16, so each
                    // full batch holds 16 ids. With 40 ids, batches go out at i = 16 and i = 32,
                    // and the last 8 ids are sent after the loop.
                    if ((i & oneThreadDeal) == 0) {
                        // The filters run to completion into new lists before list is cleared. The
                        // task keeps those filtered lists, so clearing and reusing list for the
                        // next batch does not touch submitted work.
                        List<Long> oneThreadList = list;
                        List<UgRoleDim> oneThreadPreList =
                                typePreList.stream().filter(x -> oneThreadList.contains(x.getDimId()))
                                        .collect(Collectors.toList());
                        List<UgRoleDim> oneThreadAfterList =
                                typeAfterList.stream().filter(x -> oneThreadList.contains(x.getDimId()))
                                        .collect(Collectors.toList());
                        // Each task diffs only this batch's slice of the type's records. The
                        // Future is kept so results can be gathered in submission order.
                        futureList.add(pool.submit(diff(oneThreadPreList, oneThreadAfterList)));
                        list.clear();
                    }
                    i++;
                }
                // Sends the leftover ids that did not fill a batch of 16. Skipped when the count
                // was an exact multiple.
                if (!CollectionUtils.isEmpty(list)) {
                    List<Long> oneThreadList = list;
                    List<UgRoleDim> oneThreadPreList =
                            typePreList.stream().filter(x -> oneThreadList.contains(x.getDimId()))
                                    .collect(Collectors.toList());
                    List<UgRoleDim> oneThreadAfterList =
                            typeAfterList.stream().filter(x -> oneThreadList.contains(x.getDimId()))
                                    .collect(Collectors.toList());
                    futureList.add(pool.submit(diff(oneThreadPreList, oneThreadAfterList)));
                }
                // All of this type's batches are awaited before the next type is submitted, so
                // within one call, tasks of different types never overlap.
                if (!CollectionUtils.isEmpty(futureList)) {
                    for (Future<Map<String, List<UgRoleDim>>> future : futureList) {
                        try {
                            // get blocks until the task ends. A task failure comes back as an
                            // ExecutionException, which the catch below handles.
                            Map<String, List<UgRoleDim>> futureMap = future.get();
                            List<UgRoleDim> futureDel = futureMap.get("del");
                            List<UgRoleDim> futureAdd = futureMap.get("add");
                            List<UgRoleDim> futureUpdate = futureMap.get("update");
                            // Results are appended in batch order. Across types, the order follows
                            // HashMap iteration over dimType keys, which is not defined.
                            del.addAll(futureDel);
                            add.addAll(futureAdd);
                            update.addAll(futureUpdate);
                        } catch (Exception e) {
                            log.warn(
                                    "UsrGrpRole.logCompareMutiThread --> error, preList:{}, afterList:{}",
                                    preList, afterList, e);
                            // This exception is caught again by the outer handler, which logs once
                            // more and wraps it in a further KDBizException.
                            throw new KDBizException(new ErrorCode("0", e.getMessage()));
                        }
                    }
                }
            }
            return map;
        } catch (Exception e) {
            log.warn(
                    "UsrGrpRole.logCompareMutiThread --> error, fid:{}, preList:{}, afterList:{}",
                    preList, afterList, e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }

    /**
     * Wraps logCompare for one batch in a Callable so it can run on the pool. The lists are
     * compared only when the task runs.
     */
    private static Callable<Map<String, List<UgRoleDim>>> diff(List<UgRoleDim> preList,
                                                               List<UgRoleDim> afterList) {
        return new Callable<Map<String, List<UgRoleDim>>>() {
            @Override
            public Map<String, List<UgRoleDim>> call() throws Exception {
                try {
                    return logCompare(preList, afterList);
                } catch (Exception ex) {
                    log.warn("UsrGrpRole.diff --> error, preList:{}, afterList:{}", preList,
                            afterList, ex);
                    throw new KDBizException(new ErrorCode("0", ex.getMessage()));
                }
            }
        };
    }

    /**
     * 对比两组日志,获取 新增/删除/修改 的用户权限日志,修改暂时不支持
     */
    public static Map<String, List<UgRoleDim>> logCompare(List<UgRoleDim> preList,
                                                          List<UgRoleDim> afterList) {

        // Uses the same three keys as the multithreaded result, so that method's merge loop can
        // read del, add and update from each batch.
        Map<String, List<UgRoleDim>> map = new HashMap<>(3);
        // del:当前权限日志删除 = 权限日志(加载时) - 权限日志(当前)
        List<UgRoleDim> delList = ListUtil.removeAll(preList, afterList);
        // add:当前权限日志增加 = 权限日志(当前) - 权限日志(加载时)
        List<UgRoleDim> addList = ListUtil.removeAll(afterList, preList);

        map.put("del", delList);
        map.put("add", addList);
        // 权限日志修改,目前不做处理
        map.put("update", new LinkedList<UgRoleDim>());

        return map;
    }

    /**
     * Compares the group, role and dimension ids plus includeSub, dimType and both dates. Because
     * it uses getClass rather than instanceof, a subclass instance never equals a UgRoleDim.
     * Fields inherited from the parent class are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        UgRoleDim ugRoleDim = (UgRoleDim) o;
        return Objects.equals(usrGrpId, ugRoleDim.usrGrpId)
                && Objects.equals(roleId, ugRoleDim.roleId)
                && Objects.equals(dimId, ugRoleDim.dimId)
                && Objects.equals(includeSub, ugRoleDim.includeSub)
                && Objects.equals(dimType, ugRoleDim.dimType)
                && Objects.equals(starttime, ugRoleDim.starttime)
                && Objects.equals(endtime, ugRoleDim.endtime);
    }

    /**
     * Hashes the same seven fields as equals, so equal records always have equal hashes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(usrGrpId, roleId, dimId, includeSub, dimType, starttime, endtime);
    }

    public Long getUsrGrpId() {
        return usrGrpId;
    }

    public void setUsrGrpId(Long usrGrpId) {
        this.usrGrpId = usrGrpId;
    }

    public String getUsrGrpName() {
        return usrGrpName;
    }

    public void setUsrGrpName(String usrGrpName) {
        this.usrGrpName = usrGrpName;
    }

    public String getUsrGrpNumber() {
        return usrGrpNumber;
    }

    public void setUsrGrpNumber(String usrGrpNumber) {
        this.usrGrpNumber = usrGrpNumber;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getRoleNumber() {
        return roleNumber;
    }

    public void setRoleNumber(String roleNumber) {
        this.roleNumber = roleNumber;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public String getDimName() {
        return dimName;
    }

    public void setDimName(String dimName) {
        this.dimName = dimName;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getIncludeSub() {
        return includeSub;
    }

    public void setIncludeSub(String includeSub) {
        this.includeSub = includeSub;
    }

    public String getIncludeSubDesc() {
        return includeSubDesc;
    }

    public void setIncludeSubDesc(String includeSubDesc) {
        this.includeSubDesc = includeSubDesc;
    }

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

    public String getDimTypeDesc() {
        return dimTypeDesc;
    }

    public void setDimTypeDesc(String dimTypeDesc) {
        this.dimTypeDesc = dimTypeDesc;
    }

    public Date getStarttime() {
        return starttime;
    }

    public void setStarttime(Date starttime) {
        this.starttime = starttime;
    }

    public Date getEndtime() {
        return endtime;
    }

    public void setEndtime(Date endtime) {
        this.endtime = endtime;
    }

}
