/*
 * Wraps an existing editor action handler for one action id and runs plugin logic around the
 * delegate. When remote inlays are shown, Right calls clearOrInsertInlay and stops, while Tab and
 * lookup-replace call it and skip the delegate. The action is then posted to the event bus and
 * ActionListener may clear the last prediction, after which the delegate runs if still allowed.
 * After acceptance-style actions, the text up to the caret is logged for accuracy. The nested key
 * listener catches Tab releases that never reached the Tab action and handles the inlay there.
 */
package com.fenbelor.aixcoder.listener;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.actionSystem.DocCommandGroupId;
import com.intellij.openapi.editor.actionSystem.EditorActionHandler;
import com.intellij.openapi.util.TextRange;
import com.fenbelor.aixcoder.completionContributor.online.view.RemoteView;
import com.fenbelor.aixcoder.config.ApplicationConfig;
import com.fenbelor.aixcoder.core.AutoHint_local;
import com.fenbelor.aixcoder.core.EditorHelper;
import com.fenbelor.aixcoder.eventBus.AixEventBus;
import com.fenbelor.aixcoder.lib.CommonUtil;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AixEditorActionHandler extends EditorActionHandler {
    /**
     * Only Right, Tab and ChooseLookupItemReplace get special handling below; the other listed ids
     * take the normal path.
     */
    private static final List<String> HANDLEABLE_ACTIONS =
            Arrays.asList("EditorBackSpace", "EditorTab",
                    "EditorEnter", "EditorRight", "EditorLeft",
                    "EditorChooseLookupItemReplace", "EditorChooseLookupItem", "EditorEscape");

    public static final MissedTabActionListener missedTabActionListener = MissedTabActionListener.getInstance();

    static {
        // Registers the single missed-tab listener once, when this class is first loaded.
        KeyListenerFactory.getInstance().addKeyListener(MissedTabActionListener.getInstance());
    }


    /**
     * Delegate that does the real work; the overrides below forward to it.
     */
    private final EditorActionHandler handler;
    private final String action;


    public AixEditorActionHandler(EditorActionHandler handler, String action) {
        this.handler = handler;
        this.action = action;
    }


    @Override
    protected boolean isEnabledForCaret(@NotNull Editor editor, @NotNull Caret caret, DataContext dataContext) {
        if (editor == null) {
            $$$reportNull$$$0(0);
        }
        if (caret == null) {
            $$$reportNull$$$0(1);
        }
        // Enablement comes from the delegate's public isEnabled, not its protected
        // isEnabledForCaret.
        return handler.isEnabled(editor, caret, dataContext);
    }

    @Override
    protected void doExecute(@NotNull Editor editor, @Nullable Caret caret, DataContext dataContext) {
        if (editor == null) {
            $$$reportNull$$$0(2);
        }

        // The Tab action clears missed, so the Tab key release that follows is not handled a
        // second time by the listener.
        if (action.equals("EditorTab")) {
            missedTabActionListener.markNotMissed();
        }
        boolean executeByHandler = true;
        // Special cases apply only while at least one remote inlay is shown.
        if (HANDLEABLE_ACTIONS.contains(action) && !RemoteView.inlayClassList.isEmpty()
        ) {
            if ("EditorRight".equals(action)) {
                EditorHelper editorHelper = new EditorHelper(editor);
                // Right returns here, so the event bus, prediction cleanup, delegate and accuracy
                // log are all skipped.
                RemoteView.clearOrInsertInlay(editorHelper, '\'', false);
                return;
            } else if (action.equals("EditorTab") || action.equals("EditorChooseLookupItemReplace")) {
                EditorHelper editorHelper = new EditorHelper(editor);
                RemoteView.clearOrInsertInlay(editorHelper, '\'', false);

                // Tab and lookup-replace still notify the event bus and log accuracy, but the
                // delegate's own edit does not happen.
                executeByHandler = false;
            }
        }
        // Passes the first entry of getNewPrefix, or an empty string when that list is empty,
        // along with AutoHint_local.getTop().
        AixEventBus.getInstance().doExecute(action, editor, AutoHint_local.getTop(), CommonUtil.getNewPrefix().size() > 0 ? CommonUtil.getNewPrefix().get(0) : "");
        ActionListener.doExecuteNew(action, editor, caret, dataContext, handler);
        if (executeByHandler) {
            handler.execute(editor, caret, dataContext);
        }

        // Read after the delegate ran, so it reflects the document with the action applied, from
        // offset 0 to the caret.
        String code = editor.getDocument().getText(new TextRange(0, editor.getCaretModel().getOffset()));
        // ExpandLiveTemplateByTab is not in HANDLEABLE_ACTIONS, but it still triggers this log
        // when wrapped.
        switch (action) {
            case
                    "EditorTab",
                    "EditorEnter", "ExpandLiveTemplateByTab", "EditorChooseLookupItemReplace", "EditorChooseLookupItem"
                    -> {// 接受补全
                AixEventBus.getInstance().accuracyLog(new ArrayList<>(0), new ArrayList<>(0), editor.getCaretModel().getOffset(), "", code, editor);
            }
        }

    }

    /**
     * This override and the ones below forward to the delegate, so command handling, caret
     * iteration and undo grouping match the wrapped action.
     */
    @Override
    public boolean executeInCommand(@NotNull Editor editor, DataContext dataContext) {
        if (editor == null) {
            $$$reportNull$$$0(3);
        }
        return handler.executeInCommand(editor, dataContext);
    }

    @Override
    public boolean runForAllCarets() {
        return handler.runForAllCarets();
    }

    @Override
    public DocCommandGroupId getCommandGroupId(@NotNull Editor editor) {
        if (editor == null) {
            $$$reportNull$$$0(4);
        }
        return handler.getCommandGroupId(editor);
    }

    /**
     * Maps the check index to names: 0 and 1 are the editor and caret of isEnabledForCaret, 2 is
     * doExecute, 3 is executeInCommand and 4 is getCommandGroupId; it always throws.
     */
    private static /* synthetic */ void $$$reportNull$$$0(int n) {
        Object[] args = new Object[3];
        switch (n) {
            case 1:
                args[0] = "caret";
                break;
            default:
                args[0] = "editor";
                break;
        }
        args[1] = "com/fenbelor/aixcoder/listener/AixEditorActionHandler";
        switch (n) {
            case 2:
                args[2] = "doExecute";
                break;
            case 3:
                args[2] = "executeInCommand";
                break;
            case 4:
                args[2] = "getCommandGroupId";
                break;
            default:
                args[2] = "isEnabledForCaret";
                break;
        }
        String string = String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", args);
        throw new IllegalArgumentException(string);
    }

    /**
     * Key listener singleton that tracks whether a Tab key release arrived without the Tab action
     * having run.
     */
    public static class MissedTabActionListener extends KeyAdapter {
        private MissedTabActionListener() {
        }

        private static MissedTabActionListener instance;

        /**
         * Starts false; it is set true after every key release and false when the Tab action runs.
         */
        private boolean missed;

        /**
         * Lazily creates the instance on the first call and returns the same one afterwards.
         */
        public static MissedTabActionListener getInstance() {
            if (instance == null) {
                instance = new MissedTabActionListener();
            }
            return instance;
        }

        public void markNotMissed() {
            this.missed = false;
        }

        @Override
        public void keyReleased(KeyEvent e) {
            // Handled only when the Tab action has not run since the previous release, the key is
            // Tab and an inlay is shown.
            if (missed && e.getKeyCode() == KeyEvent.VK_TAB && !RemoteView.inlayClassList.isEmpty()) {
                // Tab 未经过对应 Action 注册的事件时，单独处理
                EditorHelper editorHelper = ApplicationConfig.getInstance().getEditorHelper();

                // The editor comes from the helper stored in ApplicationConfig; if either is null,
                // handling is skipped.
                if (editorHelper != null) {
                    Editor editor = editorHelper.getEditor();
                    if (editor != null) {
                        RemoteView.clearOrInsertInlay(editorHelper, '\'', false);
                        String code = editor.getDocument().getText(new TextRange(0, editor.getCaretModel().getOffset()));
                        AixEventBus.getInstance().accuracyLog(new ArrayList<>(0), new ArrayList<>(0), editor.getCaretModel().getOffset(), "", code, editor);
                    }
                }
            }
            // Set on every release, including non-Tab keys, so a later Tab with no matching action
            // counts as missed.
            missed = true;
        }
    }


}
