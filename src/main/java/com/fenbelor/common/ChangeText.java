package com.fenbelor.common;

/**
 * Text typed at an offset, with the time it was typed; logged as JSON with the keys offset, text
 * and time.
 */
public class ChangeText {
    private final int offset;
    private final String text;
    private final long time;

    /**
     * Immutable once built. Nothing here checks offset against the document, and nothing checks
     * text for null.
     */
    public ChangeText(int offset, String text, long time) {
        this.offset = offset;
        this.text = text;
        this.time = time;
    }

    public int getOffset() {
        return offset;
    }

    public String getText() {
        return text;
    }

    public long getTime() {
        return time;
    }
}
