// Stand-in for the IntelliJ Platform API: string helpers.
package com.intellij.openapi.util.text;

public class StringUtil {
    public static boolean containsIgnoreCase(String where, String what) {
        return where.toLowerCase().contains(what.toLowerCase());
    }

    public static boolean startsWithIgnoreCase(String str, String prefix) {
        return str.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    public static String repeatSymbol(char c, int count) {
        return String.valueOf(c).repeat(Math.max(0, count));
    }
}
