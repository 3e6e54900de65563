// Stand-in for the IntelliJ Platform API: a (context, value) pair counted by usage statistics.
package com.intellij.psi.statistics;

public class StatisticsInfo {
    public static final StatisticsInfo EMPTY = new StatisticsInfo("empty", "empty");

    private final String myContext;
    private final String myValue;

    public StatisticsInfo(String context, String value) {
        myContext = context;
        myValue = value;
    }

    @Override
    public String toString() {
        return myContext + "::::" + myValue;
    }
}
