// Stand-in for the IntelliJ Platform API: the open projects; opening and closing fire the listeners.
package com.intellij.openapi.project;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.impl.ProjectImpl;
import com.intellij.openapi.startup.StartupManager;
import com.intellij.util.messages.Topic;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProjectManager {
    public static final Topic<ProjectManagerListener> TOPIC = new Topic<>("Project open and close events", ProjectManagerListener.class);
    private static final ProjectManager INSTANCE = new ProjectManager();
    private final List<Project> openProjects = new CopyOnWriteArrayList<>();
    private final List<ProjectManagerListener> listeners = new CopyOnWriteArrayList<>();

    protected ProjectManager() {
    }

    /**
     * A static singleton here, not an application service.
     */
    public static ProjectManager getInstance() {
        return INSTANCE;
    }

    public Project[] getOpenProjects() {
        return openProjects.toArray(new Project[0]);
    }

    /**
     * canClose is never called here, since nothing closes a project.
     */
    public void addProjectManagerListener(VetoableProjectManagerListener listener) {
        listeners.add(listener);
    }

    public void openProject(Project project) {
        if (openProjects.contains(project)) {
            return;
        }
        openProjects.add(project);
        if (project instanceof ProjectImpl) {
            ((ProjectImpl) project).setInitialized(true);
        }
        for (ProjectManagerListener listener : listeners) {
            listener.projectOpened(project);
        }
        ApplicationManager.getApplication().getMessageBus().syncPublisher(TOPIC).projectOpened(project);
        StartupManager.getInstance(project).projectInitialized();
    }
}
