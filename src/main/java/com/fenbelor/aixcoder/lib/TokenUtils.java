package com.fenbelor.aixcoder.lib;

import com.alibaba.fastjson.JSONArray;
import com.fenbelor.aixcoder.core.CurrentEditorImpl;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Turns the token list a prediction returns into the source text to insert after the caret, with
 * the spacing of common code style: "if", "(", "a", "==", "1", ")", "{" gives "if (a == 1) {".
 * The first token continues the word being typed (current) when there is one; otherwise it is
 * spaced against the end of the line before the caret. "<ENTER>" becomes a line break, "<BREAK>"
 * (a step marker) is dropped, and literal placeholders such as "<str>" or "<int>" become empty
 * literals of the language.
 */
public class TokenUtils {
    private static final Set<String> BINARY = set("=", "==", "!=", "===", "!==", "<", ">", "<=", ">=", "+", "-", "*", "/",
            "%", "&&", "||", "&", "|", "^", "<<", ">>", ">>>", "+=", "-=", "*=", "/=", "%=", "&=", "|=", "^=", "<<=",
            ">>=", ">>>=", "->", "=>", "?", "**", "//", ":=", "??", "?:");
    private static final Set<String> NO_SPACE_BEFORE = set(",", ";", ")", "]", ".", "?.", "::", "...");
    private static final Set<String> NO_SPACE_AFTER = set("(", "[", ".", "?.", "::", "@", "~", "!");
    /**
     * Keywords after which a bracket or a sign starts an expression: "return (", "if (", "return -1".
     */
    private static final Set<String> STATEMENT_WORDS = set("if", "for", "while", "switch", "catch", "synchronized",
            "try", "return", "throw", "case", "assert", "elif", "in", "and", "or", "not", "yield", "await", "with",
            "else", "do", "is", "print", "lambda", "from", "import", "del", "raise", "except", "go", "defer", "typeof");

    private TokenUtils() {
        //utility class
    }

    public static String renderTokens(String line, List<String> tokens, String current) {
        // Always the generic language: double quotes, false and null.
        return new Renderer(Lang.OTHER, "\"", false).render(line, tokens, notEmpty(current));
    }

    /**
     * strQuote is the quote the service uses for string literals ("" means the language's usual one).
     */
    public static String renderTokens(String line, List<String> tokens, String current, CurrentEditorImpl editor, String strQuote) {
        Lang lang = Lang.of(editor);
        // A null or empty strQuote falls back to the language's quote, a single quote for Python
        // and JS.
        String quote = strQuote == null || strQuote.isEmpty() ? lang.quote : strQuote;
        return new Renderer(lang, quote, false).render(line, tokens, notEmpty(current));
    }

    /**
     * parLocations marks which tokens are the arguments of a predicted call; the text is rendered
     * the same, the marks only matter to where the caret goes after insertion.
     */
    public static String renderTokens(String line, List<String> tokens, String current, CurrentEditorImpl editor, JSONArray parLocations) {
        return renderTokens(line, tokens, current, editor, "");
    }

    /**
     * For tokens already cut by what the user typed: the first continues the typed word when
     * anything was typed (current, prefix or additionalTextLen). keepTags leaves placeholders such
     * as "<str>" as they are.
     */
    public static String renderTokens(String line, List<String> tokens, boolean keepTags, String current, String prefix, int additionalTextLen) {
        // Any typed text makes the first token join it without a space.
        boolean joined = notEmpty(current) || notEmpty(prefix) || additionalTextLen > 0;
        return new Renderer(Lang.OTHER, "\"", keepTags).render(line, tokens, joined);
    }

    private static boolean notEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    private static Set<String> set(String... s) {
        return new HashSet<>(Arrays.asList(s));
    }

    private enum Lang {
        PYTHON("'", "False", "None"), JS("'", "false", "null"), GO("\"", "false", "nil"), OTHER("\"", "false", "null");

        final String quote;
        final String falseValue;
        final String nullValue;

        Lang(String quote, String falseValue, String nullValue) {
            this.quote = quote;
            this.falseValue = falseValue;
            this.nullValue = nullValue;
        }

        static Lang of(CurrentEditorImpl editor) {
            // The suffix is lowercased, so "PY" matches. No editor or no suffix gives OTHER.
            String suffix = editor == null ? "" : editor.getSuffixName().orElse("").toLowerCase();
            switch (suffix) {
                case "py":
                case "ipynb":
                    return PYTHON;
                case "js":
                case "jsx":
                case "ts":
                case "tsx":
                case "vue":
                    return JS;
                case "go":
                    return GO;
                default:
                    return OTHER;
            }
        }
    }

