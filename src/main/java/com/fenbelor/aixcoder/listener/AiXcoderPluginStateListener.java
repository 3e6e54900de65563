/*
 * Reacts to IDE plugin state changes for this plugin only, recognizing it by the id of the plugin
 * that owns the application class. On uninstall, enterprise or config-updated setups post an
 * uninstall record (user, uuid, git email, time, plugin and IDE versions) as a form to an
 * uninstall endpoint. Other setups show a notification and open a localized feedback page.
 * pluginDisabledFired opens the same page for non-enterprise setups when the plugin is found
 * disabled. The static pluginDisabled flag and the config flags uninstallFlag and disabledFlag
 * keep each page from opening repeatedly.
 */
package com.fenbelor.aixcoder.listener;

import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManager;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.ide.plugins.PluginStateListener;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.extensions.PluginId;
import com.fenbelor.aixcoder.AixApplication;
import com.fenbelor.aixcoder.config.AixAppServiceConfig;
import com.fenbelor.aixcoder.config.ConfigState;
import com.fenbelor.aixcoder.enterprise.AixConfig;
import com.fenbelor.aixcoder.lib.CommonUtil;
import com.fenbelor.aixcoder.module.console.ConsoleWindow;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.fluent.Form;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.utils.URIBuilder;
import org.jetbrains.annotations.NotNull;

public class AiXcoderPluginStateListener implements PluginStateListener {

    /**
     * 国际化key: zh
     */
    public static final String ZH = "zh";
    /**
     * 插件是否被禁用
     */
    private static boolean pluginDisabled = false;

    @Override
    public void install(@NotNull IdeaPluginDescriptor ideaPluginDescriptor) {

    }

    @Override
    public void uninstall(@NotNull IdeaPluginDescriptor ideaPluginDescriptor) {
        var pluginId = ideaPluginDescriptor.getPluginId();
        // The listener can receive any plugin's descriptor; only a match on this plugin's id goes
        // on.
        if (pluginId.equals(this.getAiXcoderPluginId())) {
            // Either config flag selects the enterprise path; only when both are false is the
            // community path taken.
            if (AixAppServiceConfig.getInstance().isEnterprise() || AixAppServiceConfig.getInstance().isConfigUpdate()) { // 企业版本
                this.uninstallEnterpriseEdition();
            } else {
                this.uninstallCommunityEdition();
            }
        }
    }

    /******************************************** 卸载企业版  ********************************************/

    /**
     * 卸载企业版
     */
    private void uninstallEnterpriseEdition() {
        var dataForm = Form.form();
        dataForm.add("enterprise_username", AixConfig.getInstance().getValue("enterpriseUserName"));
        dataForm.add("uuid", AixAppServiceConfig.getInstance().loginUUID());
        dataForm.add("email", CommonUtil.getGitEmail()); // git 邮箱
        // Uninstall time is epoch milliseconds, turned into decimal text by concatenation with an
        // empty string.
        dataForm.add("uninstall_time", "" + System.currentTimeMillis());// 卸载时间
        dataForm.add("plugin_version", AixApplication.getProperty("plugin_version"));// 插件版本
        dataForm.add("ide_version", ApplicationInfo.getInstance().getFullApplicationName()); // ide 版本
        List<NameValuePair> data2Body = dataForm.build();

        ConsoleWindow.consoleLog(ConsoleWindow.LogLevel.INFO, "send uninstall data: " + data2Body);
        // The target host defaults to the configured endpoint; a statUrl entry in the fine-tune
        // map overrides it.
        var statUrl = AixConfig.getInstance().getValue("endpoint");
        if (CommonUtil.getFineTunes().containsKey("statUrl")) {
            statUrl = CommonUtil.getFineTunes().get("statUrl");
        }
        try {
            // setPath replaces any path already on the base URL with /api/uninstall, keeping its
            // scheme, host and port.
            var url = new URIBuilder(statUrl).setPath("/api/uninstall").toString();
            // A synchronous post with one-second connect and socket timeouts keeps the wait short;
            // returnContent throws on an error status, which lands in the catch below along with
            // timeouts.
            var responseBody = Request.Post(url)
                    .bodyForm(data2Body, StandardCharsets.UTF_8)
                    .connectTimeout(1000)
                    .socketTimeout(1000)
                    .execute()
                    .returnContent()
                    .asString(StandardCharsets.UTF_8);
            ConsoleWindow.consoleLog(ConsoleWindow.LogLevel.INFO, "send uninstall data response: " + responseBody);
        } catch (IOException | URISyntaxException e) {
            // Failures are only printed; there is no retry.
            e.printStackTrace();
        }
    }



    /******************************************** 卸载社区版  ********************************************/


    /**
     * 卸载社区版
     */
    private void uninstallCommunityEdition() {
        AixApplication.notificationService(0);

        Locale locale = Locale.getDefault();
        var language = locale.getLanguage();
        // uninstallFlag gates the page and is cleared before it opens, so it is opened only while
        // the flag is still set.
        if (ConfigState.getInstance().uninstallFlag) {
            ConfigState.getInstance().uninstallFlag = false;
            // Only the language code is compared, so any Chinese locale such as zh_CN or zh_TW
            // gets the Chinese page and every other language gets the English one.
            if (ZH.equals(language)) {
                CommonUtil.openUrl("https://feedback.example/#/feedback");
            } else {
                CommonUtil.openUrl("https://feedback.example/en/#/feedback");
            }
        }
    }

    /**
     * 插件禁用
     */
    public void pluginDisabledFired() {
        // pluginDisabled is static and never reset here, so after the first detection this method
        // does nothing for the rest of the session.
        if (!pluginDisabled) {
            var plugin = PluginManagerCore.getPlugin(this.getAiXcoderPluginId());
            // A missing descriptor or a plugin that is still enabled returns without changing any
            // state.
            if (plugin != null && !plugin.isEnabled()) {
                // Enterprise setups return before pluginDisabled is set, so they are checked again
                // on every call.
                if (AixAppServiceConfig.getInstance().isEnterprise() || AixAppServiceConfig.getInstance().isConfigUpdate()) {// 企业版本
                    return;
                }
                pluginDisabled = true;
                Locale locale = Locale.getDefault();
                var language = locale.getLanguage();
                // disabledFlag is a second gate in the config state, cleared before the page
                // opens.
                if (ConfigState.getInstance().disabledFlag) {
                    ConfigState.getInstance().disabledFlag = false;
                    if (language.equals(ZH)) {
                        CommonUtil.openUrl("https://feedback.example/#/feedback");
                    } else {
                        CommonUtil.openUrl("https://feedback.example/en/#/feedback");
                    }
                }
            }
        }
    }

    /**
     * 获取 aiXcoder 插件 ID
     *
     * @return PluginId
     */
    public PluginId getAiXcoderPluginId() {
        // Resolves the id of the plugin that loaded AixApplication, so the comparisons above need
        // no hard-coded id.
        return PluginManager.getPluginByClassName(AixApplication.class.getName());
    }
}
