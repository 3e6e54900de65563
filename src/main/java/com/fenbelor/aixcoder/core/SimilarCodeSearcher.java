/*
 * Sends a search text to the similar-code tab of the tool window. fineReference schedules a
 * REFERENCE search with invokeLater. retrieveToToolWindow builds a request from the current
 * language suffix and gives it to an available tab right away. When no tab is available, it
 * registers a task that receives the tab and then shows the tool window.
 */
package com.fenbelor.aixcoder.core;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.fenbelor.aixcoder.config.ApplicationConfig;
import com.fenbelor.aixcoder.toolWindow.AiXcoderWindow;
import com.fenbelor.aixcoder.toolWindow.view.SimilarCodeTab;

public class SimilarCodeSearcher {

    private SimilarCodeSearcher() {
    }

    public static void fineReference(String generatedCode, Editor editor) {
        ApplicationManager.getApplication().invokeLater(() -> {
            SimilarCodeSearcher.retrieveToToolWindow(
                    generatedCode,
                    editor,
                    SimilarCodeSearchActionType.REFERENCE
            );
        });
    }

    static void retrieveToToolWindow(String selectedTxt, Editor editor, SimilarCodeSearchActionType type) {
        Project project = editor.getProject();
        // An editor with no project ends the search silently.
        if (project == null) return;

        String suffix = ApplicationConfig.getInstance().getLang();
        SupportedSuffix supportedSuffix = SupportedSuffix.getBySuffix(suffix);

        SearchCodeRequest request = new SearchCodeRequest(selectedTxt, supportedSuffix, type);
        AiXcoderWindow.Operator operator = AiXcoderWindow.findOperator(project);
        SimilarCodeTab tab = operator.getAvailableSimilarCodeTab();
        if (tab != null) {
            setSearchCodeRequest(tab, request);
            return;
        }

        // The task is registered before the window is shown, so it is already in place when the
        // tab becomes available.
        operator.setPostSimilarCodeTabTask(t -> setSearchCodeRequest(t, request));
        operator.getToolWindow().show(null);

    }

    private static void setSearchCodeRequest(SimilarCodeTab tab, SearchCodeRequest request) {
        tab.beSelect();
        tab.setSolutionsSupplier(request);
    }
}
