// Stand-in for the IntelliJ Platform API: one completion run: its editor, lookup and parameters; running while contributors add items.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.completion.impl.CompletionServiceImpl;
import com.intellij.codeInsight.lookup.impl.LookupImpl;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.progress.util.ProgressIndicatorBase;
import com.intellij.openapi.util.Pair;
import com.intellij.patterns.ElementPattern;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CompletionProgressIndicator extends ProgressIndicatorBase implements CompletionProcess, Disposable {
    private final Editor myEditor;
    private volatile LookupImpl myLookup;
    private volatile CompletionParameters myParameters;
    /** (offset where the completed prefix starts, pattern) pairs; typing after such an offset restarts completion. */
    private final Set<Pair<Integer, ElementPattern<String>>> myRestartingPrefixConditions = ConcurrentHashMap.newKeySet();

    public CompletionProgressIndicator(Editor editor, int prefixStart) {
        myEditor = editor;
        myRestartingPrefixConditions.add(Pair.create(prefixStart, null));
    }

    public LookupImpl getLookup() {
        return myLookup;
    }

    public void setLookup(LookupImpl lookup) {
        myLookup = lookup;
    }

    public void setParameters(CompletionParameters parameters) {
        myParameters = parameters;
    }

    /** Cancels this run and completes again at the caret. */
    public void scheduleRestart() {
        // Cancels and completes again at once on the calling thread, while the IDE schedules the
        // new completion to run later.
        cancel();
        CompletionServiceImpl.complete(myEditor.getProject(), myEditor);
    }

    @Override
    public void dispose() {
        stop();
    }
}
