// Stand-in for the IntelliJ Platform API: what is known about an installed plugin.
package com.intellij.openapi.extensions;

public interface PluginDescriptor {
    PluginId getPluginId();

    ClassLoader getPluginClassLoader();

    String getVersion();
}
