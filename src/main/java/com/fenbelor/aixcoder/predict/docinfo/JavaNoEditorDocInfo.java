/*
 * Computes word statistics and a completion prefix once, at construction, for a Java file with no
 * editor, using the text from the start of the first top-level class to the end of the last. The
 * prefix is the last maxPrecursorChars characters, cut at a fixed offset with no PSI adjustment,
 * and words are counted with caret offset 0.
 */
package com.fenbelor.aixcoder.predict.docinfo;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;
import com.fenbelor.aixcoder.AixApplication;
import com.fenbelor.aixcoder.listener.MyFocusListener;
import com.fenbelor.aixcoder.util.FileWordsCounter;

import java.util.HashMap;
import java.util.List;

public class JavaNoEditorDocInfo extends AbstractTemporaryDocInfo {
    private final HashMap<String, Double> wordsPercentage;
    private final String precursorText;

    JavaNoEditorDocInfo(PsiFile pf) {
        super(pf);

        List<PsiClass> classBlock = getPsiClassBlocks();
        String fullText;
        // With no top-level classes, both the prefix and the word statistics come from an empty
        // string.
        if (classBlock.isEmpty()) {
            fullText = "";
        } else {
            int startOffset = classBlock.get(0).getTextRange().getStartOffset();
            int endOffset = classBlock.get(classBlock.size() - 1).getTextRange().getEndOffset();
            // The offsets come from the PSI tree and index into the PSI file's own text, so they
            // are file-relative.
            fullText = AixApplication.runReadAction(() -> pf.getText().substring(startOffset, endOffset));
            if (!fullText.endsWith("\n")) {
                fullText = fullText + "\n";
                resetPrecursorText();
            }
        }

        int len = fullText.length();
        int maxPrecursorChars = MyFocusListener.maxPrecursorChars;
        if (len > maxPrecursorChars) {
            this.precursorText = fullText.substring(len - maxPrecursorChars, len);
        } else {
            precursorText = fullText;
        }
        wordsPercentage = FileWordsCounter.JAVA.count(fullText, 0).getWordsPercentage();
    }

    @Override
    public HashMap<String, Double> getWordsPercentage() {
        return wordsPercentage;
    }

    @Override
    public String getPrecursorText() {
        return precursorText;
    }

    @Override
    public List<PsiClass> getPsiClassBlocks() {
        return AixApplication.runReadAction(() -> super.getPsiClassBlocksByPsiFile(pf));
    }
}
