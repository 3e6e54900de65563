/*
 * Editor action that applies the pending recovery corrections held by the ModelChanged singleton
 * to the current editor. It does nothing if there is no editor, the editor is not an EditorImpl,
 * or the list is empty.
 */
package com.fenbelor.aixcoder.changed;

import com.alibaba.fastjson.JSONObject;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.editor.impl.EditorImpl;

import java.util.List;
import java.util.Optional;

public class AixApplyRecovery extends AnAction {
    @Override
    public void actionPerformed(AnActionEvent e) {
        Optional.ofNullable(
                        e.getData(CommonDataKeys.EDITOR))
                .filter(editor -> editor instanceof EditorImpl)
                .ifPresent(editor -> {
                    List<JSONObject> recoveryCorrections = ModelChanged.getInstance().getRecoveryCorrections();
                    if (recoveryCorrections.isEmpty()) {
                        return;
                    }
                    ModelChanged.getInstance().recovery((EditorImpl) editor, recoveryCorrections);
                    // Clears the list object that getRecoveryCorrections returned, so a repeated
                    // action finds it empty and returns early.
                    recoveryCorrections.clear();
                });
    }
}
