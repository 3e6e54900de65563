// Stand-in for the IntelliJ Platform API: how far an editor is scrolled.
package com.intellij.openapi.editor;

public interface ScrollingModel {
    int getVerticalScrollOffset();

    int getHorizontalScrollOffset();

    void scrollToCaret();
}
