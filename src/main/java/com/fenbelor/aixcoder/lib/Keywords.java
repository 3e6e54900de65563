package com.fenbelor.aixcoder.lib;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Reserved words of the languages the plugin searches and completes.
 */
public class Keywords {
    public static final Set<String> JAVA = set("abstract", "assert", "boolean", "break", "byte", "case", "catch", "char",
            "class", "const", "continue", "default", "do", "double", "else", "enum", "extends", "final", "finally", "float",
            "for", "goto", "if", "implements", "import", "instanceof", "int", "interface", "long", "native", "new", "package",
            "private", "protected", "public", "return", "short", "static", "strictfp", "super", "switch", "synchronized",
            "this", "throw", "throws", "transient", "try", "void", "volatile", "while", "var", "record", "yield", "true",
            "false", "null");
    private static final Set<String> ALL = set("and", "as", "async", "await", "def", "del", "elif", "except", "from",
            "global", "in", "is", "lambda", "nonlocal", "not", "or", "pass", "raise", "with", "None", "True", "False",
            "function", "let", "typeof", "delete", "export", "of", "undefined", "func", "go", "chan", "defer", "map",
            "range", "select", "struct", "type", "fallthrough", "echo", "foreach", "namespace", "use", "elseif",
            "unsigned", "signed", "sizeof", "typedef", "union", "extern", "register", "auto", "inline", "template",
            "typename", "virtual", "delete", "friend", "operator", "using", "nullptr");

    static {
        ALL.addAll(JAVA);
    }

    private Keywords() {
        //utility class
    }

    /**
     * True when the text is one or more reserved words of Java, Python, JavaScript, Go, PHP or
     * C/C++ and nothing else, e.g. "public static" (a search for it finds nothing useful).
     */
    public static boolean isKeyWord(String text) {
        if (text == null || text.trim().isEmpty()) {
            return false;
        }
        for (String word : text.trim().split("\\s+")) {
            if (!ALL.contains(word)) {
                return false;
            }
        }
        return true;
    }

    private static Set<String> set(String... words) {
        return new HashSet<>(Arrays.asList(words));
    }
}
