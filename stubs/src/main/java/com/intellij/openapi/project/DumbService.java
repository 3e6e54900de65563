// Stand-in for the IntelliJ Platform API: indexing (dumb) mode; here the project is always smart.
package com.intellij.openapi.project;

import com.intellij.openapi.application.ApplicationManager;

public class DumbService {
    private final Project project;

    protected DumbService(Project project) {
        this.project = project;
    }

    public static DumbService getInstance(Project project) {
        return new DumbService(project);
    }

    public void smartInvokeLater(Runnable runnable) {
        // Never waits for indexing, unlike the platform.
        ApplicationManager.getApplication().invokeLater(() -> {
            if (!project.isDisposed()) {
                runnable.run();
            }
        });
    }
}
