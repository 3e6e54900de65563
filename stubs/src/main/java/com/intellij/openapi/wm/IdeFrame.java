// Stand-in for the IntelliJ Platform API: a top-level window that belongs to a project.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

public interface IdeFrame {
    Project getProject();
}
