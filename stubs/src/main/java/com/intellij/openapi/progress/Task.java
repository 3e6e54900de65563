// Stand-in for the IntelliJ Platform API: a task run by ProgressManager, with callbacks on the Swing thread.
package com.intellij.openapi.progress;

import com.intellij.openapi.project.Project;

public abstract class Task implements Progressive {
    protected final Project myProject;
    protected String myTitle;
    /**
     * Only stored here; the platform offers cancelling from it.
     */
    private final boolean myCanBeCancelled;

    protected Task(Project project, String title, boolean canBeCancelled) {
        myProject = project;
        myTitle = title;
        myCanBeCancelled = canBeCancelled;
    }

    public String getTitle() {
        return myTitle;
    }

    public void onSuccess() {
    }

    public void onCancel() {
    }

    /**
     * Prints the trace, where the platform logs an error.
     */
    public void onThrowable(Throwable error) {
        error.printStackTrace();
    }

    public void onFinished() {
    }

    public void queue() {
        ProgressManager.getInstance().run(this);
    }

    public abstract static class Backgroundable extends Task {
        public Backgroundable(Project project, String title) {
            this(project, title, true);
        }

        public Backgroundable(Project project, String title, boolean canBeCancelled) {
            super(project, title, canBeCancelled);
        }
    }
}
