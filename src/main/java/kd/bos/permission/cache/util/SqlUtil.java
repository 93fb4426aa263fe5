/*
 * Moves permission data in and out of the database in batches, and builds small pieces of SQL for
 * those statements. Insert and delete helpers split their input into sublists of at most a batch
 * or IN-list size, which getBatchCount works out. They then run the sublists one after another on
 * the caller's thread, or in parallel on a shared four-thread pool with one new transaction per
 * sublist. The parallel variants wait on a CountDownLatch until every task has counted down before
 * returning or checking results. Other helpers check search text, expand a set into bind
 * placeholders, and query the ids of an entity.
 */
package kd.bos.permission.cache.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

public class SqlUtil {

    private static Log log = LogFactory.getLog(SqlUtil.class);

    /**
     * Fixed pool of 4 threads, shared by every caller of the async methods, so at most 4 batches
     * run at once across the whole JVM and extra tasks queue.
     */
    private static ThreadPool pool = ThreadPools.newFixedThreadPool("Permission_SqlUtil_Pool", 4);

    /**
     * Ceiling division of size by batchNum: size 2500 with batchNum 1000 gives divid 2 and mod
     * 500, so 3 batches. With size 2000 it gives exactly 2.
     */
    @SdkInternal
    public static int getBatchCount(Integer batchNum, int size) {
        // A null or zero batch size would divide by zero, and a zero size means there is nothing
        // to split, so both are rejected rather than returning 0.
        if (null == batchNum || 0 == batchNum || 0 == size) {
            throw new KDBizException("batchNum or size error.");
        }

        int mod = size % batchNum;
        int divid = size / batchNum;
        return 0 == mod ? divid : divid + 1;
    }

    /**
     * Runs every sublist through DB.executeBatch on the calling thread inside one transaction, so
     * all the batches commit or roll back together.
     */
    public static void syncInsert(List<Object[]> paramList, String sql, Integer batchNum,
                                  DBRoute dbRoute, boolean throwE) {

        // Empty input returns before getBatchCount, which would throw on a size of 0.
        if (CollectionUtils.isEmpty(paramList) || StringUtils.isEmpty(sql)) return;

        // A null batch size falls back to the platform insert default; an explicit 0 still reaches
        // getBatchCount and throws.
        batchNum = null == batchNum ? PermHelperConst.SQL_INSERT_BATCH_NUM : batchNum;

        int size = paramList.size();
        int batchCount = getBatchCount(batchNum, size);

        final List<List<Object[]>> listAvg = ListUtil.averageAssign(paramList, batchCount);

        // TX.required joins the caller's transaction if one is open, so a rollback here also
        // affects the caller's work in that transaction.
        try (TXHandle h = TX.required()) {
            try {
                for (int i = 0; i < listAvg.size(); i++) {
                    List<Object[]> paramsList = listAvg.get(i);
                    if (null == paramsList || 0 == paramsList.size()) {
                        continue;
                    }
                    DB.executeBatch(dbRoute, sql, paramsList);
                }
            } catch (Exception e) {
                log.warn("SqlUtil.syncInsert tx error.", e);
                // The rollback mark is set before the handle closes at the end of the
                // try-with-resources. When throwE is false the failure is only logged and the
                // caller sees a normal return.
                h.markRollback();
                if (throwE) {
                    throw new KDBizException(e.getMessage());
                }
            }
        }
    }

