package com.fenbelor.aixcoder.util;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class AixStringUtils {
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}$");

    private AixStringUtils() {
        //utility class
    }

    /**
     * Text for the key from the plugin's locales/content bundle in the default locale.
     */
    public static String getGlobalString(String key) {
        // A missing bundle or key throws MissingResourceException.
        return ResourceBundle.getBundle("locales.content").getString(key);
    }

    /**
     * "[a, b]" with each item turned to text by the given function.
     */
    public static <T> String stringifyList(List<T> list, Function<T, String> toString) {
        // A null list prints as "null", like String.valueOf. An empty list prints as "[]".
        if (list == null) {
            return "null";
        }
        return list.stream().map(toString).collect(Collectors.joining(", ", "[", "]"));
    }

    /**
     * Index of the n-th (1-based) occurrence of sub in s, or -1 when there are fewer than n.
     */
    public static int nIndexOf(String s, String sub, int n) {
        // An empty sub gives -1 rather than a match at every index.
        if (s == null || sub == null || sub.isEmpty() || n <= 0) {
            return -1;
        }
        int index = -1;
        for (int i = 0; i < n; i++) {
            // The search restarts one character after the last match, so overlapping matches
            // count: nIndexOf("aaa", "aa", 2) is 1.
            index = s.indexOf(sub, index + 1);
            if (index == -1) {
                return -1;
            }
        }
        return index;
    }

    /**
     * Percent-encodes (UTF-8) the characters a URL may not hold as they are, such as spaces and
     * non-ASCII text, and keeps the URL's own delimiters; an already valid URL is returned unchanged.
     */
    public static String encodeUrl(String url) {
        if (url == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(url.length());
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            // '%' is kept, so existing escapes are not encoded twice. Space, control characters
            // and non-ASCII characters are encoded.
            if (c > 0x20 && c < 0x7f && "\"<>\\^`{|}".indexOf(c) < 0) {
                sb.append(c);
            } else {
                // A surrogate pair is encoded together, so its UTF-8 bytes form one code point.
                int end = Character.isHighSurrogate(c) && i + 1 < url.length() ? i + 2 : i + 1;
                for (byte b : url.substring(i, end).getBytes(StandardCharsets.UTF_8)) {
                    // A space becomes %20, and "é" becomes %C3%A9.
                    sb.append('%').append(String.format("%02X", b & 0xff));
                }
                // Skips the low surrogate that was already encoded.
                i = end - 1;
            }
        }
        // A '%' that is not followed by two hex digits makes URI.create throw
        // IllegalArgumentException.
        return URI.create(sb.toString()).toASCIIString();
    }

    public static boolean isEmail(String s) {
        // Spaces around the address are trimmed before matching, so they are accepted.
        return s != null && EMAIL.matcher(s.trim()).matches();
    }
}
