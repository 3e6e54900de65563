package com.fenbelor.aixcoder.toolWindow.view;

import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.engine.EngineOptions;
import com.teamdev.jxbrowser.engine.RenderingMode;

/**
 * Holds the one browser engine of the plugin.
 */
public class BrowerFactory {

    /**
     * The holder is created eagerly. The engine is not created until first asked for.
     */
    private static final BrowerFactory instance = new BrowerFactory();

    private Engine engine;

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
}
