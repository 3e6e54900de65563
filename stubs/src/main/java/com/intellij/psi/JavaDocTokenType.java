// Stand-in for the IntelliJ Platform API: token types inside a Java doc comment.
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.psi.tree.IElementType;

public interface JavaDocTokenType {
    IElementType DOC_COMMENT_START = new IElementType("DOC_COMMENT_START", Language.findLanguageByID("JAVA"));
    IElementType DOC_COMMENT_END = new IElementType("DOC_COMMENT_END", Language.findLanguageByID("JAVA"));
    IElementType DOC_COMMENT_DATA = new IElementType("DOC_COMMENT_DATA", Language.findLanguageByID("JAVA"));
    IElementType DOC_COMMENT_LEADING_ASTERISKS = new IElementType("DOC_COMMENT_LEADING_ASTERISKS", Language.findLanguageByID("JAVA"));
}
