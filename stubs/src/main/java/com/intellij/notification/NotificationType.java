// Stand-in for the IntelliJ Platform API: the kind of a notification.
package com.intellij.notification;

public enum NotificationType {
    IDE_UPDATE,
    INFORMATION,
    WARNING,
    ERROR
}
