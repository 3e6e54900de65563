/*
 * Shows a read-only, scrolling text area in an IDE tool window and appends numbered, timestamped
 * log entries to it. The text area and the counter are static, so the shared instance from build
 * writes to the area built by whichever instance ran init. notice and clean do nothing while the
 * area is null.
 */
package com.fenbelor.aixcoder.core;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.ui.content.ContentManager;
import com.fenbelor.aixcoder.config.ApplicationConfig;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.jetbrains.annotations.NotNull;

public class LogView implements ToolWindowFactory {

    static JTextArea logger;
    /**
     * Entry number shown in each log line; predictNum raises it and clean sets it back to zero.
     */
    static int i = 0;

    private static final LogView view = new LogView();

    public static LogView build() {
        return view;
    }

    JScrollPane scrollPane;

    @Override
    public void init(@NotNull ToolWindow window) {
        scrollPane = new JScrollPane();
        scrollPane.setBounds(10, 100, 280, 200);
        logger = new JTextArea();
        logger.setEditable(false);
        scrollPane.setViewportView(logger);
    }

    @Override
    public void createToolWindowContent(@NotNull Project project, @NotNull ToolWindow toolWindow) {
        ContentManager contentManager = toolWindow.getContentManager();
        JComponent component = contentManager.getComponent();
        // Adds the pane built in init, so init must have run first or scrollPane is still null
        // here.
        component.add(scrollPane);
    }

    public void predictNum() {
        i++;
    }


    public void notice(String message) {
        String log = ApplicationConfig.getInstance().getRequestParameters().get("log");
        if (log != null && "true".equals(log) && logger != null) {
            // Appends run later on the event dispatch thread, so the number printed is i at that
            // moment, not at the call. With i at 3 an entry reads "(3)", the timestamp, " > ", the
            // message and two newlines, leaving a blank line between entries.
            ApplicationManager.getApplication().invokeLater(() -> {
                DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                String format = LocalDateTime.now().format(dateTimeFormatter);
                logger.append("(");
                logger.append("" + i);
                logger.append(")");
                logger.append(format);
                logger.append(" > ");
                logger.append(message);
                logger.append("\n");
                logger.append("\n");
            });
        }
    }

    public void clean() {
        if (logger == null) {
            return;
        }
        // Clearing and the counter reset are queued behind any notice appends already waiting on
        // the event dispatch thread.
        ApplicationManager.getApplication().invokeLater(() -> {
            logger.setText("");
            i = 0;
        });
    }
}
