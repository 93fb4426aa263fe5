/*
 * Copies the grants held by an old form and permission item onto a new form and permission item,
 * one input row at a time, across six authorization tables. It can also append admin-scheme detail
 * rows for strategy entry ids supplied in a row. upgrade holds one distributed lock for the whole
 * run and resolves form-to-app ids once. It then gives each row its own new transaction and calls
 * the copy helpers inside it. Each copy helper follows the same steps: read the source rows, scan
 * a copy to build filters and a count, load the keys already present for the new target, then
 * batch-insert only rows whose key is absent. Caches are cleared and the lock released in the
 * finally block, whether the run succeeds, fails or exits early.
 */
package kd.bos.permission.cache.util;

import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.model.PermResult;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * Static-only helper with no instance state; the logger is its only field.
 */
@SdkInternal
public class AppendPermItemAuthUpgradeUtil {

	private static final Log logger = LogFactory.getLog(AppendPermItemAuthUpgradeUtil.class);

	/**
	 * Each element is laid out as [old entity number, old permission item id, new entity number,
	 * new permission item id, optional Long[] of strategy entry ids]. A non-empty element must
	 * therefore have at least four slots. Success returns PermResult.ok(); a failing row is
	 * reported by the rethrown exception, not by an error result. Text about the failure is
	 * appended to pProcessInfo only when the caller passed a builder.
	 */
	public static PermResult upgrade(List<Object[]> oldEntPerItem2NewMapList, StringBuilder pProcessInfo) {
		// 分布式锁，防止并发升级
		DLock lock = null;
		try {
			// The lock key is a fixed string, so concurrent upgrade calls, on this node or
			// another, run one after another. If create or lock throws, lock may still be null,
			// and the finally block checks for that before unlocking.
			lock = DLock.create("bos/permissinon/AppendPermItemAuthUpgradeUtil");
			lock.lock();
			// A null builder is replaced by a local one, so the failure text is still built but
			// never reaches the caller.
			if (null == pProcessInfo) {
				pProcessInfo = new StringBuilder();
			}
			// An empty or null list returns at once, yet the finally block still clears the caches
			// and releases the lock.
			if (null == oldEntPerItem2NewMapList || oldEntPerItem2NewMapList.isEmpty()) {
				logger.debug("AppendPermItemAuthUpgradeUtil.upgrade, oldEntPerItem2NewMapList is empty.");
				return PermResult.ok();
			}
			// The extension-app relation is fetched once for the whole list and passed under the
			// key extAppOrgnlAppMap, so the form-to-app map below is built a single time rather
			// than once per row.
			Map<String, String> extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(new HashSet<>(1));
			Map<String, Object> extAppAndOrgnlAppRelParamMap = new HashMap<>(8);
			extAppAndOrgnlAppRelParamMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
			// Maps a form number to its app id. If the lookup fails this map is empty, and the
			// app-consistency check further down is then never triggered.
			Map<String, String> entNumAppIdMap = getAppIdByFormNum(extAppAndOrgnlAppRelParamMap);

			for (int i = 0; i < oldEntPerItem2NewMapList.size(); i++) {
				Object[] oldEntPerItem2NewMap = oldEntPerItem2NewMapList.get(i);
				// Null or zero-length rows are only logged and skipped.
				if (null != oldEntPerItem2NewMap && !Objects.equals(0, oldEntPerItem2NewMap.length)) {
					Object oldEntNumObj = oldEntPerItem2NewMap[0];
					Object oldPermItemIdObj = oldEntPerItem2NewMap[1];
					Object newEntNumObj = oldEntPerItem2NewMap[2];
					Object newPermItemIdObj = oldEntPerItem2NewMap[3];

					// Without a new form and a new item there is nothing to write, so the row is
					// skipped. The old values may still be null at this point.
					if (Objects.isNull(newEntNumObj) || Objects.isNull(newPermItemIdObj)) {
						logger.debug(
								"AppendPermItemAuthUpgradeUtil.upgrade, oldEntNumObj:{}, oldPermItemIdObj:{}, newEntNumObj:{}, newPermItemIdObj:{}, i:{}",
								oldEntNumObj, oldPermItemIdObj, newEntNumObj, newPermItemIdObj, i);
						continue;
					}

					// The first four slots must hold Strings; any other type fails the cast before
					// a transaction is opened.
					String newEntNum = (String) newEntNumObj;
					String newPermItemId = (String) newPermItemIdObj;
					if (StringUtils.isEmpty(newEntNum) || StringUtils.isEmpty(newPermItemId)) {
						logger.debug(
								"AppendPermItemAuthUpgradeUtil.upgrade, newEntNum or newPermItemId is empty, oldEntNumObj:{}, oldPermItemIdObj:{}, newEntNum:{}, newPermItemId:{}, i:{}",
								oldEntNumObj, oldPermItemIdObj, newEntNum, newPermItemId, i);
						continue;
					}

					// The fifth slot is read only when the row is longer than four. A null there,
					// or a missing slot, yields an empty array, so the admin-scheme step is
					// skipped for that row.
					Object threeStrategyEntryIdObj = Objects
							.equals(4, oldEntPerItem2NewMap.length) ? null : oldEntPerItem2NewMap[4];
					Long[] threeStrategyEntryIdArr = Objects.isNull(threeStrategyEntryIdObj) ? new Long[0]
							: (Long[]) threeStrategyEntryIdObj;
					// A null old value becomes "". The isNotEmpty check below then skips grant
					// copying, and only the admin-scheme step can run for the row.
					String oldEntNum = Objects.isNull(oldEntNumObj) ? "" : (String) oldEntNumObj;
					String oldPermItemId = Objects.isNull(oldPermItemIdObj) ? "" : (String) oldPermItemIdObj;

					// Each row gets its own new transaction. A failure rolls back only the current
					// row; rows already finished in earlier iterations keep their writes.
					try (TXHandle h = TX.requiresNew()) {
						try {
							// 【三员权限】
							if (null != threeStrategyEntryIdArr && threeStrategyEntryIdArr.length > 0
									&& StringUtils.isNotEmpty(newEntNum) && StringUtils.isNotEmpty(newPermItemId)) {
								// The admin-scheme step uses only the new form and new item, so it
								// runs even when the old pair is empty.
								appendAdminSchemeDetail(threeStrategyEntryIdArr, newEntNum, newPermItemId);
							}

							// 【追加权限项授权】
							if (StringUtils.isNotEmpty(oldEntNum) && StringUtils.isNotEmpty(oldPermItemId)
									&& StringUtils.isNotEmpty(newEntNum) && StringUtils.isNotEmpty(newPermItemId)) {
								// If either app id is missing from the map, the comparison is
								// skipped and copying goes ahead.
								String oldAppId = entNumAppIdMap.get(oldEntNum);
								String newAppId = entNumAppIdMap.get(newEntNum);
								if (StringUtils.isNotEmpty(oldAppId)
										&& StringUtils.isNotEmpty(newAppId)
										&& !Objects.equals(oldAppId, newAppId)) {
									// Forms in different apps abort the row. The catch below rolls
									// the row back and stops the whole loop.
									throw new KDBizException(ResManager.loadKDString("旧表单与新表单所属应用不一致。",
											"AppendPermItemAuthUpgradeUtil_0", "bos-permission-cache", new Object[0]));
								}
								//授权关系
								copyPermForAdmingroupFunperm(oldEntNum, newEntNum, oldPermItemId, newPermItemId);//管理员组功能权限
								copyPermForUserPermDetail(oldEntNum, newEntNum, oldPermItemId, newPermItemId);//用户组织权限
								copyPermForDisFunPerm(oldEntNum, newEntNum, oldPermItemId, newPermItemId);//用户组织权限普通禁用
								copyPermForRolePermDetail(oldEntNum, newEntNum, oldPermItemId, newPermItemId);//角色权限明细
								copyPermForBizRolePerm(oldEntNum, newEntNum, oldPermItemId, newPermItemId);//业务角色组织权限
								copyPermForBizRoleDisPerm(oldEntNum, newEntNum, oldPermItemId, newPermItemId);//业务角色组织禁用权限
							}
						} catch (Exception e) {
							// The message carries six positional values: the four ids, the
							// strategy array and the cause message.
							String errInfo = String.format(ResManager.loadKDString("【追加权限项授权】升级异常，oldEntNum：%1$s，oldPermItemId：%2$s，newEntNum：%3$s，newPermItemId：%4$s，threeStrategyEntryIdArr：%5$s，%6$s",
									"AppendPermItemAuthUpgradeUtil_1", "bos-permission-cache", new Object[0]),
									oldEntNum, oldPermItemId, newEntNum, newPermItemId, Arrays.toString(threeStrategyEntryIdArr),
									e.getMessage());
							logger.warn(errInfo, e);
							// Marking rollback before rethrowing makes closing the handle undo
							// this row's inserts instead of committing them. Rethrowing ends the
							// loop, so later rows are not processed.
							h.markRollback();
							pProcessInfo.append(errInfo);
							throw e;
						}
					}
				} else {
					logger.debug("AppendPermItemAuthUpgradeUtil.upgrade, oldEntPerItem2NewMap is empty, i:{}", i);
				}
			}
		} finally {
			// The caches are cleared even after a failure or an early return, so later permission
			// reads reload from the tables that were just changed.
			CacheMrg.clearAllCache();
			// 同时清理旧授权体系的缓存
			CacheMrg.clearHasEnableOldAdmin();
			if (null != lock) {
				lock.unlock();
			}
		}
		return PermResult.ok();
	}

