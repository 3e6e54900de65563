/*
 * Pairs the subtoken chosen at one position with its score; results keeps one per position it
 * reached for a candidate, and getBestProb and bestProb return the same value.
 */
package com.fenbelor.aixcoder.staticAnalysis;

public class WordWithProb {
    final String bestSubToken;
    final float bestProb;

    public WordWithProb(String bestSubToken, float bestProb) {
        this.bestSubToken = bestSubToken;
        this.bestProb = bestProb;
    }

    public float getBestProb() {
        return bestProb;
    }

    public String getBestSubToken() {
        return bestSubToken;
    }

    public float bestProb() {
        return bestProb;
    }

    @Override
    public String toString() {
        // Prints as subtoken, colon, score, so "get" with 0.5 gives "get:0.5".
        return getBestSubToken() + ":" + getBestProb();
    }
}
