// Stand-in for the IntelliJ Platform API: the event an action runs with; carries the DataContext.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;

import java.awt.event.InputEvent;

public class AnActionEvent {
    private final InputEvent inputEvent;
    private final DataContext dataContext;
    private final String place;
    private final Presentation presentation;

    public AnActionEvent(InputEvent inputEvent, DataContext dataContext, String place, Presentation presentation) {
        this.inputEvent = inputEvent;
        this.dataContext = dataContext == null ? DataContext.EMPTY_CONTEXT : dataContext;
        this.place = place;
        this.presentation = presentation == null ? new Presentation() : presentation;
    }

    public static AnActionEvent createFromAnAction(AnAction action, InputEvent event, String place, DataContext dataContext) {
        return new AnActionEvent(event, dataContext, place, action.getTemplatePresentation().clone());
    }

    public <T> T getData(DataKey<T> key) {
        return dataContext.getData(key);
    }

    public DataContext getDataContext() {
        return dataContext;
    }

    public Project getProject() {
        return getData(CommonDataKeys.PROJECT);
    }

    public Presentation getPresentation() {
        return presentation;
    }
}
