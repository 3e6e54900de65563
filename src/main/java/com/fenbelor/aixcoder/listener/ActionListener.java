/*
 * Clears the last prediction result held by the shared prediction thread pool. It does this when
 * the plugin is enabled and one of a fixed set of editor actions runs: enter, tab, backspace,
 * lookup choice or live template expansion. It is a static hook that the wrapping editor action
 * handler calls before the wrapped handler executes.
 */
package com.fenbelor.aixcoder.listener;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.actionSystem.EditorActionHandler;
import com.fenbelor.aixcoder.config.ConfigState;
import com.fenbelor.aixcoder.core.thread.PredictionThreadPoolNew;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 动作监听器
 */
public class ActionListener {
    private static final Logger logger = Logger.getInstance(ActionListener.class);

    /**
     * 执行新的动作
     *
     * @param action      动作标识
     * @param editor      编辑器
     * @param caret       光标
     * @param dataContext 数据上下文
     * @param handler     动作处理程序
     */
    public static void doExecuteNew(String action, @NotNull Editor editor, @Nullable Caret caret, DataContext dataContext, EditorActionHandler handler) {
        // 检查编辑器参数
        if (editor == null) {
            // The reporting method always throws, so a null editor stops here before the config is
            // read.
            $$$reportNull$$$0(0);
        }

        var config = ConfigState.getInstance();
        // A disabled plugin skips the action check entirely, so no result is cleared.
        if (config.enabled) {


            logger.debug("action:{}", action);
            switch (action) {
                // Only these six action ids clear the result; any other id falls through with no
                // effect.
                case "EditorEnter", "EditorChooseLookupItem", "EditorChooseLookupItemReplace", "ExpandLiveTemplateByTab", "EditorTab", "EditorBackSpace" -> PredictionThreadPoolNew.build().cleanUpTheLastResult();
            }
        }

    }

    private static /* synthetic */ void $$$reportNull$$$0(int n) {
        // Builds a message naming the editor parameter, then throws it as an
        // IllegalArgumentException.
        String string = String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "editor", "com/fenbelor/aixcoder/listener/ActionListener", "doExecuteNew");
        throw new IllegalArgumentException(string);
    }
}
