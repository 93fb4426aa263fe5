// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.db;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import org.h2.jdbcx.JdbcConnectionPool;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.exception.KDException;

// Runs SQL as written on one embedded H2 database shared by every route. Inside a TX handle the
// thread's transaction connection is used; otherwise each call autocommits on its own connection.
public class DB {
    private static final String URL_PROPERTY = "kd.db.url";
    private static final String DEFAULT_URL = "jdbc:h2:mem:perm;DB_CLOSE_DELAY=-1;MODE=MSSQLServer";
    private static final String[] SCHEMA_SCRIPTS = {"db/perm_schema.sql", "db/platform_schema.sql"};
    private static final AtomicLong SEQUENCE = new AtomicLong(System.currentTimeMillis() * 1000);
    private static volatile JdbcConnectionPool pool;

    private interface Work<T> {
        T run(Connection c) throws Exception;
    }

    // A new autocommit connection to the database, creating the tables on first use. TX opens its
    // transactions with it.
    public static Connection openConnection() {
        try {
            return pool().getConnection();
        } catch (SQLException e) {
            throw fail("open connection", e);
        }
    }

    private static JdbcConnectionPool pool() {
        if (pool == null) {
            boolean created = false;
            synchronized (DB.class) {
                if (pool == null) {
                    JdbcConnectionPool p = JdbcConnectionPool.create(System.getProperty(URL_PROPERTY, DEFAULT_URL), "sa", "");
                    p.setMaxConnections(200);
                    for (String script : SCHEMA_SCRIPTS) {
                        runScript(p, script);
                    }
                    pool = p;
                    created = true;
                }
            }
            // A platform database holds its apps from the start: the metadata file's are written
            // before the first statement runs (also when another thread is writing them).
            if (created) {
                kd.bos.entity.EntityMetadataCache.data();
                kd.bos.entity.AppMetadataCache.seed();
            }
        }
        return pool;
    }

    // Statements end with ';' at line end; lines starting with "--" are skipped.
    private static void runScript(JdbcConnectionPool p, String resource) {
        InputStream in = DB.class.getClassLoader().getResourceAsStream(resource);
        if (in == null) {
            return;
        }
        String sql = "";
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
             Connection c = p.getConnection(); Statement st = c.createStatement()) {
            StringBuilder sb = new StringBuilder();
            for (String line; (line = r.readLine()) != null; ) {
                String t = line.trim();
                if (t.isEmpty() || t.startsWith("--")) {
                    continue;
                }
                sb.append(line).append('\n');
                if (t.endsWith(";")) {
                    sql = sb.toString().trim();
                    st.execute(sql.substring(0, sql.length() - 1));
                    sb.setLength(0);
                }
            }
            if (sb.toString().trim().length() > 0) {
                sql = sb.toString();
                st.execute(sql);
            }
        } catch (Exception e) {
            throw fail(resource + ": " + sql, e);
        }
    }

    private static <T> T run(String sql, Work<T> work) {
        Connection tx = TX.current();
        Connection c = tx != null ? tx : openConnection();
        try {
            return work.run(c);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw fail(sql, e);
        } finally {
            if (tx == null) {
                try {
                    c.close();
                } catch (SQLException ignored) {
                    // the connection goes back to the pool either way
                }
            }
        }
    }

    private static KDException fail(String sql, Exception e) {
        KDException ex = new KDException("SQL failed: " + e.getMessage() + " [" + sql + "]");
        ex.initCause(e);
        return ex;
    }

    private static PreparedStatement prepare(Connection c, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        bind(ps, params);
        return ps;
    }

    // Booleans bind as '1'/'0' (the char flag columns); java.util.Date as a timestamp.
    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object v = params[i];
            int type = Types.NULL;
            if (v instanceof SqlParameter) {
                type = ((SqlParameter) v).getDbType();
                v = ((SqlParameter) v).getValue();
            }
            if (v == null) {
                ps.setNull(i + 1, type);
            } else if (v instanceof Boolean) {
                ps.setString(i + 1, (Boolean) v ? "1" : "0");
            } else if (v instanceof Character || v instanceof Enum) {
                ps.setString(i + 1, v.toString());
            } else if (v instanceof java.util.Date && !(v instanceof java.sql.Date || v instanceof java.sql.Time || v instanceof Timestamp)) {
                ps.setTimestamp(i + 1, new Timestamp(((java.util.Date) v).getTime()));
            } else {
                ps.setObject(i + 1, v);
            }
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, (Object[]) null, handler);
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.getSql(), sql.getParams(), handler);
    }

    public static <T> T query(DBRoute route, String sql, SqlParameter[] params, ResultSetHandler<T> handler) {
        return query(route, sql, (Object[]) params, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(sql, c -> {
            try (PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    // For the stand-ins: the first column of every row, read as the given type.
    public static <T> List<T> queryColumn(DBRoute route, String sql, Object[] params, Class<T> type) {
        return query(route, sql, params, rs -> {
            List<T> values = new ArrayList<>();
            while (rs.next()) {
                values.add(rs.getObject(1, type));
            }
            return values;
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    // Field names are the column labels in lower case.
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            Field[] fields = new Field[md.getColumnCount()];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = new Field(md.getColumnLabel(i + 1).toLowerCase(Locale.ROOT), typeOf(md.getColumnType(i + 1)));
            }
            DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(new RowMeta(fields));
            while (rs.next()) {
                Object[] values = new Object[fields.length];
                for (int i = 0; i < values.length; i++) {
                    Object v = rs.getObject(i + 1);
                    values[i] = v instanceof Clob ? ((Clob) v).getSubString(1, (int) ((Clob) v).length()) : v;
                }
                builder.append(values);
            }
            return builder.build();
        });
    }

    private static DataType typeOf(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT:
                return DataType.LongType;
            case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT:
                return DataType.IntegerType;
            case Types.DECIMAL: case Types.NUMERIC: case Types.DOUBLE: case Types.FLOAT: case Types.REAL:
                return DataType.BigDecimalType;
            case Types.BOOLEAN: case Types.BIT:
                return DataType.BooleanType;
            case Types.DATE:
                return DataType.DateType;
            case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE:
                return DataType.TimestampType;
            case Types.CHAR: case Types.VARCHAR: case Types.NCHAR: case Types.NVARCHAR: case Types.CLOB: case Types.NCLOB:
                return DataType.StringType;
            default:
                return DataType.AnyType;
        }
    }

    public static void execute(DBRoute route, String sql) {
        execute(route, sql, null);
    }

    public static void execute(DBRoute route, SqlBuilder sql) {
        execute(route, sql.getSql(), sql.getParams());
    }

    public static void execute(DBRoute route, String sql, Object[] params) {
        run(sql, c -> {
            try (PreparedStatement ps = prepare(c, sql, params)) {
                return ps.execute();
            }
        });
    }

    public static void executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        run(sql, c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                for (Object[] params : paramsList) {
                    bind(ps, params);
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    // Ids come from one in-process sequence seeded by the clock, so they stay unique across runs
    // on a file database too.
    public static long genLongId(String tableName) {
        return SEQUENCE.incrementAndGet();
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genLongId(tableName);
        }
        return ids;
    }

    public static String genStringId(String tableName) {
        return String.valueOf(genLongId(tableName));
    }

    public static String[] genStringIds(String tableName, int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genStringId(tableName);
        }
        return ids;
    }
}
