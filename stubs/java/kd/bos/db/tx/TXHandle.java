// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.db.tx;

// A handle on the thread's transaction. The handle that opened it commits or rolls back on close;
// a joining handle only passes its rollback mark on.
public class TXHandle implements AutoCloseable {
    final TX.Tx tx;
    private final boolean owner;

    TXHandle(TX.Tx tx, boolean owner) {
        this.tx = tx;
        this.owner = owner;
    }

    public void markRollback() {
        tx.rollback = true;
    }

    @Override
    public void close() {
        if (owner) {
            TX.end(this);
        }
    }
}
