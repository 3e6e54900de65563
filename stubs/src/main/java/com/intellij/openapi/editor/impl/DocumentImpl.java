// Stand-in for the IntelliJ Platform API: a Document over a String; each edit fires beforeDocumentChange/documentChanged
// to the document's listeners (editors first) and then to the EditorFactory multicaster's.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.editor.ex.DocumentEx;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.UserDataHolderBase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DocumentImpl extends UserDataHolderBase implements DocumentEx {
    private volatile String myText;
    private volatile long myModificationStamp = 1;
    private volatile boolean myWritable = true;
    private final List<DocumentListener> myListeners = new CopyOnWriteArrayList<>();

    public DocumentImpl(CharSequence text) {
        // Converts \r\n and lone \r to \n, whereas the platform's DocumentImpl does not convert
        // line separators and fails an assertion when the text holds a \r.
        myText = text.toString().replace("\r\n", "\n").replace('\r', '\n');
    }

    @Override
    public String getText() {
        return myText;
    }

    @Override
    public int getTextLength() {
        return myText.length();
    }

    @Override
    public int getLineCount() {
        String text = myText;
        int count = 1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                count++;
            }
        }
        return count;
    }

    @Override
    public int getLineNumber(int offset) {
        String text = myText;
        int line = 0;
        for (int i = 0, end = Math.min(offset, text.length()); i < end; i++) {
            if (text.charAt(i) == '\n') {
                line++;
            }
        }
        return line;
    }

    @Override
    public int getLineStartOffset(int line) {
        String text = myText;
        int offset = 0;
        for (int i = 0; i < line; i++) {
            int next = text.indexOf('\n', offset);
            if (next < 0) {
                throw new IndexOutOfBoundsException("Wrong line: " + line + ". Available lines count: " + getLineCount());
            }
            offset = next + 1;
        }
        return offset;
    }

    @Override
    public int getLineEndOffset(int line) {
        String text = myText;
        int next = text.indexOf('\n', getLineStartOffset(line));
        return next < 0 ? text.length() : next;
    }

    @Override
    public void insertString(int offset, CharSequence s) {
        replace(offset, offset, s);
    }

    @Override
    public void deleteString(int startOffset, int endOffset) {
        replace(startOffset, endOffset, "");
    }

    @Override
    public void replaceString(int startOffset, int endOffset, CharSequence s) {
        replace(startOffset, endOffset, s);
    }

    @Override
    public void setText(CharSequence text) {
        replace(0, myText.length(), text);
    }

    @Override
    public boolean isWritable() {
        return myWritable;
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        myWritable = !readOnly;
    }

    @Override
    public long getModificationStamp() {
        return myModificationStamp;
    }

    @Override
    public void addDocumentListener(DocumentListener listener) {
        myListeners.add(listener);
    }

    @Override
    public void addDocumentListener(DocumentListener listener, Disposable parentDisposable) {
        myListeners.add(listener);
        Disposer.register(parentDisposable, () -> removeDocumentListener(listener));
    }

    @Override
    public void removeDocumentListener(DocumentListener listener) {
        myListeners.remove(listener);
    }

    /** Editors follow the text before anyone else hears of a change. */
    void addEditorListener(DocumentListener listener) {
        myListeners.add(0, listener);
    }

    /**
     * Neither isWritable nor write access is checked here, so a read-only document is edited like
     * any other; the platform's document throws for edits made outside a write action and refuses
     * edits while it is read-only.
     */
    private void replace(int start, int end, CharSequence s) {
        String inserted = s.toString();
        DocumentEvent event;
        synchronized (this) {
            String old = myText;
            if (start < 0 || start > end || end > old.length()) {
                throw new IndexOutOfBoundsException("Wrong range [" + start + ", " + end + ") of a document of length " + old.length());
            }
            event = new DocumentEvent(this, start, old.substring(start, end), inserted);
        }
        List<DocumentListener> listeners = new ArrayList<>(myListeners);
        listeners.addAll(EditorFactory.getInstance().getEventMulticaster().getDocumentListeners());
        for (DocumentListener listener : listeners) {
            listener.beforeDocumentChange(event);
        }
        synchronized (this) {
            String old = myText;
            myText = old.substring(0, start) + inserted + old.substring(Math.min(end, old.length()));
            myModificationStamp++;
        }
        for (DocumentListener listener : listeners) {
            listener.documentChanged(event);
        }
    }

    @Override
    public String toString() {
        return "DocumentImpl[" + FileDocumentManager.getInstance().getFile(this) + "]";
    }
}
