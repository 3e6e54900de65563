// Stand-in for the IntelliJ Platform API: runs a change as a write action on the Swing thread, waiting for it when
// called from another thread as the platform does (undo commands are not kept here).
package com.intellij.openapi.command;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

public abstract class WriteCommandAction<T> {
    public static void runWriteCommandAction(Project project, Runnable runnable) {
        ApplicationManager.getApplication().invokeAndWait(() -> ApplicationManager.getApplication().runWriteAction(runnable));
    }
}
