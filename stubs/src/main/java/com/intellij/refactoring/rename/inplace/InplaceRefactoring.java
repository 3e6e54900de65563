// Stand-in for the IntelliJ Platform API: an in-place rename running in an editor (kept in the editor's user data).
package com.intellij.refactoring.rename.inplace;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.Key;

public abstract class InplaceRefactoring {
    public static final Key<InplaceRefactoring> INPLACE_RENAMER = Key.create("EditorInplaceRenamer");

    public static InplaceRefactoring getActiveInplaceRenamer(Editor editor) {
        return editor == null ? null : editor.getUserData(INPLACE_RENAMER);
    }
}
