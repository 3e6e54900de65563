// Stand-in for the IntelliJ Platform API: marks something that may run while indices are built.
package com.intellij.openapi.project;

public interface DumbAware {
}
