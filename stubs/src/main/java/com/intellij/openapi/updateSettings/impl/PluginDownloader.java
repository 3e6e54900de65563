// Stand-in for the IntelliJ Platform API: a plugin update found in a repository, ready to install.
package com.intellij.openapi.updateSettings.impl;

import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.extensions.PluginId;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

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

    /** Downloads the plugin archive into the plugins folder, where the IDE takes it up on the next restart. */
    public void install() throws IOException {
        Path to = Path.of(PathManager.getPluginsPath(), Path.of(new URL(pluginUrl).getPath()).getFileName().toString());
        Files.createDirectories(to.getParent());
        try (InputStream in = new URL(pluginUrl).openStream()) {
            Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
        }
        LOG.info("Plugin " + id + " " + pluginVersion + " downloaded to " + to + ", installed on restart");
    }
}
