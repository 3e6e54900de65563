// Stand-in for the IntelliJ Platform API: a reference from an element to the element it names.
package com.intellij.psi;

import com.intellij.util.IncorrectOperationException;

public interface PsiReference {
    default PsiElement getElement() {
        return this instanceof PsiElement ? (PsiElement) this : null;
    }

    /** Nothing resolves here, so nothing can be rebound. */
    default PsiElement bindToElement(PsiElement element) throws IncorrectOperationException {
        // Always throws, whereas IntelliJ references rebind to the element when they can.
        throw new IncorrectOperationException("cannot bind " + this + " to " + element);
    }
}
