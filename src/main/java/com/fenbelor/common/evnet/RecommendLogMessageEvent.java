/*
 * Holds the candidates recommended to one completion list, with a lookupImplCode value, a time and
 * the file path, all final after construction.
 */
package com.fenbelor.common.evnet;

import com.fenbelor.common.PredictFillElement;

import java.util.List;

/**
 * The candidates recommended to one completion list.
 */
public class RecommendLogMessageEvent {
    private final List<PredictFillElement> predictFillElements;
    private final long lookupImplCode;
    private final long time;
    private final String path;

    /**
     * The candidate list is kept by reference, not copied, so the caller's later changes to it
     * show through getPredictFillElements; nothing is checked for null.
     */
    public RecommendLogMessageEvent(List<PredictFillElement> predictFillElements, long lookupImplCode, long time, String path) {
        this.predictFillElements = predictFillElements;
        this.lookupImplCode = lookupImplCode;
        this.time = time;
        this.path = path;
    }

    public List<PredictFillElement> getPredictFillElements() {
        return predictFillElements;
    }

    public long getLookupImplCode() {
        return lookupImplCode;
    }

    public long getTime() {
        return time;
    }

    public String getPath() {
        return path;
    }
}
