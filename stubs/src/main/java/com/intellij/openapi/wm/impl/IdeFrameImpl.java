// Stand-in for the IntelliJ Platform API: a project JFrame that reports its focus to IdeFocusManager.
package com.intellij.openapi.wm.impl;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.IdeFocusManager;
import com.intellij.openapi.wm.IdeFrame;

import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import javax.swing.JFrame;

public class IdeFrameImpl extends JFrame implements IdeFrame {
    private final Project project;

    public IdeFrameImpl(Project project, String title) {
        super(title);
        this.project = project;
        addWindowFocusListener(new WindowAdapter() {
            @Override
            public void windowGainedFocus(WindowEvent e) {
                IdeFocusManager.getGlobalInstance().setLastFocusedFrame(IdeFrameImpl.this);
            }
        });
    }

    @Override
    public Project getProject() {
        return project;
    }

    /** The active top-level frame of this process, or null. */
    public static Window getActiveFrame() {
        Window window = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        while (window != null && !(window instanceof Frame)) {
            window = window.getOwner();
        }
        return window;
    }
}
