// Stand-in for the IntelliJ Platform API: plugin lookups by id and by class.
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginId;

public class PluginManager {
    public static boolean isPluginInstalled(PluginId id) {
        return PluginManagerCore.getPlugin(id) != null;
    }

    /** The plugin whose class loader provides the class; null for platform classes. */
    public static PluginId getPluginByClassName(String className) {
        if (className.startsWith("com.intellij.") || className.startsWith("java.")) {
            return null;
        }
        String resource = className.replace('.', '/') + ".class";
        for (IdeaPluginDescriptor plugin : PluginManagerCore.getPlugins()) {
            ClassLoader loader = plugin.getPluginClassLoader();
            if (loader != null && loader.getResource(resource) != null) {
                return plugin.getPluginId();
            }
        }
        return null;
    }
}
