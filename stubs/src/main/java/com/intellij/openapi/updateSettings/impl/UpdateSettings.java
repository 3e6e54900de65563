// Stand-in for the IntelliJ Platform API: the plugin repositories to check for updates.
package com.intellij.openapi.updateSettings.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UpdateSettings {
    private static final UpdateSettings INSTANCE = new UpdateSettings();
    private final List<String> storedPluginHosts = new CopyOnWriteArrayList<>();

    public static UpdateSettings getInstance() {
        return INSTANCE;
    }

    /** The hosts the user added (mutable). */
    public List<String> getStoredPluginHosts() {
        return storedPluginHosts;
    }

    /** Stored hosts plus those in -Didea.plugin.hosts (';'-separated). */
    public List<String> getPluginHosts() {
        List<String> hosts = new ArrayList<>(storedPluginHosts);
        String extra = System.getProperty("idea.plugin.hosts");
        if (extra != null) {
            for (String host : extra.split(";")) {
                if (!host.isBlank() && !hosts.contains(host.trim())) {
                    hosts.add(host.trim());
                }
            }
        }
        return hosts;
    }
}
