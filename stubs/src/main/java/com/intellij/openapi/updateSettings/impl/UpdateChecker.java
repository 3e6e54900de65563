// Stand-in for the IntelliJ Platform API: checks plugin repositories for updates. No repository is reachable here,
// so every check finds no updates.
package com.intellij.openapi.updateSettings.impl;

import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.util.BuildNumber;

import java.util.Collection;
import java.util.Collections;

public class UpdateChecker {
    public static InternalPluginResults getInternalPluginUpdates(BuildNumber buildNumber, ProgressIndicator indicator) {
        if (indicator != null) {
            indicator.setText("Checking plugin updates in " + UpdateSettings.getInstance().getPluginHosts());
        }
        return new InternalPluginResults(new PluginUpdates(Collections.emptyList()));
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
