// Stand-in for the IntelliJ Platform API: the find-in-editor action (only its switch-off key).
package com.intellij.openapi.editor.actions;

import com.intellij.openapi.util.Key;

public class IncrementalFindAction {
    public static final Key<Boolean> SEARCH_DISABLED = Key.create("EDITOR_SEARCH_DISABLED");
}
