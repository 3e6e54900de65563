// Stand-in for the IntelliJ Platform API: converts a state field to and from its stored text.
package com.intellij.util.xmlb;

public abstract class Converter<T> {
    public abstract T fromString(String value);

    public abstract String toString(T value);
}
