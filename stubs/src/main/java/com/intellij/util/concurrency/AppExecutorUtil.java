// Stand-in for the IntelliJ Platform API: the application's shared scheduled executor.
package com.intellij.util.concurrency;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

public class AppExecutorUtil {
    private static final AtomicInteger COUNT = new AtomicInteger();
    /**
     * Tasks run on a fixed pool of four daemon threads, while the platform hands them to its
     * shared application pool.
     */
    private static final ScheduledExecutorService SCHEDULER = Executors.newScheduledThreadPool(4, r -> {
        Thread thread = new Thread(r, "AppScheduledExecutorService " + COUNT.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });

    public static ScheduledExecutorService getAppScheduledExecutorService() {
        return SCHEDULER;
    }
}
