package com.fenbelor.aixcoder.lang;

import com.fenbelor.aixcoder.core.EditorHelper;
import com.intellij.openapi.editor.Editor;

import java.util.HashMap;
import java.util.Map;

/**
 * Indentation of a Java editor, read from its document: the indent character most lines start
 * with, the usual indent step, and the editor's tab size.
 */
public class JavaLangOptions extends LangOptions {

    JavaLangOptions(EditorHelper editorHelper) {
        super(editorHelper);
    }

    /**
     * '\t' when more lines start with a tab than with a space, else ' '.
     */
    public char getIndentType() {
        // Lines starting with neither character, such as blank or unindented ones, count for
        // neither. A tie, including an empty document, gives ' '.
        int tabs = 0;
        int spaces = 0;
        for (String line : lines()) {
            if (line.startsWith("\t")) {
                tabs++;
            } else if (line.startsWith(" ")) {
                spaces++;
            }
        }
        return tabs > spaces ? '\t' : ' ';
    }

    /**
     * One tab for tab indents. For spaces, the most frequent increase of leading spaces from one
     * code line to the next (blank and comment-continuation lines skipped); 4 when there is none.
     */
    public int getIndentSize() {
        if (getIndentType() == '\t') {
            return 1;
        }
        Map<Integer, Integer> steps = new HashMap<>();
        // Indent of the previous code line. Only increases are counted: indents 0, 4, 8, 4, 8
        // record a step of 4 three times.
        int last = 0;
        for (String line : lines()) {
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("*")) {
                continue;
            }
            int indent = 0;
            while (indent < line.length() && line.charAt(indent) == ' ') {
                indent++;
            }
            if (indent > last) {
                steps.merge(indent - last, 1, Integer::sum);
            }
            last = indent;
        }
        // When two steps are counted equally often, which one wins depends on HashMap iteration
        // order.
        return steps.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse(4);
    }

    public int getTabSize() {
        Editor editor = getEditor();
        return editor == null ? 4 : editor.getSettings().getTabSize(editor.getProject());
    }

    private String[] lines() {
        Editor editor = getEditor();
        // Splits on "\n" only, so a "\r" stays at the end of each line. The trim above drops it.
        return editor == null ? new String[0] : editor.getDocument().getText().split("\n");
    }
}
