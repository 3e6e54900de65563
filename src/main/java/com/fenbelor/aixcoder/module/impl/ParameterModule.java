/*
 * Builds the default parameter map for prediction requests and passes it to
 * ApplicationConfig.initPredictParm. The map mixes fixed values with values from AiXCoderConfig,
 * ApplicationConfig, AixAppServiceConfig and the application properties. When the login file in
 * ~/aiXcoder holds JSON, its token and uuid are added as token and useruuid.
 */
package com.fenbelor.aixcoder.module.impl;

import com.alibaba.fastjson.JSONObject;
import com.fenbelor.aixcoder.AixApplication;
import com.fenbelor.aixcoder.config.AiXCoderConfig;
import com.fenbelor.aixcoder.config.AixAppServiceConfig;
import com.fenbelor.aixcoder.config.ApplicationConfig;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class ParameterModule implements com.fenbelor.aixcoder.module.Module {
    @Override
    public void init() {
        //设置token
        ApplicationConfig config = ApplicationConfig.getInstance();
        // The map starts empty and every key is distinct, so put and putIfAbsent give the same
        // result here.
        HashMap<String, String> requestParameters = new HashMap<>();
        requestParameters.put("ext", AiXCoderConfig.model);
        requestParameters.putIfAbsent("break_th", "0");
        requestParameters.putIfAbsent("uip", config.getINTERNET_IP());
        requestParameters.putIfAbsent("filter_id", "1");
        requestParameters.put("uuid", AixAppServiceConfig.getInstance().loginUUID());
        // All values are strings, so the number 30 is sent as "30".
        requestParameters.putIfAbsent("ngen", "" + 30);
        requestParameters.putIfAbsent("version", AiXCoderConfig.version);
        requestParameters.putIfAbsent("areaCode", AixApplication.getProperty("areaCode"));
        requestParameters.putIfAbsent("verbose", "1");
        requestParameters.put("nosamode", "true");
        requestParameters.put("timeout", "250");
        String login = new FileProperties().renderFile("login");
        //登陆
        if(StringUtils.isNotEmpty(login)){
            try {
                JSONObject json = JSONObject.parseObject(login);
                if(!json.isEmpty()){
                    String token = json.getString("token");
                    String uuid = json.getString("uuid");
                    // If either field is absent, getString returns null and the key is stored with
                    // a null value.
                    requestParameters.putIfAbsent("useruuid", uuid);
                    requestParameters.putIfAbsent("token", token);
                }
            }catch (Exception ignored){
            }
        }
        config.initPredictParm(requestParameters);
    }
}
