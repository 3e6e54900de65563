// Stand-in for the IntelliJ Platform API: work that reports to a ProgressIndicator.
package com.intellij.openapi.progress;

public interface Progressive {
    void run(ProgressIndicator indicator);
}
