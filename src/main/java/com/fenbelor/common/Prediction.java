package com.fenbelor.common;

/**
 * A predicted text shown at [start, end) of the document, with the time it was shown; logged as
 * JSON with the keys start, end, text and time.
 */
public class Prediction {
    private final int start;
    private final int end;
    private final String text;
    private final long time;

    /**
     * end is exclusive, so start 10 and end 14 span four characters. Nothing here checks that end
     * is at least start.
     */
    public Prediction(int start, int end, String text, long time) {
        this.start = start;
        this.end = end;
        this.text = text;
        this.time = time;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public String getText() {
        return text;
    }

    public long getTime() {
        return time;
    }
}
