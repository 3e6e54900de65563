// Stand-in for the IntelliJ Platform API: a mutable holder of one value.
package com.intellij.openapi.util;

public class Ref<T> {
    private T value;

    public Ref() {
    }

    public Ref(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
