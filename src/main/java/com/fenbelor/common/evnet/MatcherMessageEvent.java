package com.fenbelor.common.evnet;

import com.fenbelor.common.ChangeText;
import com.fenbelor.common.Prediction;

import java.util.List;

/**
 * Predictions shown or text typed, for matching one against the other; either list may be null.
 */
public class MatcherMessageEvent {
    private final List<Prediction> predictionList;
    private final List<ChangeText> changeTextList;
    private final String path;

    /**
     * The lists reach a handler as passed, nulls included, and any later changes the sender makes
     * to them show through.
     */
    public MatcherMessageEvent(List<Prediction> predictionList, List<ChangeText> changeTextList, String path) {
        this.predictionList = predictionList;
        this.changeTextList = changeTextList;
        this.path = path;
    }

    public List<Prediction> getPredictionList() {
        return predictionList;
    }

    public List<ChangeText> getChangeTextList() {
        return changeTextList;
    }

    public String getPath() {
        return path;
    }
}
