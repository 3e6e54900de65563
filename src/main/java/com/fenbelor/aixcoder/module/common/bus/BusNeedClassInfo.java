/*
 * Event object that bundles a JSON array, the editor, a type string and a CommonPredict, all fixed
 * at construction and exposed through getters only, plus an endpoint that is set separately.
 */
package com.fenbelor.aixcoder.module.common.bus;

import com.alibaba.fastjson.JSONArray;
import com.intellij.openapi.editor.Editor;
import com.fenbelor.aixcoder.predict.CommonPredict;

public class BusNeedClassInfo {

    JSONArray needClassInfo;
    Editor editor;
    String type;

    CommonPredict commonPredict;

    /**
     * The only mutable field; it is not set by the constructor, so getEndpoint returns null until
     * setEndpoint runs.
     */
    String endpoint;

    public BusNeedClassInfo(JSONArray needClassInfo, Editor editor, String type, CommonPredict commonPredict) {
        this.needClassInfo = needClassInfo;
        this.editor = editor;
        this.type = type;
        this.commonPredict = commonPredict;
    }

    public JSONArray getNeedClassInfo() {
        return needClassInfo;
    }
    public Editor getEditor() {
        return editor;
    }
    public String getType() {
        return type;
    }


    public CommonPredict getCommonPredict() {
        return commonPredict;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getEndpoint() {
        return endpoint;
    }
}
