/*
 * Carries one adopted candidate, its typed prefix, a lookupImplCode value and the file path as
 * final fields set once in the constructor.
 */
package com.fenbelor.common.evnet;

import com.fenbelor.common.PredictFillElement;

/**
 * A candidate the user adopted from a completion list, with the prefix typed before it.
 */
public class AdoptionLogMessageEvent {
    private final PredictFillElement predictFillElement;
    private final String prefix;
    private final long lookupImplCode;
    private final String path;

    /**
     * None of the arguments is checked, so any field may be null; the candidate object keeps its
     * own fill text and type.
     */
    public AdoptionLogMessageEvent(PredictFillElement predictFillElement, String prefix, long lookupImplCode, String path) {
        this.predictFillElement = predictFillElement;
        this.prefix = prefix;
        this.lookupImplCode = lookupImplCode;
        this.path = path;
    }

    public PredictFillElement getPredictFillElement() {
        return predictFillElement;
    }

    public String getPrefix() {
        return prefix;
    }

    public long getLookupImplCode() {
        return lookupImplCode;
    }

    public String getPath() {
        return path;
    }
}
