// Stand-in for the JxBrowser API: makes browsers; no Chromium is started.
package com.teamdev.jxbrowser.engine;

import com.teamdev.jxbrowser.browser.Browser;

public final class Engine {
    private volatile boolean closed;

    public static Engine newInstance(EngineOptions options) {
        return new Engine();
    }

    public Browser newBrowser() {
        if (closed) {
            throw new IllegalStateException("Engine is closed");
        }
        return new Browser();
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        closed = true;
    }
}
