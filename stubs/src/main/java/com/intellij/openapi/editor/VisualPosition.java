// Stand-in for the IntelliJ Platform API: a (line, column) position on screen; the stand-in has no folding or soft wraps.
package com.intellij.openapi.editor;

public class VisualPosition {
    public final int line;
    public final int column;
    public final boolean leansRight;

    public VisualPosition(int line, int column) {
        this(line, column, false);
    }

    /**
     * Clamps a negative line or column to 0, where the platform constructor throws
     * IllegalArgumentException.
     */
    public VisualPosition(int line, int column, boolean leansRight) {
        this.line = Math.max(0, line);
        this.column = Math.max(0, column);
        this.leansRight = leansRight;
    }

    public VisualPosition leanRight(boolean value) {
        return new VisualPosition(line, column, value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VisualPosition && ((VisualPosition) o).line == line && ((VisualPosition) o).column == column
                && ((VisualPosition) o).leansRight == leansRight;
    }

    @Override
    public int hashCode() {
        return line * 31 + column;
    }

    @Override
    public String toString() {
        return "VisualPosition: (" + line + ", " + column + ")" + (leansRight ? " leans right" : "");
    }
}
