package com.fenbelor.common;

import com.alibaba.fastjson.JSONObject;

/**
 * The latest statistics summaries, one for coding with aiXcoder on and one for the IDE alone.
 * Both are never null: setting null keeps an empty object.
 */
public class StatisticsJson {
    private static final StatisticsJson instance = new StatisticsJson();

    /**
     * volatile, so a summary set on one thread is seen by getters on others.
     */
    private volatile JSONObject ide = new JSONObject();
    private volatile JSONObject aixcoder = new JSONObject();

    public static StatisticsJson getInstance() {
        return instance;
    }

    /**
     * The getters return the stored object itself, so changes to it change the kept summary.
     */
    public JSONObject getIde() {
        return ide;
    }

    public void setIde(JSONObject ide) {
        this.ide = ide == null ? new JSONObject() : ide;
    }

    public JSONObject getAixcoder() {
        return aixcoder;
    }

    public void setAixcoder(JSONObject aixcoder) {
        this.aixcoder = aixcoder == null ? new JSONObject() : aixcoder;
    }
}
