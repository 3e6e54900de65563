// Stand-in for the IntelliJ Platform API: how severe an annotation is.
package com.intellij.lang.annotation;

public class HighlightSeverity {
    public static final HighlightSeverity INFORMATION = new HighlightSeverity("INFORMATION", 10);

    private final String name;
    private final int value;

    public HighlightSeverity(String name, int value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return name;
    }
}
