/*
 * Holds one generated code text and a mutable jump position. Nl2codeTask caches it in a per-editor
 * LRU with position 0 and later displays its text from that cache.
 */
package com.fenbelor.aixcoder.module.nl2code;

import java.util.concurrent.atomic.AtomicInteger;

public class RemoteResult {

    String text;

    AtomicInteger jumpPosition;


    public RemoteResult (String text, AtomicInteger jumpPosition) {
        this.text = text;
        this.jumpPosition = jumpPosition;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public AtomicInteger getJumpPosition() {
        return jumpPosition;
    }

    public void setJumpPosition(AtomicInteger jumpPosition) {
        this.jumpPosition = jumpPosition;
    }
}
