// Stand-in for the JxBrowser 6 API: a browser whose page has a window object; loading a URL creates a new script context.
package com.teamdev.jxbrowser.chromium;

import com.teamdev.jxbrowser.chromium.events.ScriptContextListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Browser {
    private final List<ScriptContextListener> listeners = new CopyOnWriteArrayList<>();
    private volatile JSObject window = new JSObject();

    /**
     * Kept but never called here, unlike in JxBrowser.
     */
    public void addScriptContextListener(ScriptContextListener listener) {
        listeners.add(listener);
    }

    /** "window" gives the page's window object; other scripts are not run (no JavaScript engine) and give undefined. */
    public JSValue executeJavaScriptAndReturnValue(String javaScript) {
        return new JSValue("window".equals(javaScript.trim()) ? window : null);
    }
}
