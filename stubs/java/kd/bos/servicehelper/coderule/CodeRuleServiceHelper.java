// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

// Numbers from one counter per entity and org in t_cr_counter (platform_schema.sql): the prefix
// set in system property kd.coderule.<entity>.prefix (none when unset) and the counter value in
// eight digits, e.g. "00000001".
public class CodeRuleServiceHelper {
    public static String getNumber(String entity, DynamicObject data, String orgId) {
        return getBatchNumber(entity, data, orgId, 1)[0];
    }

    public static String[] getBatchNumber(String entity, DynamicObject data, String orgId, Integer count) {
        if (count == null || count <= 0) {
            return new String[0];
        }
        String org = orgId == null ? "" : orgId;
        String prefix = System.getProperty("kd.coderule." + entity + ".prefix", "");
        long last = next(entity, org, count);
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            numbers[i] = prefix + String.format("%08d", last - count + 1 + i);
        }
        return numbers;
    }

    // Moves the counter on by count and returns its new value.
    private static synchronized long next(String entity, String org, int count) {
        Object[] key = {entity, org};
        Long value = DB.query(DBRoute.base, "select fvalue from t_cr_counter where fentity = ? and forgid = ?", key,
                rs -> rs.next() ? rs.getLong(1) : null);
        if (value == null) {
            DB.execute(DBRoute.base, "insert into t_cr_counter (fentity, forgid, fvalue) values (?, ?, ?)",
                    new Object[]{entity, org, (long) count});
            return count;
        }
        DB.execute(DBRoute.base, "update t_cr_counter set fvalue = ? where fentity = ? and forgid = ?",
                new Object[]{value + count, entity, org});
        return value + count;
    }
}
