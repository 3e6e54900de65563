// Stand-in for the IntelliJ Platform API: Java token types the plugin compares with.
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.psi.tree.IElementType;

public interface JavaTokenType {
    IElementType END_OF_LINE_COMMENT = new IElementType("END_OF_LINE_COMMENT", Language.findLanguageByID("JAVA"));
    IElementType C_STYLE_COMMENT = new IElementType("C_STYLE_COMMENT", Language.findLanguageByID("JAVA"));
}
