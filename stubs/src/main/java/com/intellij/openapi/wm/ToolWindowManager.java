// Stand-in for the IntelliJ Platform API: the tool windows of one project, registered by id with their factory.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.impl.ToolWindowImpl;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class ToolWindowManager {
    private static final Map<Project, ToolWindowManager> INSTANCES = Collections.synchronizedMap(new WeakHashMap<>());

    private final Project project;
    private final Map<String, ToolWindowImpl> toolWindows = Collections.synchronizedMap(new LinkedHashMap<>());

    protected ToolWindowManager(Project project) {
        this.project = project;
    }

    public static ToolWindowManager getInstance(Project project) {
        return INSTANCES.computeIfAbsent(project, ToolWindowManager::new);
    }

    /** The window exists at once (factory.init runs now); its content is made on first show/activate. */
    public ToolWindow registerToolWindow(String id, ToolWindowFactory factory) {
        ToolWindowImpl toolWindow = new ToolWindowImpl(project, id, factory);
        // A repeated id replaces and disposes the old window here; the platform rejects a
        // duplicate id.
        ToolWindowImpl old = toolWindows.put(id, toolWindow);
        if (old != null) {
            old.dispose();
        }
        factory.init(toolWindow);
        return toolWindow;
    }

    public ToolWindow getToolWindow(String id) {
        return id == null ? null : toolWindows.get(id);
    }
}
