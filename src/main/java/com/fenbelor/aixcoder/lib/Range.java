/*
 * A text span that is ordered by its start offset.
 */
package com.fenbelor.aixcoder.lib;

class Range implements Comparable<Range> {
    int start;
    final int end;
    String text;

    public Range(int start, int end, String text) {
        this.start = start;
        this.end = end;
        this.text = text;
    }

    @Override
    public int compareTo(Range o) {
        return start - o.start;
    }

    @Override
    public String toString() {
        return "Range{" +
                "start=" + start +
                ", end=" + end +
                ", text=" + text +
                '}';
    }

    /**
     * Drops the text before the new start and keeps end unchanged. With start 10 and text "return
     * x", cutTo(13) leaves "urn x" at 13. Needs start <= end <= start + text length.
     */
    public void cutTo(int end) {
        text = text.substring(end - start);
        start = end;
    }
}
