package com.fenbelor.common;

/**
 * The part of a completion candidate that the statistics log keeps: its text and its kind.
 */
public class PredictFillElement {
    private final String fill;
    private final int type;

    /**
     * type is stored as given. This class gives its values no meaning.
     */
    public PredictFillElement(String fill, int type) {
        this.fill = fill;
        this.type = type;
    }

    public String getFill() {
        return fill;
    }

    public int getType() {
        return type;
    }
}
