// Stand-in for the IntelliJ Platform API: remembers the project frame that had the focus last.
package com.intellij.openapi.wm;

public class IdeFocusManager {
    private static final IdeFocusManager INSTANCE = new IdeFocusManager();

    private volatile IdeFrame lastFocusedFrame;

    public static IdeFocusManager getGlobalInstance() {
        return INSTANCE;
    }

    public IdeFrame getLastFocusedFrame() {
        return lastFocusedFrame;
    }

    public void setLastFocusedFrame(IdeFrame frame) {
        lastFocusedFrame = frame;
    }
}
