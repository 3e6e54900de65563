// Stand-in for the IntelliJ Platform API: a shown list of completion items.
package com.intellij.codeInsight.lookup;

import com.intellij.openapi.editor.Editor;

import java.util.List;

public interface Lookup {
    char NORMAL_SELECT_CHAR = '\n';
    char REPLACE_SELECT_CHAR = '\t';
    char AUTO_INSERT_SELECT_CHAR = (char) 0;

    Editor getEditor();

    LookupElement getCurrentItem();

    List<LookupElement> getItems();
}
