/*
 * Base for background generation tasks that adds an abstract cancel hook and a recorded stop
 * reason. Subclasses supply run and cancel; callers set the stop code to say what ended the task.
 */
package com.fenbelor.aixcoder.module.nl2code;

import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class GenerateTasks extends Task.Backgroundable {

    /**
     * Reads OTHER until a caller records KEY_DOWN, CLICK or FOCUS_LOST through setStopCode.
     */
    private StopCode stopCode = StopCode.OTHER;

    public GenerateTasks(@Nullable Project project, @NotNull String title) {
        super(project, title);
    }

    public GenerateTasks(@Nullable Project project, @NotNull String title, boolean canBeCancelled) {
        super(project, title, canBeCancelled);
    }

    public abstract void cancel();

    public StopCode getStopCode() {
        return stopCode;
    }

    public void setStopCode(StopCode stopCode) {
        this.stopCode = stopCode;
    }

    public enum StopCode {
        OTHER, KEY_DOWN, CLICK, FOCUS_LOST
    }
}
