// Stand-in for the IntelliJ Platform API: builds DataContexts from Swing components (DataProvider parents) and the open project.
package com.intellij.ide;

import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import org.jetbrains.concurrency.AsyncPromise;
import org.jetbrains.concurrency.Promise;

import java.awt.Component;
import java.awt.KeyboardFocusManager;

public class DataManager {
    private static final DataManager INSTANCE = new DataManager();

    protected DataManager() {
    }

    public static DataManager getInstance() {
        return INSTANCE;
    }

    /** Data from the component and its parents that are DataProviders; the project defaults to the first open one. */
    public DataContext getDataContext(Component component) {
        return dataId -> {
            for (Component c = component; c != null; c = c.getParent()) {
                if (c instanceof DataProvider) {
                    Object data = ((DataProvider) c).getData(dataId);
                    if (data != null) {
                        return data;
                    }
                }
            }
            if (CommonDataKeys.PROJECT.is(dataId)) {
                Project[] projects = ProjectManager.getInstance().getOpenProjects();
                return projects.length > 0 ? projects[0] : null;
            }
            return null;
        };
    }

    public DataContext getDataContext() {
        return getDataContext(KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner());
    }

    public Promise<DataContext> getDataContextFromFocusAsync() {
        // Resolved at once here; the platform waits for focus to settle before resolving.
        AsyncPromise<DataContext> promise = new AsyncPromise<>();
        promise.setResult(getDataContext());
        return promise;
    }
}
