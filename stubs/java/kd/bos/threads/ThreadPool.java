// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

/** A named pool whose tasks run with the submitter's RequestContext (or the one given) bound. */
public class ThreadPool {
    private final ExecutorService executor;

    ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    public void execute(Runnable task) {
        RequestContext ctx = RequestContext.get();
        executor.execute(() -> {
            RequestContext prev = RequestContext.get();
            RequestContext.set(ctx);
            try {
                task.run();
            } finally {
                RequestContext.set(prev);
            }
        });
    }

    public <T> Future<T> submit(Callable<T> task) {
        return submit(task, RequestContext.get());
    }

    public <T> Future<T> submit(Callable<T> task, RequestContext ctx) {
        return executor.submit(() -> {
            RequestContext prev = RequestContext.get();
            RequestContext.set(ctx);
            try {
                return task.call();
            } finally {
                RequestContext.set(prev);
            }
        });
    }
}
