// Stand-in for the IntelliJ Platform API: an action shown in a notification.
package com.intellij.notification;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAwareAction;

public abstract class NotificationAction extends DumbAwareAction {
    public NotificationAction(String text) {
        super(text);
    }

    public static NotificationAction createSimpleExpiring(String text, Runnable action) {
        return new NotificationAction(text) {
            @Override
            public void actionPerformed(AnActionEvent e, Notification notification) {
                if (notification != null) {
                    notification.expire();
                }
                action.run();
            }
        };
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
        actionPerformed(e, Notification.get(e));
    }

    public abstract void actionPerformed(AnActionEvent e, Notification notification);
}
