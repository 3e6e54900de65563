/*
 * Holds, unchanged after construction, what was captured when a completion list was shown: the
 * file path, the offset, the text and the top candidate lists, along with the editor and its
 * document.
 */
package com.fenbelor.common.evnet;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;

import java.util.List;

/**
 * The top candidates of the system and of aiXcoder when a completion list was shown.
 */
public class AccuracyLogMessageEvent {
    private final String path;
    private final List<String> systemTopOne;
    private final List<String> aixcoderTopOne;
    private final int offset;
    private final String fileid;
    private final String text;
    private final long lookupImplCode;
    /**
     * Document and editor are live IDE objects held by reference, so reading them later gives
     * their state at that time, not their state when the event was built.
     */
    private final Document document;
    private final Editor editor;
    private final long time;

    /**
     * No argument is checked or copied: either list may be null, and later changes the caller
     * makes to a list show through its getter.
     */
    public AccuracyLogMessageEvent(String path, List<String> systemTopOne, List<String> aixcoderTopOne, int offset, String fileid,
                                   String text, long lookupImplCode, Document document, Editor editor, long time) {
        this.path = path;
        this.systemTopOne = systemTopOne;
        this.aixcoderTopOne = aixcoderTopOne;
        this.offset = offset;
        this.fileid = fileid;
        this.text = text;
        this.lookupImplCode = lookupImplCode;
        this.document = document;
        this.editor = editor;
        this.time = time;
    }

    public String getPath() {
        return path;
    }

    public List<String> getSystemTopOne() {
        return systemTopOne;
    }

    public List<String> getAixcoderTopOne() {
        return aixcoderTopOne;
    }

    public int getOffset() {
        return offset;
    }

    public String getFileid() {
        return fileid;
    }

    public String getText() {
        return text;
    }

    public long getLookupImplCode() {
        return lookupImplCode;
    }

    public Document getDocument() {
        return document;
    }

    public Editor getEditor() {
        return editor;
    }

    public long getTime() {
        return time;
    }
}
