/*
 * Contract for posting completion data to a prediction endpoint and returning the raw response
 * text.
 */
package com.fenbelor.aixcoder.core;

import java.util.Map;

public interface ForecastService {

    String get(Map<String, String> mapData, String ext);

    String file(Map<String, String> mapData, String ext);

    String file(String project, String uuid, String[] files, String lang);

}
