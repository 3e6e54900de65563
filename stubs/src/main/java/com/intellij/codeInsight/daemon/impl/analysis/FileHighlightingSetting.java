// Stand-in for the IntelliJ Platform API: how far a file is highlighted.
package com.intellij.codeInsight.daemon.impl.analysis;

public enum FileHighlightingSetting {
    SKIP_HIGHLIGHTING, SKIP_INSPECTION, FORCE_HIGHLIGHTING
}
