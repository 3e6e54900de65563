// Stand-in for the IntelliJ Platform API: the handler of each editor action id. The default handlers do the plain edit
// and drive the active lookup; typeChar and executeAction are how the stand-in host types into an editor, through
// whatever handlers are registered (the plugin wraps them).
package com.intellij.openapi.editor.actionSystem;

import com.intellij.codeInsight.lookup.Lookup;
import com.intellij.codeInsight.lookup.LookupManager;
import com.intellij.codeInsight.lookup.impl.LookupImpl;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.editor.SelectionModel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import javax.swing.JList;

public class EditorActionManager {
    private static final EditorActionManager INSTANCE = new EditorActionManager();

    private final Map<String, EditorActionHandler> myHandlers = new ConcurrentHashMap<>();

    private EditorActionManager() {
        // Enter inserts a bare line break and Tab four spaces, without the indentation the
        // platform's handlers take from the code style settings.
        register("EditorEnter", e -> typeText(e, "\n"));
        register("EditorTab", e -> typeText(e, "    "));
        register("EditorBackSpace", EditorActionManager::backSpace);
        register("EditorDelete", e -> {
            int offset = e.getCaretModel().getOffset();
            if (!deleteSelection(e) && offset < e.getDocument().getTextLength()) {
                e.getDocument().deleteString(offset, offset + 1);
            }
        });
        register("EditorEscape", e -> {
            LookupImpl lookup = lookup(e);
            if (lookup != null) {
                lookup.hideLookup(true);
            } else {
                e.getSelectionModel().removeSelection();
            }
        });
        register("EditorLeft", e -> moveCaret(e, e.getCaretModel().getOffset() - 1));
        register("EditorRight", e -> moveCaret(e, e.getCaretModel().getOffset() + 1));
        register("EditorLineStart", e -> moveCaret(e, e.getDocument().getLineStartOffset(e.getCaretModel().getLogicalPosition().line)));
        register("EditorLineEnd", e -> moveCaret(e, e.getDocument().getLineEndOffset(e.getCaretModel().getLogicalPosition().line)));
        register("EditorUp", e -> upDown(e, -1));
        register("EditorDown", e -> upDown(e, 1));
        register("EditorChooseLookupItem", (e, c) -> lookup(e) != null, e -> lookup(e).finishLookup(Lookup.NORMAL_SELECT_CHAR));
        register("EditorChooseLookupItemReplace", (e, c) -> lookup(e) != null, e -> lookup(e).finishLookup(Lookup.REPLACE_SELECT_CHAR));
        // These stay disabled and do nothing, so Tab falls through to EditorTab; in the platform
        // they are enabled while a live template can be expanded at the caret or is being edited.
        for (String templateAction : new String[]{"ExpandLiveTemplateByTab", "NextTemplateVariable", "PreviousTemplateVariable"}) {
            register(templateAction, (e, c) -> false, e -> {
            });
        }
    }

    public static EditorActionManager getInstance() {
        return INSTANCE;
    }

    public EditorActionHandler getActionHandler(String actionId) {
        return myHandlers.get(actionId);
    }

    public EditorActionHandler setActionHandler(String actionId, EditorActionHandler handler) {
        return myHandlers.put(actionId, handler);
    }

    /** Runs the first of the actions whose handler is enabled; false if none is. */
    public boolean executeAction(Editor editor, String... actionIds) {
        DataContext context = dataId -> "editor".equals(dataId) ? editor : "project".equals(dataId) ? editor.getProject() : null;
        for (String actionId : actionIds) {
            EditorActionHandler handler = myHandlers.get(actionId);
            if (handler != null && handler.isEnabled(editor, null, context)) {
                handler.execute(editor, null, context);
                return true;
            }
        }
        return false;
    }

