/*
 * Counts how many predicted characters later appear unchanged in the text. onPredict queues
 * predictions ordered by end offset. onChange checks those ending at or before the offset and
 * records confirmed spans in a NonOverlappingRanges set, so overlapping predictions are not
 * counted twice.
 */
package com.fenbelor.aixcoder.lib;

import java.util.Comparator;
import java.util.List;
import java.util.OptionalInt;
import java.util.PriorityQueue;

/**
 * Keeps predictions and counts how many predicted characters appeared in the text
 */
class Matcher {
    final PriorityQueue<Prediction> memory = new PriorityQueue<>(Comparator.comparingInt(o -> o.end));
    final NonOverlappingRanges matchedRanges = new NonOverlappingRanges();
    int matchedChars = 0;

    void onPredict(List<Prediction> predictions) {
        memory.addAll(predictions);
    }

    void onChange(String text) {
        onChange(text.length(), text);
    }

    void onChange(int offset, String text) {
        while (memory.size() > 0 && memory.peek().end <= offset) {
            // A prediction spanning 10 to 14 with text "abcd" counts only if text.substring(10,
            // 14) equals "abcd"; otherwise it is dropped unrecorded.
            Prediction top = memory.poll();
            String actual = text.substring(top.start, top.end);
            if (actual.equals(top.text)) {
                List<Range> newRanges = matchedRanges.update(new Range(top.start, top.end, top.text), text);
                for (Range range : newRanges) {
                    matchedChars += range.end - range.start;
                    System.out.println((range.end - range.start) + " more chars matched, " + matchedChars + " in total");
                }
            }
        }

        // Matched ranges ending at or before the earliest pending prediction's start are
        // discarded.
        OptionalInt minStart = memory.stream().mapToInt(value -> value.start).min();
        if (minStart.isPresent()) {
            matchedRanges.removeBefore(minStart.getAsInt());
        }
    }
}
