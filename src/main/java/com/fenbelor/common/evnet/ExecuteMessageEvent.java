/*
 * Records an editor action name, the editor, the sorted item texts and the prefix for a file path,
 * as final fields set once.
 */
package com.fenbelor.common.evnet;

import com.intellij.openapi.editor.Editor;

import java.util.List;

/**
 * An editor action run while a completion list was sorted, with the sorted items and the prefix.
 */
public class ExecuteMessageEvent {
    private final String action;
    private final Editor editor;
    private final List<String> sortList;
    private final String prefix;
    private final String path;

    /**
     * The sort list is stored as given, not copied, so later changes by the caller show through
     * getSortList; null is accepted.
     */
    public ExecuteMessageEvent(String action, Editor editor, List<String> sortList, String prefix, String path) {
        this.action = action;
        this.editor = editor;
        this.sortList = sortList;
        this.prefix = prefix;
        this.path = path;
    }

    public String getAction() {
        return action;
    }

    public Editor getEditor() {
        return editor;
    }

    public List<String> getSortList() {
        return sortList;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getPath() {
        return path;
    }
}
