// Stand-in for the IntelliJ Platform API: per-project work deferred until the project is initialized.
package com.intellij.openapi.startup;

import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class StartupManager {
    private static final Map<Project, StartupManager> INSTANCES = new WeakHashMap<>();
    private final Project project;
    private final List<Runnable> pending = new ArrayList<>();

    protected StartupManager(Project project) {
        this.project = project;
    }

    public static StartupManager getInstance(Project project) {
        synchronized (INSTANCES) {
            return INSTANCES.computeIfAbsent(project, StartupManager::new);
        }
    }

    public void runWhenProjectIsInitialized(Runnable runnable) {
        synchronized (pending) {
            if (!project.isInitialized()) {
                pending.add(runnable);
                return;
            }
        }
        runnable.run();
    }

    /** Runs the work deferred until now (called when the project is opened). */
    public void projectInitialized() {
        List<Runnable> list;
        synchronized (pending) {
            list = new ArrayList<>(pending);
            pending.clear();
        }
        list.forEach(Runnable::run);
    }
}