    /**
     * Inserts each sublist on the shared pool in its own new transaction and blocks until all of
     * them finish. A failing batch rolls back alone while the others commit, and errors are
     * logged, never thrown.
     */
    @SdkInternal
    public static void asyncInsert(List<Object[]> paramList, String sql, Integer batchNum,
                                   DBRoute dbRoute) {
        // There is no empty-input guard here. An empty list makes getBatchCount throw, and a null
        // list throws on size(); the outer catch logs either one and returns having inserted
        // nothing.
        try {
            batchNum = null == batchNum ? PermHelperConst.SQL_INSERT_BATCH_NUM : batchNum;

            int size = paramList.size();
            int batchCount = getBatchCount(batchNum, size);

            // Counted to batchCount so that await below returns only after that many tasks have
            // counted down.
            final CountDownLatch countDownLatch = new CountDownLatch(batchCount);
            final List<List<Object[]>> listAvg = ListUtil.averageAssign(paramList, batchCount);

            for (int i = 0; i < listAvg.size(); i++) {
                final int finalI = i;
                pool.submit(new Callable<Void>() {
                    public Void call() throws Exception {
                        // requiresNew gives each pooled task a transaction of its own that does
                        // not join the caller's.
                        try (TXHandle h = TX.requiresNew()) {
                            try {
                                List<Object[]> paramsList = listAvg.get(finalI);
                                if (null == paramsList || 0 == paramsList.size()) {
                                    return null;
                                }
                                DB.executeBatch(dbRoute, sql, paramsList);
                            } catch (Exception e) {
                                log.warn("SqlUtil.asyncInsert tx error.", e);
                                h.markRollback();
                            } finally {
                                // Counting down in finally means a task that skips an empty
                                // sublist or fails still releases the waiting caller.
                                if (null != countDownLatch) {
                                    countDownLatch.countDown();
                                }
                            }
                            return null;
                        }
                    }
                });
            }

            // Blocks the calling thread until the tasks finish. An interrupt lands in the catch
            // below and is only logged.
            countDownLatch.await();
        } catch (Exception e) {
            log.warn("SqlUtil.asyncInsert error.", e);
        }
    }

    /**
     * Same parallel scheme as asyncInsert, but any batch failure reaches the caller as a
     * KDBizException once all batches have finished. Batches that succeeded stay committed,
     * because each ran in its own transaction.
     */
    @SdkInternal
    public static void asyncInsertThrowE(List<Object[]> paramList, String sql, Integer batchNum,
                                         DBRoute dbRoute) {
        if (CollectionUtils.isEmpty(paramList) || StringUtils.isEmpty(sql)) return;
        try {
            batchNum = null == batchNum ? PermHelperConst.SQL_INSERT_BATCH_NUM : batchNum;

            int size_ = paramList.size();
            int batchCount = getBatchCount(batchNum, size_);

            final CountDownLatch countDownLatch = new CountDownLatch(batchCount);
            List<Future> futureList = new LinkedList<>();
            final List<List<Object[]>> listAvg = ListUtil.averageAssign(paramList, batchCount);

            int size = listAvg.size();
            for (int i = 0; i < size; i++) {
                final int finalI = i;
                futureList.add(
                        pool.submit(new Callable<Integer>() {
                            public Integer call() throws Exception {
                                try (TXHandle h = TX.requiresNew()) {
                                    try {
                                        List<Object[]> paramsList = listAvg.get(finalI);
                                        if (null == paramsList || 0 == paramsList.size()) {
                                            return 1;
                                        }
                                        DB.executeBatch(dbRoute, sql, paramsList);
                                    } catch (Exception e) {
                                        log.warn("SqlUtil.asyncInsertThrowE tx error.", e);
                                        h.markRollback();
                                        // Rethrowing makes the task's Future complete
                                        // exceptionally, and that is how the error reaches the
                                        // caller.
                                        throw new Exception(e.getMessage());
                                    } finally {
                                        if (null != countDownLatch) {
                                            countDownLatch.countDown();
                                        }
                                    }
                                    return 1;
                                }
                            }
                        }));
            }

            // Waiting on the latch first lets every batch finish, whether it commits or rolls
            // back, before any failure is reported.
            countDownLatch.await();

            // Futures are checked in submission order. The first failed one makes get() throw an
            // ExecutionException that wraps the task's exception.
            for (Future future : futureList) {
                future.get();
            }
        } catch (Exception e) {
            log.warn("SqlUtil.asyncInsertThrowE error.", e);
            // Only the message is kept; the cause chain is not passed into the KDBizException.
            throw new KDBizException(e.getMessage());
        }

    }

