// Stand-in for the IntelliJ Platform API: values (project, editor, file, ...) available to an action, by data id.
package com.intellij.openapi.actionSystem;

@FunctionalInterface
public interface DataContext {
    DataContext EMPTY_CONTEXT = dataId -> null;

    Object getData(String dataId);

    @SuppressWarnings("unchecked")
    default <T> T getData(DataKey<T> key) {
        return (T) getData(key.getName());
    }
}
