/*
 * A greenrobot subscriber on the main thread adds each CoderSpeed count to "code_all" in the
 * shared StatisticsJson. Type 0 updates the IDE section, and any other type updates the plugin's
 * section.
 */
package com.fenbelor.aixcoder.eventBus;

import com.alibaba.fastjson.JSONObject;
import com.fenbelor.common.StatisticsJson;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CoderSpeedEvent {

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCoderSpeed(CoderSpeed coderSpeed) {
        int num = coderSpeed.getNum();
        int type = coderSpeed.getType();
        StatisticsJson instance = StatisticsJson.getInstance();
        JSONObject ide = instance.getIde();
        JSONObject aixcoder = instance.getAixcoder();
        if(type == 0) {
            ide.put("code_all",ide.getIntValue("code_all")+num);
        }else {
            aixcoder.put("code_all",aixcoder.getIntValue("code_all")+num);
        }
    }
}
