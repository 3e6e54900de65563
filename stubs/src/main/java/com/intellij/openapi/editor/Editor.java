// Stand-in for the IntelliJ Platform API: a text editor over a Document.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolder;

import java.awt.Point;
import javax.swing.JComponent;

public interface Editor extends UserDataHolder {
    Document getDocument();

    Project getProject();

    EditorKind getEditorKind();

    CaretModel getCaretModel();

    SelectionModel getSelectionModel();

    InlayModel getInlayModel();

    MarkupModel getMarkupModel();

    ScrollingModel getScrollingModel();

    EditorSettings getSettings();

    EditorColorsScheme getColorsScheme();

    JComponent getComponent();

    JComponent getContentComponent();

    int getLineHeight();

    boolean isDisposed();

    LogicalPosition offsetToLogicalPosition(int offset);

    int logicalPositionToOffset(LogicalPosition position);

    VisualPosition logicalToVisualPosition(LogicalPosition position);

    LogicalPosition visualToLogicalPosition(VisualPosition position);

    Point offsetToXY(int offset);

    Point visualPositionToXY(VisualPosition position);
}
