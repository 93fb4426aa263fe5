// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import kd.bos.context.RequestContext;

/** A named pool whose tasks run with the submitter's RequestContext (or the one given) bound. */
public class ThreadPool {
    private final ExecutorService executor;

    ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    public void execute(Runnable task) {
        executor.execute(bound(task, RequestContext.get()));
    }

    public <T> Future<T> submit(Callable<T> task) {
        return submit(task, RequestContext.get());
    }

    public <T> Future<T> submit(Callable<T> task, RequestContext ctx) {
        FutureTask<T> future = new FutureTask<>(task);
        executor.execute(bound(future, ctx));
        return future;
    }

    private static Runnable bound(Runnable task, RequestContext ctx) {
        return () -> {
            RequestContext prev = RequestContext.get();
            RequestContext.set(ctx);
            try {
                task.run();
            } finally {
                RequestContext.set(prev);
            }
        };
    }
}
