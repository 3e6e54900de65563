// Stand-in for the IntelliJ Platform API: checks plugin repositories for updates. Each plugin host is read as a
// custom repository file (<plugins><plugin id="" url="" version=""/></plugins>); a listed plugin that is installed
// in an older version is offered as a downloader.
package com.intellij.openapi.updateSettings.impl;

import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.util.BuildNumber;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class UpdateChecker {
    private static final Logger LOG = Logger.getInstance(UpdateChecker.class);

    /**
     * buildNumber and indicator are ignored: unlike the platform, no build compatibility check is
     * made, no progress is shown, and only these hosts are read, not the main plugin repository.
     */
    public static InternalPluginResults getInternalPluginUpdates(BuildNumber buildNumber, ProgressIndicator indicator) {
        List<PluginDownloader> updates = new ArrayList<>();
        for (String host : UpdateSettings.getInstance().getPluginHosts()) {
            try (InputStream in = new URL(host).openStream()) {
                NodeList plugins = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("plugin");
                for (int i = 0; i < plugins.getLength(); i++) {
                    Element plugin = (Element) plugins.item(i);
                    IdeaPluginDescriptor installed = PluginManagerCore.getPlugin(PluginId.getId(plugin.getAttribute("id")));
                    String version = plugin.getAttribute("version");
                    if (installed != null && compare(version, installed.getVersion()) > 0) {
                        updates.add(new PluginDownloader(installed.getPluginId(), version, new URL(new URL(host), plugin.getAttribute("url")).toString()));
                    }
                }
            } catch (Exception e) {
                LOG.warn("Plugin repository " + host + " could not be read: " + e);
            }
        }
        return new InternalPluginResults(new PluginUpdates(updates));
    }

    /** Compares dotted versions numerically part by part ("1.10" > "1.9", "1.1" > "1.0.9"). */
    static int compare(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b == null ? new String[0] : b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Long.compare(i < x.length ? number(x[i]) : 0, i < y.length ? number(y[i]) : 0);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static long number(String part) {
        String digits = part.replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    public static final class InternalPluginResults {
        private final PluginUpdates pluginUpdates;

        public InternalPluginResults(PluginUpdates pluginUpdates) {
            this.pluginUpdates = pluginUpdates;
        }

        public PluginUpdates getPluginUpdates() {
            return pluginUpdates;
        }
    }

    public static final class PluginUpdates {
        private final Collection<PluginDownloader> allEnabled;

        public PluginUpdates(Collection<PluginDownloader> allEnabled) {
            this.allEnabled = allEnabled;
        }

        public Collection<PluginDownloader> getAllEnabled() {
            return allEnabled;
        }
    }
}