    private static final class Renderer {
        private final Lang lang;
        private final String quote;
        private final boolean keepTags;
        private final StringBuilder out = new StringBuilder();
        private String prev;
        /**
         * The previous token binds to the next one: a unary sign, a prefix ++ or a generic "<".
         */
        private boolean prevUnary;
        private boolean prevGenericClose;
        private int parens;
        private int generics;
        private int ternaries;
        /**
         * -1 outside a for header. Otherwise, the paren depth just outside the for's "(".
         */
        private int forParens = -1;

        Renderer(Lang lang, String quote, boolean keepTags) {
            this.lang = lang;
            this.quote = quote;
            this.keepTags = keepTags;
        }

        String render(String line, List<String> tokens, boolean joined) {
            if (tokens == null || tokens.isEmpty()) {
                return "";
            }
            // Seeds prev from the text before the caret: "x =" then "1" gives " 1", while "x = "
            // then "1" adds no space.
            prev = lastToken(line == null ? "" : line);
            boolean first = true;
            for (String token : tokens) {
                // Skipped tokens do not use up the first slot, so a leading "<BREAK>" still lets
                // the next token join.
                if (token == null || token.isEmpty() || "<BREAK>".equals(token)) {
                    continue;
                }
                if (first && joined) {
                    // continues the typed word: "ge" + "tName"
                    out.append(token);
                    // "ge" + "tName" makes prev "getName", so later spacing sees the whole word.
                    prev = prev != null && isWord(prev) && isWord(token) ? prev + token : token;
                    prevUnary = false;
                    first = false;
                    continue;
                }
                first = false;
                if ("<ENTER>".equals(token)) {
                    out.append('\n');
                    // Nothing is spaced at the start of a new line. The paren, generic and ternary
                    // counts carry over.
                    prev = null;
                    continue;
                }
                // Whitespace tokens such as indents pass through unchanged and clear prev, so no
                // extra space follows them.
                if (token.trim().isEmpty()) {
                    out.append(token);
                    prev = null;
                    continue;
                }
                add(literal(token));
            }
            return out.toString();
        }

        private String literal(String token) {
            // Tags are at least three characters, so "<" and "<>" stay operators.
            if (keepTags || !token.startsWith("<") || !token.endsWith(">") || token.length() < 3) {
                return token;
            }
            switch (token) {
                case "<str>":
                    return quote + quote;
                case "<char>":
                    return "''";
                case "<int>":
                case "<long>":
                    return "0";
                case "<float>":
                case "<double>":
                    return "0.0";
                case "<bool>":
                    return lang.falseValue;
                case "<null>":
                    return lang.nullValue;
                default:
                    return token;
            }
        }

