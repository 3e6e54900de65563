package com.fenbelor.aixcoder.util;

import com.fenbelor.aixcoder.lib.CommonUtil;
import com.fenbelor.aixcoder.lib.Keywords;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Counts the words of a source file: identifiers are split at camel case, underscores and digits
 * into lower-case words, the language's keywords are left out, and each word gets its share of
 * all words counted. Used to rate how related two files are.
 */
public enum FileWordsCounter {
    JAVA(Keywords.JAVA);

    /**
     * Only ASCII identifiers are matched. Digits split words because WORD has no digits.
     */
    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_$][A-Za-z0-9_$]*");
    /**
     * An all-caps run stops before a capital that starts a lower-case word. "HTTPServer2Url" gives
     * HTTP, Server and Url.
     */
    private static final Pattern WORD = Pattern.compile("[A-Z]+(?![a-z])|[A-Z]?[a-z]+");
    private static final int DEFAULT_MIN_WORD_LENGTH = 2;
    /**
     * Shorter words are not counted; fine-tune "min-word-length".
     */
    private static volatile int minWordLength = DEFAULT_MIN_WORD_LENGTH;

    private final Set<String> keywords;

    FileWordsCounter(Set<String> keywords) {
        this.keywords = keywords;
    }

    /**
     * The identifier under the caret is still being typed, so it is not counted.
     */
    public Result count(String text, int caretOffset) {
        Map<String, Integer> counts = new HashMap<>();
        int total = 0;
        if (text != null) {
            Matcher id = IDENTIFIER.matcher(text);
            while (id.find()) {
                // An identifier is skipped when the caret is inside it or at its end (start <
                // caret <= end). A caret exactly at its start still counts it.
                if (caretOffset > id.start() && caretOffset <= id.end() || keywords.contains(id.group())) {
                    continue;
                }
                Matcher word = WORD.matcher(id.group());
                while (word.find()) {
                    String w = word.group().toLowerCase();
                    // The length is checked after lower-casing. With the default of 2, the "x" of
                    // "xPos" is dropped.
                    if (w.length() >= minWordLength) {
                        counts.merge(w, 1, Integer::sum);
                        // total counts only the kept words, so the shares sum to 1.
                        total++;
                    }
                }
            }
        }
        HashMap<String, Double> percentage = new HashMap<>(counts.size() * 2);
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            // When total is 0, counts is empty, so this never divides by zero.
            percentage.put(e.getKey(), e.getValue() / (double) total);
        }
        return new Result(percentage);
    }

    /**
     * Re-reads the fine-tune "min-word-length"; a missing or bad value restores the default.
     */
    public static void afterConfigApplied() {
        int length = DEFAULT_MIN_WORD_LENGTH;
        try {
            String value = CommonUtil.getFineTune("min-word-length");
            if (value != null) {
                // Values below 1 become 1: "0" and "-3" both give 1. Text that is not a number
                // falls back to the default.
                length = Math.max(1, Integer.parseInt(value.trim()));
            }
        } catch (NumberFormatException ignored) {
        }
        // Assigned even when parsing fails, so a bad value resets the length rather than keeping
        // the previous one.
        minWordLength = length;
    }

    public static class Result {
        private final HashMap<String, Double> wordsPercentage;

        Result(HashMap<String, Double> wordsPercentage) {
            this.wordsPercentage = wordsPercentage;
        }

        /**
         * Each word's count divided by the number of words counted; the values sum to 1, or the map
         * is empty.
         */
        public HashMap<String, Double> getWordsPercentage() {
            return wordsPercentage;
        }
    }
}
