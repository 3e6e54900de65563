// Stand-in for the IntelliJ Platform API: a bag of values shared while matching and completing.
package com.intellij.util;

import java.util.HashMap;
import java.util.Map;

public class ProcessingContext {
    private final Map<Object, Object> map = new HashMap<>();

    /**
     * With no put here, this always gives null; the platform's context stores values by key.
     */
    public Object get(Object key) {
        return map.get(key);
    }
}
