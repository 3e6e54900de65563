// Stand-in for the IntelliJ Platform API: a node of the PSI tree; the defaults walk whatever tree the node sits in.
package com.intellij.psi;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolder;

public interface PsiElement extends UserDataHolder {
    PsiElement[] EMPTY_ARRAY = new PsiElement[0];

    default Project getProject() {
        PsiFile file = getContainingFile();
        return file == null ? null : file.getProject();
    }

    default Language getLanguage() {
        PsiFile file = getContainingFile();
        return file == null ? null : file.getLanguage();
    }

    /**
     * The platform makes each element supply its parent and children. Here both default to none,
     * so the project, language, sibling and file lookups give null.
     */
    default PsiElement getParent() {
        return null;
    }

    default PsiElement[] getChildren() {
        return EMPTY_ARRAY;
    }

    default PsiElement getPrevSibling() {
        PsiElement parent = getParent();
        PsiElement[] siblings = parent == null ? EMPTY_ARRAY : parent.getChildren();
        for (int i = 1; i < siblings.length; i++) {
            if (siblings[i] == this) {
                return siblings[i - 1];
            }
        }
        return null;
    }

    default PsiFile getContainingFile() {
        PsiElement parent = getParent();
        return parent == null ? null : parent.getContainingFile();
    }

    default String getText() {
        return null;
    }

    default int getTextLength() {
        String text = getText();
        return text == null ? 0 : text.length();
    }

    default TextRange getTextRange() {
        return null;
    }

    default ASTNode getNode() {
        return this instanceof ASTNode ? (ASTNode) this : null;
    }

    /** The deepest element at the offset (relative to this element's start). */
    default PsiElement findElementAt(int offset) {
        TextRange range = getTextRange();
        if (range == null) {
            return null;
        }
        int absolute = range.getStartOffset() + offset;
        for (PsiElement child : getChildren()) {
            TextRange childRange = child.getTextRange();
            if (childRange != null && childRange.contains(absolute)) {
                return child.getChildren().length == 0 ? child : child.findElementAt(absolute - childRange.getStartOffset());
            }
        }
        return getChildren().length == 0 && range.contains(absolute) ? this : null;
    }

    /** The reference on the element at the offset or on one of its parents up to this element. */
    default PsiReference findReferenceAt(int offset) {
        // Only elements that are themselves a PsiReference count here, whereas the platform also
        // asks each element for its getReferences().
        for (PsiElement element = findElementAt(offset); element != null; element = element.getParent()) {
            if (element instanceof PsiReference) {
                return (PsiReference) element;
            }
            if (element == this) {
                break;
            }
        }
        return null;
    }
}
