package com.fenbelor.aixcoder.completionContributor;

import com.intellij.codeInsight.completion.CodeCompletionHandlerBase;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.fenbelor.aixcoder.listener.MyKeyListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens the basic completion popup in an editor, the way the IDE's own shortcut does.
 */
public class OpenCompletionContributor {

    /**
     * With a preset, the predictions already computed are left on the editor, so the next
     * completion request (AnyLastCompletionContributor) shows them instead of predicting again and
     * selects the first one. Runs on the event thread.
     */
    public static void open(Editor editor, List<LookupElement> preset) {
        // Completion needs a project, so an editor without one is left alone.
        if (editor == null || editor.getProject() == null) {
            return;
        }
        Project project = editor.getProject();
        if (preset != null) {
            // A copy, so later changes to the caller's list do not reach the popup; both keys are
            // set before completion is invoked below.
            editor.putUserData(MyKeyListener.myLocalAixList, new ArrayList<>(preset));
            editor.putUserData(MyKeyListener.myLocalAix, "1");
        }
        // Deferred to the event thread; by then the editor or project may be gone, hence the check
        // inside.
        ApplicationManager.getApplication().invokeLater(() -> {
            if (editor.isDisposed() || project.isDisposed()) {
                return;
            }
            new CodeCompletionHandlerBase(CompletionType.BASIC).invokeCompletion(project, editor);
        });
    }
}
