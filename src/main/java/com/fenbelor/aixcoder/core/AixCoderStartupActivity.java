/*
 * Splits startup work into a one-time hook and a per-project hook, using a shared registry of
 * activity classes to decide when the one-time hook runs.
 */
package com.fenbelor.aixcoder.core;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupActivity;

import org.jetbrains.annotations.NotNull;

public interface AixCoderStartupActivity extends StartupActivity {

    default void runOneTimeActivity(){

    }

    default void runProjectActivity(@NotNull Project project){

    }

    default void runActivity(@NotNull Project project) {
        // The one-time hook runs only when addActivity reports this class as newly added; the
        // project hook runs either way.
        if (InvokedStartupActivities.getInstance().addActivity(getClass())) {
            runOneTimeActivity();
        }

        runProjectActivity(project);
    }
}
