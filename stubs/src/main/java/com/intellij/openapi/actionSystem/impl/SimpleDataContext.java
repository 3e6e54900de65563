// Stand-in for the IntelliJ Platform API: a DataContext over a map of values, with an optional parent.
package com.intellij.openapi.actionSystem.impl;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataKey;

import java.util.HashMap;
import java.util.Map;

public class SimpleDataContext implements DataContext {
    private final Map<String, Object> values;
    private final DataContext parent;

    private SimpleDataContext(Map<String, Object> values, DataContext parent) {
        this.values = values;
        this.parent = parent;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Object getData(String dataId) {
        if (values.containsKey(dataId)) {
            return values.get(dataId);
        }
        return parent == null ? null : parent.getData(dataId);
    }

    public static final class Builder {
        private final Map<String, Object> values = new HashMap<>();
        private DataContext parent;

        public Builder setParent(DataContext parent) {
            this.parent = parent;
            return this;
        }

        public <T> Builder add(DataKey<T> key, T value) {
            if (value != null) {
                values.put(key.getName(), value);
            }
            return this;
        }

        public DataContext build() {
            return new SimpleDataContext(values, parent);
        }
    }
}
