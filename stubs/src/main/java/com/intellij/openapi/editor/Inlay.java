// Stand-in for the IntelliJ Platform API: a custom element shown at an offset of the editor text.
package com.intellij.openapi.editor;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.UserDataHolder;

public interface Inlay<T extends EditorCustomElementRenderer> extends Disposable, UserDataHolder {
    Editor getEditor();

    int getOffset();

    T getRenderer();

    boolean isRelatedToPrecedingText();

    int getWidthInPixels();

    /**
     * Only INLINE exists here; the platform also places inlays above, below and after the end of a
     * line.
     */
    enum Placement {
        INLINE
    }
}
