// Stand-in for the IntelliJ Platform API: runs a Task on a pooled thread, then its callbacks on the Swing thread.
package com.intellij.openapi.progress;

import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.util.ProgressIndicatorBase;

public class ProgressManager {
    private static final ProgressManager INSTANCE = new ProgressManager();

    protected ProgressManager() {
    }

    /**
     * A static singleton here, not an application service.
     */
    public static ProgressManager getInstance() {
        return INSTANCE;
    }

    /**
     * Every Task runs on a pooled thread, and no progress window is shown.
     */
    public void run(Task task) {
        Application app = ApplicationManager.getApplication();
        app.executeOnPooledThread(() -> {
            ProgressIndicator indicator = new ProgressIndicatorBase();
            indicator.setText(task.getTitle());
            indicator.start();
            Throwable error = null;
            try {
                task.run(indicator);
            } catch (Throwable t) {
                error = t;
            } finally {
                indicator.stop();
            }
            Throwable failure = error;
            app.invokeLater(() -> {
                try {
                    if (failure != null) {
                        task.onThrowable(failure);
                    } else if (indicator.isCanceled()) {
                        task.onCancel();
                    } else {
                        task.onSuccess();
                    }
                } finally {
                    task.onFinished();
                }
            });
        });
    }
}
