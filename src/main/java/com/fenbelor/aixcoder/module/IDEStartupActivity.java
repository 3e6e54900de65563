/*
 * Project startup hook that initialises module configuration, may start the local server, scans
 * the project on a pooled thread and then installs editor listeners.
 */
package com.fenbelor.aixcoder.module;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.fenbelor.aixcoder.core.AixCoderStartupActivity;
import com.fenbelor.aixcoder.core.PluginStart;
import com.fenbelor.aixcoder.quote.Quote;

import org.jetbrains.annotations.NotNull;

public class IDEStartupActivity implements AixCoderStartupActivity {
    private static final Logger logger = Logger.getInstance(IDEStartupActivity.class);

    @Override
    public void runActivity(@NotNull Project project) {
        logger.info("runActivity");

        //初始化配置
        ModuleConfig moduleConfig = new ModuleConfig();
        // A fresh ModuleConfig is used here; its init relies on the application-wide init flag to
        // skip one-time registrations on later projects.
        moduleConfig.init();

        //启动本地服务
        ModuleConfig.startLocalServer(project);
        // Scanning runs off the startup thread so opening the project is not held up by it.
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            Quote.scanProject(project.getBasePath());
        });

        PluginStart.initEditorListeners();
    }
}
