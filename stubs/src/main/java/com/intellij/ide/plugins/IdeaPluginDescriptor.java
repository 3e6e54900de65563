// Stand-in for the IntelliJ Platform API: an installed plugin's descriptor.
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginDescriptor;

public interface IdeaPluginDescriptor extends PluginDescriptor {
    boolean isEnabled();
}
