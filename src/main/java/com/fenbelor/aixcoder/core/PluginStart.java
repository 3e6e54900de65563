/*
 * Prepares plugin startup state and checks the license with a server. startInit first calls
 * readApplicationProperties, which reads key=value lines from the bundled /config.text, overlays
 * variant configs chosen by the user.variant system property, and hands the merged map to
 * AixApplication. It then records a new IDE id and the IDE name, sets two ConfigState flags and
 * registers a notification cache. isProfessional asks the server whether the license passed and
 * shows a localized warning with a fix action and a do-not-show-again action. The ConfigState
 * licenseError flag is shared between that check and the second action to suppress repeated
 * warnings.
 */
package com.fenbelor.aixcoder.core;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.util.Disposer;
import com.fenbelor.aixcoder.AixApplication;
import com.fenbelor.aixcoder.config.AixAppServiceConfig;
import com.fenbelor.aixcoder.config.ApplicationConfig;
import com.fenbelor.aixcoder.config.ConfigState;
import com.fenbelor.aixcoder.lib.CommonUtil;
import com.fenbelor.aixcoder.lib.HttpUtils;
import com.fenbelor.aixcoder.lib.PluginConfig;
import com.fenbelor.aixcoder.listener.AixEditorFactoryListener;
import com.fenbelor.aixcoder.module.ModuleConfig;
import com.fenbelor.aixcoder.toolWindow.IndexApi;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;

/**
 * @描述 插件启动
 */
public class PluginStart {

    public static long predictAuthTime = 0;

    static final Disposable disposable = Disposer.newDisposable(ModuleConfig.class.getName());
    static final Logger logger = Logger.getInstance(PluginStart.class);

    /**
     * Returns unless the local service is enabled, and builds a ModuleConfig only while
     * ApplicationConfig reports initFlag as false.
     */
    public static void predictInit(Editor editor) {
        if (!CommonUtil.isLocalServiceEnabled()) {
            return;
        }
        //初始化事件
        if (!ApplicationConfig.getInstance().isInitFlag()) {
            new ModuleConfig().init();
        }
    }

    /**
     * Feeds every currently open editor through editorCreated of the shared listener instance,
     * covering editors that already existed when this runs.
     */
    public static void initEditorListeners() {
        Editor[] allEditors = EditorFactory.getInstance().getAllEditors();
        for (Editor editor : allEditors) {
            AixEditorFactoryListener.getInstance().editorCreated(editor);
        }
    }


    /**
     * Properties are loaded before anything else. A new random IDE id is generated on every call,
     * uninstallFlag and disabledFlag are set to true each time, and an LdCache built with 1000 is
     * registered under systemNotification.
     */
    public static void startInit() {
        readApplicationProperties();
        //运行参数
        AixApplication.setIdeUUID(UUID.randomUUID().toString());
        CommonUtil.getIcon();
        ApplicationInfo instance = ApplicationInfo.getInstance();
        AixApplication.setIde_type(instance.getFullApplicationName());
        //监听
        listenerProject();
        //卸载
        ConfigState.getInstance().uninstallFlag = true;
        ConfigState.getInstance().disabledFlag = true;
        //设置缓存
        LdCache.createCache("systemNotification", new LdCache(1000));
    }

    /**
     * All three guards must pass before any request: the local service check, IndexApi's
     * isSupportTraining and AixAppServiceConfig's isEnterprise. The url is both the server queried
     * for /isProfessional and the page the fix action opens.
     */
    public static void isProfessional(String url) {
        if (!CommonUtil.isLocalServiceEnabled()) {
            return;
        }

        IndexApi indexApi = new IndexApi(null);
        boolean supportTraining = indexApi.isSupportTraining();
        if (!supportTraining) {
            return;
        }

        if (!AixAppServiceConfig.getInstance().isEnterprise()) {
            return;
        }
        try {
            String res = HttpUtils.getInstance().get(url, "/isProfessional", null);
            JSONObject jsonObject = JSON.parseObject(res);
            // Only an explicit passed=false acts; a response with no passed key, or with passed
            // true, does nothing.
            if (jsonObject.containsKey("passed") && !jsonObject.getBoolean("passed")) {
                logger.info("/isProfessional err:" + res);
                System.out.println("授权问题 /isProfessional err:" + res);
                int code = jsonObject.getIntValue("code");
                // Code 4 clears licenseError and returns without a notification, so a later
                // failure with another code warns again even after the user chose not to be shown
                // it.
                if (code == 4) {
                    ConfigState.getInstance().licenseError = false;
                    return;
                }
                // licenseError true means the user chose do-not-show-again, so the warning is
                // skipped.
                if (!ConfigState.getInstance().licenseError) {

                    //licenseError 行为
                    Map<String, Map<String, String>> licenseErrorMap = new HashMap<String, Map<String, String>>() {
                        {
                            this.put("licenseError1", new HashMap<String, String>() {
                                {
                                    this.put("en", "Enterprise license has expired");
                                    this.put("zh", "企业授权已过期");
                                }
                            });
                            this.put("licenseError2", new HashMap<String, String>() {
                                {
                                    this.put("en", "Personal license verification failed");
                                    this.put("zh", "个人授权认证失败");
                                }
                            });
                            this.put("licenseError3", new HashMap<String, String>() {
                                {
                                    this.put("en", "Personal license has expired");
                                    this.put("zh", "个人授权已过期");
                                }
                            });
                            this.put("licenseError4", new HashMap<String, String>() {
                                {
                                    this.put("en", "No license file found");
                                    this.put("zh", "没有找到授权信息");
                                }
                            });
                            this.put("fix", new HashMap<String, String>() {
                                {
                                    this.put("en", "fix");
                                    this.put("zh", "修复");
                                }
                            });
                        }
                    };

                    String msg = "";
                    // Chinese text only when the default locale's language is zh; every other
                    // locale gets English.
                    String lang = "zh".equals(Locale.getDefault().getLanguage()) ? "zh" : "en";
                    // Codes 1 to 3 pick a message; any other code matches no case and msg keeps
                    // its initial value.
                    switch (code) {
                        case 1:
                            msg = licenseErrorMap.get("licenseError1").get(lang);
                            break;
                        case 2:
                            msg = licenseErrorMap.get("licenseError2").get(lang);
                            break;
                        case 3:
                            msg = licenseErrorMap.get("licenseError3").get(lang);
                            break;
                    }
                    ResourceBundle globalization = ApplicationConfig.getInstance().getGlobalization();
                    String finalMsg = msg;
                    PluginConfig.notification(3, "aiXcoder", finalMsg, NotificationType.WARNING,
                            new NotificationAction(licenseErrorMap.get("fix").get(lang)) {
                                @Override
                                public void actionPerformed(@NotNull AnActionEvent anActionEvent, @NotNull Notification notification) {
                                    notification.hideBalloon();
                                    // Hides the balloon and opens the same url that was queried.
                                    CommonUtil.openUrl(url);
                                }
                            },
                            new NotificationAction(globalization.getString("doNotShowAgain")) {
                                @Override
                                public void actionPerformed(@NotNull AnActionEvent anActionEvent, @NotNull Notification notification) {
                                    notification.hideBalloon();
                                    // The flag and the confirmation notification are set only on
                                    // the first click while licenseError is still false.
                                    if (!ConfigState.getInstance().licenseError) {
                                        ConfigState.getInstance().licenseError = true;
                                        PluginConfig.notification(0, "aiXcoder",
                                                globalization.getString("close"), NotificationType.INFORMATION);
                                    }
                                }
                            });
                }
            }
        } catch (Exception e) {

            // Network, parse or missing-key failures are caught here and only printed, leaving the
            // license state unchanged.
            e.printStackTrace();
        }

    }


