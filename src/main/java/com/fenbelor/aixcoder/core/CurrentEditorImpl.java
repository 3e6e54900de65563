/*
 * Takes a snapshot of an editor when constructed: the document text, the caret offset, and the
 * text before and after the caret, both whole and cut to the current line. Later calls compare
 * that snapshot with the live editor, through read actions, to tell whether the text changed or
 * the caret moved, and to extract what was typed since. It also derives file, extension and
 * project details from the editor's virtual file and project. Static helpers turn a text offset
 * into screen coordinates for placing a popup at or above a line.
 */
package com.fenbelor.aixcoder.core;

import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.impl.EditorComponentImpl;
import com.intellij.openapi.editor.impl.EditorImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.popup.AbstractPopup;
import com.fenbelor.aixcoder.config.ApplicationConfig;
import com.fenbelor.aixcoder.quote.Quote;

import java.awt.IllegalComponentStateException;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Optional;

import javax.swing.text.BadLocationException;

import org.jetbrains.annotations.Nullable;

public class CurrentEditorImpl extends EditorHelper {
    private final Editor editor;


    private int caretOffset;
    private String text;
    private String afterCursorText;
    private String afterCursorTextLine;
    private String beforeCursorText;
    private String beforeCursorTextLine;
    private String selectText;

    private String prefix;
    private final Project project;

