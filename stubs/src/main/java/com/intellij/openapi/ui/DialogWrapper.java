// Stand-in for the IntelliJ Platform API: a modal JDialog around createCenterPanel() with OK/Cancel actions (no dialog when headless).
package com.intellij.openapi.ui;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public abstract class DialogWrapper {
    public static final int OK_EXIT_CODE = 0;
    public static final int CANCEL_EXIT_CODE = 1;

    private final Action okAction = new AbstractAction("OK") {
        @Override
        public void actionPerformed(ActionEvent e) {
            doOKAction();
        }
    };
    private final Action cancelAction = new AbstractAction("Cancel") {
        @Override
        public void actionPerformed(ActionEvent e) {
            doCancelAction();
        }
    };
    private String title = "";
    private boolean resizable = true;
    private volatile int exitCode = CANCEL_EXIT_CODE;
    private JComponent centerPanel;
    private Action[] actions;
    private JDialog dialog;

    /**
     * canBeParent is ignored, unlike the platform, where it decides whether this dialog may be the
     * parent of other windows.
     */
    protected DialogWrapper(boolean canBeParent) {
    }

    protected abstract JComponent createCenterPanel();

    protected Action[] createActions() {
        return new Action[]{getOKAction(), getCancelAction()};
    }

    protected void init() {
        centerPanel = createCenterPanel();
        actions = createActions();
    }

    public Action getOKAction() {
        return okAction;
    }

    public Action getCancelAction() {
        return cancelAction;
    }

    public void setTitle(String title) {
        this.title = title;
        if (dialog != null) {
            dialog.setTitle(title);
        }
    }

    public void setOKButtonText(String text) {
        okAction.putValue(Action.NAME, text);
    }

    public void setCancelButtonText(String text) {
        cancelAction.putValue(Action.NAME, text);
    }

    public void setResizable(boolean resizable) {
        // Only stored and used at the next show(), so an open dialog keeps its setting, unlike the
        // platform, which applies it at once.
        this.resizable = resizable;
    }

    /**
     * Closes with OK even when the OK action is disabled, unlike the platform, which then does
     * nothing.
     */
    protected void doOKAction() {
        close(OK_EXIT_CODE);
    }

    public void doCancelAction() {
        close(CANCEL_EXIT_CODE);
    }

    public void close(int exitCode) {
        this.exitCode = exitCode;
        JDialog d = dialog;
        if (d != null) {
            SwingUtilities.invokeLater(d::dispose);
        }
    }

    public int getExitCode() {
        return exitCode;
    }

    public boolean isShowing() {
        JDialog d = dialog;
        return d != null && d.isShowing();
    }

    public boolean isOK() {
        return exitCode == OK_EXIT_CODE;
    }

    /** Blocks until the dialog is closed; when headless nothing is shown and the exit code stays as it is. */
    public void show() {
        if (actions == null) {
            init();
        }
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }
        Window owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        dialog = new JDialog(owner, title, Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                doCancelAction();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        for (Action action : actions) {
            JButton button = new JButton(action);
            buttons.add(button);
            if (action == okAction) {
                dialog.getRootPane().setDefaultButton(button);
            }
        }
        JPanel root = new JPanel(new BorderLayout());
        if (centerPanel != null) {
            root.add(centerPanel, BorderLayout.CENTER);
        }
        root.add(buttons, BorderLayout.SOUTH);
        dialog.setContentPane(root);
        dialog.setResizable(resizable);
        dialog.pack();
        dialog.setLocationRelativeTo(owner);
        dialog.setVisible(true);
    }

    public boolean showAndGet() {
        show();
        return isOK();
    }
}
