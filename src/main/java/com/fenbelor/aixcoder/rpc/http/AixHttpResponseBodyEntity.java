/*
 * Jackson fills this bean through its setters from a reply body; is200 and is0 just compare the
 * code with 200 and 0.
 */
package com.fenbelor.aixcoder.rpc.http;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * The servers' reply body: {"code": .., "msg": .., "data": ..}; other fields are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AixHttpResponseBodyEntity {
    /**
     * Stays 0 when the reply has no code field, so is0 then returns true.
     */
    private int code;
    private String msg;
    /**
     * Left as a raw tree for each caller to read; null if the field is absent.
     */
    private JsonNode data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public JsonNode getData() {
        return data;
    }

    public void setData(JsonNode data) {
        this.data = data;
    }

    public boolean is200() {
        return code == 200;
    }

    public boolean is0() {
        return code == 0;
    }
}
