// Stand-in for the JxBrowser 6 API: told when a page's script context is created.
package com.teamdev.jxbrowser.chromium.events;

import java.util.EventListener;

public interface ScriptContextListener extends EventListener {
    void onScriptContextCreated(ScriptContextEvent event);
}
