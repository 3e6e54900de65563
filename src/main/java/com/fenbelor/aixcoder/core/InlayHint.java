/*
 * Single shared front end that shows and removes a completion suggestion by passing work to the
 * bound EditorHelper. Each getInstance call rebinds to ApplicationConfig's current helper.
 * Rebinding queues removal of the old helper's inlays first, then caches the new editor's font and
 * metrics.
 */
package com.fenbelor.aixcoder.core;

import com.intellij.ui.Gray;
import com.fenbelor.aixcoder.config.ApplicationConfig;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.util.concurrent.CompletableFuture;

public class InlayHint {
    private static InlayHint instance;
    private EditorHelper editorHelper;
    private Color backgroundColor;
    private Color foregroundColor;
    private Font font;
    private FontMetrics fontMetrics;

    private InlayHint() {
    }

    public static synchronized InlayHint getInstance() {
        if (instance == null) {
            instance = new InlayHint();
        }
        // Rebinding happens even to the same helper, so every getInstance call also queues removal
        // of that helper's current inlays.
        instance.setEditor(ApplicationConfig.getInstance().getEditorHelper());
        return instance;
    }

    public void setColor(boolean bg, Color bgColor, boolean fg, Color fgColor) {
        backgroundColor = bg ? bgColor : null;
        foregroundColor = fg ? fgColor : null;
    }

    public void setEditor(EditorHelper editor) {
        remove();
        editorHelper = editor;
        if (editor != null) {
            font = editor.getFont();
            fontMetrics = editor.getFontMetrics(font);
        }
    }

    /**
     * Trailing whitespace, newlines included, is stripped so no blank lines are opened for it.
     * Example: "foo\n\n " becomes "foo".
     */
    public void insert(String string) {
        insertAsync(string.replaceAll("\\s+$", ""));
    }

    private CompletableFuture<Void> insertAsync(String string) {
        if (editorHelper != null) {
            // Overwrites the setColor choice on every insert: gray 156 on dark backgrounds, and
            // null otherwise.
            foregroundColor = editorHelper.isBgDark() ? Gray._156 : null;
            return editorHelper.insertAsync(string, font, fontMetrics,
                    backgroundColor, foregroundColor);
        }
        return CompletableFuture.completedFuture(null);
    }

    public void remove() {
        removeAsync();
    }

    private CompletableFuture<Void> removeAsync() {
        if (editorHelper != null) {
            return editorHelper.removeAsync();
        }
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Needs a bound helper; with none it throws NullPointerException.
     */
    public boolean hasInlay() {
        return editorHelper.hasInlay();
    }
}
