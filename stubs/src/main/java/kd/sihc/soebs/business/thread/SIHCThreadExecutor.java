/*
 * Stand-in for the sibling module's background executor: runs each job on a shared thread pool,
 * under the caller's RequestContext but outside the caller's thread (and so its transaction).
 * A failing job is logged. awaitAll lets a run wait until every job handed in so far has ended.
 */
package kd.sihc.soebs.business.thread;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class SIHCThreadExecutor {
    private static final Log LOG = LogFactory.getLog(SIHCThreadExecutor.class);
    private static final ExecutorService POOL = Executors.newFixedThreadPool(4, job -> {
        Thread thread = new Thread(job, "sihc-executor");
        thread.setDaemon(true);
        return thread;
    });
    private static final List<Future<?>> PENDING = new ArrayList<>();

    public static void execute(Runnable job, SIHCUnifiedTaskTypeEnum taskType) {
        RequestContext context = RequestContext.get();
        Future<?> future = POOL.submit(() -> {
            RequestContext.set(context);
            try {
                job.run();
            } catch (RuntimeException e) {
                LOG.error("background job {} failed", taskType, e);
            }
        });
        synchronized (PENDING) {
            PENDING.add(future);
        }
    }

    /** Waits until every job handed in so far (and any they hand in) has ended. */
    public static void awaitAll(long timeoutSeconds) throws InterruptedException, TimeoutException {
        long deadline = System.currentTimeMillis() + timeoutSeconds * 1000L;
        while (true) {
            Future<?> next;
            synchronized (PENDING) {
                if (PENDING.isEmpty()) {
                    return;
                }
                next = PENDING.remove(0);
            }
            try {
                next.get(Math.max(1L, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            } catch (ExecutionException e) {
                LOG.error("background job failed", e);
            }
        }
    }
}
