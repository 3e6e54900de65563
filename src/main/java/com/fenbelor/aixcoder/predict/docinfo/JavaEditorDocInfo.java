/*
 * Keeps word statistics and a completion prefix for a Java file open in an editor, recomputed by
 * analyse whenever the base class sees a newer document stamp. analyse takes the text from the
 * start of the first top-level class to the end of the last, stores it as fullText, trims it to at
 * most maxPrecursorChars characters as the precursor text, and feeds it with a caret offset to the
 * Java word counter.
 */
package com.fenbelor.aixcoder.predict.docinfo;

import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.javadoc.PsiDocComment;
import com.intellij.psi.util.PsiTreeUtil;
import com.fenbelor.aixcoder.AixApplication;
import com.fenbelor.aixcoder.listener.MyFocusListener;
import com.fenbelor.aixcoder.util.FileWordsCounter;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class JavaEditorDocInfo extends AbstractDocInfo {

    //用作文件内容相关性的参照主体
    private String fullText;
    //用作补全的前向文本上下文。在最大长度以内，可取自fullText；超过最大长度就取最后的最大长度
    private String precursorText;

    private int classBlockStart;
    private HashMap<String, Double> wordsPercentage;

    JavaEditorDocInfo(EditorEx editor) {
        super(editor);
    }

    @Override
    protected void analyse() {
        resetCanonicalPath();
        //取出所有类文本块

        List<PsiClass> classBlock = getPsiClassBlocks();
        if (classBlock.isEmpty()) {
            //说明文件任何函数、类等都没有，现有的只是package、import或者空行
            fullText = "";
            classBlockStart = 0;
            precursorText = "";
        } else {
            // Offsets are absolute in the document; package and imports before the first class are
            // left out.
            int startOffset = classBlock.get(0).getTextRange().getStartOffset();
            int endOffset = classBlock.get(classBlock.size() - 1).getTextRange().getEndOffset();

            //perf 对于每一次改动内容都计算一遍startOffset和endOffset，可能会带来更多的开销
            boolean succeed = false;
            try {
                this.fullText = AixApplication.runReadAction(() -> document.getText(new TextRange(startOffset, endOffset)));
                succeed = true;
            } catch (IndexOutOfBoundsException e) {
                disposed = true;
                this.fullText = "";
                this.precursorText = "";
            }
            if (succeed) {
                // Ensures the text ends with a newline, which can add one character to its length.
                if (!this.fullText.endsWith("\n")) {
                    this.fullText = fullText + "\n";
                }
                this.classBlockStart = startOffset;
                resetPrecursorText();
            }
        }

        // Example: with classBlockStart 100, a caret at 150 becomes 50, while a caret at or before
        // 100 keeps its absolute value.
        Integer caretOffset = AixApplication.runReadAction(() -> editor.getCaretModel().getOffset());
        //光标在类文本块之后时，换算为相对类文本块起点的偏移量
        if (caretOffset > classBlockStart) {
            caretOffset = caretOffset - classBlockStart;
        }
        //统计当前文件的单词占比、词频排名等
        FileWordsCounter fileWordsCounter = FileWordsCounter.JAVA;
        wordsPercentage = fileWordsCounter.count(fullText, caretOffset).getWordsPercentage();
    }

    /**
     * 通知重置精确的截断文本
     */
    @Override
    public void resetPrecursorText() {
        int len = fullText.length();
        final int maxPrecursorChars = MyFocusListener.maxPrecursorChars;
        // The cut point starts at len - max and moves to the end of the PSI element there, or of
        // its enclosing doc comment. Example: max 1000, len 1500 and classBlockStart 200 look up
        // document offset 700; if that token ends at 705, the text is kept from 505.
        if (len > maxPrecursorChars) {
            Project project = editor.getProject();
            int start = AixApplication.runReadAction(() -> {
                int candidateStart = len - maxPrecursorChars;
                if (project != null) {
                    PsiFile psiFile = PsiDocumentManager.getInstance(project).getPsiFile(document);
                    if (psiFile != null) {
                        PsiElement element = psiFile.findElementAt(candidateStart + classBlockStart);
                        if (element != null) {
                            PsiDocComment docComment = AixApplication.runReadAction(() -> PsiTreeUtil.getContextOfType(element, PsiDocComment.class));
                            return Objects.requireNonNullElse(docComment, element).getTextRange().getEndOffset() - classBlockStart;
                        }
                    }
                }
                return candidateStart;
            });
            //文本起点向后偏移（起点向后偏一点）
            this.precursorText = fullText.substring(start, len);
        } else {
            this.precursorText = fullText;
        }
    }

    @Override
    public String getPrecursorText() {
        return precursorText;
    }

    /**
     * Yields an empty list when the editor has no project or the document has no PSI file, which
     * analyse treats as a file with no classes.
     */
    @Override
    public List<PsiClass> getPsiClassBlocks() {
        return AixApplication.runReadAction(() -> {
            Project project = editor.getProject();
            if (project != null) {
                PsiFile psiFile = PsiDocumentManager.getInstance(project).getPsiFile(document);
                if (psiFile != null) {
                    return getPsiClassBlocksByPsiFile(psiFile);
                }
            }
            return Collections.emptyList();
        });
    }

    @Override
    public HashMap<String, Double> getWordsPercentage() {
        return wordsPercentage;
    }
}
