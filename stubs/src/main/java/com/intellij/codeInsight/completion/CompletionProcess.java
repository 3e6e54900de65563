// Stand-in for the IntelliJ Platform API: a running code completion.
package com.intellij.codeInsight.completion;

public interface CompletionProcess {
}
