/*
 * Editor action that runs the auto-import routine on the current selection. When an editor is
 * available, it installs an EditorHelper for that editor in the application config. It then passes
 * the selected text, its start offset, the editor and the PSI file to AixAutoImport.addImports.
 */
package com.fenbelor.aixcoder.core;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.psi.PsiFile;
import com.fenbelor.aixcoder.config.ApplicationConfig;
import com.fenbelor.aixcoder.module.psi.AixAutoImport;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class TestImportAction extends DumbAwareAction {

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        Editor editor = CommonDataKeys.EDITOR.getData(e.getDataContext());
        PsiFile psiFile = CommonDataKeys.PSI_FILE.getData(e.getDataContext());

        if (editor != null) {
            ApplicationConfig.getInstance().setEditorHelper(new EditorHelper(editor));
            SelectionModel selectionModel = editor.getSelectionModel();
            String selectedText = editor.getSelectionModel().getSelectedText();
            // A blank or absent selection does nothing further, but the editor helper has already
            // been replaced by this point.
            if (StringUtils.isNotBlank(selectedText)) {
                AixAutoImport.addImports(selectedText, selectionModel.getSelectionStart(), editor, psiFile);
            }
        }
    }
}
