/*
 * A shared set of Java reserved words, used for membership checks.
 */
package com.fenbelor.aixcoder.lib;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Reserved words of Java.
 */
public class Keywords {
    /**
     * Includes the contextual words var, record and yield, and the literals true, false and null,
     * so a lookup treats them all alike.
     */
    public static final Set<String> JAVA = set("abstract", "assert", "boolean", "break", "byte", "case", "catch", "char",
            "class", "const", "continue", "default", "do", "double", "else", "enum", "extends", "final", "finally", "float",
            "for", "goto", "if", "implements", "import", "instanceof", "int", "interface", "long", "native", "new", "package",
            "private", "protected", "public", "return", "short", "static", "strictfp", "super", "switch", "synchronized",
            "this", "throw", "throws", "transient", "try", "void", "volatile", "while", "var", "record", "yield", "true",
            "false", "null");

    private Keywords() {
        //utility class
    }

    /**
     * A HashSet gives constant-time contains, and duplicate words collapse into one.
     */
    private static Set<String> set(String... words) {
        return new HashSet<>(Arrays.asList(words));
    }
}
