// Stand-in for the IntelliJ Platform API: marks a notification whose balloon shows the full content.
package com.intellij.notification.impl;

public interface NotificationFullContent {
}
