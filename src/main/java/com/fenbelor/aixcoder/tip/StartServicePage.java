/*
 * Shows the service prompt dialog at most once per run, unless the user has turned it off through
 * closeServicePage. It first calls getSaStatus on the configured endpoint with the current ext,
 * and returns when the reply's status is 2. A failed request or parse is printed, and the prompt
 * still goes ahead. On the UI thread, it hides any completion list currently shown and then shows
 * ServicePage.
 */
package com.fenbelor.aixcoder.tip;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.intellij.codeInsight.lookup.impl.LookupImpl;
import com.intellij.openapi.application.ApplicationManager;
import com.fenbelor.aixcoder.config.ApplicationConfig;
import com.fenbelor.aixcoder.config.ConfigState;
import com.fenbelor.aixcoder.lib.HttpKit;
import com.fenbelor.aixcoder.module.ModuleConfig;

import java.util.HashMap;
import java.util.Map;

public class StartServicePage {


    static volatile boolean started = false;

    public synchronized void show() {
        if (!ConfigState.getInstance().closeServicePage) {

            if (started) {
                return;
            }
            // started is set before the status request, so even a status of 2 ends all further
            // attempts in this run.
            started = true;
            {
                //获取服务状态，status为2时不提示
                try {
                    Map<String, String> parameterMap = new HashMap<>();
                    String ext = ApplicationConfig.getInstance().getExt();
                    parameterMap.put("ext", ext);
                    String s = HttpKit.get(HttpKit.spliceURL(ApplicationConfig.getInstance().getEndpoint(ext), "getSaStatus"), parameterMap);
                    JSONObject jsonObject = JSON.parseObject(s);
                    Integer status = jsonObject.getInteger("status");
                    // If the reply has no status, unboxing null throws NullPointerException. It is
                    // caught below, and the dialog is still shown.
                    if (2 == status) {
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                ModuleConfig.getSaStatus();
                // The pooled thread only hands the work on to invokeLater, because the lookup and
                // dialog calls must run on the UI thread.
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
                    ApplicationManager.getApplication().invokeLater(() -> {

                        LookupImpl lookupImpl = ApplicationConfig.getInstance().getLookupImpl();
                        if (lookupImpl != null) {
                            if (lookupImpl.isShown()) {
                                //存在在展示的补全列表，则隐藏；lookupImpl记录不销毁
                                lookupImpl.hide();
                            }
                        }

                        //弹出服务提示框
                        new ServicePage().show();
                    });
                });
            }

        }
    }

}
