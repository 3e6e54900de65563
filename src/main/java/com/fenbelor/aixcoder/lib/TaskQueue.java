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
     * The null check is made under the lock, so only one caller starts the queue when it is idle.
     */
    public synchronized void add(Supplier<CompletableFuture<Void>> r) {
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
        Supplier<CompletableFuture<Void>> task = currentRunnable;
        if (task != null) {
            future = future.thenCompose((unused) -> {
                try {
                    CompletableFuture<Void> result = task.get();
                    return result;
                } catch (Exception e) {
                    // Returning null from thenCompose makes the chain fail; the exceptionally step
                    // recovers it so further waiting tasks still start.
                    return null;
                }
            }).exceptionally((e) -> null).thenRun(this::run);
        }
    }
}
