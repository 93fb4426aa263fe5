// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.OrmSql;
import kd.bos.orm.query.QFilter;

// Flat queries: one row per joined row, columns named as the select fields (or their aliases).
public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        Result r = run(entityName, selectFields, filters, orderBys, top);
        DynamicObjectType rowType = new DynamicObjectType(entityName, null, null);
        for (int i = 0; i < r.labels.size(); i++) {
            rowType.addProperty(new FieldProp(r.labels.get(i), r.labels.get(i), null, r.kinds.get(i)));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType);
        for (Object[] row : r.rows) {
            DynamicObject o = new DynamicObject(rowType);
            for (int i = 0; i < row.length; i++) {
                o.set(r.labels.get(i), row[i]);
            }
            result.add(o);
        }
        return result;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection c = query(entityName, selectFields, filters, null, 1);
        return c.isEmpty() ? null : c.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return queryOne(entityName, "id", filters) != null;
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        Result r = run(entityName, selectFields, filters, orderBys, -1);
        Field[] fields = new Field[r.labels.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(r.labels.get(i), dataType(r.kinds.get(i)));
        }
        DataSetBuilder b = Algo.create(algoKey).createDataSetBuilder(new RowMeta(fields));
        for (Object[] row : r.rows) {
            b.append(row);
        }
        return b.build();
    }

    private static DataType dataType(String kind) {
        switch (kind) {
            case "long":
                return DataType.LongType;
            case "int":
                return DataType.IntegerType;
            case "decimal":
                return DataType.BigDecimalType;
            case "boolean":
                return DataType.BooleanType;
            case "date":
                return DataType.TimestampType;
            default:
                return DataType.StringType;
        }
    }

    private static class Result {
        final List<String> labels = new ArrayList<>();
        final List<String> kinds = new ArrayList<>();
        List<Object[]> rows;
    }

    private static Result run(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        MainEntityType t = EntityMetadataCache.getDataEntityType(entityName);
        OrmSql q = new OrmSql(t);
        Result r = new Result();
        StringBuilder select = new StringBuilder("SELECT ");
        List<String[]> fields = OrmSql.fields(selectFields);
        if (fields.isEmpty()) {
            fields.add(new String[] {"id", "id"});
        }
        for (String[] f : fields) {
            OrmSql.Col c = q.resolve(f[0]);
            select.append(r.labels.isEmpty() ? "" : ", ").append(c.expr).append(" AS c").append(r.labels.size());
            r.labels.add(f[1]);
            r.kinds.add(c.kind);
        }
        List<Object> params = new ArrayList<>();
        String where = q.where(filters, params);
        String order = q.orderBy(orderBys);
        String sql = select + q.from() + where + order + (top >= 0 ? " OFFSET 0 ROWS FETCH NEXT " + top + " ROWS ONLY" : "");
        params.addAll(0, q.joinParams());
        r.rows = DB.query(OrmSql.route(t), sql, params.toArray(), rs -> {
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[r.kinds.size()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = OrmSql.read(r.kinds.get(i), rs.getObject(i + 1));
                }
                rows.add(row);
            }
            return rows;
        });
        return r;
    }
}
