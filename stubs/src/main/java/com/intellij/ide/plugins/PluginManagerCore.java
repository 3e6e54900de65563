// Stand-in for the IntelliJ Platform API: the installed plugins (those whose META-INF/plugin.xml is on the classpath) and their disabled state.
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginId;

import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PluginManagerCore {
    private static volatile IdeaPluginDescriptor[] plugins;
    /**
     * Disabled ids live only in memory here, while the platform also writes them to the
     * disabled_plugins.txt file in the config directory.
     */
    private static final Set<PluginId> DISABLED = ConcurrentHashMap.newKeySet();
    private static final List<Runnable> DISABLE_LISTENERS = new CopyOnWriteArrayList<>();

    public static IdeaPluginDescriptor[] getPlugins() {
        if (plugins == null) {
            List<IdeaPluginDescriptor> list = new ArrayList<>();
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) {
                loader = PluginManagerCore.class.getClassLoader();
            }
            try {
                Enumeration<URL> urls = loader.getResources("META-INF/plugin.xml");
                while (urls.hasMoreElements()) {
                    IdeaPluginDescriptorImpl descriptor = IdeaPluginDescriptorImpl.load(urls.nextElement(), loader);
                    if (descriptor != null) {
                        list.add(descriptor);
                    }
                }
            } catch (java.io.IOException e) {
                // no plugins found
            }
            plugins = list.toArray(new IdeaPluginDescriptor[0]);
        }
        return plugins.clone();
    }

    public static IdeaPluginDescriptor getPlugin(PluginId id) {
        for (IdeaPluginDescriptor plugin : getPlugins()) {
            if (plugin.getPluginId().equals(id)) {
                return plugin;
            }
        }
        return null;
    }

    public static boolean isDisabled(PluginId id) {
        return DISABLED.contains(id);
    }

    /** Disables a plugin (takes effect on restart in the IDE) and tells the disable listeners. */
    public static void disablePlugin(PluginId id) {
        if (DISABLED.add(id)) {
            DISABLE_LISTENERS.forEach(Runnable::run);
        }
    }

    private static void addDisablePluginListener(Runnable listener) {
        DISABLE_LISTENERS.add(listener);
    }
}
