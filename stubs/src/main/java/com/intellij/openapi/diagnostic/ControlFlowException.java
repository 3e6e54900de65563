// Stand-in for the IntelliJ Platform API: marks exceptions that steer control flow and must not be logged.
package com.intellij.openapi.diagnostic;

public interface ControlFlowException {
}
