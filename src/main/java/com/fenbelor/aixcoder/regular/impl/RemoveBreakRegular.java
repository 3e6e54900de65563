/*
 * Decides whether to strip "<BREAK>" markers from a token list by running the tokens through a
 * small state machine. strToEnum maps each token to a token class, state_change gives the next
 * state for each pair of state and class, and filter walks the list starting from START. If the
 * final state is one of the accepting states checked in filter, every "<BREAK>" entry is removed
 * in place. An unrecognised token, a move into UNKOWN, or an exception returns the list unchanged.
 */
package com.fenbelor.aixcoder.regular.impl;

import com.fenbelor.aixcoder.core.FillElement;
import com.fenbelor.aixcoder.regular.Regular;

import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

@Component
public class RemoveBreakRegular implements Regular {


    private static final int START = 0;
    private static final int START_WORD = 1;
    private static final int BEFORE_WORD = 2;
    private static final int WORD_END = 3;
    private static final int WORD_LEFT_KH = 4;
    private static final int WORD_LEFT_HKH = 5;
    private static final int WORD_RIGHT_KH = 6;
    private static final int WORD_RIGHT_HKH = 7;
    private static final int GOOD_END = 8;
    /**
     * States 0 to 8 are the rows of state_change. UNKOWN lies outside that range, so reaching it
     * ends the walk on the next token.
     */
    private static final int MAX_GOOD_STATE_INDEX = 8;
    private static final int UNKOWN = 9999;


    private static final int TOKEN_BLANK = 0; //空白、<BREAK>、<ENTER>
    private static final int TOKEN_DOT = 1;  //"."
    private static final int TOKEN_WORD = 2;   //[a-zA-Z_][a-zA-Z0-9_]
    private static final int TOKEN_LEFT_KH = 3;   //"("
    private static final int TOKEN_LEFT_HKH = 4;  //"{"
    private static final int TOKEN_RIGHT_KH = 5;  //")"
    private static final int TOKEN_RIGHT_HKH = 6;  //"}"
    private static final int TOKEN_LINE_END = 7;  //";"
    private static final int TOKEN_EQUAL = 8;  //"="
    /**
     * Token classes 0 to 8 are the columns of state_change. TOKEN_UNKOWN lies outside that range
     * and makes filter return at once.
     */
    private static final int MAX_GOOD_TOKEN_INDEX = 8;
    private static final int TOKEN_UNKOWN = 9999;
    /**
     * Rows are the current state and columns are the token class. For example, "foo" "(" ")" ";"
     * goes START to START_WORD, then row 1 column 3 gives WORD_LEFT_KH, then row 4 column 5 gives
     * WORD_RIGHT_KH, then row 6 column 7 gives GOOD_END.
     */
    static final int state_change[][] = {
            {START, BEFORE_WORD, START_WORD, UNKOWN, UNKOWN, UNKOWN, UNKOWN, UNKOWN, UNKOWN},     //0状态下的token的入
            {WORD_END, GOOD_END, START_WORD, WORD_LEFT_KH, WORD_LEFT_HKH, UNKOWN, UNKOWN, GOOD_END, GOOD_END}, //1状态下输入
            {UNKOWN, UNKOWN, START_WORD, UNKOWN, UNKOWN, UNKOWN, UNKOWN, UNKOWN, UNKOWN}, //2状态下输入
            {WORD_END, UNKOWN, UNKOWN, WORD_LEFT_KH, WORD_LEFT_HKH, UNKOWN, UNKOWN, GOOD_END, GOOD_END}, //3状态下输入
            {WORD_LEFT_KH, UNKOWN, UNKOWN, UNKOWN, UNKOWN, WORD_RIGHT_KH, UNKOWN, UNKOWN, UNKOWN}, //4状态下输入
            {WORD_LEFT_HKH, UNKOWN, UNKOWN, UNKOWN, UNKOWN, UNKOWN, WORD_RIGHT_HKH, UNKOWN, UNKOWN},//5状态下输入
            {WORD_RIGHT_KH, UNKOWN, UNKOWN, UNKOWN, UNKOWN, UNKOWN, UNKOWN, GOOD_END, UNKOWN}, //6状态下输入
            {WORD_RIGHT_HKH, UNKOWN, UNKOWN, UNKOWN, UNKOWN, UNKOWN, UNKOWN, UNKOWN, UNKOWN}, //7状态下输入
            {GOOD_END, UNKOWN, UNKOWN, UNKOWN, UNKOWN, UNKOWN, UNKOWN, UNKOWN, UNKOWN}};//8状态下输入
    public static Pattern var_pattern = Pattern.compile("[a-zA-Z_][a-zA-Z0-9_]*");

    private int strToEnum(String tokenStr) {

        if (tokenStr == null) {
            return TOKEN_UNKOWN;
        }
        // The identifier check runs before trimming. So " foo" fails here, becomes "foo" after the
        // trim, matches none of the literals below, and ends up as TOKEN_UNKOWN.
        Matcher matcher = var_pattern.matcher(tokenStr);
        if (matcher.matches()) {
            return TOKEN_WORD;
        }

        // A token of only whitespace becomes empty after the trim and counts as blank, the same as
        // "<BREAK>" and "<ENTER>".
        tokenStr = tokenStr.trim();
        if (tokenStr.length() == 0) {
            return TOKEN_BLANK;
        }

        if ("<BREAK>".equals(tokenStr)) {
            return TOKEN_BLANK;
        }

        if ("<ENTER>".equals(tokenStr)) {
            return TOKEN_BLANK;
        }

        if (".".equals(tokenStr)) {
            return TOKEN_DOT;
        }
        if ("(".equals(tokenStr)) {
            return TOKEN_LEFT_KH;
        }
        if (")".equals(tokenStr)) {
            return TOKEN_RIGHT_KH;
        }
        if ("{".equals(tokenStr)) {
            return TOKEN_LEFT_HKH;
        }
        if ("}".equals(tokenStr)) {
            return TOKEN_RIGHT_HKH;
        }
        if (";".equals(tokenStr)) {
            return TOKEN_LINE_END;
        }

        if ("=".equals(tokenStr)) {
            return TOKEN_EQUAL;
        }
        return TOKEN_UNKOWN;
    }

    /**
     * 自定义正则对返回值进行过滤
     * @param array tokens
     * @param fillElement fillElement
     * @return 过滤后的tokens
     */
    @Override
    public List<String> filter(List<String> array, FillElement fillElement) {
        int state = START;
        for (int i = 0, len = array.size(); i < len; i++) {
            String v = array.get(i);
            int singleTokenEnum = strToEnum(v);
            try {
                // Checking both indexes before using them means an unknown token returns the list
                // at once. A move into UNKOWN returns it at the next token, or fails the final
                // state check if it happens on the last token.
                if (singleTokenEnum <= MAX_GOOD_TOKEN_INDEX && state <= MAX_GOOD_STATE_INDEX) {
                    state = state_change[state][singleTokenEnum];
                } else {
                    return array;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return array;
            }
        }

        // Accepting end states. For example, ["foo", "<BREAK>"] goes START to START_WORD to
        // WORD_END and is cut to ["foo"], while ["(", "x"] gets UNKOWN from START and is kept as
        // it is.
        if (state == GOOD_END
                || state == START_WORD
                || state == WORD_END
                || state == WORD_RIGHT_KH
                || state == WORD_RIGHT_HKH) {

            //所有的 <BREAK> 都删除
            array.removeAll(Collections.singleton("<BREAK>"));
        }

        return array;
    }

}
