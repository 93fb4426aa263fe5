// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;
import kd.bos.exception.KDException;

// Thread-bound JDBC transactions: required joins the open one or begins one, requiresNew suspends
// it and begins a fresh one until its handle closes.
public class TX {
    private static final ThreadLocal<Deque<Tx>> STACK = new ThreadLocal<>();

    static final class Tx {
        final Connection connection;
        boolean rollback;

        Tx(Connection connection) {
            this.connection = connection;
        }
    }

    public static TXHandle required() {
        Tx cur = top();
        return cur != null ? new TXHandle(cur, false) : begin();
    }

    public static TXHandle requiresNew() {
        return begin();
    }

    // The connection of the thread's open transaction, or null outside one. DB runs on it.
    public static Connection current() {
        Tx cur = top();
        return cur == null ? null : cur.connection;
    }

    private static Tx top() {
        Deque<Tx> stack = STACK.get();
        return stack == null ? null : stack.peek();
    }

    private static TXHandle begin() {
        Connection c = DB.openConnection();
        try {
            c.setAutoCommit(false);
        } catch (SQLException e) {
            throw new KDException("begin transaction failed: " + e.getMessage());
        }
        Tx tx = new Tx(c);
        if (STACK.get() == null) {
            STACK.set(new ArrayDeque<>());
        }
        STACK.get().push(tx);
        return new TXHandle(tx, true);
    }

    static void end(TXHandle handle) {
        Deque<Tx> stack = STACK.get();
        stack.remove(handle.tx);
        if (stack.isEmpty()) {
            STACK.remove();
        }
        Connection c = handle.tx.connection;
        try {
            if (handle.tx.rollback) {
                c.rollback();
            } else {
                c.commit();
            }
        } catch (SQLException e) {
            KDException ex = new KDException("end transaction failed: " + e.getMessage());
            ex.initCause(e);
            throw ex;
        } finally {
            try {
                c.setAutoCommit(true);
                c.close();
            } catch (SQLException ignored) {
                // closing returns the connection to the pool
            }
        }
    }
}