	/**
	 * Exceptions are logged and turned into an empty map rather than thrown. An upgrade then
	 * proceeds without the app-consistency check instead of failing.
	 */
	private static Map<String, String> getAppIdByFormNum(Map<String, Object> paraMap) {
		try {
			return FormHelper.getAppIdByFormNumPri(paraMap);
		} catch (Exception e) {
			logger.error("AppendPermItemAuthUpgradeUtil.getAppIdByFormNum error", e);
			return new HashMap<>(0);
		}
	}

	/**
	 * Finds the app that owns newEntNum, limited to the two fixed business clouds. It then inserts
	 * one row per (strategy entry, permission item, app) combination not already stored. If the
	 * form belongs to no app in those clouds, nothing is written.
	 */
	private static void appendAdminSchemeDetail(Long[] threeStrategyEntryIdArr, String newEntNum,
			String... newPermItemIds) {
		final Map<String, String> appEntMap = new HashMap<>(8);
		StringBuilder sb = new StringBuilder();
		sb.append("select distinct a.fnumber, a.fbizappid");
		sb.append(" from t_meta_entitydesign a ");
		sb.append(" inner join t_meta_bizapp b on a.fbizappid = b.fid");
		// The cloud ids are literals written into the SQL text as a quoted IN list. Only the
		// entity number is bound as a parameter.
		HashSet<String> cloudSet = Sets.newHashSet("0QLCSO6KKZC9", "83bfebc800000bac");
		String cloudSetStr = String.join("','", cloudSet);
		sb.append(" where b.fbizcloudid in ('").append(cloudSetStr).append("')");
		sb.append(" and a.fnumber = ? ");
		// Because the WHERE clause fixes fnumber to newEntNum, every map value is that entity
		// number. Keying by app id keeps one entry per app, so each app is counted once when
		// sizing the inserts.
		DB.query(DBRoute.meta, sb.toString(), new Object[] { newEntNum }, new ResultSetHandler<Void>() {
			@Override
			public Void handle(ResultSet rs) throws Exception {
				while (rs.next()) {
					String fbizappid = rs.getString("fbizappid");
					String fnumber = rs.getString("fnumber");
					if (!StringUtils.isEmpty(fbizappid) && !StringUtils.isEmpty(fnumber)) {
						appEntMap.put(fbizappid, fnumber);
					}
				}
				return null;
			}
		});

		if (null == appEntMap || appEntMap.isEmpty()) {
			return;
		}

		// The stored keys are limited by separate IN lists on each column. Since every value
		// equals the one entity number, each returned key is one of the combinations built below,
		// and subtracting the count is exact.
		Set<String> exist = queryForAdminSchemeDetail(threeStrategyEntryIdArr, appEntMap, newPermItemIds);
		// Number of rows to insert. Example: 2 strategy entries, 1 app, 1 item and 1 existing row
		// give 2 × 1 × 1 − 1 = 1 id.
		int size = threeStrategyEntryIdArr.length * appEntMap.size() * newPermItemIds.length - exist.size();
		long[] detailIds = DB.genLongIds("t_perm_adminschemedetail", size);
		final List<Object[]> paramList = new ArrayList<>(size);
		int idx = 0;
		for (Long threeStrategyEntryId : threeStrategyEntryIdArr) {
			for (String newPermItemId : newPermItemIds) {
				for (Map.Entry<String, String> appEnt : appEntMap.entrySet()) {
					String appId = appEnt.getKey();
					String entNum = appEnt.getValue();
					// Uses the same field order as the keys built in queryForAdminSchemeDetail.
					// Matching depends on the database values printing the same as these Java
					// values.
					String unique = threeStrategyEntryId + "_" + appId + "_" + entNum + "_" + newPermItemId;
					if (exist.contains(unique)) {
						continue;
					}
					// New detail rows always get fseq 0 and a pre-generated detail id. idx
					// advances only for rows that are actually added.
					paramList.add(new Object[] { threeStrategyEntryId, detailIds[idx], 0, appId, entNum, newPermItemId });
					idx++;
				}
			}
		}
		String sql = "insert into t_perm_adminschemedetail (fentryid, fdetailid, fseq, fbizappid, fentitynum, fpermitemid) values(?, ?, ?, ?, ?, ?)";
		// Rows are written on the base route through SqlUtil.syncInsert with the shared batch-size
		// constant, while the entity lookup above ran on the meta route.
		SqlUtil.syncInsert(paramList, sql, PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.base, true);
	}

