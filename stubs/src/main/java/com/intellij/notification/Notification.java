// Stand-in for the IntelliJ Platform API: a notification with title, content, type and actions.
package com.intellij.notification;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.actionSystem.impl.SimpleDataContext;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;

public class Notification {
    public static final DataKey<Notification> KEY = DataKey.create("Notification");
    private final String groupId;
    private final String title;
    private final String content;
    private final NotificationType type;
    private final List<AnAction> actions = new ArrayList<>();
    private NotificationListener listener;
    private Project project;
    private volatile boolean expired;

    public Notification(String groupId, String title, String content, NotificationType type) {
        this.groupId = groupId;
        this.title = title;
        this.content = content;
        this.type = type;
    }

    public static Notification get(AnActionEvent e) {
        return e.getData(KEY);
    }

    public String getGroupId() {
        return groupId;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public NotificationType getType() {
        return type;
    }

    public Notification addAction(AnAction action) {
        actions.add(action);
        return this;
    }

    public List<AnAction> getActions() {
        return actions;
    }

    public Notification setListener(NotificationListener listener) {
        // The listener is stored but never called here; in the platform it receives the hyperlink
        // clicks in the notification's content.
        this.listener = listener;
        return this;
    }

    public void notify(Project project) {
        this.project = project;
        Notifications.Bus.notify(this, project);
    }

    /** Runs the action at the index with an event carrying this notification and its project (else the focused one). */
    public void runAction(int index) {
        AnAction action = actions.get(index);
        AnActionEvent event = AnActionEvent.createFromAnAction(action, null, "Notification",
                SimpleDataContext.builder().setParent(DataManager.getInstance().getDataContext()).add(KEY, this).add(CommonDataKeys.PROJECT, project).build());
        action.actionPerformed(event);
    }

    /** No balloon is on screen here; the notification stays in Notifications.Bus.all(). */
    public void hideBalloon() {
    }

    public void expire() {
        expired = true;
        hideBalloon();
    }

    public boolean isExpired() {
        return expired;
    }

    @Override
    public String toString() {
        return type + " " + title + ": " + content;
    }
}
