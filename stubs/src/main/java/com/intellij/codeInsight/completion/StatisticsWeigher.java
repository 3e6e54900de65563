// Stand-in for the IntelliJ Platform API: the completion weigher by usage statistics (only its key).
package com.intellij.codeInsight.completion;

import com.intellij.openapi.util.Key;
import com.intellij.psi.statistics.StatisticsInfo;

public class StatisticsWeigher {
    private static final Key<StatisticsInfo> BASE_STATISTICS_INFO = Key.create("Base statistics info");

    public StatisticsWeigher() {
    }
}
