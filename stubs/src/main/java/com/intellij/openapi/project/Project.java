// Stand-in for the IntelliJ Platform API: an opened project (a folder) with its services.
package com.intellij.openapi.project;

import com.intellij.openapi.components.ComponentManager;

public interface Project extends ComponentManager {
    String getName();

    String getBasePath();

    default boolean isDefault() {
        return false;
    }

    default boolean isInitialized() {
        return true;
    }
}
