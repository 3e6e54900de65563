/*
 * Holds the plugin's persisted user settings as public mutable fields with defaults, alongside
 * static values read once from application properties when the class loads. Several default
 * display strings come from the locales.content resource bundle, so they follow the current
 * locale. The only behaviour is shouldShowShadeHint, which combines a stored flag with the current
 * keymap.
 */
package com.fenbelor.aixcoder.config;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.KeyboardShortcut;
import com.intellij.util.xmlb.annotations.OptionTag;
import com.fenbelor.aixcoder.AixApplication;
import com.fenbelor.aixcoder.toolWindow.view.SimilarCodeSearchScope;

import java.time.ZonedDateTime;
import java.util.ResourceBundle;

/**
 * aixcoder配置信息
 */
public class AiXCoderConfig {


    // version
    public static int codeVersion = AixApplication.getProperty("code.version") == null ? 0 : Integer.parseInt(AixApplication.getProperty("code.version"));
    public static final String version = AixApplication.getProperty("version");
    /**
     * Unlike version and model, this static field is not final and can be reassigned at runtime.
     */
    public static String searchUrl = AixApplication.getProperty("search.url");

    public static final String model = AixApplication.getProperty("model");

    /**
     * volatile, so a write from one thread becomes visible to readers on other threads without
     * locking.
     */
    public volatile boolean enabled = true;
    public final int length = 30;
    /**
     * The default is looked up from the locales.content bundle when the object is created, so it
     * is in the active locale's language.
     */
    public String theme = ResourceBundle.getBundle("locales.content").getString("automatic_value");
    public String fineTune = AixApplication.getProperty("init_fine_tune");
    public final String filter_id = "1";
    public final String macUUID = "127.0.0.1";
    public boolean tips = true;
    public int tips_position = 1;
    public boolean select_item = false;
    public boolean longSort = true;
    public boolean timeOutTip = true;
    public String longNum = "0";
    public String selectItem = ResourceBundle.getBundle("locales.content").getString("the_first_one_is_selected_by_default");
    public String projectLoading = ResourceBundle.getBundle("locales.content").getString("confirm");
    public String projectLoadingask = "0";
    public String userFileNotice = "";

    public String loginID = "";

    public boolean startPromptPage = true;
    public boolean closeServicePage = false;
    public int servicePage = 0;
    public int performance = 300;

    public boolean uninstallFlag = true;
    public boolean disabledFlag = true;
    public boolean licenseError = false;


    public String serverPath;
    public boolean typoRepair = true;


    public boolean hintEnable = true;

    /**
     * 是否显示pro
     */
    public boolean isProEnable = true;


    public boolean isShowShadeHint = true;

    /**
     * Returns true only when the stored flag is on and no keyboard shortcut is bound to the action
     * id "custom_ack_tips_key", so binding that shortcut hides the hint even with the flag set.
     */
    public boolean shouldShowShadeHint() {
        if (isShowShadeHint) {
            KeyboardShortcut keyboardShortcut = ActionManager.getInstance().getKeyboardShortcut("custom_ack_tips_key");
            return keyboardShortcut == null;
        }
        return false;
    }

    /**
     * 检查最新的插件版本
     */
    public boolean checkForUpdate = true;


    /**
     * Serialized under the tag "lastUpdateCheck" through ZonedDateTimeConverter; it stays null
     * until something assigns it.
     */
    @OptionTag(value = "lastUpdateCheck", converter = ZonedDateTimeConverter.class)
    public ZonedDateTime lastUpdateCheck = null;

    /**
     * 配置当前是否提示过代码推荐功能
     */
    public boolean codeRecommendationNoticed = true;

    /**
     * code recommendation tool window has displayed flag
     */
    public boolean toolWindowHadBeenDisplayed = false;


    /**
     * code recommendation auto record
     */
    public boolean autoRecommendSimilarCode = false;


    /**
     * code recommendation scope
     */
    public SimilarCodeSearchScope similarCodeSearchScope = SimilarCodeSearchScope.ALL;


    /**
     * selected model
     */
    public String selectedModel = null;
    /**
     * 使用本地服务
     */
    public boolean enableLocalService = false;


}
