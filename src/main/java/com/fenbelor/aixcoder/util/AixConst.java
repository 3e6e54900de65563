/*
 * Minimum character lengths used as thresholds for method and class bodies.
 */
package com.fenbelor.aixcoder.util;

public class AixConst {

    /**
     * 最小函数体有效字符长度
     */
    public static final int MIN_METHOD_BODY_LEN = 9;

    /**
     * 最小类体有效字符长度
     */
    public static final int MIN_CLASS_BODY_LEN = 11;

    private AixConst() {
        //no instance
    }

}
