// Stand-in for the JxBrowser API: a page frame; scripts are not run (no JavaScript engine), so results are null.
package com.teamdev.jxbrowser.frame;

public final class Frame {
    public <T> T executeJavaScript(String javaScript) {
        return null;
    }
}
