// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.threads;

import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPools {
    /** Daemon threads named name-1, name-2 ..., so an idle pool does not keep the JVM alive. */
    public static ThreadPool newFixedThreadPool(String name, int size) {
        AtomicInteger count = new AtomicInteger();
        return new ThreadPool(Executors.newFixedThreadPool(size, r -> {
            Thread t = new Thread(r, name + "-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        }));
    }
}
