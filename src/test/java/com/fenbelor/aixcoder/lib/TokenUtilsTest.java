package com.fenbelor.aixcoder.lib;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** How the tokens of a prediction become the code inserted after the caret. */
class TokenUtilsTest {
    private static String render(String line, String... tokens) {
        return TokenUtils.renderTokens(line, List.of(tokens), null);
    }

    @Test
    void tokensAreSpacedAsCodeIsWritten() {
        assertEquals("if (a == 1) {", render("", "if", "(", "a", "==", "1", ")", "{"));
        assertEquals("List<String> names = new ArrayList<>();",
                render("", "List", "<", "String", ">", "names", "=", "new", "ArrayList", "<>", "(", ")", ";"));
        assertEquals("Map<String, List<Integer>> m = f(a[i], -1);",
                render("", "Map", "<", "String", ",", "List", "<", "Integer", ">>", "m", "=", "f", "(", "a", "[", "i", "]", ",", "-", "1", ")", ";"));
        assertEquals("return -x + y;", render("", "return", "-", "x", "+", "y", ";"));
        assertEquals("int y = c ? i++ : !d;", render("", "int", "y", "=", "c", "?", "i", "++", ":", "!", "d", ";"));
        assertEquals("for (String s : list) {", render("", "for", "(", "String", "s", ":", "list", ")", "{"));
        assertEquals("case 1:", render("", "case", "1", ":"));
        assertEquals("@Override", render("", "@", "Override"));
    }

    @Test
    void theFirstTokenFollowsTheTextBeforeTheCaret() {
        // continues the word being typed
        assertEquals("me.trim();", TokenUtils.renderTokens("    String s = na", List.of("me", ".", "trim", "(", ")", ";"), "na"));
        // spaced against the end of the line
        assertEquals(" 1;", render("    int a =", "1", ";"));
        assertEquals("a)", render("    foo(", "a", ")"));
        assertEquals(" (x) {", render("    while", "(", "x", ")", "{"));
        assertEquals("x;", render("    return ", "x", ";"));
        assertEquals(" {\nreturn x;", render("void f()", "{", "<ENTER>", "return", "x", ";"));
    }

    @Test
    void placeholdersBecomeEmptyLiteralsUnlessKept() {
        assertEquals("s = \"\" + 0 + 0.0;", render("", "s", "=", "<str>", "+", "<int>", "+", "<BREAK>", "<double>", ";"));
        assertEquals("s = '';", TokenUtils.renderTokens("", List.of("s", "=", "<str>", ";"), null, null, "'"));
        assertEquals("s = <str>;", TokenUtils.renderTokens("", List.of("s", "=", "<str>", ";"), true, "", "", 0));
        // the typed prefix counts as a continuation even without the current word
        assertEquals("Value()", TokenUtils.renderTokens("get", List.of("Value", "(", ")"), false, "", "get", 0));
    }
}
