// Stand-in for the IntelliJ Platform API: element types of Java doc comments.
package com.intellij.psi.impl.source.tree;

import com.intellij.lang.Language;
import com.intellij.psi.tree.ILazyParseableElementType;

public interface JavaDocElementType {
    ILazyParseableElementType DOC_COMMENT = new ILazyParseableElementType("DOC_COMMENT", Language.findLanguageByID("JAVA"));
}
