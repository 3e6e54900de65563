// Stand-in for the IntelliJ Platform API: an application/project component with init and dispose.
package com.intellij.openapi.components;

public interface BaseComponent {
    default void initComponent() {
    }

    default void disposeComponent() {
    }
}
