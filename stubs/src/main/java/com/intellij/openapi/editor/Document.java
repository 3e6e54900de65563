// Stand-in for the IntelliJ Platform API: the text of a file or field, changed by edits that fire DocumentListener events.
package com.intellij.openapi.editor;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolder;

public interface Document extends UserDataHolder {
    String getText();

    default String getText(TextRange range) {
        return range.substring(getText());
    }

    /**
     * Gives the String from getText(), fixed once returned; the platform's char sequence may
     * follow later edits of the document.
     */
    default CharSequence getCharsSequence() {
        return getText();
    }

    default int getTextLength() {
        return getText().length();
    }

    int getLineCount();

    int getLineNumber(int offset);

    int getLineStartOffset(int line);

    int getLineEndOffset(int line);

    void insertString(int offset, CharSequence s);

    void deleteString(int startOffset, int endOffset);

    void replaceString(int startOffset, int endOffset, CharSequence s);

    void setText(CharSequence text);

    boolean isWritable();

    long getModificationStamp();

    void addDocumentListener(DocumentListener listener);

    void addDocumentListener(DocumentListener listener, Disposable parentDisposable);

    void removeDocumentListener(DocumentListener listener);
}
