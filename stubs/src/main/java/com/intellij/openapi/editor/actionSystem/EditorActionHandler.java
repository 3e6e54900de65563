// Stand-in for the IntelliJ Platform API: what an editor action (Enter, Tab, BackSpace, ...) does to an editor.
package com.intellij.openapi.editor.actionSystem;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.Editor;

public abstract class EditorActionHandler {
    protected EditorActionHandler() {
    }

    public boolean isEnabled(Editor editor, Caret caret, DataContext dataContext) {
        return isEnabledForCaret(editor, caret != null ? caret : editor.getCaretModel().getPrimaryCaret(), dataContext);
    }

    protected boolean isEnabledForCaret(Editor editor, Caret caret, DataContext dataContext) {
        return true;
    }

    /**
     * Runs doExecute once, caret as given; the platform, given null and runForAllCarets(), runs it
     * per caret.
     */
    public void execute(Editor editor, Caret caret, DataContext dataContext) {
        doExecute(editor, caret, dataContext);
    }

    protected abstract void doExecute(Editor editor, Caret caret, DataContext dataContext);

    public boolean executeInCommand(Editor editor, DataContext dataContext) {
        return true;
    }

    public boolean runForAllCarets() {
        return false;
    }

    public DocCommandGroupId getCommandGroupId(Editor editor) {
        return null;
    }
}
