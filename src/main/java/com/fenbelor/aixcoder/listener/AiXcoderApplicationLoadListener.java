/*
 * Prints a line to standard output at four IDE lifecycle points: before the application loads, at
 * start, when it is closing, and before shutdown or restart. It holds no state and changes nothing
 * else.
 */
package com.fenbelor.aixcoder.listener;

import com.intellij.ide.AppLifecycleListener;
import com.intellij.ide.ApplicationLoadListener;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AiXcoderApplicationLoadListener implements AppLifecycleListener, ApplicationLoadListener {
    public void beforeApplicationLoaded(@NotNull Application application, @NotNull String configPath) {
        System.out.println("beforeApplicationLoaded");
    }

    /**
     * Prints the base path only when a project was given on the command line.
     */
    public void appStarting(@Nullable Project projectFromCommandLine) {
        if (projectFromCommandLine != null)
            System.out.println(projectFromCommandLine.getBasePath());
    }

    public void appClosing() {
        System.out.println("appClosing");
    }


    public void appWillBeClosed(boolean isRestart) {
        System.out.println("appWillBeClosed");
    }
}
