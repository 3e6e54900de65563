// Stand-in for the JxBrowser 6 API: a JavaScript object with named properties.
package com.teamdev.jxbrowser.chromium;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class JSObject {
    private final Map<String, Object> properties = new ConcurrentHashMap<>();

    public boolean setProperty(String name, Object value) {
        if (value == null) {
            properties.remove(name);
        } else {
            properties.put(name, value);
        }
        return true;
    }
}
