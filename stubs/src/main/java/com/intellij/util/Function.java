// Stand-in for the IntelliJ Platform API: a one-argument function.
package com.intellij.util;

@FunctionalInterface
public interface Function<Param, Result> {
    Result fun(Param param);
}
