// Stand-in for the IntelliJ Platform API: project open and close events.
package com.intellij.openapi.project;

import java.util.EventListener;

public interface ProjectManagerListener extends EventListener {
    default void projectOpened(Project project) {
    }
}
