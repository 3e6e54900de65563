/*
 * Inspects the PSI tree around a caret or offset to decide whether a method's comment can drive
 * code generation. getCommentAtCurrentOffset finds a comment just before the caret in a
 * non-interface class. isOffsetText checks that an offset sits after an opening brace, in an
 * otherwise empty body of a method that begins with a comment. offsetText splits that method into
 * its leading comment and its code up to the offset. The judgements name the first check that
 * failed.
 */
package com.fenbelor.aixcoder.module.nl2code.psi;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.impl.EditorImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.util.PsiTreeUtil;
import com.fenbelor.aixcoder.AixApplication;
import com.fenbelor.aixcoder.module.nl2code.CommentElementHolder;
import com.fenbelor.aixcoder.module.nl2code.CommentJudgement;
import com.fenbelor.aixcoder.module.nl2code.Nl2codeHandler;
import com.fenbelor.aixcoder.module.nl2code.OffsetTextJudgement;

public class HandlerPsi {

    /**
     * Checks run in order and the first failure decides the CommentJudgement; only a comment found
     * next to whitespace at the caret yields a passed holder.
     */
    public static CommentElementHolder getCommentAtCurrentOffset(Editor editor) {
        return AixApplication.runReadAction(() -> {
            final Project project = editor.getProject();
            if (project == null) return CommentElementHolder.failed(CommentJudgement.PROJECT_NULL);
            if (project.isDisposed()) return CommentElementHolder.failed(CommentJudgement.PROJECT_DISPOSED);
            int currentOffset = AixApplication.runReadAction(() -> editor.getCaretModel().getOffset());
            PsiFile psiFile = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
            if (psiFile == null) return CommentElementHolder.failed(CommentJudgement.PSI_FILE_NULL);

            PsiElement element = psiFile.findElementAt(currentOffset);
            if (element == null) return CommentElementHolder.failed(CommentJudgement.ELEMENT_NULL);

            PsiClass clazz = PsiTreeUtil.getContextOfType(element, PsiClass.class);
            if (clazz == null) return CommentElementHolder.failed(CommentJudgement.PSI_CLASS_NULL);
            if (clazz.isInterface()) return CommentElementHolder.failed(CommentJudgement.IS_INTERFACE);

            PsiMethod method = PsiTreeUtil.getContextOfType(element, PsiMethod.class);
            if (method != null) {
                // A method's text range starts at any comment attached to it, so inside a method
                // only a caret at or before its modifier list, within that comment, can pass.
                int start = method.getModifierList().getTextRange().getStartOffset();
                if (currentOffset > start) return CommentElementHolder.failed(CommentJudgement.OUT_OF_TEXT_RANGE);
            }

            // A caret on whitespace right after a comment, such as the line break ending a //
            // line, takes that comment.
            PsiElement lastSibling = element.getPrevSibling();
            if (element instanceof PsiWhiteSpace && lastSibling instanceof PsiComment) {
                return CommentElementHolder.passed((PsiComment) lastSibling);
            }

            // Otherwise the element six characters back is tried; any other position ends with
            // ELEMENT_NULL.
            PsiElement element1 = psiFile.findElementAt(currentOffset - 6);
            if (element instanceof PsiWhiteSpace && element1 instanceof PsiComment) {
                return CommentElementHolder.passed((PsiComment) element1);
            }
            return CommentElementHolder.failed(CommentJudgement.ELEMENT_NULL);
        });
    }

    /**
     * Returns null when there is no project, file or enclosing method; the remark comes from the
     * text before the modifier list, with single-line comments tried before a block comment.
     */
    public static Nl2codeHandler.OffSetText offsetText(Editor editor, int offset) {
        Project project = editor.getProject();
        if (project == null) return null;
        PsiFile psiFile = AixApplication.runReadAction(() ->
                PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument()));
        if (psiFile == null) return null;
        PsiElement element = psiFile.findElementAt(offset);
        PsiMethod method = AixApplication.runReadAction(() -> PsiTreeUtil.getContextOfType(element, PsiMethod.class));
        if (method == null) return null;
        TextRange methodRange = method.getTextRange();
        TextRange methodModifiersRange = AixApplication.runReadAction(() -> method.getModifierList().getTextRange());
        String methodText = AixApplication.runReadAction(method::getText);
        // index is the length of that leading text: a method at 100 with modifiers at 130 gives
        // index 30, and offset 150 then gives offsetIndex 150 - 100 - 30 = 20 characters of code
        // from the modifiers on; an offset before the modifiers makes offsetIndex negative and
        // substring throws.
        int index = methodModifiersRange.getStartOffset() - methodRange.getStartOffset();
        String[] split = methodText.substring(0, index).split("\n");
        String remark = Nl2codeHandler.singleLineComments(split);
        if (remark == null) remark = Nl2codeHandler.multilineComment(split);
        methodText = methodText.substring(index);
        int offsetIndex = offset - methodRange.getStartOffset() - index;
        return new Nl2codeHandler.OffSetText(remark, methodText.substring(0, offsetIndex));
    }

    /**
     * An offset before the body's opening brace gives OUT_OF_TEXT_RANGE; an offset right on that
     * brace gives empty text and then BAD_SIGNATURE.
     */
    public static OffsetTextJudgement isOffsetText(Editor editor, int offset) {
        return AixApplication.runReadAction(() -> {
            Project project = editor.getProject();
            if (project == null) return OffsetTextJudgement.PROJECT_NULL;

            if (!(editor instanceof EditorImpl)) {
                return OffsetTextJudgement.EDITOR_NOT_EDITOR_IMPL;
            }
            if (project.isDisposed()) return OffsetTextJudgement.PROJECT_DISPOSED;
            PsiFile psiFile = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
            if (psiFile == null) return OffsetTextJudgement.PSI_FILE_NULL;

            PsiElement element = psiFile.findElementAt(offset);

            PsiMethod method = AixApplication.runReadAction(() -> PsiTreeUtil.getContextOfType(element, PsiMethod.class));
            if (method == null) return OffsetTextJudgement.PSI_METHOD_NULL;
            PsiCodeBlock methodBody = method.getBody();
            if (methodBody == null) return OffsetTextJudgement.PSI_METHOD_BODY_NULL;
            TextRange textRange = methodBody.getTextRange();
            int startOffset = textRange.getStartOffset();
            if (startOffset > offset) return OffsetTextJudgement.OUT_OF_TEXT_RANGE;

            String body = editor.getDocument().getText(new TextRange(startOffset, offset));
            // Passing needs three things: the trimmed text must end with a brace, the method text
            // must begin with a comment, and the element's parent must hold only braces and
            // whitespace, as with the caret inside an empty "{ }" body.
            String code = body.trim();
            // 只有当前是以注释开头的方法才生效
            if (!code.endsWith("{")
                    || (!method.getText().startsWith("/*") && !method.getText().startsWith("//")
            )
                    || !AixApplication.runReadAction(() -> element.getParent().getText().replace("{", "").replace("}", "").trim().isEmpty()))
                return OffsetTextJudgement.BAD_SIGNATURE;
            return OffsetTextJudgement.PASSED;
        });
    }
}
