// Stand-in for the IntelliJ Platform API: a Swing panel holding an editor over its own Document.
package com.intellij.ui;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.EditorKind;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.editor.impl.EditorImpl;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.project.Project;

import java.awt.BorderLayout;
import javax.swing.JPanel;

public class EditorTextField extends JPanel {
    private final Document myDocument;
    private final EditorImpl myEditor;

    public EditorTextField(Document document, Project project) {
        super(new BorderLayout());
        myDocument = document != null ? document : new DocumentImpl("");
        // The editor is made in the constructor, so getEditor never gives null in this stub,
        // unlike the platform field, which makes its editor only once the field is added to a
        // shown component and gives null before that.
        myEditor = new EditorImpl(myDocument, project, null, EditorKind.UNTYPED);
        add(myEditor.getComponent(), BorderLayout.CENTER);
    }

    public EditorTextField(String text, Project project) {
        this(new DocumentImpl(text), project);
    }

    public Document getDocument() {
        return myDocument;
    }

    public EditorEx getEditor() {
        return myEditor;
    }

    public String getText() {
        return myDocument.getText();
    }

    public void setText(String text) {
        myDocument.setText(text == null ? "" : text);
    }

    public void setCaretPosition(int position) {
        myEditor.getCaretModel().moveToOffset(position);
    }
}
