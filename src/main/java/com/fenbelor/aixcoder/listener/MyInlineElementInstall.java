/*
 * Editor action that inserts or clears the pending remote inline hints in the current editor
 * through RemoteView.
 */
package com.fenbelor.aixcoder.listener;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.editor.Editor;
import com.fenbelor.aixcoder.completionContributor.online.view.RemoteView;
import com.fenbelor.aixcoder.core.EditorHelper;

/**
 * 插入或清除内联提示
 */
public class MyInlineElementInstall extends AnAction {
    @Override
    public void actionPerformed(AnActionEvent e) {
        Editor editor = CommonDataKeys.EDITOR.getData(e.getDataContext());
        // Does nothing when no inlay classes are recorded or the data context has no editor.
        if((!RemoteView.inlayClassList.isEmpty()) && (editor != null)) {
            RemoteView.clearOrInsertInlay(new EditorHelper(editor), 39, true);
        }
    }


}
