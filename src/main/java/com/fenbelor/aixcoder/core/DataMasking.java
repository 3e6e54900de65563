package com.fenbelor.aixcoder.core;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fenbelor.aixcoder.module.DataMaskingGo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Masks the secrets the bundled data_masking tool finds (DataMaskingGo.findings) before code
 * leaves the machine: each finding's text is replaced by its RuleID.
 * <p>
 * Positions are read as DataMaskingGo reads them: StartLine/EndLine count from 0, and a column is
 * the character's index in its line plus 2, both ends inclusive.
 */
public class DataMasking {

    private DataMasking() {
        //utility class
    }

    /**
     * Like mask(text, ext), but leaves the text as it is when a finding points outside it.
     */
    public static String mask(String text) {
        try {
            // Without an extension only double and single quotes are kept.
            return mask(text, null);
        } catch (InvalidPositionException e) {
            return text;
        }
    }

    /**
     * When a finding covers a whole quoted literal of the language of ext, the quotes are kept
     * around the RuleID, so the code stays well formed. Overlapping findings mask their union once.
     *
     * @throws InvalidPositionException when a finding's position is not inside the text
     */
    public static String mask(String text, String ext) throws InvalidPositionException {
        if (text == null || text.isEmpty()) {
            return text;
        }
        JSONArray findings = DataMaskingGo.getInstance().findings(text);
        if (findings == null || findings.isEmpty()) {
            return text;
        }
        List<Integer> lineBreaks = lineBreaks(text);
        List<Object[]> spans = new ArrayList<>();
        for (int i = 0; i < findings.size(); i++) {
            JSONObject f = findings.getJSONObject(i);
            int start = offset(lineBreaks, f.getIntValue("StartLine"), f.getIntValue("StartColumn") - 2);
            int end = offset(lineBreaks, f.getIntValue("EndLine"), f.getIntValue("EndColumn") - 1);
            // Any bad finding aborts the whole mask; mask(text) then returns the text unmasked.
            if (start < 0 || end > text.length() || start >= end) {
                throw new InvalidPositionException();
            }
            String rule = f.getString("RuleID");
            // A missing or empty RuleID masks as "secret".
            spans.add(new Object[]{start, end, rule == null || rule.isEmpty() ? "secret" : rule});
        }
        // Sorts the list in place.
        List<Object[]> merged = mergeOverlapping(spans);
        // From the end backwards, so replacing one span never moves the ones still to do.
        StringBuilder sb = new StringBuilder(text);
        String quotes = quotes(ext);
        for (int k = merged.size() - 1; k >= 0; k--) {
            Object[] span = merged.get(k);
            int start = (int) span[0];
            int end = (int) span[1];
            String found = sb.substring(start, end);
            String replacement = (String) span[2];
            char first = found.charAt(0);
            // Example: a finding covering "\"pw\"" with rule R becomes "\"R\"". The same quote
            // character must open and close it.
            if (found.length() >= 2 && quotes.indexOf(first) >= 0 && found.charAt(found.length() - 1) == first) {
                replacement = first + replacement + first;
            }
            sb.replace(start, end, replacement);
        }
        return sb.toString();
    }

    /**
     * Sorts spans {start, end, rule} by start and makes overlapping ones one span (a finding inside
     * another would otherwise leave the rest of the outer one in clear), with the rule of the one
     * that starts first.
     */
    public static List<Object[]> mergeOverlapping(List<Object[]> spans) {
        spans.sort(Comparator.comparingInt((Object[] s) -> (int) s[0]));
        List<Object[]> merged = new ArrayList<>();
        for (Object[] span : spans) {
            Object[] last = merged.isEmpty() ? null : merged.get(merged.size() - 1);
            // Touching spans (start equal to the previous end) stay apart; the earlier array
            // itself is widened, keeping its rule.
            if (last != null && (int) span[0] < (int) last[1]) {
                last[1] = Math.max((int) last[1], (int) span[1]);
            } else {
                merged.add(span);
            }
        }
        return merged;
    }

    /**
     * Index of each '\n' in the text; entry L is the break that ends line L.
     */
    private static List<Integer> lineBreaks(String text) {
        List<Integer> breaks = new ArrayList<>();
        for (int i = text.indexOf('\n'); i >= 0; i = text.indexOf('\n', i + 1)) {
            breaks.add(i);
        }
        return breaks;
    }

    /**
     * Offset of the 0-based index in the line.
     */
    private static int offset(List<Integer> lineBreaks, int line, int column) throws InvalidPositionException {
        // line equal to the count is the text after the last break; the column is checked by the
        // caller.
        if (line < 0 || line > lineBreaks.size()) {
            throw new InvalidPositionException();
        }
        int lineStart = line == 0 ? 0 : lineBreaks.get(line - 1) + 1;
        return lineStart + column;
    }

    private static String quotes(String ext) {
        String e = ext == null ? "" : ext.toLowerCase();
        // Matched by prefix or substring, so "jsx" and "tsx" also get the backtick.
        if (e.startsWith("js") || e.startsWith("ts") || e.contains("javascript") || e.contains("typescript")
                || e.startsWith("go") || e.startsWith("vue")) {
            return "\"'`";
        }
        return "\"'";
    }
}
