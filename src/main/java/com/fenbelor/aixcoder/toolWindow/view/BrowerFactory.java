package com.fenbelor.aixcoder.toolWindow.view;

import com.intellij.openapi.project.Project;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.engine.EngineOptions;
import com.teamdev.jxbrowser.engine.RenderingMode;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the one browser engine of the plugin and the code-search browser of each project.
 */
public class BrowerFactory {

    private static final BrowerFactory instance = new BrowerFactory();

    private Engine engine;

    /**
     * Search browsers by project base path.
     */
    private final Map<String, Browser> searchBrowsers = new HashMap<>();

    public static BrowerFactory getInstance() {
        return instance;
    }

    /**
     * Created on first use, off screen, like the other browser views of the plugin.
     */
    public synchronized Engine getEngine() {
        if (engine == null) {
            engine = Engine.newInstance(EngineOptions.newBuilder(RenderingMode.OFF_SCREEN).build());
        }
        return engine;
    }

    /**
     * Null without a project; otherwise the project's search browser, made on first use.
     */
    public synchronized Browser getSearchBrowser(Project project) {
        if (project == null) {
            return null;
        }
        return searchBrowsers.computeIfAbsent(project.getBasePath(), k -> getEngine().newBrowser());
    }
}
