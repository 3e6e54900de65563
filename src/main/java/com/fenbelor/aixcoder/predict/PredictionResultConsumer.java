/*
 * A single-method callback that takes a prediction result JSON object and returns a long.
 */
package com.fenbelor.aixcoder.predict;

import com.alibaba.fastjson.JSONObject;

@FunctionalInterface
public interface PredictionResultConsumer {

    long consume(JSONObject predictionResult);

}
