// Stand-in for the IntelliJ Platform API: a (line, column) position in the document.
package com.intellij.openapi.editor;

public class LogicalPosition implements Comparable<LogicalPosition> {
    public final int line;
    public final int column;

    /**
     * Clamps a negative line or column to 0; the platform constructor throws
     * IllegalArgumentException instead.
     */
    public LogicalPosition(int line, int column) {
        this.line = Math.max(0, line);
        this.column = Math.max(0, column);
    }

    @Override
    public int compareTo(LogicalPosition o) {
        return line != o.line ? Integer.compare(line, o.line) : Integer.compare(column, o.column);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LogicalPosition && ((LogicalPosition) o).line == line && ((LogicalPosition) o).column == column;
    }

    @Override
    public int hashCode() {
        return line * 31 + column;
    }

    @Override
    public String toString() {
        return "LogicalPosition: (" + line + ", " + column + ")";
    }
}
