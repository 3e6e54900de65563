/*
 * Holds one ranked completion candidate: its text, the score it was ranked by, a forced flag, the
 * per-position subtoken choices behind that score and, optionally, the editor lookup element it
 * came from. SortNew.results builds these with forced set to false.
 */
package com.fenbelor.aixcoder.staticAnalysis;

import com.intellij.codeInsight.lookup.LookupElement;

import java.util.List;

public class SortData {
    String token;
    final float prob;
    final boolean forced;
    final List<WordWithProb> probs;
    LookupElement lookupElement;
    /**
     * Leaves lookupElement null; only the five-argument constructor sets it.
     */
    public SortData(String token, float prob, boolean forced, List<WordWithProb> probs) {
        this.token = token;
        this.prob = prob;
        this.forced = forced;
        this.probs = probs;
    }

    public SortData(String token, float prob, boolean forced, List<WordWithProb> probs, LookupElement lookupElement) {
        this.token = token;
        this.prob = prob;
        this.forced = forced;
        this.probs = probs;
        this.lookupElement = lookupElement;
    }

    public String getToken() {
        return token;
    }

    /**
     * token is the only field with a setter; prob, forced and probs are final.
     */
    public void setToken(String token) {
        this.token = token;
    }

    public float getProb() {
        return prob;
    }

    public boolean isForced() {
        return forced;
    }

    public LookupElement getLookupElement() {
        return lookupElement;
    }

    public List<WordWithProb> getProbs() {
        return probs;
    }
}
