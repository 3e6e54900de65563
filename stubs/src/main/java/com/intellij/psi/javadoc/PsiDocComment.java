// Stand-in for the IntelliJ Platform API: a Java doc comment.
package com.intellij.psi.javadoc;

import com.intellij.psi.PsiComment;

public interface PsiDocComment extends PsiComment {
}