        private void add(String token) {
            // "*" is unary only in Python (star-args). "a - b" is spaced, "(-b" is not.
            boolean unary = ("-".equals(token) || "+".equals(token) || "*".equals(token) && lang == Lang.PYTHON)
                    && startsExpression(prev);
            boolean incDec = "++".equals(token) || "--".equals(token);
            boolean prefixIncDec = incDec && startsExpression(prev);
            // "<" after a capitalized word or "." opens a generic: "List<String>". "a < b" stays
            // spaced.
            boolean genericOpen = "<".equals(token) && prev != null
                    && (Character.isUpperCase(prev.charAt(0)) && isWord(prev) || ".".equals(prev));
            // ">>" closes two levels: "Map<String, List<Integer>>".
            boolean genericClose = generics > 0 && (">".equals(token) || ">>".equals(token));
            boolean ternaryColon = ":".equals(token) && ternaries > 0;
            // A colon directly in a for header is spaced: "for (String s : list)".
            boolean forColon = ":".equals(token) && forParens >= 0 && parens > forParens;
            // A Python keyword argument stays tight: "f(x=1)".
            boolean keywordArg = "=".equals(token) && lang == Lang.PYTHON && parens > 0;

            boolean space;
            // The first matching rule wins, so reordering these branches changes spacing.
            if (prev == null) {
                space = false;
            } else if (prevUnary) {
                space = false;
            } else if (genericOpen || genericClose || "<>".equals(token) || keywordArg) {
                space = false;
            } else if (ternaryColon || forColon) {
                space = true;
            } else if (NO_SPACE_BEFORE.contains(token) || ":".equals(token)) {
                space = false;
            } else if (incDec) {
                // "i++" stays tight, and "= ++i" is spaced, but "(++i" is not.
                space = prefixIncDec && !NO_SPACE_AFTER.contains(prev);
            } else if (prevGenericClose && !isWord(token)) {
                space = false;
            } else if (NO_SPACE_AFTER.contains(prev)) {
                space = false;
            } else if ("(".equals(token) || "[".equals(token)) {
                // A call "foo(" stays tight. "if (" and "a + (" are spaced.
                space = STATEMENT_WORDS.contains(prev) || isOperator(prev) || ",".equals(prev) || ";".equals(prev)
                        || "{".equals(prev) || "}".equals(prev) || ":".equals(prev);
            } else if ("{".equals(token)) {
                // "new int[]{" and "${" stay tight.
                space = !"]".equals(prev) && !"$".equals(prev);
            } else if ("}".equals(token)) {
                // "{}" stays together.
                space = !"{".equals(prev);
            } else {
                space = true;
            }
            if (space) {
                out.append(' ');
            }
            out.append(token);

            // The next token binds to this one: "-1", "!ok", "~x".
            prevUnary = unary || prefixIncDec || genericOpen || "!".equals(token) || "~".equals(token) || keywordArg;
            prevGenericClose = genericClose || "<>".equals(token);
            if (genericOpen) {
                generics++;
            } else if (genericClose) {
                // Never below zero when a ">" closes more generics than were opened.
                generics = Math.max(0, generics - token.length());
            } else if ("?".equals(token) && generics == 0) {
                ternaries++;
            } else if (ternaryColon) {
                ternaries--;
            } else if ("(".equals(token)) {
                // Only the outermost for is tracked. Its depth is recorded before the increment.
                if ("for".equals(prev) && forParens < 0) {
                    forParens = parens;
                }
                parens++;
            } else if (")".equals(token)) {
                parens = Math.max(0, parens - 1);
                // Closing the for's own paren ends for-header mode.
                if (parens <= forParens) {
                    forParens = -1;
                }
            } else if (";".equals(token) && forParens < 0) {
                // Outside a for header, ";" resets generics and ternaries so an unmatched one does
                // not leak into the next statement. Inside "for (;;)" the counts are kept.
                generics = 0;
                ternaries = 0;
            }
            // ">>" closing generics is remembered as ">" for the rules after it.
            prev = genericClose ? ">" : token;
        }

        /**
         * Whether a sign after prev is unary: at the start, after an operator, an opening bracket,
         * a separator or a statement keyword.
         */
        private boolean startsExpression(String prev) {
            return prev == null || isOperator(prev) || NO_SPACE_AFTER.contains(prev) || ",".equals(prev) || ";".equals(prev)
                    || "{".equals(prev) || ":".equals(prev) || STATEMENT_WORDS.contains(prev);
        }

        private static boolean isOperator(String t) {
            return BINARY.contains(t);
        }

        private static boolean isWord(String t) {
            char c = t.charAt(0);
            // Quotes count as word starts, so a string literal is spaced like an identifier. t is
            // never empty here.
            return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '"' || c == '\'' || c == '`';
        }

        /**
         * The last token of the text before the caret, or null when it ends in blank space.
         */
        private static String lastToken(String line) {
            if (line.isEmpty() || Character.isWhitespace(line.charAt(line.length() - 1))) {
                return null;
            }
            int end = line.length();
            int i = end - 1;
            char c = line.charAt(i);
            if (Character.isLetterOrDigit(c) || c == '_' || c == '$') {
                while (i > 0 && (Character.isLetterOrDigit(line.charAt(i - 1)) || line.charAt(i - 1) == '_' || line.charAt(i - 1) == '$')) {
                    i--;
                }
                return line.substring(i, end);
            }
            if (c == '"' || c == '\'' || c == '`') {
                // A trailing quote stands for a string literal. Two quotes make isWord treat it as
                // a word.
                return String.valueOf(c) + c;
            }
            String ops = "=!<>+-*/%&|^?:";
            if (ops.indexOf(c) < 0) {
                return String.valueOf(c);
            }
            // At most four operator characters, enough for ">>>=".
            while (i > 0 && ops.indexOf(line.charAt(i - 1)) >= 0 && end - i < 4) {
                i--;
            }
            // the longest operator that ends the line, e.g. "a +=" gives "+="
            for (int s = i; s < end; s++) {
                String op = line.substring(s, end);
                if (BINARY.contains(op) || "!".equals(op) || "++".equals(op) || "--".equals(op)) {
                    return op;
                }
            }
            return String.valueOf(c);
        }
    }
}
