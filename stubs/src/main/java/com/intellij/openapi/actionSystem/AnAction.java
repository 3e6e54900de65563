// Stand-in for the IntelliJ Platform API: a user action (menu item, shortcut) run with an AnActionEvent.
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;

public abstract class AnAction {
    private final Presentation templatePresentation = new Presentation();

    public AnAction() {
    }

    public AnAction(Icon icon) {
        this(null, null, icon);
    }

    public AnAction(String text) {
        this(text, null, null);
    }

    public AnAction(String text, String description, Icon icon) {
        templatePresentation.setText(text);
        templatePresentation.setDescription(description);
        templatePresentation.setIcon(icon);
    }

    public final Presentation getTemplatePresentation() {
        return templatePresentation;
    }

    public void update(AnActionEvent e) {
    }

    public abstract void actionPerformed(AnActionEvent e);

    @Override
    public String toString() {
        return String.valueOf(templatePresentation.getText());
    }
}
