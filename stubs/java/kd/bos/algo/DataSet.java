// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

// An in-memory row set read once: iteration and the operations below consume the rows not yet
// read. A copy holds all the set's rows, read or not, until the set is closed, so a set given to
// a join can still be copied for another.
public class DataSet implements Iterable<Row>, AutoCloseable {
    private final RowMeta meta;
    private List<Object[]> rows;
    private int pos;

    DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    public boolean hasNext() {
        return pos < rows.size();
    }

    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(meta, rows.get(pos++));
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            public Row next() {
                return DataSet.this.next();
            }
        };
    }

    public boolean isEmpty() {
        return !hasNext();
    }

    @Override
    public void close() {
        rows = new ArrayList<>();
        pos = 0;
    }

    private List<Object[]> take() {
        List<Object[]> rest = new ArrayList<>(rows.subList(pos, rows.size()));
        pos = rows.size();
        return rest;
    }

    public DataSet copy() {
        return new DataSet(meta, new ArrayList<>(rows));
    }

    // The other set's rows are taken by position under this set's field names.
    public DataSet union(DataSet other) {
        List<Object[]> all = take();
        for (Object[] r : other.take()) {
            all.add(Arrays.copyOf(r, meta.getFieldCount()));
        }
        return new DataSet(meta, all);
    }

    public DataSet distinct() {
        Map<List<Object>, Object[]> seen = new LinkedHashMap<>();
        for (Object[] r : take()) {
            seen.putIfAbsent(keyOf(r, null), r);
        }
        return new DataSet(meta, new ArrayList<>(seen.values()));
    }

    // Expressions as written by the callers: comparisons, in / not in, like, is [not] null,
    // joined by and / or / not with parentheses; strings in single quotes.
    public DataSet filter(String expr) {
        DataSetFilter f = new DataSetFilter(expr, meta);
        List<Object[]> kept = new ArrayList<>();
        for (Object[] r : take()) {
            if (f.test(r)) {
                kept.add(r);
            }
        }
        return new DataSet(meta, kept);
    }

    public DataSet[] splitByGroup(String[] fields) {
        int[] idx = indexes(meta, fields);
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] r : take()) {
            groups.computeIfAbsent(keyOf(r, idx), k -> new ArrayList<>()).add(r);
        }
        List<DataSet> result = new ArrayList<>();
        for (List<Object[]> g : groups.values()) {
            result.add(new DataSet(meta, g));
        }
        return result.toArray(new DataSet[0]);
    }

    public JoinDataSet join(DataSet right) {
        return join(right, JoinType.INNER);
    }

    public JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(this, right, type);
    }

    // Keyed by the given field; the first row of each key is kept, rows without a key are dropped.
    public HashTable toHashTable(String keyField) {
        int k = meta.indexOf(keyField);
        Map<Object, Object[]> map = new HashMap<>();
        for (Object[] r : take()) {
            Object key = norm(r[k]);
            if (key != null) {
                map.putIfAbsent(key, r);
            }
        }
        return new HashTable(new DataSet(meta, new ArrayList<>(map.values())), keyField);
    }

    // Inner join of this set's leftKey field with the hash table's key; the table stays usable.
    public HashJoinDataSet hashJoin(HashTable table, String leftKey, String[] rightFields) {
        return new HashJoinDataSet(join(table.rows.copy()).on(leftKey, table.keyField), rightFields);
    }

    // Join keys compare numbers by value and everything else by its text.
    private static Object norm(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString()).stripTrailingZeros().toPlainString();
        }
        return v == null ? null : v.toString();
    }

    private static List<Object> keyOf(Object[] r, int[] idx) {
        int n = idx == null ? r.length : idx.length;
        List<Object> key = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            key.add(norm(r[idx == null ? i : idx[i]]));
        }
        return key;
    }

    private static int[] indexes(RowMeta m, String[] fields) {
        int[] idx = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            idx[i] = m.indexOf(fields[i]);
        }
        return idx;
    }

    // A select spec is "name" or "name as alias": find gives the index of name in m (-1 if absent),
    // output the field it yields.
    private static int find(RowMeta m, String spec) {
        return m.getFieldIndex(spec.trim().split("(?i)\\s+as\\s+")[0]);
    }

    private static Field output(RowMeta m, String spec) {
        String[] parts = spec.trim().split("(?i)\\s+as\\s+");
        return new Field(parts[parts.length - 1], m.getFields()[m.indexOf(parts[0])].getDataType());
    }

    public static class HashTable {
        private final DataSet rows;
        private final String keyField;

        HashTable(DataSet rows, String keyField) {
            this.rows = rows;
            this.keyField = keyField;
        }
    }

    public static class JoinDataSet {
        private final DataSet left;
        private final DataSet right;
        private final JoinType type;
        private final List<int[]> on = new ArrayList<>();
        private final List<Integer> sources = new ArrayList<>();
        private final List<Field> fields = new ArrayList<>();

        JoinDataSet(DataSet left, DataSet right, JoinType type) {
            this.left = left;
            this.right = right;
            this.type = type;
        }

        public JoinDataSet on(String leftField, String rightField) {
            on.add(new int[]{left.meta.indexOf(leftField), right.meta.indexOf(rightField)});
            return this;
        }

        // Each name is looked up in the left set first, then in the right one.
        public JoinDataSet select(String[] names) {
            for (String spec : names) {
                if (find(left.meta, spec) >= 0) {
                    add(left, spec, 0);
                } else {
                    add(right, spec, left.meta.getFieldCount());
                }
            }
            return this;
        }

        public JoinDataSet select(String[] leftNames, String[] rightNames) {
            for (String spec : leftNames) {
                add(left, spec, 0);
            }
            for (String spec : rightNames) {
                add(right, spec, left.meta.getFieldCount());
            }
            return this;
        }

        private void add(DataSet side, String spec, int offset) {
            fields.add(output(side.meta, spec));
            sources.add(offset + find(side.meta, spec));
        }

        public DataSet finish() {
            int[] li = new int[on.size()];
            int[] ri = new int[on.size()];
            for (int i = 0; i < li.length; i++) {
                li[i] = on.get(i)[0];
                ri[i] = on.get(i)[1];
            }
            Map<List<Object>, List<Object[]>> index = new HashMap<>();
            for (Object[] r : right.take()) {
                List<Object> k = keyOf(r, ri);
                if (!k.contains(null)) {
                    index.computeIfAbsent(k, x -> new ArrayList<>()).add(r);
                }
            }
            int leftCount = left.meta.getFieldCount();
            Object[] noMatch = new Object[right.meta.getFieldCount()];
            List<Object[]> out = new ArrayList<>();
            for (Object[] l : left.take()) {
                List<Object[]> matches = index.get(keyOf(l, li));
                if (matches == null && type == JoinType.LEFT) {
                    matches = Collections.singletonList(noMatch);
                }
                for (Object[] r : matches == null ? Collections.<Object[]>emptyList() : matches) {
                    Object[] v = new Object[sources.size()];
                    for (int i = 0; i < v.length; i++) {
                        int s = sources.get(i);
                        v[i] = s < leftCount ? l[s] : r[s - leftCount];
                    }
                    out.add(v);
                }
            }
            return new DataSet(new RowMeta(fields.toArray(new Field[0])), out);
        }
    }

    // The join on the table's key, one match a row at most, selecting the left fields then the right ones.
    public static class HashJoinDataSet {
        private final JoinDataSet join;
        private final String[] rightFields;
        private String[] leftFields = new String[0];

        HashJoinDataSet(JoinDataSet join, String[] rightFields) {
            this.join = join;
            this.rightFields = rightFields;
        }

        public HashJoinDataSet selectLeftFields(String[] names) {
            leftFields = names;
            return this;
        }

        public DataSet finish() {
            return join.select(leftFields, rightFields).finish();
        }
    }
}
