// Stand-in for the IntelliJ Platform API: the application: Swing-thread calls, a pooled executor, services and settings.
package com.intellij.openapi.application.impl;

import com.intellij.ide.IdeEventQueue;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.components.impl.ServiceContainer;
import com.intellij.openapi.components.impl.StateStore;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.project.impl.ProjectImpl;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.util.messages.MessageBus;

import javax.swing.SwingUtilities;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

public class ApplicationImpl extends UserDataHolderBase implements Application {
    private final Map<String, String> services = new ConcurrentHashMap<>();
    private final Map<String, String> projectServices = new ConcurrentHashMap<>();
    private final ServiceContainer container = new ServiceContainer(null, services, new StateStore(new File(PathManager.getOptionsPath())));
    private final MessageBus messageBus = new MessageBus();
    private final AtomicInteger threadCount = new AtomicInteger();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "ApplicationImpl pooled thread " + threadCount.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });
    private volatile boolean disposed;

    public ApplicationImpl() {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (!disposed) {
                saveSettings();
            }
        }, "save settings"));
    }

    public void registerService(String serviceInterface, String serviceImplementation) {
        services.put(serviceInterface, serviceImplementation);
    }

    public void registerProjectService(String serviceInterface, String serviceImplementation) {
        projectServices.put(serviceInterface, serviceImplementation);
    }

    /** Project-service registrations, read by each project. */
    public Map<String, String> getProjectServiceRegistrations() {
        return Collections.unmodifiableMap(projectServices);
    }

    @Override
    public <T> T getService(Class<T> serviceClass) {
        return container.getService(serviceClass);
    }

    @Override
    public MessageBus getMessageBus() {
        return messageBus;
    }

    /** Saves the state of every created PersistentStateComponent (application and open projects). */
    public void saveSettings() {
        container.save();
        for (Project project : ProjectManager.getInstance().getOpenProjects()) {
            if (project instanceof ProjectImpl) {
                ((ProjectImpl) project).save();
            }
        }
    }

    @Override
    public void invokeLater(Runnable runnable) {
        SwingUtilities.invokeLater(runnable);
    }

    @Override
    public void invokeAndWait(Runnable runnable) {
        if (isDispatchThread()) {
            runnable.run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(runnable);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        }
    }

    @Override
    public boolean isDispatchThread() {
        return SwingUtilities.isEventDispatchThread();
    }

    @Override
    public Future<?> executeOnPooledThread(Runnable runnable) {
        return pool.submit(() -> {
            try {
                runnable.run();
            } catch (Throwable t) {
                t.printStackTrace();
                throw t;
            }
        });
    }

    @Override
    public <T> Future<T> executeOnPooledThread(Callable<T> callable) {
        return pool.submit(callable);
    }

    /**
     * Runs at once on the calling thread with no lock, unlike IntelliJ, which takes the read lock
     * so the reader cannot overlap a write action.
     */
    @Override
    public void runReadAction(Runnable runnable) {
        runnable.run();
    }

    @Override
    public <T> T runReadAction(Computable<T> computable) {
        return computable.compute();
    }

    /**
     * Runs at once on any thread with no lock, unlike IntelliJ, which requires the Swing thread
     * for a write action and holds the write lock, blocking read actions until it ends.
     */
    @Override
    public void runWriteAction(Runnable runnable) {
        runnable.run();
    }

    @Override
    public boolean isUnitTestMode() {
        return Boolean.getBoolean("idea.is.unit.test");
    }

    @Override
    public long getIdleTime() {
        return IdeEventQueue.getInstance().getIdleTime();
    }

    @Override
    public boolean isDisposed() {
        return disposed;
    }

    @Override
    public void dispose() {
        if (!disposed) {
            saveSettings();
            disposed = true;
            container.dispose();
            pool.shutdownNow();
        }
    }
}
