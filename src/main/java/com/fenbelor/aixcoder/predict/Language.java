/*
 * Lists the two languages, JAVA and PYTHON, that PredictMessage can carry.
 */
package com.fenbelor.aixcoder.predict;

public enum Language {
    JAVA,PYTHON;
}
