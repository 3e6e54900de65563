// Stand-in for the IntelliJ Platform API: a tool window whose content is made once by its factory and shown in a frame.
package com.intellij.openapi.wm.impl;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.openapi.wm.ex.ToolWindowEx;
import com.intellij.ui.content.ContentManager;
import com.intellij.ui.content.impl.ContentManagerImpl;

import java.awt.GraphicsEnvironment;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Unlike the platform, which docks a tool window inside the project frame, this stub shows each
 * one in its own top-level frame titled with its id, and in no frame at all when headless.
 */
public class ToolWindowImpl implements ToolWindowEx {
    private final Project project;
    private final String id;
    private final ToolWindowFactory factory;
    private final ContentManagerImpl contentManager = new ContentManagerImpl();
    private volatile boolean contentCreated;
    private volatile boolean visible;
    private volatile boolean disposed;
    private volatile Icon icon;
    private volatile AnAction[] titleActions = new AnAction[0];
    private int width = 400;
    private IdeFrameImpl frame;

    public ToolWindowImpl(Project project, String id, ToolWindowFactory factory) {
        this.project = project;
        this.id = id;
        this.factory = factory;
    }

    @Override
    public JComponent getComponent() {
        return contentManager.getComponent();
    }

    @Override
    public ContentManager getContentManager() {
        return contentManager;
    }

    @Override
    public boolean isDisposed() {
        return disposed;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public void setIcon(Icon icon) {
        this.icon = icon;
        // Only an ImageIcon reaches the screen here, as the frame's window icon; the platform puts
        // the icon on the tool window's stripe button.
        if (frame != null && icon instanceof ImageIcon) {
            frame.setIconImage(((ImageIcon) icon).getImage());
        }
    }

    @Override
    public void show(Runnable runnable) {
        open(false, runnable);
    }

    @Override
    public void setTitleActions(AnAction... actions) {
        // The actions are only stored, and nothing in this stub shows them; the platform puts them
        // in the tool window's title bar.
        titleActions = actions == null ? new AnAction[0] : actions;
    }

    @Override
    public void stretchWidth(int delta) {
        onEdt(() -> {
            int current = frame != null ? frame.getWidth() : getComponent().getWidth();
            width = Math.max(50, current + delta);
            if (frame != null) {
                frame.setSize(width, frame.getHeight());
            }
        });
    }

    public void dispose() {
        disposed = true;
        visible = false;
        contentManager.dispose();
        onEdt(() -> {
            if (frame != null) {
                frame.dispose();
                frame = null;
            }
        });
    }

    private void open(boolean focus, Runnable runnable) {
        if (disposed) {
            return;
        }
        onEdt(() -> {
            if (!contentCreated) {
                contentCreated = true;
                factory.createToolWindowContent(project, this);
            }
            visible = true;
            if (!GraphicsEnvironment.isHeadless()) {
                showFrame(focus);
            }
            if (runnable != null) {
                runnable.run();
            }
        });
    }

    private void showFrame(boolean focus) {
        if (frame == null) {
            frame = new IdeFrameImpl(project, id);
            frame.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
            frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    visible = false;
                }
            });
            frame.getContentPane().add(getComponent());
            setIcon(icon);
            frame.setSize(width, 600);
        }
        frame.setVisible(true);
        if (focus) {
            frame.toFront();
            frame.requestFocus();
        }
    }

    private static void onEdt(Runnable runnable) {
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(runnable);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
        }
    }
}
