/*
 * Event object that holds a CurrentEditorImpl and a scope string.
 */
package com.fenbelor.aixcoder.module.common.bus;

import com.fenbelor.aixcoder.core.CurrentEditorImpl;

public class BusScope  {

    public CurrentEditorImpl getCurrentEditor() {
        return currentEditor;
    }

    public void setCurrentEditor(CurrentEditorImpl currentEditor) {
        this.currentEditor = currentEditor;
    }

    /**
     * Public, so it can also be read or replaced directly, bypassing the accessors.
     */
    public CurrentEditorImpl currentEditor;

    /**
     * The constructor does not set it, so getScope returns null until setScope is called.
     */
    private String scope;

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public BusScope(CurrentEditorImpl currentEditor) {
        this.currentEditor=currentEditor;
    }
}
