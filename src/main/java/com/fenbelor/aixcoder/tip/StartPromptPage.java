/*
 * On a pooled thread, show waits for a project to be open. It then queues work on the UI thread
 * that opens the tool window for the last open project, clears startPromptPage so the prompt is
 * not repeated, and shows a StartPage kept in the static field. Nothing happens when the flag is
 * already false.
 */
package com.fenbelor.aixcoder.tip;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.fenbelor.aixcoder.config.ConfigState;
import com.fenbelor.aixcoder.toolWindow.AiXcoderWindow;

public class StartPromptPage {

    public static StartPage startPage = null;

    public void show() {
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            if (ConfigState.getInstance().startPromptPage) {
                // 60 * 30 * 10 = 18000 polls at 100 ms each, which allows about 30 minutes of
                // waiting before it gives up.
                int time = 60 * 30 * 10;
                for (int i = 0; i < time; i++) {
                    Project[] openProjects = ProjectManager.getInstance().getOpenProjects();
                    if (openProjects.length != 0) {
                        ApplicationManager.getApplication().invokeLater(() -> {
                            AiXcoderWindow.showToolWindow(openProjects[openProjects.length - 1]);
                            ConfigState.getInstance().startPromptPage = false;
                            startPage = new StartPage();
                            startPage.show();
                        });
                        // The loop stops as soon as the UI work is queued. That work, including
                        // clearing the flag, runs later on the event thread.
                        break;
                    }
                    try {
                        //判断openproject中是否有project，如果没有project，继续；如果有则展示页面，并添加标志到config
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

}
