// Stand-in for the IntelliJ Platform API: thrown when a PSI or model operation cannot be done.
package com.intellij.util;

public class IncorrectOperationException extends RuntimeException {
    public IncorrectOperationException() {
    }

    public IncorrectOperationException(String message) {
        super(message);
    }

    public IncorrectOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
