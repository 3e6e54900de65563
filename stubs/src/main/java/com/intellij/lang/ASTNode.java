// Stand-in for the IntelliJ Platform API: a node of the syntax tree.
package com.intellij.lang;

import com.intellij.openapi.util.UserDataHolder;
import com.intellij.psi.tree.TokenSet;

public interface ASTNode extends UserDataHolder {
    String getText();

    /** The children whose types are in the filter; a leaf has none. */
    default ASTNode[] getChildren(TokenSet filter) {
        // Always empty in this stub, even for a node with children, unlike the platform, which
        // returns the children whose types are in the filter.
        return new ASTNode[0];
    }
}
