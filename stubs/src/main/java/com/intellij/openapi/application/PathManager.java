// Stand-in for the IntelliJ Platform API: the IDE's folders (config under idea.config.path, default ~/.aixhost/config).
package com.intellij.openapi.application;

import java.io.File;

public class PathManager {
    public static String getConfigPath() {
        return System.getProperty("idea.config.path", System.getProperty("user.home") + File.separator + ".aixhost" + File.separator + "config");
    }

    public static String getOptionsPath() {
        return getConfigPath() + File.separator + "options";
    }

    public static String getPluginsPath() {
        return System.getProperty("idea.plugins.path", getConfigPath() + File.separator + "plugins");
    }
}
