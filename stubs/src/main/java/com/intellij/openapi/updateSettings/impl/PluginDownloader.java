// Stand-in for the IntelliJ Platform API: a plugin update found in a repository, ready to install.
package com.intellij.openapi.updateSettings.impl;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.extensions.PluginId;

public class PluginDownloader {
    private static final Logger LOG = Logger.getInstance(PluginDownloader.class);
    private final PluginId id;
    private final String pluginVersion;
    private final String pluginUrl;

    public PluginDownloader(PluginId id, String pluginVersion, String pluginUrl) {
        this.id = id;
        this.pluginVersion = pluginVersion;
        this.pluginUrl = pluginUrl;
    }

    public PluginId getId() {
        return id;
    }

    public String getPluginVersion() {
        return pluginVersion;
    }

    /** The IDE installs the downloaded plugin on the next restart; the stand-in records the request. */
    public void install() {
        LOG.info("Plugin " + id + " " + pluginVersion + " from " + pluginUrl + " will be installed on restart");
    }
}
