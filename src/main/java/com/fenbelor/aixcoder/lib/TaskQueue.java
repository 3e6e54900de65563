package com.fenbelor.aixcoder.lib;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;

public class TaskQueue {

    private final ConcurrentLinkedQueue<Supplier<CompletableFuture<Void>>> queue = new ConcurrentLinkedQueue<>();

    /**
     * Tasks are chained onto this future, so each one starts only after the previous one
     * completes.
     */
    private CompletableFuture<Void> future = CompletableFuture.completedFuture(null);

    private Supplier<CompletableFuture<Void>> currentRunnable = null;

    public boolean isEmpty() {
        return currentRunnable == null && queue.isEmpty();
    }

    /**
     * The null check is outside the lock, so two threads adding at once can both call run and poll
     * two tasks.
     */
    public void add(Supplier<CompletableFuture<Void>> r) {
        queue.add(r);
        if (currentRunnable == null) {
            run();
        }
    }

    /**
     * Only waiting tasks are removed; the running one continues.
     */
    public void clear() {
        queue.clear();
    }

    /**
     * After each task finishes, run is called again to poll the next one; an empty poll leaves
     * currentRunnable null, which marks the queue idle.
     */
    private synchronized void run() {
        currentRunnable = queue.poll();
        if (currentRunnable != null) {
            future = future.thenCompose((unused) -> {
                try {
                    CompletableFuture<Void> result = currentRunnable.get();
                    return result;
                } catch (Exception e) {
                    // Returning null from thenCompose makes the chain fail, so the thenRun step is
                    // skipped and further waiting tasks do not start.
                    return null;
                }
            }).thenRun(this::run).exceptionally((e) -> null);
        }
    }
}
