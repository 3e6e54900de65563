package com.fenbelor.aixcoder.core.thread.core;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Work queue of the prediction pool that keeps only the newest waiting task: a new prediction
 * makes any older one that has not started yet pointless, so offering drops what waits.
 */
public class PredictionQueue extends LinkedBlockingQueue<Runnable> {

    @Override
    public synchronized boolean offer(Runnable runnable) {
        // ThreadPoolExecutor hands tasks in through offer; a task cleared here is never run and
        // never rejected. Synchronized so that after any offer at most one task waits.
        clear();
        return super.offer(runnable);
    }
}
