// Stand-in for the IntelliJ Platform API: a message on a range of a file.
package com.intellij.lang.annotation;

public final class Annotation {
    private final int startOffset;
    private final int endOffset;
    private final HighlightSeverity severity;
    private final String message;
    private final String tooltip;

    public Annotation(int startOffset, int endOffset, HighlightSeverity severity, String message, String tooltip) {
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.severity = severity;
        this.message = message;
        this.tooltip = tooltip;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public int getEndOffset() {
        return endOffset;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return severity + " (" + startOffset + "," + endOffset + ") " + message;
    }
}
