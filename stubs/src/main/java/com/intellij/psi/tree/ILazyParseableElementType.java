// Stand-in for the IntelliJ Platform API: the type of a node whose inside is parsed on demand.
package com.intellij.psi.tree;

import com.intellij.lang.Language;

public class ILazyParseableElementType extends IElementType {
    public ILazyParseableElementType(String debugName, Language language) {
        super(debugName, language);
    }
}
