/*
 * Editor action that runs only when both a project and an editor are available. It wraps the
 * editor in an EditorHelper and calls RemoteView.clearOrInsertInlay with the fixed arguments 39
 * and false. If either the project or the editor is missing, the action does nothing.
 */
package com.fenbelor.aixcoder.changed;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.fenbelor.aixcoder.completionContributor.online.view.RemoteView;
import com.fenbelor.aixcoder.core.EditorHelper;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class CustomAckTipsKey extends AnAction {
    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        Project project = e.getProject();
        if (Objects.nonNull(project)) {
            Editor editor = e.getData(PlatformDataKeys.EDITOR);
            if (Objects.nonNull(editor)) {
                //清除或插入编辑器中的提示内容
                RemoteView.clearOrInsertInlay(new EditorHelper(editor), 39, false);
            }
        }
    }
}
