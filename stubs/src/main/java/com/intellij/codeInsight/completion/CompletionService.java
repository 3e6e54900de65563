// Stand-in for the IntelliJ Platform API: the code completion service.
package com.intellij.codeInsight.completion;

import com.intellij.openapi.util.Key;
import com.intellij.psi.statistics.StatisticsInfo;

public abstract class CompletionService {
    public static final Key<StatisticsInfo> STATISTICS_KEY = Key.create("completion");
}
