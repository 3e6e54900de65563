/*
 * Shared executor for prediction work that keeps at most one submitted task current. Each run
 * cancels the previous unfinished future and clears pending queue entries before submitting the
 * new task. build creates the pool on first use while holding a lock on the single instance.
 */
package com.fenbelor.aixcoder.core.thread;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.fenbelor.aixcoder.core.thread.core.PredictionQueue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PredictionThreadPool {
    static final PredictionThreadPool kit = new PredictionThreadPool();
    ThreadPoolExecutor threadPoolExecutor;
    /**
     * Set false by lock and true by open.
     */
    volatile boolean flag = true;

    CompletableFuture<Void> voidCompletableFuture;

    public static PredictionThreadPool build() {
        synchronized (kit) {
            kit.init();
            return kit;
        }
    }

    public void lock() {
        flag = false;
    }

    public void open() {
        flag = true;
    }

    public void init() {
        if (threadPoolExecutor != null) return;
        ThreadFactory namedThreadFactory = new ThreadFactoryBuilder()
                .setNameFormat("PredictionThreadPool-%d")
                .build();

        // One core thread and up to 10000 threads, with a three-second idle timeout; waiting tasks
        // go to a PredictionQueue.
        threadPoolExecutor = new ThreadPoolExecutor(1, 10000,
                3, TimeUnit.SECONDS,
                new PredictionQueue(),
                namedThreadFactory,
                new ThreadPoolExecutor.AbortPolicy());
        // Rejected tasks are dropped silently, replacing the abort handler passed to the
        // constructor.
        threadPoolExecutor.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardPolicy());
    }

    public void run(Runnable run) {
        if (voidCompletableFuture != null) {
            if (!voidCompletableFuture.isDone()) {
                // For a CompletableFuture, cancel marks the future cancelled but does not
                // interrupt a task that is already running.
                voidCompletableFuture.cancel(true);
            }
        }
        threadPoolExecutor.getQueue().clear();

        voidCompletableFuture = CompletableFuture.runAsync(run, threadPoolExecutor);
    }

    /**
     * Counts threads currently running tasks, not tasks waiting in the queue.
     */
    public int getSize() {
        return threadPoolExecutor.getActiveCount();
    }

}