    public CurrentEditorImpl(Editor editor) {
        super(editor);
        this.editor = editor;
        this.project = editor.getProject();
        try {
            Application application = ApplicationManager.getApplication();
            // The caret is read inside a read action; the text reads below are not wrapped in one.
            application.runReadAction((Runnable) () -> caretOffset = editor.getCaretModel().getOffset());
            Document cachedDocument = editor.getDocument();
            String text = cachedDocument.getText();
            Document document = editor.getDocument();
            this.text = document.getText();
            Quote.document(this.text);

            // Shifts the caret by any length change between the two document reads; when both
            // reads return the same text the difference is zero.
            int lengthDifference = text.length() - this.text.length();
            caretOffset += lengthDifference;
            afterCursorText = this.text.substring(caretOffset);
            int nextNewline = afterCursorText.indexOf("\n");
            // Cuts at the first newline after the caret, or keeps the rest of the text when none
            // follows; for "ab|c\nd" this gives "c".
            afterCursorTextLine = afterCursorText.substring(0, nextNewline == -1 ? afterCursorText.length() : nextNewline);
            beforeCursorText = this.text.substring(0, caretOffset);
            // lastIndexOf gives -1 when no newline precedes the caret, so the cut starts at 0; for
            // "x\nab|c" this gives "ab".
            beforeCursorTextLine = beforeCursorText.substring(beforeCursorText.lastIndexOf("\n") + 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getSelectText() {
        return this.selectText;
    }

    public void setSelectText(String selectText) {
        this.selectText = selectText;
    }

    @Override
    public Editor getEditor() {
        return editor;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public int getCaretOffset() {
        return caretOffset;
    }


    public String getAfterCursorText() {
        return afterCursorText;
    }

    public String getAfterCursorTextLine() {
        return this.afterCursorTextLine;
    }

    public String getBeforeCursorText() {
        return this.beforeCursorText;
    }

    public void setBeforeCursorText(String beforeCursorText) {
        this.beforeCursorText = beforeCursorText;
    }

    public String getBeforeCursorTextLine() {
        return this.beforeCursorTextLine;
    }

    /**
     * True only while the live document text still equals the snapshot text.
     */
    public boolean isSourceText() {
        return ApplicationManager.getApplication().runReadAction((Computable<Boolean>) () -> {
            String sourceText = getText();
            Document document = editor.getDocument();
            String text = document.getText();
            return text.equals(sourceText);
        });
    }

    public boolean isOffsetMoved() {
        int caretOffset = this.caretOffset;
        int currentOffset = ApplicationManager.getApplication().runReadAction((Computable<Integer>) () -> getEditor().getCaretModel().getOffset());

        return caretOffset != currentOffset;
    }

    /**
     * Returns the text from one character before the snapshot caret up to the live caret, dropping
     * a leading dot. With the snapshot caret at 4 in "foo.bar" and the live caret at 7,
     * substring(3, 7) is ".bar" and "bar" is returned. Any exception, such as the live caret lying
     * left of that start or a snapshot caret of 0, yields null.
     */
    public String offsetText() {
        return ApplicationManager.getApplication().runReadAction((Computable<String>) () -> {
            try {
                Document document = editor.getDocument();
                String text = document.getText();
                String substring = text.substring(this.caretOffset - 1, editor.getCaretModel().getOffset());
                if (substring.startsWith(".")) {
                    substring = substring.substring(1);
                }
                return substring;
            } catch (Exception ignored) {
            }
            return null;
        });
    }

    /**
     * Gives the extension after the last dot: "Main.java" gives "java". The result is empty for
     * editors that are not EditorImpl, missing files and names without a dot.
     */
    public Optional<String> getSuffixName() {
        if (editor instanceof EditorImpl) {
            EditorImpl e = (EditorImpl) editor;
            VirtualFile virtualFile = e.getVirtualFile();
            if (virtualFile != null && virtualFile.exists()) {
                String name = virtualFile.getName();
                if (name.contains(".")) {
                    return Optional.of(name.substring(name.lastIndexOf(".") + 1));
                }
            }
        }

        return Optional.empty();
    }

    public Optional<String> getFilename() {
        if (editor instanceof EditorImpl) {
            EditorImpl e = (EditorImpl) editor;
            VirtualFile virtualFile = e.getVirtualFile();
            if (virtualFile != null && virtualFile.exists()) {
                return Optional.of(virtualFile.getPath());
            }
        }

        return Optional.empty();
    }

    public Optional<String> getProjectPath() {
        if (editor instanceof EditorImpl) {
            Project project = editor.getProject();
            if (project != null) {
                return Optional.ofNullable(project.getBasePath());
            }
        }

        return Optional.empty();
    }

    public Optional<String> getProjectName() {
        if (editor instanceof EditorImpl) {
            Project project = editor.getProject();
            if (project != null) {
                return Optional.ofNullable(project.getName());
            }
        }

        return Optional.empty();
    }

    /**
     * A suffix with no entry in the model makes the mapper return null, which Optional.map turns
     * into an empty result.
     */
    public Optional<String> getExt() {
        return getSuffixName().map(s -> ApplicationConfig.getInstance().getSuffixModel().get(s));
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getPrefix() {
        return prefix;
    }

    public Project getProject() {
        return project;
    }

    /**
     * Returns null when the component is not on screen. If the caret position cannot be mapped,
     * the component's own screen origin is returned instead of the caret point.
     */
    @Nullable
    public Point getCursor() {
        EditorComponentImpl contentComponent = (EditorComponentImpl) editor.getContentComponent();
        Point locationOnScreen = null;
        try {
            locationOnScreen = contentComponent.getLocationOnScreen();
        } catch (IllegalComponentStateException e) {
            e.printStackTrace();
            return null;
        }
        try {
            Rectangle rectangle = contentComponent.modelToView(contentComponent.getCaretPosition());
            locationOnScreen.setLocation(locationOnScreen.x + rectangle.x, locationOnScreen.y + rectangle.y);
        } catch (BadLocationException e) {
            e.printStackTrace();
        }
        return locationOnScreen;
    }

    /**
     * x is measured from the content component and y from the outer editor component. The vertical
     * scroll offset is subtracted so the point follows the visible line. Returns null when the
     * editor is not showing.
     */
    public static Point getCursor(int offset, Editor editor, JBPopup popup) {
        Point textAbsolutePosition = editor.offsetToXY(offset);
        try {
            Point editorLocation = editor.getComponent().getLocationOnScreen();
            Point editorContentLocation = editor.getContentComponent().getLocationOnScreen();
            return new Point(editorContentLocation.x + textAbsolutePosition.x, editorLocation.y + textAbsolutePosition.y - editor.getScrollingModel().getVerticalScrollOffset());
        } catch (IllegalComponentStateException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same point as getCursor, raised by the popup's preferred height so the popup ends at the
     * line. The popup must be an AbstractPopup for the cast to succeed.
     */
    public static Point getCursorAbove(int offset, Editor editor, JBPopup popup) {
        Point textAbsolutePosition = editor.offsetToXY(offset);
        try {
            Point editorLocation = editor.getComponent().getLocationOnScreen();
            Point editorContentLocation = editor.getContentComponent().getLocationOnScreen();
            return new Point(editorContentLocation.x + textAbsolutePosition.x, editorLocation.y + textAbsolutePosition.y - editor.getScrollingModel().getVerticalScrollOffset() - ((AbstractPopup) popup).getComponent().getPreferredSize().height);
        } catch (IllegalComponentStateException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static EditorImpl toEditorImpl(Editor editor) {

        if (editor instanceof EditorImpl) {
            return (EditorImpl) editor;
        }

        return null;
    }

}
