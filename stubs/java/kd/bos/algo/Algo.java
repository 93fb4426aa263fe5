// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.algo;

public class Algo {
    // The key only labels the caller's work.
    public static Algo create(String algoKey) {
        return new Algo();
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }
}