    /**
     * Types one key: '\n' (Enter), '\t' (Tab), '\b' (BackSpace), 127 (Delete) and 27 (Escape) go through their actions
     * (Enter and Tab choose the lookup's item while a lookup is shown); other characters are inserted at the caret and
     * narrow the shown lookup, or close it if they cannot be part of a name.
     */
    public void typeChar(Editor editor, char c) {
        switch (c) {
            case '\n':
                executeAction(editor, "EditorChooseLookupItem", "EditorEnter");
                return;
            case '\t':
                executeAction(editor, "EditorChooseLookupItemReplace", "ExpandLiveTemplateByTab", "NextTemplateVariable", "EditorTab");
                return;
            case '\b':
                executeAction(editor, "EditorBackSpace");
                return;
            case 127:
                executeAction(editor, "EditorDelete");
                return;
            case 27:
                executeAction(editor, "EditorEscape");
                return;
            default:
                LookupImpl lookup = lookup(editor);
                boolean namePart = Character.isJavaIdentifierPart(c);
                if (lookup != null && !namePart) {
                    lookup.hideLookup(false);
                }
                typeText(editor, String.valueOf(c));
                if (lookup != null && namePart) {
                    lookup.appendPrefix(c);
                }
        }
    }

    private void register(String actionId, Consumer<Editor> action) {
        register(actionId, (e, c) -> true, action);
    }

    private void register(String actionId, BiPredicate<Editor, Caret> enabled, Consumer<Editor> action) {
        myHandlers.put(actionId, new EditorActionHandler() {
            @Override
            protected boolean isEnabledForCaret(Editor editor, Caret caret, DataContext dataContext) {
                return enabled.test(editor, caret);
            }

            @Override
            protected void doExecute(Editor editor, Caret caret, DataContext dataContext) {
                action.accept(editor);
            }
        });
    }

    private static LookupImpl lookup(Editor editor) {
        LookupImpl lookup = (LookupImpl) LookupManager.getActiveLookup(editor);
        return lookup != null && lookup.isShown() ? lookup : null;
    }

    /** Inserts text at the caret (in place of the selection) and puts the caret after it. */
    private static void typeText(Editor editor, String text) {
        deleteSelection(editor);
        int offset = editor.getCaretModel().getOffset();
        editor.getDocument().insertString(offset, text);
        editor.getCaretModel().moveToOffset(offset + text.length());
    }

    private static boolean deleteSelection(Editor editor) {
        SelectionModel selection = editor.getSelectionModel();
        if (!selection.hasSelection()) {
            return false;
        }
        int start = selection.getSelectionStart();
        editor.getDocument().deleteString(start, selection.getSelectionEnd());
        editor.getCaretModel().moveToOffset(start);
        selection.removeSelection();
        return true;
    }

    private static void backSpace(Editor editor) {
        if (deleteSelection(editor)) {
            return;
        }
        CaretModel caret = editor.getCaretModel();
        int offset = caret.getOffset();
        if (offset == 0) {
            return;
        }
        Document document = editor.getDocument();
        document.deleteString(offset - 1, offset);
        caret.moveToOffset(offset - 1);
        LookupImpl lookup = lookup(editor);
        if (lookup != null) {
            lookup.truncatePrefix();
        }
    }

    private static void moveCaret(Editor editor, int offset) {
        LookupImpl lookup = lookup(editor);
        if (lookup != null) {
            lookup.hideLookup(false);
        }
        editor.getSelectionModel().removeSelection();
        editor.getCaretModel().moveToOffset(offset);
    }

    /** Moves the lookup's selection while a lookup is shown, the caret one line otherwise. */
    private static void upDown(Editor editor, int delta) {
        LookupImpl lookup = lookup(editor);
        if (lookup != null) {
            JList<?> list = lookup.getList();
            int size = list.getModel().getSize();
            if (size > 0) {
                list.setSelectedIndex(Math.floorMod(list.getSelectedIndex() + delta, size));
            }
            return;
        }
        LogicalPosition position = editor.getCaretModel().getLogicalPosition();
        if (position.line + delta >= 0 && position.line + delta < editor.getDocument().getLineCount()) {
            moveCaret(editor, editor.logicalPositionToOffset(new LogicalPosition(position.line + delta, position.column)));
        }
    }
}
