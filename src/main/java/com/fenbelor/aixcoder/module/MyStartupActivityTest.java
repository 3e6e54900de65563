/*
 * Optional startup for analysis features: unless the close_analysis fine-tune is exactly 'true',
 * it initialises the analysis bus and the nl2code cache once indexing has finished.
 */
package com.fenbelor.aixcoder.module;

import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupActivity;
import com.fenbelor.aixcoder.lib.CommonUtil;
import com.fenbelor.aixcoder.module.common.bus.AnalysisBus;
import com.fenbelor.aixcoder.module.nl2code.Nl2codeHandler;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class MyStartupActivityTest implements StartupActivity {
    @Override
    public void runActivity(@NotNull Project project) {
        Map<String, String> fineTune = CommonUtil.getFineTunes();

        // The match is case-sensitive, so 'TRUE' or 'yes' leaves the modules enabled.
        if (fineTune.containsKey("close_analysis") && "true".equals(fineTune.get("close_analysis"))) {
            System.out.println("关闭java插件模块");
            return;
        }

        System.out.println("开启java插件模块");

        // Both initialisers are deferred until the project leaves dumb mode.
        DumbService.getInstance(project).smartInvokeLater(() -> {
            //分析模块初始化
            AnalysisBus.getInstance().init();
            //初始化nl2code缓存
            Nl2codeHandler.init();

        });
    }
}
