// Stand-in for the IntelliJ Platform API: a named target of navigation.
package com.intellij.pom;

public interface PomNamedTarget {
    String getName();
}
