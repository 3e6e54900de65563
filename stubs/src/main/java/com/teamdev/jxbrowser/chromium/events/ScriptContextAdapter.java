// Stand-in for the JxBrowser 6 API: empty ScriptContextListener to override.
package com.teamdev.jxbrowser.chromium.events;

public abstract class ScriptContextAdapter implements ScriptContextListener {
    @Override
    public void onScriptContextCreated(ScriptContextEvent event) {
    }
}
