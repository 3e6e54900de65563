/*
 * Defines the step that turns a raw prediction reply into FillElement lists, with long and short
 * variants left to implementations. The default methods do the shared work: toJSONArray normalizes
 * the reply, black and blackShort drop blacklisted entries, and addAll merges one list into
 * another.
 */
package com.fenbelor.aixcoder.predict;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.openapi.diagnostic.Logger;
import com.fenbelor.aixcoder.core.CurrentEditorImpl;
import com.fenbelor.aixcoder.staticAnalysis.SortData;
import com.fenbelor.aixcoder.core.FillElement;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public interface IResponse {

    /**
     * Interface fields are implicitly static and final, so this one logger is shared by every
     * implementation.
     */
    Logger logger = Logger.getInstance(IResponse.class);

    List<FillElement> response(String resJSON, CompletionParameters completionParameters, CurrentEditorImpl editor, PrefixMatcher prefixMatcher);

    List<FillElement> longResults(JSONObject resJSON, List<String> blacking, CurrentEditorImpl cur_editor);

    List<FillElement> shortResults(List<SortData> Map, String ext, CurrentEditorImpl editor);

    List<FillElement> shortResults(JSONArray jsonArray, String ext, CurrentEditorImpl editor);

    /**
     * Only an object with a data key or a bare array yields entries; blank text, other text and
     * objects without data all give an empty array. For example {"data":[1]} gives [1], and plain
     * text gives [].
     */
    default JSONArray toJSONArray(String resultJSON) {
        if (StringUtils.isBlank(resultJSON)) {
            return new JSONArray();
        }
        JSONArray ret;
        boolean isJSONObj = resultJSON.startsWith("{") && resultJSON.endsWith("}");
        if (isJSONObj) {
            JSONObject obj = JSON.parseObject(resultJSON);
            if (obj.containsKey("data")) {
                ret = obj.getJSONArray("data");
            } else {
                ret = new JSONArray();
            }
        } else if (resultJSON.startsWith("[") && resultJSON.endsWith("]")) {
            ret = JSON.parseArray(resultJSON);
        } else {
            ret = new JSONArray();
        }
        return ret;
    }


    /**
     * Returns the input list itself when either list is empty, otherwise a new list without
     * entries whose token is in blackList.
     */
    default List<SortData> black(List<SortData> Map, List<String> blackList) {
        if (blackList.isEmpty() || Map.isEmpty()) {
            return Map;
        }
        return Map.stream().filter(e -> {
            if (blackList.contains(e.getToken())) {
                return false;
            }
            return true;
        }).collect(Collectors.toList());
    }

    /**
     * Same filter as black, but it matches on each FillElement's fill.
     */
    default List<FillElement> blackShort(List<FillElement> fillElements, List<String> blackList) {
        if (blackList.size() == 0 || fillElements.size() == 0) {
            return fillElements;
        }
        return fillElements.stream().filter(e -> {
            if (blackList.contains(e.getFill())) {
                return false;
            }
            return true;
        }).collect(Collectors.toList());
    }

    /**
     * merge long and short, skipping fills already present
     */
    default void addAll(List<FillElement> dests, List<FillElement> results2) {
        // The fill snapshot comes from dests before anything is added, so only fills already in
        // dests are skipped; repeated fills inside results2 are all appended.
        List<String> fills = dests.stream().map(e -> e.getFill()).collect(Collectors.toList());
        dests.addAll(results2.stream().filter(e -> !fills.contains(e.getFill())).collect(Collectors.toList()));
    }
}
