package com.fenbelor.aixcoder.module.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fenbelor.aixcoder.lib.CommonUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.stereotype.Component;

/*
 * @desc ：按概率过滤预测结果
 */
@Component
public class ProbabilityFilteringModule {

    /**
     * True when no rule is set (fine-tune or property "probabilityFilter", a minimum probability)
     * or when some item reaches it. An item's probability is its "prob": a number, or for "rnn"
     * items the list of token probabilities, multiplied together. An item without "prob" passes.
     */
    public boolean filter(JSONArray datas) {
        String rule = CommonUtil.getFineTuneOrProperty("probabilityFilter");
        if (StringUtils.isBlank(rule) || !NumberUtils.isCreatable(rule.trim())) {
            return true;
        }
        double threshold = Double.parseDouble(rule.trim());
        for (Object data : datas) {
            if (!(data instanceof JSONObject)) {
                continue;
            }
            Object prob = ((JSONObject) data).get("prob");
            if (prob == null) {
                return true;
            }
            double p = 1;
            if (prob instanceof JSONArray) {
                for (int i = 0; i < ((JSONArray) prob).size(); i++) {
                    p *= ((JSONArray) prob).getDoubleValue(i);
                }
            } else {
                p = NumberUtils.toDouble(prob.toString(), 0);
            }
            if (p >= threshold) {
                return true;
            }
        }
        return false;
    }
}
