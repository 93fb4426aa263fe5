// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.algo;

public class Algo {
    private final String algoKey;

    private Algo(String algoKey) {
        this.algoKey = algoKey;
    }

    public static Algo create(String algoKey) {
        return new Algo(algoKey);
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }

    @Override
    public String toString() {
        return algoKey;
    }
}
