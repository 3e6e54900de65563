// Stand-in for the IntelliJ Platform API: the kind of a console line.
package com.intellij.execution.ui;

public class ConsoleViewContentType {
    public static final ConsoleViewContentType SYSTEM_OUTPUT = new ConsoleViewContentType("SYSTEM_OUTPUT");
    public static final ConsoleViewContentType ERROR_OUTPUT = new ConsoleViewContentType("ERROR_OUTPUT");

    private final String name;

    public ConsoleViewContentType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