    private static void listenerProject() {
    }


    /**
     * Returns at once if properties were already stored, so only the first call loads them; if
     * /config.text is absent nothing is stored at all.
     */
    public static void readApplicationProperties() {
        //判断是否已经在属性值中存在
        if (!AixApplication.isPropertiesEmpty()) {
            return;
        }
        //加载配置文件
        InputStream resourceAsStream = AixApplication.class.getResourceAsStream("/config.text");
        if (resourceAsStream == null) {
            return;
        }

        Map<String, String> applicationProperties = new HashMap<>();
        // If reading fails, the map stays empty, but the finally block still applies the overrides
        // and stores it, so a variant config can fill it. The stream is closed there in every
        // case.
        try {
            applicationProperties = readProperties(resourceAsStream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            //覆盖自定义版配置,如果存在的话
            overrideAppProperties(applicationProperties);
            //设置属性值到动态变量
            AixApplication.setApplicationProperties(applicationProperties);
            try {
                resourceAsStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Chooses the override by markers inside the user.variant system property. Enterprise is
     * tested first, so it wins if both markers appear; with neither marker nothing changes.
     */
    private static void overrideAppProperties(Map<String, String> applicationProperties) {
        String userVariant = System.getProperty("user.variant");
        if (userVariant == null) {
            return;
        }
        String orgConfigName = null;
        if (userVariant.contains("com.fenbelor.aixcoder.type=enterprise")) {
            orgConfigName = "/config-dev-enterprise.text";
        } else if (userVariant.contains("com.fenbelor.aixcoder.type=community")) {
            orgConfigName = "/config-dev-community.text";
        }

        if (orgConfigName == null) {
            return;
        }
        //本地配置文件
        String localConfigName = "/config-local.text";

        // Try-with-resources closes both streams and accepts a missing resource as null. A missing
        // variant config returns before the local one is read, so config-local.text only applies
        // on top of a variant config.
        try (InputStream orgConfigStream = AixApplication.class.getResourceAsStream(orgConfigName)
                ; InputStream localConfigStream = AixApplication.class.getResourceAsStream(localConfigName)) {
            if (orgConfigStream == null) {
                return;
            }
            try {
                Map<String, String> orgConfigKvMap = readProperties(orgConfigStream);
                //覆盖本地配置
                if (localConfigStream != null) {
                    Map<String, String> localConfigKvMap = readProperties(localConfigStream);
                    // Precedence is local over variant over base: if /config.text has k=a, the
                    // variant k=b and the local file k=c, the stored value is c.
                    orgConfigKvMap.putAll(localConfigKvMap);
                }

                System.out.println("应用自定义配置：" + orgConfigKvMap);
                applicationProperties.putAll(orgConfigKvMap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            // Reached only when closing a stream fails, since read errors are caught inside; it is
            // rethrown unchecked.
            throw new RuntimeException(e);
        }


    }

    /**
     * Reads UTF-8 lines, skips those starting with #, and splits each at its first = sign. For
     * example, "a=b=c" gives key a and value b=c. Lines with no = or starting with = are dropped,
     * nothing is trimmed, and a repeated key keeps its last value.
     */
    private static Map<String, String> readProperties(InputStream resourceAsStream) throws IOException {
        Map<String, String> applicationProperties = new HashMap<>();
        List<String> stringList = IOUtils.readLines(resourceAsStream, "utf-8");
        for (String line : stringList) {
            if (line.startsWith("#")) {
                continue;
            }
            int firstEqualSign;
            if ((firstEqualSign = line.indexOf('=')) > 0) {
                applicationProperties.put(line.substring(0, firstEqualSign), line.substring(firstEqualSign + 1));
            }
        }
        return applicationProperties;
    }

    private static void initLog4j() {
    }

}
