package com.fenbelor.aixcoder.lib;

import com.fenbelor.aixcoder.core.EditorHelper;

/**
 * Code helpers bound to the editor of one EditorHelper; the application config makes one each
 * time the current editor changes.
 */
public class CodeUtils {
    private final EditorHelper editorHelper;

    private CodeUtils(EditorHelper editorHelper) {
        this.editorHelper = editorHelper;
    }

    /**
     * Null for a null helper.
     */
    public static CodeUtils getInstance(EditorHelper editorHelper) {
        // Callers must allow for null when no helper exists.
        return editorHelper == null ? null : new CodeUtils(editorHelper);
    }
}