	/**
	 * Returns entry_app_entity_item keys for the detail rows that already exist for the given
	 * strategy entries, apps, entity numbers and items. Each column is filtered by its own IN
	 * list.
	 */
	private static Set<String> queryForAdminSchemeDetail(Long[] threeStrategyEntryIdArr,
			final Map<String, String> appEntMap,
			String[] newPermItemIds) {
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append(
				"select fentryid, fdetailid, fseq, fbizappid, fentitynum, fpermitemid from t_perm_adminschemedetail where 1=1 ");
		sqlBuilder.appendIn(" and fentryid", threeStrategyEntryIdArr);
		sqlBuilder.appendIn(" and fbizappid", appEntMap.keySet().toArray(new String[appEntMap.size()]));
		sqlBuilder.appendIn(" and fentitynum", appEntMap.values().toArray(new String[appEntMap.size()]));
		sqlBuilder.appendIn(" and fpermitemid", newPermItemIds);
		return DB.query(DBRoute.base, sqlBuilder, new ResultSetHandler<Set<String>>() {

			@Override
			public Set<String> handle(ResultSet rs) throws SQLException {
				Set<String> exist = new HashSet<>(8);
				while (rs.next()) {
					exist.add(rs.getObject("fentryid") + "_" + rs.getObject("fbizappid") + "_"
							+ rs.getObject("fentitynum") + "_" + rs.getObject("fpermitemid"));
				}
				return exist;
			}
		});
	}

	/**
	 * The DataSet is scanned twice: first the copy, to collect filters and a row count, then the
	 * original, to build the inserts. Both are closed when the block ends, even if an insert
	 * fails.
	 */
	private static void copyPermForBizRoleDisPerm(String oldEntityTypeId, String newEntityTypeId, String oldPermItemId,
			String... newPermItemIds) {
		try (DataSet dataSet = queryForBizRoleDisPerm(oldEntityTypeId, oldPermItemId); DataSet copyDs = dataSet.copy()) {
			Set<String> exist = new HashSet<>(8);
			int count = existForBizRoleDisPerm(exist, copyDs, newEntityTypeId, newPermItemIds);
			insertForBizRoleDisPerm(exist, dataSet, count, newEntityTypeId, newPermItemIds);
		}
	}

