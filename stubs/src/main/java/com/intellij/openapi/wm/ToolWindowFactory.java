// Stand-in for the IntelliJ Platform API: fills a tool window with content on first show.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

public interface ToolWindowFactory {
    void createToolWindowContent(Project project, ToolWindow toolWindow);

    default void init(ToolWindow window) {
    }
}
