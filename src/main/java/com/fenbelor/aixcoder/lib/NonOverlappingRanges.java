package com.fenbelor.aixcoder.lib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Holds matched ranges; the list is re-sorted after each update, and removeBefore relies on that
 * order.
 */
class NonOverlappingRanges {
    final ArrayList<Range> ranges = new ArrayList<>(); /* todo PriorityQueue for removeBefore efficiency*/

    /**
     * Adds range and merges and fixes intersections
     *
     * @param range    range to be added to existing range set
     * @param fullText full text of the buffer
     * @return new non-overlapping ranges that were not matched before
     */
    List<Range> update(Range range, String fullText) {
        // These are the parts of range whose text differs from what overlapping stored ranges
        // already hold, so they count as newly matched.
        List<Range> newRanges = new ArrayList<>();
        // These are the bounds of the merged range that replaces every overlapped range; -1 means
        // no overlap has been found yet.
        int newStart = -1, newEnd = -1;
        List<Range> rangesToBeDeleted = new ArrayList<>();
        for (int i = 0, rangesSize = ranges.size(); i < rangesSize; i++) {
            Range r = ranges.get(i);
            // Case where r starts at or before range and ends inside it.
            if ((r.start <= range.start && range.start <= r.end && r.end <= range.end)) {

                // r     ░░░░░░░░░░░░
                // range      ░░░░░░░░░░░░
                // result:    ░░░░░░░░░░░░░░░░░


                // first new part [range.start; r.end]
                Range p2 = new Range(range.start, r.end, range.text.substring(0, r.end - range.start)); // todo check whether substring returns a new string
                if (!p2.text.equals(r.text.substring(range.start - r.start))) {
                    newRanges.add(p2);
                }

                range.cutTo(r.end);
                rangesToBeDeleted.add(r);

                if (newStart < 0) {
                    newStart = r.start;
                }
                newEnd = range.end;

                // The tail past r.end is reported here only when no later stored range starts
                // inside it; otherwise the next iteration reports it up to that range's start.
                if ((i == rangesSize - 1 || ranges.get(i + 1).start > range.end) && range.end > r.end) {
                    newRanges.add(new Range(r.end, range.end, range.text.substring(r.end - range.start)));
                }
            } else if (r.start <= range.start && range.start <= range.end && range.end <= r.end) {

                // r     ░░░░░░░░░░░░
                // range      ░░░░░░░░
                // result:    ░░░░░░░░

                // first new part [range.start; range.end]
                Range p2 = new Range(range.start, range.end, range.text.substring(0, range.end - range.start));
                if (!p2.text.equals(r.text.substring(range.start - r.start, range.end - r.start))) {
                    newRanges.add(p2);
                }

                range.cutTo(range.end);
                rangesToBeDeleted.add(r);

                if (newStart < 0) {
                    newStart = r.start;
                }
                newEnd = r.end;
            } else if (range.start <= r.start && r.start <= r.end && r.end <= range.end) {
                // todo RE
                // r          ░░░░░░░░
                // range  ░░░░░░░░░░░░
                // result:    ░░░░░░░
                // result: >> ░░░░░░░ << new part
                // result: ░░░░      << new part
                // result:         ░░░░  << new part

                Range p1 = new Range(range.start, r.start, range.text.substring(0, r.start - range.start));
                Range p2 = new Range(r.start, r.end, range.text.substring(r.start - range.start, r.end - range.start));
                newRanges.add(p1);
                if (!p2.text.equals(r.text)) { // todo other rangeText include here!!!!
                    newRanges.add(p2);
                }

                range.cutTo(r.end);
                rangesToBeDeleted.add(r);

                if (newStart < 0) {
                    newStart = p1.start;
                }
                newEnd = range.end;

                if ((i == rangesSize - 1 || ranges.get(i + 1).start > range.end) && range.end > r.end) {
                    newRanges.add(new Range(r.end, range.end, range.text.substring(r.end - range.start)));
                }
            } else if (range.start <= r.start && r.start <= range.end && range.end <= r.end) {

                // r          ░░░░░░░░
                // range  ░░░░░░░░
                // result:    ░░░░
                // result: ░░░░░░░░ << new part
                // result: ░░░░      << new part

                Range p1 = new Range(range.start, r.start, range.text.substring(0, r.start - range.start));
                Range p2 = new Range(r.start, range.end, range.text.substring(r.start - range.start)); // todo think of applying skipping stuff here
                newRanges.add(p1);
                if (!p2.text.equals(r.text.substring(0, range.end - r.start))) {
                    newRanges.add(p2);
                }

                range.cutTo(range.end);
                rangesToBeDeleted.add(r);

                if (newStart < 0) {
                    newStart = p1.start;
                }
                newEnd = r.end;
            }

            // The loop stops at the first stored range that starts after range ends, or once range
            // is empty, so this depends on the sorted order.
            if (r.start <= range.end && range.start < range.end) continue;
            break;
        }

        // Removal happens after the loop so the indices used during iteration stay valid.
        for (Range rangeToBeDeleted : rangesToBeDeleted) {
            ranges.remove(rangeToBeDeleted);
        }

        boolean added = false;
        // When nothing overlapped, a non-empty range is itself new; added stops it from being
        // listed twice when neither bound was set.
        if (newEnd < 0) {
            newEnd = range.end;
            if (range.start < range.end) {
                added = true;
                newRanges.add(range);
            }
        }
        if (newStart < 0) {
            newStart = range.start;
            if (!added && range.start < range.end) {
                newRanges.add(range);
            }
        }

        // The merged range is clipped to the text length, and it is skipped if it starts at or
        // past the end. Its stored text comes from fullText, not from the prediction.
        int length = fullText.length();
        if (newStart < length) {
            if (newEnd > length) {
                newEnd = length;
            }
            ranges.add(new Range(newStart, newEnd, fullText.substring(newStart, newEnd)));
        }
        Collections.sort(ranges);
        return newRanges;
    }

    public void removeBefore(int offset) {
        // Drops leading ranges that end at or before offset and stops at the first one ending
        // after it, which relies on the list being sorted.
        Iterator<Range> i = ranges.iterator();
        while (i.hasNext()) {
            Range r = i.next();
            if (r.end > offset) {
                break;
            }
            i.remove();
        }
    }
}
