// Stand-in for the IntelliJ Platform API: a value that becomes available later.
package org.jetbrains.concurrency;

import com.intellij.util.Function;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

public interface Promise<T> {
    <SUB_RESULT> Promise<SUB_RESULT> then(Function<? super T, ? extends SUB_RESULT> done);

    /** Waits at most timeout milliseconds. */
    T blockingGet(int timeout) throws TimeoutException, ExecutionException;
}
