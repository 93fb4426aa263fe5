// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataSetBuilder {
    private final RowMeta meta;
    private final List<Object[]> rows = new ArrayList<>();

    DataSetBuilder(RowMeta meta) {
        this.meta = meta;
    }

    public void append(Object[] values) {
        rows.add(Arrays.copyOf(values, meta.getFieldCount()));
    }

    public DataSet build() {
        return new DataSet(meta, new ArrayList<>(rows));
    }
}
