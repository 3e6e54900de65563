// Stand-in for the JxBrowser API: the browser engine the plugin opens and closes; no Chromium is started.
package com.teamdev.jxbrowser.engine;

public final class Engine {
    private volatile boolean closed;

    /**
     * The options are ignored here, unlike in JxBrowser.
     */
    public static Engine newInstance(EngineOptions options) {
        return new Engine();
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        closed = true;
    }
}
