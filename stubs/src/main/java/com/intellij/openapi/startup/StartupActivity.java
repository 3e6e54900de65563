// Stand-in for the IntelliJ Platform API: work run once a project is opened (the host calls runActivity).
package com.intellij.openapi.startup;

import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;

public interface StartupActivity {
    void runActivity(Project project);

    interface Background extends StartupActivity, DumbAware {
    }
}