	/**
	 * Pre-allocates count × items ids, because each source row may give one new row per permission
	 * item. Ids left unused for rows that already exist are simply not used. Example: 3 source
	 * rows, 1 item and 1 existing key give 3 ids and 2 inserts.
	 */
	private static void insertForBizRoleDisPerm(Set<String> exist, DataSet dataSet, int count, String newEntityTypeId,
			String[] newPermItemIds) {
		StringBuilder insertSql = new StringBuilder();
		insertSql.append("INSERT INTO t_perm_bizroledisperm");
		insertSql.append(" (fentryid, fid, fseq, fpermitemid, fentitytypeid, fbizappid)");
		insertSql.append(" VALUES(?,?,?,?,?,?);");
		long[] entryIds = DB.genLongIds("t_perm_bizroledisperm", count * newPermItemIds.length);
		int index = 0;
		List<Object[]> insertParams = new ArrayList<>(count * newPermItemIds.length);
				// New rows keep the source fid, fseq and fbizappid; only fentryid, fpermitemid and
				// fentitytypeid differ. exist is not updated inside the loop, so two source rows
				// with the same key are both inserted.
				for (Row row : dataSet) {
					for (String newPermItemId : newPermItemIds) {
						// This key must match the field order in existForBizRoleDisPerm:
						// fid_item_entity_app.
						String unique = row.get("fid") + "_" + newPermItemId + "_" + newEntityTypeId + "_"
								+ row.get("fbizappid");
						if (!exist.contains(unique)) {
							Object[] params = new Object[6];
							int i = 0;
							params[i++] = entryIds[index++];
							params[i++] = row.get("fid");
							params[i++] = row.get("fseq");
							params[i++] = newPermItemId;
							params[i++] = newEntityTypeId;
							params[i++] = row.get("fbizappid");
							insertParams.add(params);
						}
					}
				}

		// When every key already exists, or the source was empty, no batch is sent.
		if (insertParams.size() <= 0) {
			return;
		}

		DB.executeBatch(DBRoute.basedata, insertSql.toString(), insertParams);
	}

	/**
	 * Fills exist as an output parameter and returns the number of source rows, which the caller
	 * uses to size the id allocation.
	 */
	private static int existForBizRoleDisPerm(Set<String> exist, DataSet dataSet, String newEntityTypeId,
			String[] newPermItemIds) {
		Set<Object> ids = new HashSet<>(8);
		Set<Object> bizAppIds = new HashSet<>(8);
		int count = 0;

				for (Row row : dataSet) {
					ids.add(row.get("fid"));
					bizAppIds.add(row.get("fbizappid"));
					count++;
				}

		SqlBuilder existSql = new SqlBuilder();
		existSql.append(
				"select fentryid, fid, fseq, fpermitemid, fentitytypeid, fbizappid from t_perm_bizroledisperm");
		existSql.append(" where fentitytypeid = ?", newEntityTypeId);
		existSql.appendIn(" and fpermitemid", newPermItemIds);
		// An IN filter is added only for a non-empty set. With no source rows the query still
		// runs, but the insert loop has nothing to write.
		if (!CollectionUtils.isEmpty(ids)) {
			existSql.appendIn(" and  fid ", ids.toArray());
		}
		if (!CollectionUtils.isEmpty(bizAppIds)) {
			existSql.appendIn(" and fbizappid ", bizAppIds.toArray());
		}
		DB.query(DBRoute.basedata, existSql, new ResultSetHandler<Set<String>>() {

			@Override
			public Set<String> handle(ResultSet rs) throws SQLException {
				while (rs.next()) {
					exist.add(rs.getObject("fid") + "_" + rs.getObject("fpermitemid") + "_"
							+ rs.getObject("fentitytypeid") + "_" + rs.getObject("fbizappid"));
				}
				return exist;
			}
		});
		return count;
	}

	/**
	 * Reads every row granted to the old entity and old item on the basedata route. The copy
	 * helpers write back to the same route.
	 */
	private static DataSet queryForBizRoleDisPerm(String oldEntityTypeId, String oldPermItemId) {
		StringBuilder querySql = new StringBuilder();
		querySql.append(
				"select fentryid, fid, fseq, fpermitemid, fentitytypeid, fbizappid from t_perm_bizroledisperm ");
		querySql.append(" where fentitytypeid = ?");
		querySql.append(" and fpermitemid = ? ");
		Object[] queryParam = new Object[] { oldEntityTypeId, oldPermItemId };
		return DB.queryDataSet("AppendPermItemAuthUpgradeUtil#queryForBizRoleDisPerm", DBRoute.basedata, querySql.toString(),
				queryParam);
	}

	/**
	 * Same copy steps as the disabled business-role variant, applied to t_perm_bizroleperm.
	 */
	private static void copyPermForBizRolePerm(String oldEntityTypeId, String newEntityTypeId, String oldPermItemId,
			String... newPermItemIds) {
		try (DataSet dataSet = queryForBizRolePerm(oldEntityTypeId, oldPermItemId); DataSet copyDs = dataSet.copy()) {
			Set<String> exist = new HashSet<>(8);
			int count = existForBizRolePerm(exist, copyDs, newEntityTypeId, newPermItemIds);
			insertForBizRolePerm(exist, dataSet, count, newEntityTypeId, newPermItemIds);
		}
	}

	/**
	 * Ids are sized as count × items, like the disabled variant. The key order fid_item_entity_app
	 * must match existForBizRolePerm.
	 */
	private static void insertForBizRolePerm(Set<String> exist, DataSet dataSet, int count, String newEntityTypeId,
			String[] newPermItemIds) {
		StringBuilder insertSql = new StringBuilder();
		insertSql.append("INSERT INTO t_perm_bizroleperm");
		insertSql.append(" (fentryid, fid, fseq, fpermitemid, fentitytypeid, fbizappid)");
		insertSql.append(" VALUES(?,?,?,?,?,?);");
		long[] entryIds = DB.genLongIds("t_perm_bizroleperm", count * newPermItemIds.length);
		int index = 0;
		List<Object[]> insertParams = new ArrayList<>(10);

				for (Row row : dataSet) {
					for (String newPermItemId : newPermItemIds) {
						String unique = row.get("fid") + "_" + newPermItemId + "_" + newEntityTypeId + "_"
								+ row.get("fbizappid");
						if (!exist.contains(unique)) {
							Object[] params = new Object[6];
							int i = 0;
							params[i++] = entryIds[index++];
							params[i++] = row.get("fid");
							params[i++] = row.get("fseq");
							params[i++] = newPermItemId;
							params[i++] = newEntityTypeId;
							params[i++] = row.get("fbizappid");
							insertParams.add(params);
						}
					}
				}

		if (insertParams.size() <= 0) {
			return;
		}

		DB.executeBatch(DBRoute.basedata, insertSql.toString(), insertParams);
	}

