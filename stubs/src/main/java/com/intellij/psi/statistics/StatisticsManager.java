// Stand-in for the IntelliJ Platform API: usage statistics (only how an item is described for them).
package com.intellij.psi.statistics;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.openapi.util.Key;

public abstract class StatisticsManager {
    public static <T> StatisticsInfo serialize(Key<?> key, LookupElement element, Object location) {
        return new StatisticsInfo(key + "#" + location, element.getLookupString());
    }
}
