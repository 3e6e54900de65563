// Stand-in for the IntelliJ Platform API: application start and close events (topic on the application bus).
package com.intellij.ide;

import com.intellij.openapi.project.Project;
import com.intellij.util.messages.Topic;

public interface AppLifecycleListener {
    Topic<AppLifecycleListener> TOPIC = new Topic<>("Application lifecycle notifications", AppLifecycleListener.class);

    default void appStarting(Project projectFromCommandLine) {
    }

    default void appClosing() {
    }

    default void appWillBeClosed(boolean isRestart) {
    }
}
