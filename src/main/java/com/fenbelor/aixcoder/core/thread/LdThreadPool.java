/*
 * Runs tasks on a bounded worker pool and enforces a time limit per task by handing each resulting
 * Future to a second, cached pool whose thread waits on it. build() returns one shared instance
 * and lets init recreate both pools only when the worker pool is absent or shut down. runVoid and
 * runGet submit work and then call timeOutExe. timeOutExe cancels the task with interrupt on
 * timeout or failure, and for runGet it reports the outcome through a ThreadCallback.
 */
package com.fenbelor.aixcoder.core.thread;

import com.fenbelor.aixcoder.core.thread.core.ThreadCallback;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class LdThreadPool {

    private int defaultSize = 100;
    private ExecutorService service;
    private static LdThreadPool kit = new LdThreadPool();
    private ThreadPoolExecutor poolFactory;
    /**
     * Timeout in milliseconds used by the overloads that take no timeout argument.
     */
    private int timeOut = 1000;

    public static LdThreadPool build() {
        synchronized (kit) {

            kit.init();
            return kit;
        }
    }

    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }

    public void init() {
        // keep the existing pools unless they have been shut down
        if (poolFactory != null && !poolFactory.isShutdown()) {
            return;
        }
        service = Executors.newCachedThreadPool();
        // With 100 core threads and a queue of 100, extra threads up to 1000 start only once the
        // queue is full. Beyond that, submit throws RejectedExecutionException. The keep-alive is
        // 60,000 nanoseconds.
        poolFactory = new ThreadPoolExecutor(100, 1000, 1000 * 60,
                TimeUnit.NANOSECONDS, new LinkedBlockingDeque<>(100));
    }

    public ThreadPoolExecutor get() {


        return poolFactory;
    }


    public void runVoid(Runnable runnable) {
        Future<?> submit = poolFactory.submit(runnable);
        timeOutExe(submit, timeOut);


    }


    public void timeOutExe(Future<?> submit, int timeout) {
        // Each watched task holds a cached-pool thread for up to the timeout, while the caller
        // returns at once.
        service.execute(() -> {
            try {
                submit.get(timeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                // Interrupts the worker if it is still running, for example after a 1000 ms
                // timeout.
                submit.cancel(true);
                e.printStackTrace();
            }
        });
    }


    /**
     * onSuccess receives the task's result; onFailure runs before the cancel, so
     * the task may still be running when the callback fires.
     */
    public <V> void timeOutExe(Future<?> submit, int timeout, ThreadCallback<V> callback) {
        service.execute(() -> {
            try {
                @SuppressWarnings("unchecked")
                V result = (V) submit.get(timeout, TimeUnit.MILLISECONDS);
                callback.onSuccess(result);
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                callback.onFailure(e);
                submit.cancel(true);
                e.printStackTrace();
            }
        });
    }

    public void runVoid(Runnable runnable, int timeOut) {
        Future<?> submit = poolFactory.submit(runnable);

        timeOutExe(submit, timeOut);
    }


    public <V> void runGet(Callable<V> callable, ThreadCallback<V> callback) {
        Future<?> submit = poolFactory.submit(callable);
        timeOutExe(submit, timeOut, callback);
    }


    public <V> void runGet(Callable<V> callable, ThreadCallback<V> callback, int timeOut) {
        Future<?> submit = poolFactory.submit(callable);
        timeOutExe(submit, timeOut, callback);
    }
}
