// Stand-in for the IntelliJ Platform API: the application (threads, read/write actions, services).
package com.intellij.openapi.application;

import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.util.Computable;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public interface Application extends ComponentManager {
    void invokeLater(Runnable runnable);

    void invokeAndWait(Runnable runnable);

    boolean isDispatchThread();

    Future<?> executeOnPooledThread(Runnable runnable);

    <T> Future<T> executeOnPooledThread(Callable<T> callable);

    void runReadAction(Runnable runnable);

    <T> T runReadAction(Computable<T> computable);

    void runWriteAction(Runnable runnable);

    boolean isUnitTestMode();

    long getIdleTime();
}
