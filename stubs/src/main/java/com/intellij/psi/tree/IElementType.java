// Stand-in for the IntelliJ Platform API: the type of a token or tree node.
package com.intellij.psi.tree;

import com.intellij.lang.Language;

public class IElementType {
    private final String debugName;
    private final Language language;

    /**
     * Unlike IntelliJ, not registered globally.
     */
    public IElementType(String debugName, Language language) {
        this.debugName = debugName;
        this.language = language;
    }

    @Override
    public String toString() {
        return debugName;
    }
}
