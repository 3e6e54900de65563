// Stand-in for the IntelliJ Platform API: handles hyperlinks clicked in a notification.
package com.intellij.notification;

import javax.swing.event.HyperlinkEvent;
import java.awt.Desktop;
import java.net.URL;

public interface NotificationListener {
    void hyperlinkUpdate(Notification notification, HyperlinkEvent event);

    /** Opens the clicked link in the browser (printed when there is no desktop). */
    class UrlOpeningListener implements NotificationListener {
        private final boolean expireNotification;

        public UrlOpeningListener(boolean expireNotification) {
            this.expireNotification = expireNotification;
        }

        @Override
        public void hyperlinkUpdate(Notification notification, HyperlinkEvent event) {
            if (event.getEventType() != HyperlinkEvent.EventType.ACTIVATED) {
                return;
            }
            URL url = event.getURL();
            String link = url != null ? url.toString() : event.getDescription();
            try {
                if (url != null && Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                    Desktop.getDesktop().browse(url.toURI());
                } else {
                    System.out.println("[browse] " + link);
                }
            } catch (Exception e) {
                System.out.println("[browse] " + link + " (" + e + ")");
            }
            if (expireNotification) {
                notification.expire();
            }
        }
    }
}
