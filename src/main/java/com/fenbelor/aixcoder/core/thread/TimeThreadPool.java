/*
 * Debounces a task on a shared single-thread scheduler. Each run call cancels the still-pending
 * previous schedule, interrupting it if it is running, and then schedules the new runnable after
 * the given milliseconds. Only the last call within the delay runs.
 */
package com.fenbelor.aixcoder.core.thread;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class TimeThreadPool {
    static TimeThreadPool kit = new TimeThreadPool();
    ScheduledExecutorService threadPoolExecutor;
    ScheduledFuture<?> schedule;


    public static TimeThreadPool build() {
        synchronized (kit) {
            kit.init();
            return kit;
        }
    }

    public void init() {
        if (threadPoolExecutor != null) {
            return;
        }
        threadPoolExecutor = Executors.newScheduledThreadPool(1);

    }

    public void run(Runnable run, long time) {
        if (schedule != null) {
            if (!schedule.isDone() && !schedule.isCancelled()) {
                schedule.cancel(true);
            }
        }
        schedule = threadPoolExecutor.schedule(run, time, TimeUnit.MILLISECONDS);
    }

}
