// Stand-in for the IntelliJ Platform API: the kinds of code completion.
package com.intellij.codeInsight.completion;

public enum CompletionType {
    BASIC, SMART, CLASS_NAME
}
