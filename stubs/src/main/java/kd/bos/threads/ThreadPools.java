// Stand-in for the platform class kd.bos.threads.ThreadPools: named thread pools.
package kd.bos.threads;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPools {

    /** up to max tasks run at once, each on a thread named after the pool */
    public static ThreadPool newCachedThreadPool(String name, int core, int max) {
        AtomicInteger count = new AtomicInteger();
        ThreadPoolExecutor executor = new ThreadPoolExecutor(max, max, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
                r -> new Thread(r, name + "-" + count.incrementAndGet()));
        executor.allowCoreThreadTimeOut(true);
        return new ThreadPool(executor);
    }

    public static void executeOnce(String name, Runnable task) {
        new Thread(task, name).start();
    }
}
