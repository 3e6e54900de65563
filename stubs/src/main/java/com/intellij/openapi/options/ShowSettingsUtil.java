// Stand-in for the IntelliJ Platform API: opens a registered settings page in an OK/Cancel dialog (headless: no dialog).
package com.intellij.openapi.options;

import com.intellij.openapi.project.Project;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * Pages come from class names given to registerConfigurable, not from plugin.xml extensions, and
 * each call builds a new instance.
 */
public class ShowSettingsUtil {
    private static final ShowSettingsUtil INSTANCE = new ShowSettingsUtil();
    private static final List<String> CONFIGURABLES = new CopyOnWriteArrayList<>();

    public static ShowSettingsUtil getInstance() {
        return INSTANCE;
    }

    public static void registerConfigurable(String className) {
        if (!CONFIGURABLES.contains(className)) {
            CONFIGURABLES.add(className);
        }
    }

    /** Makes the registered page of that class: createComponent + reset, then (with a screen) a modal OK (apply) / Cancel dialog. */
    public <T extends Configurable> void showSettingsDialog(Project project, Class<T> configurableClass) {
        Configurable configurable = find(configurableClass);
        if (configurable == null) {
            System.err.println("[settings] no configurable registered for " + configurableClass.getName());
            return;
        }
        JComponent component = configurable.createComponent();
        configurable.reset();
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }
        Window owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        // Only this page is shown, in a dialog of its own, not the platform's full Settings dialog
        // with the page selected.
        JDialog dialog = new JDialog(owner, configurable.getDisplayName(), Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        JButton ok = new JButton("OK");
        ok.addActionListener(e -> {
            if (configurable.isModified()) {
                configurable.apply();
            }
            dialog.dispose();
        });
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> dialog.dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        JPanel root = new JPanel(new BorderLayout());
        if (component != null) {
            root.add(component, BorderLayout.CENTER);
        }
        root.add(buttons, BorderLayout.SOUTH);
        dialog.setContentPane(root);
        dialog.getRootPane().setDefaultButton(ok);
        dialog.pack();
        dialog.setLocationRelativeTo(owner);
        dialog.setVisible(true);
        configurable.disposeUIResources();
    }

    private static Configurable find(Class<?> configurableClass) {
        for (String name : CONFIGURABLES) {
            try {
                Class<?> type = Class.forName(name, true, configurableClass.getClassLoader());
                if (configurableClass.isAssignableFrom(type)) {
                    return (Configurable) type.getDeclaredConstructor().newInstance();
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create configurable " + name, e);
            }
        }
        return null;
    }
}
