/*
 * Provides one shared selection listener, created on the first getInstance call, whose
 * selectionChanged does nothing.
 */
package com.fenbelor.aixcoder.listener;

import com.intellij.openapi.editor.event.SelectionEvent;
import com.intellij.openapi.editor.event.SelectionListener;

import org.apache.log4j.Logger;

public class MySelectionListener
        implements SelectionListener {
    private static MySelectionListener instance;
    private Logger logger = Logger.getLogger(MySelectionListener.class);

    /**
     * Private, so instances come only from getInstance.
     */
    private MySelectionListener() {
    }

    public static MySelectionListener getInstance() {
        if (instance == null)
            instance = new MySelectionListener();
        return instance;
    }


    public void selectionChanged(SelectionEvent selectionEvent) {
    }
}
