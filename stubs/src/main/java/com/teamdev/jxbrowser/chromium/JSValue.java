// Stand-in for the JxBrowser 6 API: a JavaScript value.
package com.teamdev.jxbrowser.chromium;

public class JSValue {
    private final Object value;

    public JSValue(Object value) {
        this.value = value;
    }

    public boolean isObject() {
        return value instanceof JSObject;
    }

    public JSObject asObject() {
        if (!isObject()) {
            throw new IllegalStateException("The value is not an object");
        }
        return (JSObject) value;
    }
}
