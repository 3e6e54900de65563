// Stand-in for the IntelliJ Platform API: where the caret of an editor is.
package com.intellij.openapi.editor;

public interface CaretModel {
    int getOffset();

    void moveToOffset(int offset);

    LogicalPosition getLogicalPosition();

    VisualPosition getVisualPosition();

    void moveToVisualPosition(VisualPosition position);

    Caret getPrimaryCaret();
}
