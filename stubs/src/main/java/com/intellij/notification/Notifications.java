// Stand-in for the IntelliJ Platform API: shows notifications; here each is kept in a list and printed to stdout.
package com.intellij.notification;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public interface Notifications {
    class Bus {
        private static final List<Notification> ALL = new CopyOnWriteArrayList<>();

        public static void notify(Notification notification) {
            notify(notification, null);
        }

        /**
         * The project is ignored here; the platform shows the notification in that project's
         * window.
         */
        public static void notify(Notification notification, Project project) {
            ALL.add(notification);
            StringBuilder sb = new StringBuilder("[notification] ").append(notification);
            List<AnAction> actions = notification.getActions();
            for (int i = 0; i < actions.size(); i++) {
                sb.append(System.lineSeparator()).append("[notification]   action ").append(i).append(": ")
                        .append(actions.get(i).getTemplatePresentation().getText());
            }
            System.out.println(sb);
        }

        /** Every notification shown so far, oldest first. */
        public static List<Notification> all() {
            return new ArrayList<>(ALL);
        }
    }
}
