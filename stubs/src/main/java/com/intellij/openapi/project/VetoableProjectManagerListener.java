// Stand-in for the IntelliJ Platform API: a project listener that may refuse a project's closing.
package com.intellij.openapi.project;

@FunctionalInterface
public interface VetoableProjectManagerListener extends ProjectManagerListener {
    boolean canClose(Project project);
}
