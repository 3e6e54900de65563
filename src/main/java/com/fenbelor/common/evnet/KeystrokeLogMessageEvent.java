/*
 * Wraps one AWT key event with the file path it was typed in; both are stored as passed and never
 * change afterwards.
 */
package com.fenbelor.common.evnet;

import java.awt.event.KeyEvent;

/**
 * A key typed in the editor.
 */
public class KeystrokeLogMessageEvent {
    private final KeyEvent keyEvent;
    private final String path;

    public KeystrokeLogMessageEvent(KeyEvent keyEvent, String path) {
        this.keyEvent = keyEvent;
        this.path = path;
    }

    public KeyEvent getKeyEvent() {
        return keyEvent;
    }

    public String getPath() {
        return path;
    }
}
