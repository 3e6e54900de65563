// Stand-in for the JxBrowser 6 API: a script context of a browser.
package com.teamdev.jxbrowser.chromium.events;

import com.teamdev.jxbrowser.chromium.Browser;

import java.util.EventObject;

public class ScriptContextEvent extends EventObject {
    public ScriptContextEvent(Browser browser) {
        super(browser);
    }

    public Browser getBrowser() {
        return (Browser) getSource();
    }
}