	/**
	 * Fills exist with fid_item_entity_app keys for the new entity and items, narrowed by the
	 * source fid and app sets. Returns the source row count.
	 */
	private static int existForBizRolePerm(Set<String> exist, DataSet dataSet, String newEntityTypeId,
			String[] newPermItemIds) {
		Set<Object> ids = new HashSet<>(8);
		Set<Object> bizAppIds = new HashSet<>(8);
		int count = 0;

				for (Row row : dataSet) {
					ids.add(row.get("fid"));
					bizAppIds.add(row.get("fbizappid"));
					count++;
				}

		SqlBuilder existSql = new SqlBuilder();
		existSql.append(
				"select fentryid, fid, fseq, fpermitemid, fentitytypeid, fbizappid from t_perm_bizroleperm");
		existSql.append(" where fentitytypeid = ?", newEntityTypeId);
		existSql.appendIn(" and fpermitemid", newPermItemIds);
		if (!CollectionUtils.isEmpty(ids)) {
			existSql.appendIn(" and  fid ", ids.toArray());
		}
		if (!CollectionUtils.isEmpty(bizAppIds)) {
			existSql.appendIn(" and fbizappid ", bizAppIds.toArray());
		}
		DB.query(DBRoute.basedata, existSql, new ResultSetHandler<Set<String>>() {

			@Override
			public Set<String> handle(ResultSet rs) throws SQLException {
				while (rs.next()) {
					exist.add(rs.getObject("fid") + "_" + rs.getObject("fpermitemid") + "_"
							+ rs.getObject("fentitytypeid") + "_" + rs.getObject("fbizappid"));
				}
				return exist;
			}
		});
		return count;
	}

	/**
	 * Source rows for the old entity and old item.
	 */
	private static DataSet queryForBizRolePerm(String oldEntityTypeId, String oldPermItemId) {
		StringBuilder querySql = new StringBuilder();
		querySql.append(
				"select fentryid, fid, fseq, fpermitemid, fentitytypeid, fbizappid from t_perm_bizroleperm ");
		querySql.append(" where fentitytypeid = ?");
		querySql.append(" and fpermitemid = ? ");
		Object[] queryParam = new Object[] { oldEntityTypeId, oldPermItemId };
		return DB.queryDataSet("", DBRoute.basedata, querySql.toString(), queryParam);
	}

	/**
	 * Copies disabled-function grants from the old entity and item to the new ones.
	 */
	private static void copyPermForDisFunPerm(String oldEntityTypeId, String newEntityTypeId, String oldPermItemId,
			String... newPermItemIds) {
		try (DataSet dataSet = queryForDisFunPerm(oldEntityTypeId, oldPermItemId); DataSet copyDs = dataSet.copy()) {
			Set<String> exist = new HashSet<>(8);
			int count = existForDisFunPerm(exist, copyDs, newEntityTypeId, newPermItemIds);
			insertForUserRoleDisFunPerm(exist, dataSet, count, newEntityTypeId, newPermItemIds);
		}
	}

	/**
	 * Each inserted row gets a fresh string fid. The source fentryid, ffrom, fsource and business
	 * role are copied unchanged.
	 */
	private static void insertForUserRoleDisFunPerm(Set<String> exist, DataSet copy, int count, String newEntityTypeId,
			String... newPermItemIds) {
		StringBuilder insertSql = new StringBuilder();
		insertSql.append("INSERT INTO t_perm_disfunperm");
		insertSql.append(" (fid, fuserid, forgid, fpermitemid, fentitytypeid, fentryid, ffrom, fbizappid, fsource, fbizroleid, fdimtype, fisincludesuborg)");
		insertSql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?);");
		List<Object[]> insertParams = new ArrayList<>(10);
		String[] ids = DB.genStringIds("t_perm_disfunperm", count * newPermItemIds.length);
		int index = 0;

				for (Row row : copy) {
					for (String newPermItemId : newPermItemIds) {
						// Seven-part key user_org_app_entity_item_dimtype_includesub. It must
						// match the order built in existForDisFunPerm.
						String unique = row.get("fuserid") + "_" + row.get("forgid") + "_" + row.get("fbizappid") + "_"
								+ newEntityTypeId + "_" + newPermItemId + "_" + row.get("fdimtype") + "_"
								+ row.get("fisincludesuborg");
						if (!exist.contains(unique)) {
							Object[] params = new Object[12];
							int i = 0;
							params[i++] = ids[index++];
							params[i++] = row.get("fuserid");
							params[i++] = row.get("forgid");
							params[i++] = newPermItemId;
							params[i++] = newEntityTypeId;
							params[i++] = row.get("fentryid");
							params[i++] = row.get("ffrom");
							params[i++] = row.get("fbizappid");
							params[i++] = row.get("fsource");
							params[i++] = row.get("fbizroleid");
							params[i++] = row.get("fdimtype");
							params[i++] = row.get("fisincludesuborg");
							insertParams.add(params);
						}
					}
				}

		if (insertParams.size() <= 0) {
			return;
		}

