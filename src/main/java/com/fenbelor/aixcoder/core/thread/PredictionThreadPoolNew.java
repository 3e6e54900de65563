/*
 * Runs one lookup-element computation at a time on IntelliJ's pooled executor and lets a caller
 * block until it finishes. run stores the new future and clears result. get waits on that future,
 * copies its elements into a fresh list, and records that list as both lastResult and result.
 */
package com.fenbelor.aixcoder.core.thread;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.openapi.application.ApplicationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public class PredictionThreadPoolNew {
    static final PredictionThreadPoolNew kit = new PredictionThreadPoolNew();
    volatile Future<List<LookupElement>> listFuture;
    volatile Optional<List<LookupElement>> result = Optional.empty();
    volatile List<LookupElement> lastResult = new ArrayList<>();

    public static PredictionThreadPoolNew build() {
        return kit;
    }

    /**
     * The previous future is replaced without being cancelled.
     */
    public void run(Callable<List<LookupElement>> callable) {
        result = Optional.empty();
        listFuture = ApplicationManager.getApplication().executeOnPooledThread(callable);
    }

    public List<LookupElement> get() {

        List<LookupElement> objectArrayList = new ArrayList<>();
        // When no task has been submitted or the task was cancelled, an empty list is returned and
        // still becomes lastResult.
        if (listFuture != null && !listFuture.isCancelled()) {
            try {
                List<LookupElement> lookupElements = listFuture.get();
                if (lookupElements != null) {
                    objectArrayList.addAll(lookupElements);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.lastResult = objectArrayList;
        result = Optional.ofNullable(objectArrayList);
        return objectArrayList;
    }

    public void cleanUpTheLastResult() {
        synchronized (lastResult) {
            lastResult.clear();
        }
    }

}
