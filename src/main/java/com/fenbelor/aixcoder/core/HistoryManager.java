/*
 * One process-wide history stack of completion entries, each a position, a string and a token
 * list. The entries live in three parallel static lists that add, pop and clear change together,
 * so one index names one entry in all three. build returns the single instance, and the peek
 * methods read the newest entry.
 */
package com.fenbelor.aixcoder.core;

import java.util.ArrayList;
import java.util.List;

public class HistoryManager {

    private static final ArrayList<Integer> positions = new ArrayList<>();

    private static final ArrayList<String> strings = new ArrayList<>();

    private static final ArrayList<List<String>> tokens = new ArrayList<>();

    private static final HistoryManager history = new HistoryManager();

    public static HistoryManager build() {
        synchronized (history) {
            return history;
        }
    }

    public ArrayList<String> getStrings() {
        return strings;
    }

    public boolean add(int position, String string, List<String> tokens) {
        positions.add(position);

        strings.add(string);

        HistoryManager.tokens.add(tokens);
        return true;
    }

    /**
     * Throws IndexOutOfBoundsException when the history is empty.
     */
    public int peekPosition() {
        return positions.get(positions.size() - 1);
    }

    public String peekString() {
        return strings.get(strings.size() - 1);
    }

    /**
     * On an empty history this asks for index 0, which also throws.
     */
    public List<String> peekTokens() {
        return tokens.get(tokens.size() == 0 ? 0 : tokens.size() - 1);
    }

    /**
     * Drops the newest entry from all three lists; on an empty history the first get throws before
     * anything is removed.
     */
    public void pop() {
        List<String> tokens = HistoryManager.tokens.get(HistoryManager.tokens.size() - 1);
        positions.remove(positions.size() - 1);
        strings.remove(strings.size() - 1);
        HistoryManager.tokens.remove(HistoryManager.tokens.size() - 1);


    }

    public boolean isEmpty() {
        return positions.size() == 0;
    }

    public void clear() {
        if (!positions.isEmpty()) {
            positions.clear();
        }
        if (!strings.isEmpty()) {
            strings.clear();
        }

        if (!tokens.isEmpty()) {
            tokens.clear();
        }
    }

}
