// Stand-in for the IntelliJ Platform API: runs basic completion at an editor's caret: builds the parameters, runs the
// registered contributors with a PlainPrefixMatcher over the identifier before the caret and shows the items in a lookup.
package com.intellij.codeInsight.completion.impl;

import com.intellij.codeInsight.completion.CompletionLookupArranger;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionPhase;
import com.intellij.codeInsight.completion.CompletionProcess;
import com.intellij.codeInsight.completion.CompletionProgressIndicator;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionService;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.codeInsight.completion.PlainPrefixMatcher;
import com.intellij.codeInsight.lookup.LookupManager;
import com.intellij.codeInsight.lookup.impl.LookupImpl;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

public class CompletionServiceImpl extends CompletionService {
    private static final CompletionServiceImpl INSTANCE = new CompletionServiceImpl();
    private static volatile CompletionProgressIndicator ourCurrent;

    public static CompletionServiceImpl getCompletionService() {
        return INSTANCE;
    }

    public static CompletionPhase getCompletionPhase() {
        CompletionProgressIndicator indicator = getCurrentCompletionProgressIndicator();
        return indicator == null ? CompletionPhase.NoCompletion : new CompletionPhase(indicator);
    }

    /** The completion whose lookup is still open. */
    private static CompletionProgressIndicator getCurrentCompletionProgressIndicator() {
        CompletionProgressIndicator indicator = ourCurrent;
        return indicator != null && !indicator.getLookup().isLookupDisposed() ? indicator : null;
    }

    public CompletionProcess getCurrentCompletion() {
        return getCurrentCompletionProgressIndicator();
    }

    /**
     * Basic completion at the caret, run on the calling thread. The lookup is the active one while the contributors run;
     * it is shown when items were added, otherwise closed.
     */
    public static LookupImpl complete(Project project, Editor editor) {
        String text = editor.getDocument().getText();
        int offset = editor.getCaretModel().getOffset();
        int start = offset;
        while (start > 0 && Character.isJavaIdentifierPart(text.charAt(start - 1))) {
            start--;
        }
        PsiFile file = project == null ? null : PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
        // The position is taken from the file as it is. The IntelliJ Platform takes it from a copy
        // of the file that has a dummy identifier inserted at the caret.
        PsiElement position = file == null ? null : file.findElementAt(Math.max(0, offset - 1));
        CompletionProgressIndicator indicator = new CompletionProgressIndicator(editor, start);
        // The type here is always BASIC and the invocation count is always 1. In the IntelliJ
        // Platform, autopopup completion counts 0, and each repeated press of the shortcut raises
        // the count.
        CompletionParameters parameters = new CompletionParameters(position, file, CompletionType.BASIC, offset, 1, editor, indicator);
        CompletionLookupArranger arranger = new CompletionLookupArranger(parameters);
        LookupImpl lookup = LookupManager.getInstance(project).createLookup(editor, arranger);
        indicator.setLookup(lookup);
        indicator.setParameters(parameters);
        CompletionProgressIndicator previous = ourCurrent;
        if (previous != null) {
            previous.cancel();
        }
        ourCurrent = indicator;
        indicator.start();
        try {
            CompletionResultSet.runContributors(parameters, new PlainPrefixMatcher(text.substring(start, offset)),
                    result -> arranger.addElement(result.getLookupElement(), result.getPrefixMatcher(), result.getSorter()));
        } finally {
            indicator.stop();
        }
        if (!lookup.isLookupDisposed()) {
            if (arranger.arrangeItems().isEmpty()) {
                lookup.hideLookup(false);
            } else {
                lookup.showLookup();
            }
        }
        return lookup;
    }
}
