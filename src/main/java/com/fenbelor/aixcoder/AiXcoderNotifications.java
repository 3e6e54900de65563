package com.fenbelor.aixcoder;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationListener;
import com.intellij.notification.NotificationType;
import com.intellij.notification.impl.NotificationFullContent;

import org.jetbrains.annotations.NotNull;

/**
 * Static helpers for this plugin's notifications; the private constructor prevents instances.
 */
public class AiXcoderNotifications {
    private static final String GROUP_ID = "fenbelor.aiXcoder.notifications";

    private AiXcoderNotifications() {
    }

    /**
     * Return a notification containing the given full content (a large piece of text or html).
     * The notification is not shown automatically; the caller has to call {@link Notification#notify}.
     */
    public static Notification createFullContentNotification(@NotNull String title,
                                                             @NotNull String content,
                                                             @NotNull NotificationType type,
                                                             boolean expireOnLinkClick) {
        // FullContent implements NotificationFullContent, so the platform renders the whole text
        // instead of truncating it.
        Notification notification = new FullContent(GROUP_ID, title, content, type);
        // Links in the content open through the URL listener; with expireOnLinkClick true,
        // clicking a link also expires the notification.
        notification.setListener(new NotificationListener.UrlOpeningListener(expireOnLinkClick));

        return notification;
    }

    /**
     * Marker subclass whose only purpose is to carry the NotificationFullContent interface.
     */
    private static class FullContent extends Notification implements NotificationFullContent {
        public FullContent(@NotNull String groupId, @NotNull String title, @NotNull String content, @NotNull NotificationType type) {
            super(groupId, title, content, type);
        }
    }
}
