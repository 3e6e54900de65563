/*
 * A Range whose short constructor sets end to start plus text length: 75 and "abc" give 78.
 */
package com.fenbelor.aixcoder.lib;

class Prediction extends Range {
    public Prediction(int start, String text) {
        this(start, start + text.length(), text);
    }

    public Prediction(int start, int end, String text) {
        super(start, end, text);
        this.text = text;
    }
}
