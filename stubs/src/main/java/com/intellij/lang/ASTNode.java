// Stand-in for the IntelliJ Platform API: a node of the syntax tree.
package com.intellij.lang;

import com.intellij.openapi.util.UserDataHolder;

public interface ASTNode extends UserDataHolder {
    String getText();
}
