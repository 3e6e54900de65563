package com.fenbelor.aixcoder.module.analysis;

import com.intellij.psi.PsiParameter;
import com.intellij.psi.impl.source.PsiClassReferenceType;

import java.io.Serializable;

/**
 * Serializable snapshot of one method parameter: its name and its type text, qualified with the
 * type's package when that can be found (nested types written with '$').
 */
public class Parameter implements Serializable {

    private String name;
    private String type;

    public Parameter(PsiParameter psiParameter) {
        this.name = psiParameter.getName();
        this.type = psiParameter.getType().getCanonicalText();
        if (psiParameter.getType() instanceof PsiClassReferenceType) {
            String packageName = AiXPsiUtils.findPackageName((PsiClassReferenceType) psiParameter.getType());
            if (packageName != null) {
                this.type = AiXPsiUtils.typeText(packageName, this.type);
            }
        }
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
