/*
 * Wraps a fixed-size ThreadPoolExecutor whose queue decides where each waiting task goes. A
 * poolSize below 1 makes the ThreadPoolExecutor constructor throw.
 */
package app.lock.core;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks on at most poolSize threads. Waiting tasks start in the order they came (fifo) or
 * newest first.
 */
public class TaskExecutor implements Executor {
    private final ThreadPoolExecutor pool;

    public TaskExecutor(int poolSize, final boolean fifo) {
        LinkedBlockingDeque<Runnable> queue = new LinkedBlockingDeque<Runnable>() {
            @Override
            public boolean offer(Runnable runnable) {
                // ThreadPoolExecutor queues through offer once all threads are busy, so placing at
                // the front gives newest-first.
                return fifo ? offerLast(runnable) : offerFirst(runnable);
            }
        };
        // Core and maximum are equal and the deque is unbounded, so no thread beyond poolSize is
        // ever started.
        pool = new ThreadPoolExecutor(poolSize, poolSize, 30, TimeUnit.SECONDS, queue);
        // Idle threads end after 30 seconds, so an unused executor holds no threads.
        pool.allowCoreThreadTimeOut(true);
    }

    @Override
    public void execute(Runnable runnable) {
        pool.execute(runnable);
    }
}
