package com.fenbelor.aixcoder.lib;

import com.fenbelor.aixcoder.core.EditorHelper;
import com.intellij.openapi.editor.Editor;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Code helpers bound to one editor; one instance per editor, kept while the editor lives.
 */
public class CodeUtils {
    private static final Map<Editor, CodeUtils> INSTANCES = new WeakHashMap<>();

    private final EditorHelper editorHelper;

    private CodeUtils(EditorHelper editorHelper) {
        this.editorHelper = editorHelper;
    }

    /**
     * The instance for the helper's editor, made on first use; null for a null helper.
     */
    public static synchronized CodeUtils getInstance(EditorHelper editorHelper) {
        if (editorHelper == null) {
            return null;
        }
        Editor editor = editorHelper.getEditor();
        if (editor == null) {
            return new CodeUtils(editorHelper);
        }
        return INSTANCES.computeIfAbsent(editor, e -> new CodeUtils(editorHelper));
    }
}
