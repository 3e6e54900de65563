package com.fenbelor.aixcoder.module.common.bus;

import com.intellij.openapi.editor.Editor;

/**
 * Event asking to attach ("add") or detach ("remove") the analysis document listener of an editor.
 */
public class AnalysisListenerBus {

    private final Editor editor;
    private final String action;

    public AnalysisListenerBus(Editor editor, String action) {
        this.editor = editor;
        this.action = action;
    }

    public Editor getEditor() {
        return editor;
    }

    public String getAction() {
        return action;
    }
}
