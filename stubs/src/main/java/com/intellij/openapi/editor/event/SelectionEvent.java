// Stand-in for the IntelliJ Platform API: the selection of an editor changed.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.TextRange;

import java.util.EventObject;

/**
 * Unlike IntelliJ, no range getters.
 */
public class SelectionEvent extends EventObject {
    private final TextRange myOldRange;
    private final TextRange myNewRange;

    public SelectionEvent(Editor editor, TextRange oldRange, TextRange newRange) {
        super(editor);
        myOldRange = oldRange;
        myNewRange = newRange;
    }
}
