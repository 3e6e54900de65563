package com.fenbelor.aixcoder.module.nl2code.psi;

import com.intellij.openapi.editor.Editor;

/**
 * A question posted to PsiSub: the action names what to judge at the editor's offset, and the
 * subscriber puts its answer back with setResult.
 */
public class EntitySub {

    public final String action;
    public final Editor editor;
    public final int offset;
    private volatile Object result;

    public EntitySub(String action, Editor editor, int offset) {
        this.action = action;
        this.editor = editor;
        this.offset = offset;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }
}
