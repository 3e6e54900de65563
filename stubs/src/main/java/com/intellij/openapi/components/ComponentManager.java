// Stand-in for the IntelliJ Platform API: a container of services and a message bus (application or project).
package com.intellij.openapi.components;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.util.messages.MessageBus;

public interface ComponentManager extends UserDataHolder, Disposable {
    boolean isDisposed();

    <T> T getService(Class<T> serviceClass);

    MessageBus getMessageBus();
}
