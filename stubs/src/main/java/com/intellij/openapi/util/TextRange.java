// Stand-in for the IntelliJ Platform API: a [start, end) range of offsets in a text.
package com.intellij.openapi.util;

public class TextRange {
    private final int startOffset;
    private final int endOffset;

    /**
     * No check that start is not greater than end, unlike the platform, which rejects such a
     * range.
     */
    public TextRange(int startOffset, int endOffset) {
        this.startOffset = startOffset;
        this.endOffset = endOffset;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public int getEndOffset() {
        return endOffset;
    }

    public boolean contains(int offset) {
        return startOffset <= offset && offset < endOffset;
    }

    public boolean containsOffset(int offset) {
        return startOffset <= offset && offset <= endOffset;
    }

    public String substring(String text) {
        return text.substring(startOffset, endOffset);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TextRange && ((TextRange) o).startOffset == startOffset && ((TextRange) o).endOffset == endOffset;
    }

    @Override
    public int hashCode() {
        return startOffset * 31 + endOffset;
    }

    @Override
    public String toString() {
        return "(" + startOffset + "," + endOffset + ")";
    }
}
