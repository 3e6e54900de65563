// Stand-in for the IntelliJ Platform API: an editor was created or released.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;

import java.util.EventObject;

public class EditorFactoryEvent extends EventObject {
    private final Editor myEditor;

    public EditorFactoryEvent(EditorFactory factory, Editor editor) {
        super(factory);
        myEditor = editor;
    }

    public Editor getEditor() {
        return myEditor;
    }
}
