/*
 * Intention action offered on the text of a Javadoc comment. When invoked it takes the text of the
 * token under the caret and the offset just after that token's parent element, and calls
 * Nl2code.runTask with flagBlank true.
 */
package com.fenbelor.aixcoder.module.nl2code;

import com.intellij.codeInsight.intention.BaseElementAtCaretIntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaDocTokenType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.javadoc.PsiDocTokenImpl;
import com.intellij.psi.impl.source.tree.CompositeElement;
import com.intellij.util.IncorrectOperationException;
import com.fenbelor.aixcoder.config.AixAppServiceConfig;

import org.jetbrains.annotations.NotNull;

/**
 * 功能级代码生成的入口
 */
public class Nl2codeAction extends BaseElementAtCaretIntentionAction {

    @Override
    public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement psiElement) {
        // Hidden whenever isInstallCopilot reports true, before the element is even checked.
        if (AixAppServiceConfig.getInstance().isInstallCopilot()) {
            return false;
        }
        // Only doc tokens of type DOC_COMMENT_DATA qualify; every other element, including other
        // doc tokens, hides the action.
        if (psiElement instanceof PsiDocTokenImpl) {
            PsiDocTokenImpl psiDocToken = (PsiDocTokenImpl) psiElement;
            if (!JavaDocTokenType.DOC_COMMENT_DATA.equals(psiDocToken.getTokenType())) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement psiElement) throws IncorrectOperationException {
        if (psiElement instanceof PsiDocTokenImpl) {
            PsiDocTokenImpl psiDocToken = (PsiDocTokenImpl) psiElement;
            String tokenText = psiDocToken.getText();
            // Only this one data token's text is sent, not the whole comment; the offset is the
            // parent's start plus its length, which is where its text ends.
            CompositeElement compositeElement = ((PsiDocTokenImpl) psiElement).getTreeParent();
            int textOffset = compositeElement.getStartOffset() + compositeElement.getTextLength();
            Nl2code.runTask(tokenText, editor, project, textOffset, true);
        }
    }

    @NotNull
    @Override
    public String getFamilyName() {
        return "nl2code handler";
    }

    @NotNull
    @Override
    public String getText() {
        return "代码生成";
    }

}
