// Stand-in for the IntelliJ Platform API: the inlays of an editor.
package com.intellij.openapi.editor;

import java.util.List;

public interface InlayModel {
    <T extends EditorCustomElementRenderer> Inlay<T> addInlineElement(int offset, boolean relatesToPrecedingText, T renderer);

    List<Inlay<?>> getInlineElementsInRange(int startOffset, int endOffset);
}