    /**
     * 同步删除ids
     */
    @SdkInternal
    public static void syncDel(List<String> idList, String sql,
                               String whereIdColumn, Integer inNum, DBRoute dbRoute) {
        // Deletes ids in chunks of at most inNum on the calling thread. sql must be a statement
        // with no WHERE clause, because one is appended to it. No transaction is opened here, so
        // each chunk commits under whatever transaction the caller has, and a failure stops the
        // loop without undoing earlier chunks.
        if (CollectionUtils.isEmpty(idList)
                || StringUtils.isEmpty(sql)
                || StringUtils.isEmpty(whereIdColumn)) return;

        inNum = null == inNum ? PermHelperConst.SQL_IN_QUERY_NUM : inNum;
        int size_ = idList.size();
        int batchCount = getBatchCount(inNum, size_);

        final List<List<String>> listAvg = ListUtil.averageAssign(idList, batchCount);

        try {
            for (int i = 0; i < listAvg.size(); i++) {
                List<String> paraList = listAvg.get(i);
                if (null == paraList || 0 == paraList.size()) continue;
                // One bind placeholder per id: a chunk of 3 ids with column fid becomes " where
                // fid in(?,?,?)", and the ids are bound in list order.
                String idsStr = String.join(",", Collections.nCopies(paraList.size(), "?"));
                StringBuilder sb = new StringBuilder(sql);
                sb.append(" where ").append(whereIdColumn)
                        .append(" in(").append(idsStr).append(")");
                DB.execute(dbRoute, sb.toString(), paraList.toArray());
            }
        } catch (Exception e) {
            log.warn("SqlUtil.syncDel error.", e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()), new Object[0]);
        }
    }

    /**
     * 同步删除ids
     */
    @SdkInternal
    public static void syncDelLong(List<Long> idList, String sql,
                                   String whereIdColumn, Integer inNum, DBRoute dbRoute) {
        // Same chunked delete as syncDel, but for Long ids written straight into the SQL text
        // instead of bound.
        if (CollectionUtils.isEmpty(idList)
                || StringUtils.isEmpty(sql)
                || StringUtils.isEmpty(whereIdColumn)) return;

        inNum = null == inNum ? PermHelperConst.SQL_IN_QUERY_NUM : inNum;
        int size = idList.size();
        int batchCount = getBatchCount(inNum, size);

        final List<List<Long>> listAvg = ListUtil.averageAssign(idList, batchCount);

        try {
            for (int i = 0; i < listAvg.size(); i++) {
                List<Long> paraList = listAvg.get(i);
                if (null == paraList || 0 == paraList.size()) continue;
                // Each Long becomes its decimal text, so [5, 12] yields "in(5,12)" and DB.execute
                // is called with no parameters.
                List<String> idsList = paraList.stream().map(String::valueOf).collect(Collectors.toList());
                String idsStr = String.join(",", idsList);
                StringBuilder sb = new StringBuilder(sql);
                sb.append(" where ").append(whereIdColumn)
                        .append(" in(").append(idsStr).append(")");
                DB.execute(dbRoute, sb.toString());
            }
        } catch (Exception e) {
            log.warn("SqlUtil.syncDel error. ", e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()), new Object[0]);
        }
    }


    /**
     * Parallel form of syncDel. Each chunk runs as a bound-parameter delete in its own new
     * transaction on the shared pool, the method waits for all chunks, and it then rethrows the
     * first failure in submission order as a KDBizException.
     */
    @SdkInternal
    public static void asyncDelThrowE(List<String> idList, String sql, String whereIdColumn,
                                      Integer inNum, DBRoute dbRoute) {
        if (CollectionUtils.isEmpty(idList)
                || StringUtils.isEmpty(sql)
                || StringUtils.isEmpty(whereIdColumn)) return;
        try {
            inNum = null == inNum ? PermHelperConst.SQL_IN_QUERY_NUM : inNum;
            int size = idList.size();
            int batchCount = getBatchCount(inNum, size);

            final CountDownLatch countDownLatch = new CountDownLatch(batchCount);
            List<Future> futureList = new LinkedList<>();
            final List<List<String>> listAvg = ListUtil.averageAssign(idList, batchCount);

            for (int i = 0; i < listAvg.size(); i++) {
                final int finalI = i;
                futureList.add(
                        pool.submit(new Callable<Integer>() {
                            public Integer call() throws Exception {
                                try (TXHandle h = TX.requiresNew()) {
                                    try {
                                        List<String> paraList = listAvg.get(finalI);
                                        if (null == paraList || 0 == paraList.size()) {
                                            return 1;
                                        }
                                        // Builds the same bound "in(?,...)" clause as syncDel for
                                        // this task's chunk.
                                        String idsStr = String.join(",", Collections.nCopies(paraList.size(), "?"));
                                        StringBuilder sb = new StringBuilder(sql);
                                        sb.append(" where ").append(whereIdColumn)
                                                .append(" in(").append(idsStr).append(")");
                                        DB.execute(dbRoute, sb.toString(), paraList.toArray());
                                    } catch (Exception e) {
                                        log.warn("SqlUtil.asyncDelThrowE tx error.", e);
                                        h.markRollback();
                                        throw new Exception(e.getMessage());
                                    } finally {
                                        if (null != countDownLatch) {
                                            countDownLatch.countDown();
                                        }
                                    }
                                    return 1;
                                }
                            }
                        }));
            }

            countDownLatch.await();

            for (Future future : futureList) {
                future.get();
            }
        } catch (Exception e) {
            log.warn("SqlUtil.asyncDelThrowE error.", e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Returns true when the text may be used as a search term. Null or empty text is accepted
     * before the pattern is tried.
     */
    @SdkInternal
    public static boolean checkSearchText(String searchText) {
        if (StringUtils.isEmpty(searchText)) return true;
        // The first alternative matches text made only of '/' and '_' characters. The second
        // matches any text containing '%' or a single quote, and a match on either makes the
        // method return false.
        String pattern = "^[/_]*$|.*[%'].*";

        Pattern compiled = Pattern.compile(pattern);

        Matcher matcher = compiled.matcher(searchText);

        return ((!matcher.matches()));
    }

    /**
     * 包装多id参数
     */
    @SdkInternal
    public static String wrapInParam(Set<?> inParamSet, List<Object> paramList) {
        // Adds the set's elements to paramList in the set's iteration order, so they line up with
        // the placeholders returned. For a 2-element set it returns "?,?" and paramList grows by
        // 2.
        for (Object one : inParamSet) {
            paramList.add(one);
        }
        String mark = String.join(",",
                Collections.nCopies(inParamSet.size(), "?"));
        return mark;
    }

    @SdkInternal
    public static Set<Object> getIdSet(String entNum, List<QFilter> paramQFilterList) {
        try {
            // Empty entity names, and any exception below, give an empty set instead of an error.
            if (StringUtils.isEmpty(entNum)) return new HashSet<>(1);

            MainEntityType met = EntityMetadataCache.getDataEntityType(entNum);
            String tableName = met.getAlias();

            SqlBuilder sb = new SqlBuilder();
            sb.append("select id from ").append(tableName);
            sb.append("where 1=1 ");

            // Copying the filters means a null or empty filter list queries every row of the
            // entity.
            List<QFilter> qFilters = new ArrayList<QFilter>(10);

            if (null != paramQFilterList && !paramQFilterList.isEmpty()) {
                qFilters.addAll(paramQFilterList);
            }

            Set<Object> result = new HashSet<>(8);

            // Queries only the id field of entity entNum through the ORM with the given filters.
            // Try-with-resources closes the DataSet, and the HashSet drops duplicate ids.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("SqlUtil.getIdSet", entNum,
                    "id", qFilters.toArray(new QFilter[qFilters.size()]), "")) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    result.add(row.get("id"));
                }
            }

            return result;
        } catch (Exception e) {
            log.warn("SqlUtil.getIdSet error.", e);
            return new HashSet<>(1);
        }
    }

}
