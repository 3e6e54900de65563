// Stand-in for the IntelliJ Platform API: a Promise over a CompletableFuture, resolved by setResult/setError.
package org.jetbrains.concurrency;

import com.intellij.util.Function;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class AsyncPromise<T> implements Promise<T> {
    private final CompletableFuture<T> future;

    public AsyncPromise() {
        this(new CompletableFuture<>());
    }

    private AsyncPromise(CompletableFuture<T> future) {
        this.future = future;
    }

    public void setResult(T result) {
        future.complete(result);
    }

    @Override
    public <SUB_RESULT> Promise<SUB_RESULT> then(Function<? super T, ? extends SUB_RESULT> done) {
        return new AsyncPromise<>(future.thenApply(done::fun));
    }

    @Override
    public T blockingGet(int timeout) throws TimeoutException, ExecutionException {
        try {
            return future.get(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ExecutionException(e);
        }
    }
}
