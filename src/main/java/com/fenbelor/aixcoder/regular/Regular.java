package com.fenbelor.aixcoder.regular;

import com.fenbelor.aixcoder.core.FillElement;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/*
 * @desc ：预测结果过滤规则，RegularFactory 依次调用每个实现
 */
public interface Regular {

    /**
     * Returns the tokens this rule keeps for the given fill.
     */
    List<String> filter(List<String> tokens, FillElement fillElement);

    /**
     * True for tokens that carry no code: blanks and the model's markers such as "<BREAK>",
     * "<ENTER>" or "<str>".
     */
    default boolean isSymbol(String token) {
        // Only a whole token of word characters in angle brackets counts, so "<a b>" or "x<BREAK>"
        // are kept.
        return StringUtils.isBlank(token) || token.matches("<\\w+>");
    }
}
