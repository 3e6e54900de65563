// Stand-in for the IntelliJ Platform API: plugin install and uninstall, told to the state listeners.
package com.intellij.ide.plugins;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PluginInstaller {
    private static final List<PluginStateListener> LISTENERS = new CopyOnWriteArrayList<>();

    public static void addStateListener(PluginStateListener listener) {
        LISTENERS.add(listener);
    }

    /** Marks the plugin for removal (on restart in the IDE) and tells the listeners. */
    public static void prepareToUninstall(IdeaPluginDescriptor descriptor) {
        // Only the listeners are told here; nothing is marked for removal.
        for (PluginStateListener listener : LISTENERS) {
            listener.uninstall(descriptor);
        }
    }
}
