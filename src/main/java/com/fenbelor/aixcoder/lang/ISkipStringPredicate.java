package com.fenbelor.aixcoder.lang;

/**
 *
 * A predicate to check if we should skip the given string
 */
interface ISkipStringPredicate {
    /**
     * Runs predicate on the provided text
     *
     * @param text - text to be tested
     * @param offset - offset of the text from the start. E.g. 0 - means text starts from the beginning
     * @return -1 - skip to the current end of text; >0 - skip to text[Index]
     */
    int pred(String text, int offset); // TODO return pair
}
