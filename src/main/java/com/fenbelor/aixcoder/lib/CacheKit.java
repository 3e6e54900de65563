package com.fenbelor.aixcoder.lib;

import com.alibaba.fastjson.JSONArray;
import com.fenbelor.aixcoder.module.impl.FileProperties;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the signed-in user (also in the aiXcoder "login" file, where the mode check reads it) and
 * the latest predictions by key.
 */
public class CacheKit {
    private static final String LOGIN_FILE = "login";
    private static final Map<String, JSONArray> PREDICT_DATA = new ConcurrentHashMap<>();
    /**
     * Volatile, so a login stored on one thread is seen by the others.
     */
    private static volatile String login;

    private CacheKit() {
        //utility class
    }

    /**
     * userJson is the user object the web page sends, e.g. {"uuid":..,"token":..}.
     */
    public static void putLogin(String userJson) {
        login = userJson;
        // A null user is written as an empty file.
        new FileProperties().writeToFile(LOGIN_FILE, userJson == null ? "" : userJson);
    }

    /**
     * The user stored by putLogin, else what the login file holds; null when there is neither.
     */
    public static String getLogin() {
        if (login == null) {
            // Read from the file only while nothing is cached, so a null result is read again on
            // the next call.
            login = new FileProperties().renderFile(LOGIN_FILE);
        }
        return login;
    }

    public static void putPredictData(String key, JSONArray data) {
        // A null value removes the key. A null key throws, as ConcurrentHashMap takes no nulls.
        if (data == null) {
            PREDICT_DATA.remove(key);
        } else {
            PREDICT_DATA.put(key, data);
        }
    }
}
