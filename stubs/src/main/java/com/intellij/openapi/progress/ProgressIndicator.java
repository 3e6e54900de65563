// Stand-in for the IntelliJ Platform API: progress and cancellation of a running task.
package com.intellij.openapi.progress;

public interface ProgressIndicator {
    void start();

    void stop();

    boolean isRunning();

    void cancel();

    boolean isCanceled();

    void setText(String text);

    void setFraction(double fraction);

    void setIndeterminate(boolean indeterminate);
}