		DB.executeBatch(DBRoute.basedata, insertSql.toString(), insertParams);
	}

	private static DataSet queryForDisFunPerm(String oldEntityTypeId, String oldPermItemId) {
		StringBuilder querySql = new StringBuilder();
		querySql.append(
				"select fid, fuserid, forgid, fpermitemid, fentitytypeid, fentryid, ffrom, fbizappid, fsource, fbizroleid, fdimtype, fisincludesuborg from t_perm_disfunperm ");
		querySql.append(" where fentitytypeid = ?");
		querySql.append(" and fpermitemid = ? ");
		Object[] queryParam = new Object[] { oldEntityTypeId, oldPermItemId };
		return DB.queryDataSet("AppendPermItemAuthUpgradeUtil#queryForDisFunPerm", DBRoute.basedata,
				querySql.toString(), queryParam);
	}

	/**
	 * The SQL filters only on user, org and app. Dimension type and include-sub flag are compared
	 * only through the key, so a row that differs in either is still treated as missing.
	 */
	private static int existForDisFunPerm(Set<String> exist, DataSet dataSet, String newEntityTypeId,
			String... newPermItemIds) {
		Set<Object> userIds = new HashSet<>(8);
		Set<Object> orgIds = new HashSet<>(8);
		Set<Object> bizAppIds = new HashSet<>(8);
		int count = 0;
				for (Row row : dataSet) {
					userIds.add(row.get("fuserid"));
					orgIds.add(row.get("forgid"));
					bizAppIds.add(row.get("fbizappid"));
					count++;
				}

		SqlBuilder existSql = new SqlBuilder();
		existSql.append(
				"select fuserid,forgid,fbizappid,fentitytypeid,fpermitemid,fdimtype,fisincludesuborg from t_perm_disfunperm");
		existSql.append(" where fentitytypeid = ?", newEntityTypeId);
		existSql.appendIn(" and fpermitemid", newPermItemIds);
		if (!CollectionUtils.isEmpty(userIds)) {
			existSql.appendIn(" and fuserid ", userIds.toArray());
		}
		if (!CollectionUtils.isEmpty(orgIds)) {
			existSql.appendIn(" and forgid ", orgIds.toArray());
		}
		if (!CollectionUtils.isEmpty(bizAppIds)) {
			existSql.appendIn(" and fbizappid", bizAppIds.toArray());
		}

		DB.query(DBRoute.basedata, existSql, new ResultSetHandler<Set<String>>() {

			@Override
			public Set<String> handle(ResultSet rs) throws SQLException {
				while (rs.next()) {
					exist.add(rs.getObject("fuserid") + "_" + rs.getObject("forgid") + "_" + rs.getObject("fbizappid")
							+ "_" + rs.getObject("fentitytypeid") + "_" + rs.getObject("fpermitemid") + "_"
							+ rs.getObject("fdimtype") + "_" + rs.getObject("fisincludesuborg"));
				}
				return exist;
			}
		});
		return count;
	}


	/**
	 * Copies role permission details from the old entity and item to the new ones.
	 */
	private static void copyPermForRolePermDetail(String oldEntityTypeId, String newEntityTypeId, String oldPermItemId,
			String... newPermItemIds) {
		try (DataSet dataSet = queryForRolePermDetail(oldEntityTypeId, oldPermItemId); DataSet copyDs = dataSet.copy()) {
			Set<String> exist = new HashSet<>(8);
			int count = existForRolePermDetail(exist, copyDs, newEntityTypeId, newPermItemIds);
			insertForUserRolePermDetail(exist, dataSet, count, newEntityTypeId, newPermItemIds);

		}

	}

	private static DataSet queryForRolePermDetail(String oldEntityTypeId, String oldPermItemId) {
		StringBuilder querySql = new StringBuilder();
		querySql.append(
				"select fid, fentryid, fseq, fcontrolmode, fpermitemid, finheritmode, fentitytypeid, fbizappid, froleid from t_perm_rolepermdetial ");
		querySql.append(" where fentitytypeid = ?");
		querySql.append(" and fpermitemid = ? ");
		Object[] queryParam = new Object[] { oldEntityTypeId, oldPermItemId };
		return DB.queryDataSet("AppendPermItemAuthUpgradeUtil#queryForRolePermDetail", DBRoute.basedata, querySql.toString(),
				queryParam);
	}

	/**
	 * Keys are app_entity_item_role. A role that already holds the new item in the same app is
	 * skipped, whatever its control or inherit mode.
	 */
	private static int existForRolePermDetail(Set<String> exist, DataSet dataSet, String newEntityTypeId,
			String... newPermItemIds) {
		Set<Object> bizAppIds = new HashSet<>(8);
		Set<Object> roleIds = new HashSet<>(8);
		int count = 0;
				for (Row row : dataSet) {
					bizAppIds.add(row.get("fbizappid"));
					roleIds.add(row.get("froleid"));
					count++;
				}

		SqlBuilder existSql = new SqlBuilder();
		existSql.append(
				"select fbizappid,fentitytypeid,fpermitemid,froleid from t_perm_rolepermdetial");
		existSql.append(" where fentitytypeid = ?", newEntityTypeId);
		existSql.appendIn(" and fpermitemid", newPermItemIds);
		if (!CollectionUtils.isEmpty(bizAppIds)) {
			existSql.appendIn(" and fbizappid ", bizAppIds.toArray());
		}
		if (!CollectionUtils.isEmpty(roleIds)) {
			existSql.appendIn(" and froleid", roleIds.toArray());
		}
		DB.query(DBRoute.basedata, existSql, new ResultSetHandler<Set<String>>() {

			@Override
			public Set<String> handle(ResultSet rs) throws SQLException {
				while (rs.next()) {
					exist.add(rs.getObject("fbizappid") + "_" + rs.getObject("fentitytypeid") + "_"
							+ rs.getObject("fpermitemid") + "_" + rs.getObject("froleid"));
				}
				return exist;
			}
		});
		return count;
	}

	/**
	 * The source fid is kept and a new string fentryid is generated, so the new detail is added
	 * under the same parent record as the source row.
	 */
	private static void insertForUserRolePermDetail(Set<String> exist, DataSet dataSet, int count,
			String newEntityTypeId, String... newPermItemIds) {
		StringBuilder insertSql = new StringBuilder();
		insertSql.append("INSERT INTO t_perm_rolepermdetial");
		insertSql.append(" (fid, fentryid, fseq, fcontrolmode, fpermitemid, finheritmode, fentitytypeid, fbizappid, froleid)");
		insertSql.append(" VALUES(?,?,?,?,?,?,?,?,?);");
		String[] entryIds = DB.genStringIds("t_perm_rolepermdetial", count * newPermItemIds.length);
		int index = 0;
		List<Object[]> insertParams = new ArrayList<>(10);

		for (Row row : dataSet) {
			for (String newPermItemId : newPermItemIds) {
				String unique = row.get("fbizappid") + "_" + newEntityTypeId + "_" + newPermItemId + "_"
						+ row.get("froleid");
				if (!exist.contains(unique)) {
					Object[] params = new Object[9];
					int i = 0;
					params[i++] = row.get("fid");
					params[i++] = entryIds[index++];
					params[i++] = row.get("fseq");
					params[i++] = row.get("fcontrolmode");
					params[i++] = newPermItemId;
					params[i++] = row.get("finheritmode");
					params[i++] = newEntityTypeId;
					params[i++] = row.get("fbizappid");
					params[i++] = row.get("froleid");
					insertParams.add(params);
				}
			}
		}
		if (insertParams.size() <= 0) {
			return;
		}
		DB.executeBatch(DBRoute.basedata, insertSql.toString(), insertParams);
	}

	/**
	 * Copies user organization permission details from the old entity and item to the new ones.
	 */
	private static void copyPermForUserPermDetail(String oldEntNum, String newEntNum, String oldPermItemId,
			String... newPermItemIds) {
		try (DataSet dataSet = queryForUserPermDetail(oldEntNum, oldPermItemId);
				DataSet copyDs = dataSet.copy()) {
			Set<String> exist = new HashSet<>(8);
			int count = existForUserPermDetail(exist, copyDs, newEntNum, newPermItemIds);
			insertForUserPermDetail(exist, dataSet, count, newEntNum, newPermItemIds);
		}
	}

	private static DataSet queryForUserPermDetail(String oldEntNum, String oldPermItemId) {
		StringBuilder querySql = new StringBuilder();
		querySql.append(
				"select fid, fuserid, fdimtype, fdimid, fisincludesub, fentryid, fseq, fcontrolmode, fpermitemid, fentitytypeid, fbizappid, fsource, fbizroleid from t_perm_userpermdetail ");
		querySql.append(" where fentitytypeid = ?");
		querySql.append(" and fpermitemid = ? ");
		Object[] queryParam = new Object[] { oldEntNum, oldPermItemId };
		return DB.queryDataSet("AppendPermItemAuthUpgradeUtil#queryForUserPermDetail", DBRoute.basedata, querySql.toString(),
					queryParam);

	}

	/**
	 * Filters by user, app and dimension id. The dimension type and include-sub flag are matched
	 * only through the seven-part key.
	 */
	private static int existForUserPermDetail(Set<String> exist, DataSet dataSet, String newEntNum,
			String... newPermItemIds) {
		Set<Object> userIds = new HashSet<>(8);
		Set<Object> bizAppIds = new HashSet<>(8);
		Set<Object> dimIds = new HashSet<>(8);
		int count = 0;
			for (Row row : dataSet) {
				userIds.add(row.get("fuserid"));
				bizAppIds.add(row.get("fbizappid"));
				dimIds.add(row.get("fdimid"));
				count++;
			}

		SqlBuilder existSql = new SqlBuilder();
		existSql.append(
				"select fuserid,fbizappid,fentitytypeid,fpermitemid,fdimid,fdimtype,fisincludesub from t_perm_userpermdetail");
		existSql.append(" where fentitytypeid = ?", newEntNum);
		existSql.appendIn(" and fpermitemid", newPermItemIds);
		if (!CollectionUtils.isEmpty(userIds)) {
			existSql.appendIn(" and  fuserid ", userIds.toArray());
		}
		if (!CollectionUtils.isEmpty(bizAppIds)) {
			existSql.appendIn(" and fbizappid ", bizAppIds.toArray());
		}
		if (!CollectionUtils.isEmpty(dimIds)) {
			existSql.appendIn(" and fdimid ", dimIds.toArray());
		}
			DB.query(DBRoute.basedata, existSql, new ResultSetHandler<Set<String>>() {

				@Override
				public Set<String> handle(ResultSet rs) throws SQLException {
					while (rs.next()) {

						exist.add(rs.getObject("fuserid") + "_" + rs.getObject("fbizappid") + "_"
								+ rs.getObject("fentitytypeid") + "_" + rs.getObject("fpermitemid") + "_"
								+ rs.getObject("fdimid") + "_" + rs.getObject("fdimtype") + "_"
								+ rs.getObject("fisincludesub"));
					}
					return exist;
				}
			});
			return count;
	}

	/**
	 * fid is copied from the source. The new long fentryid is stored as a String, which differs
	 * from how the other long-id tables bind their ids.
	 */
	private static void insertForUserPermDetail(Set<String> exist, DataSet dataSet, int count, String newEntNum,
			String... newPermItemIds) {
		StringBuilder insertSql = new StringBuilder();
		insertSql.append("INSERT INTO t_perm_userpermdetail");
		insertSql.append(" (fid, fuserid, fdimtype, fdimid, fisincludesub, fentryid, fseq, fcontrolmode, fpermitemid, fentitytypeid, fbizappid, fsource, fbizroleid)");
		insertSql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?);");
		List<Object[]> insertParams = new ArrayList<>(10);
		long[] entryIds = DB.genLongIds("t_perm_userpermdetail", count * newPermItemIds.length);
		int index = 0;

				for (Row row : dataSet) {
					for (String newPermItemId : newPermItemIds) {
						String unique = row.get("fuserid") + "_" + row.get("fbizappid") + "_"
								+ newEntNum + "_"
								+ newPermItemId + "_" + row.get("fdimid") + "_" + row.get("fdimtype") + "_"
								+ row.get("fisincludesub");
						if (!exist.contains(unique)) {
							Object[] params = new Object[13];
							int i = 0;
							params[i++] = row.get("fid");
							params[i++] = row.get("fuserid");
							params[i++] = row.get("fdimtype");
							params[i++] = row.get("fdimid");
							params[i++] = row.get("fisincludesub");
							params[i++] = String.valueOf(entryIds[index++]);
							params[i++] = row.get("fseq");
							params[i++] = row.get("fcontrolmode");
							params[i++] = newPermItemId;
							params[i++] = newEntNum;
							params[i++] = row.get("fbizappid");
							params[i++] = row.get("fsource");
							params[i++] = row.get("fbizroleid");
							insertParams.add(params);
						}
					}
				}

		if (insertParams.size() <= 0) {
			return;
		}

			DB.executeBatch(DBRoute.basedata, insertSql.toString(), insertParams);
	}

	/**
	 * Copies admin-group function permissions. This table names the entity column fentitynum, not
	 * fentitytypeid.
	 */
	private static void copyPermForAdmingroupFunperm(String oldEntNum, String newEntNum, String oldPermItemId,
			String... newPermItemIds) {
		try (DataSet dataSet = queryForAdmingroupFunperm(oldEntNum, oldPermItemId);
				DataSet copyDs = dataSet.copy()) {
			Set<String> exist = new HashSet<>(8);
			int count = existForAdmingroupFunperm(exist, copyDs, newEntNum, newPermItemIds);
			insertForAdmingroupFunperm(exist, dataSet, count, newEntNum, newPermItemIds);
		}
	}

	private static DataSet queryForAdmingroupFunperm(String oldEntNum, String oldPermItemId) {
		StringBuilder querySql = new StringBuilder();
		querySql.append(
				"select fid, fusergroupid, fappid, fentitynum, fpermitemid from t_perm_admingroupfunperm ");
		querySql.append(" where fentitynum = ?");
		querySql.append(" and fpermitemid = ? ");
		Object[] queryParam = new Object[] { oldEntNum, oldPermItemId };
		return DB.queryDataSet("AppendPermItemAuthUpgradeUtil#queryForAdmingroupFunperm", DBRoute.basedata, querySql.toString(),
					queryParam);
	}

	/**
	 * Keys are usergroup_app_entity_item, narrowed in SQL by the source user groups and apps.
	 */
	private static int existForAdmingroupFunperm(Set<String> exist, DataSet dataSet, String newEntNum,
			String... newPermItemIds) {
		Set<Object> usrgrpIds = new HashSet<>(8);
		Set<Object> bizAppIds = new HashSet<>(8);
		int count = 0;

				for (Row row : dataSet) {
					usrgrpIds.add(row.get("fusergroupid"));
					bizAppIds.add(row.get("fappid"));
					count++;
				}

		SqlBuilder existSql = new SqlBuilder();
		existSql.append(
				"select fusergroupid, fappid, fentitynum, fpermitemid from t_perm_admingroupfunperm");
		existSql.append(" where fentitynum = ?", newEntNum);
		existSql.appendIn(" and fpermitemid", newPermItemIds);
		if (!CollectionUtils.isEmpty(usrgrpIds)) {
			existSql.appendIn(" and  fusergroupid ", usrgrpIds.toArray());
		}
		if (!CollectionUtils.isEmpty(bizAppIds)) {
			existSql.appendIn(" and fappid ", bizAppIds.toArray());
		}
		DB.query(DBRoute.basedata, existSql, new ResultSetHandler<Set<String>>() {

			@Override
			public Set<String> handle(ResultSet rs) throws SQLException {
				while (rs.next()) {
					exist.add(rs.getObject("fusergroupid") + "_" + rs.getObject("fappid") + "_"
							+ rs.getObject("fentitynum") + "_" + rs.getObject("fpermitemid"));
				}
				return exist;
			}
		});
		return count;
	}

	/**
	 * Each new row gets a fresh long fid and copies the user group and app. Rows whose key already
	 * exists consume no id.
	 */
	private static void insertForAdmingroupFunperm(Set<String> exist, DataSet dataSet, int count, String newEntNum,
			String... newPermItemIds) {
		StringBuilder insertSql = new StringBuilder();
		insertSql.append("INSERT INTO t_perm_admingroupfunperm");
		insertSql.append(" (fid, fusergroupid, fappid, fpermitemid, fentitynum)");
		insertSql.append(" VALUES(?,?,?,?,?);");
		List<Object[]> insertParams = new ArrayList<>(10);
		long[] entryIds = DB.genLongIds("t_perm_admingroupfunperm", count * newPermItemIds.length);
		int index = 0;
				for (Row row : dataSet) {
					for (String newPermItemId : newPermItemIds) {
						String unique = row.get("fusergroupid") + "_" + row.get("fappid") + "_"
								+ newEntNum + "_" + newPermItemId;
						if (!exist.contains(unique)) {
							Object[] params = new Object[5];
							int i = 0;
							params[i++] = entryIds[index++];
							params[i++] = row.get("fusergroupid");
							params[i++] = row.get("fappid");
							params[i++] = newPermItemId;
							params[i++] = newEntNum;
							insertParams.add(params);
						}
					}
				}

		if (insertParams.size() <= 0) {
			return;
		}

				DB.executeBatch(DBRoute.basedata, insertSql.toString(), insertParams);
	}

}
