// Stand-in for the IntelliJ Platform API: a project over a folder, with its own services and message bus.
package com.intellij.openapi.project.impl;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.impl.ApplicationImpl;
import com.intellij.openapi.components.impl.ServiceContainer;
import com.intellij.openapi.components.impl.StateStore;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.util.messages.MessageBus;

import java.io.File;

public class ProjectImpl extends UserDataHolderBase implements Project {
    private final String name;
    private final String basePath;
    private final ServiceContainer container;
    /**
     * A bus of its own, not linked to the application's bus as in the platform.
     */
    private final MessageBus messageBus = new MessageBus();
    private volatile boolean initialized;
    private volatile boolean disposed;

    public ProjectImpl(String name, String basePath) {
        this.name = name;
        this.basePath = basePath == null ? null : basePath.replace(File.separatorChar, '/');
        ApplicationImpl app = (ApplicationImpl) ApplicationManager.getApplication();
        StateStore store = basePath == null ? null : new StateStore(new File(basePath, ".idea"));
        container = new ServiceContainer(this, app.getProjectServiceRegistrations(), store);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getBasePath() {
        return basePath;
    }

    @Override
    public boolean isInitialized() {
        return initialized && !disposed;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    @Override
    public <T> T getService(Class<T> serviceClass) {
        return container.getService(serviceClass);
    }

    @Override
    public MessageBus getMessageBus() {
        return messageBus;
    }

    public void save() {
        container.save();
    }

    @Override
    public boolean isDisposed() {
        return disposed;
    }

    @Override
    public void dispose() {
        if (!disposed) {
            save();
            disposed = true;
            container.dispose();
        }
    }

    @Override
    public String toString() {
        return "Project(name=" + name + ", path=" + basePath + ")";
    }
}
