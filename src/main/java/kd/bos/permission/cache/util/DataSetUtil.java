/*
 * Allocates one long id per row of a `DataSet` via `DB.genLongIds`; counting leaves the `DataSet`
 * at its end, and the count is cast to int.
 */
package kd.bos.permission.cache.util;

import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class DataSetUtil {
	/**
	 * 根据表名获取与数据集行数相同个数的 ids
	 */
	public static long[] getIdsByDs(String tableName,DataSet ds) {
		AtomicLong atomicLong=new AtomicLong(0);
		while(ds.hasNext()) {
			ds.next();
			atomicLong.getAndIncrement();
		}
		long size=atomicLong.get();
		return DB.genLongIds(tableName, (int) size);//申请id
		
	}
}
