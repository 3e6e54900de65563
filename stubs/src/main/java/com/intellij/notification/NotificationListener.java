// Stand-in for the IntelliJ Platform API: handles hyperlinks clicked in a notification.
package com.intellij.notification;


/**
 * Unlike the platform interface, this stub declares no hyperlinkUpdate method.
 */
public interface NotificationListener {
    /** Opens the clicked link in the browser (printed when there is no desktop). */
    class UrlOpeningListener implements NotificationListener {
        private final boolean expireNotification;

        public UrlOpeningListener(boolean expireNotification) {
            this.expireNotification = expireNotification;
        }
    }
}
