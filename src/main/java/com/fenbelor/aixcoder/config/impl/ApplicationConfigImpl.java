/*
 * Holds the application-wide state behind code completion: the current editor helper, project and
 * language, cached file suffixes, badge icons, and the parameter map sent with each prediction
 * request. setEditorHelper switches the current editor, refreshing project, language and code
 * utilities and then notifying registered listeners. getRequestParameters rebuilds the shared
 * requestParameters map from settings, the editor's file and project, and fine-tune entries, and
 * getPredictForm turns that map into a form body. getExt resolves the language key from the
 * editor's suffix or, failing that, from the IDE name, and writes it into the same map. The lookup
 * helpers read the platform's active completion popup, one of them through a non-public arranger
 * method reached by reflection.
 */
package com.fenbelor.aixcoder.config.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.intellij.codeInsight.lookup.LookupArranger;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupManager;
import com.intellij.codeInsight.lookup.impl.LookupImpl;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorKind;
import com.intellij.openapi.editor.impl.EditorImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.ui.CollectionListModel;
import com.intellij.ui.LayeredIcon;
import com.intellij.util.PlatformIcons;
import com.intellij.util.ui.EmptyIcon;
import com.fenbelor.aixcoder.AixApplication;
import com.fenbelor.aixcoder.completionContributor.AnyCompletionContributor;
import com.fenbelor.aixcoder.config.AiXCoderConfig;
import com.fenbelor.aixcoder.config.AixAppServiceConfig;
import com.fenbelor.aixcoder.config.AixProjectConfig;
import com.fenbelor.aixcoder.config.ApplicationConfig;
import com.fenbelor.aixcoder.config.ConfigState;
import com.fenbelor.aixcoder.core.EditorHelper;
import com.fenbelor.aixcoder.lib.CodeUtils;
import com.fenbelor.aixcoder.lib.CommonUtil;
import com.fenbelor.aixcoder.lib.PluginConfig;
import com.fenbelor.aixcoder.module.ModuleConfig;
import com.fenbelor.aixcoder.module.impl.FileProperties;
import com.fenbelor.aixcoder.module.impl.VersionUpdateModule;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.fluent.Form;
import org.jetbrains.annotations.NotNull;

public class ApplicationConfigImpl implements ApplicationConfig {
    public static int promptUserToSwitchLocalVersion = 0;
    /**
     * Cleared the first time the local-version reminder is shown, so later calls skip it unless
     * something sets it back; being static, it is shared by every instance.
     */
    public static boolean promptUserToSwitchLocalVersionTip = true;
    static Map<String, String> userFileNoticeMap = new HashMap<>();
    static boolean onlineVersionTipsFlag = true;
    /**
     * Maps the language keys used as values in suffixModel to display names; there is no entry for
     * the csharp key, so a lookup with it yields null.
     */
    public final Map<String, String> extToModel = new HashMap<>() {{
        put("python(Python)", "Python");
        put("java(Java)", "Java");
        put("cpp(Cpp)", "C++/C");
        put("typescript(Typescript)", "TypeScript");
        put("javascript(Javascript)", "JavaScript");
        put("php(Php)", "Php");
        put("go(Go)", "Go");
    }};
    /**
     * Run by setEditorHelper on every editor switch, including a switch to null.
     */
    protected final ArrayList<Consumer<EditorHelper>> editorListeners = new ArrayList<>();
    List<String> models = Arrays.asList(AixApplication.getProperty("models").split(","));
    /**
     * Loaded once at construction; supplies the localized notification texts and the
     * "automatic_value" string compared in getRequestParameters.
     */
    final ResourceBundle globalization = ResourceBundle.getBundle("locales.content");
    /**
     * Keyed by language key such as "java(Java)". The reminder checks whether the current key is
     * present and copies every value into the JSON it writes. Volatile because setAutoModels
     * replaces the whole map.
     */
    volatile ConcurrentHashMap<String, JSONObject> autoModels = new ConcurrentHashMap<>();
    boolean initFlag;
    /**
     * 缓存请求参数
     */
    private final HashMap<String, String> requestParameters = new HashMap<>(30);
    /**
     * Loopback until setINTERNET_IP is given a non-null value.
     */
    private String INTERNET_IP = "127.0.0.1";
    /**
     * These three are set together by setEditorHelper.
     */
    private EditorHelper editorHelper;
    private CodeUtils utils;
    private Project project;
    private LookupElement selectLookupElement;

    /**
     * Holds a file suffix such as "java" or "py", used as the key into suffixModel;
     * getUserPredictInfo also reports it as "area".
     */
    private String lang;
    /**
     * Last language key copied from requestParameters; getExt and getUploadFileSuffixName work
     * with a local variable of the same name instead of this field.
     */
    private String ext;
    /**
     * 缓存文件名的后缀
     */
    private final Map<String, String> suffixName = new HashMap<>();
    /**
     * Suffixes that checkEditor accepts. "ipynb" maps to a language in suffixModel but is absent
     * here, so notebook editors fail checkEditor.
     */
    private final List<String> suffix_name = Arrays.asList("py", "java", "cpp", "php", "c", "cs", "js", "ts", "cxx", "hpp", "h", "jsx", "tsx", "vue", "html", "htm", "go");
    private List<LookupElement> systemJList = null;
    /**
     * 各文件后缀下设置
     */
    private final Map<String, String> suffixModel = new HashMap<>() {{
        put("java", "java(Java)");
        put("py", "python(Python)");
        put("ipynb", "python(Python)");
        put("php", "php(Php)");
        put("cpp", "cpp(Cpp)");
        put("cxx", "cpp(Cpp)");
        put("hpp", "cpp(Cpp)");
        put("h", "cpp(Cpp)");
        put("c", "cpp(Cpp)");
        put("cs", "csharp(Csharp)");
        put("js", "javascript(Javascript)");
        put("jsx", "javascript(Javascript)");
        put("vue", "javascript(Javascript)");
        put("html", "javascript(Javascript)");
        put("htm", "javascript(Javascript)");
        put("tsx", "typescript(Typescript)");
        put("ts", "typescript(Typescript)");
        put("go", "go(Go)");
    }};
    /**
     * Maps in the reverse direction and more narrowly: JavaScript lists only "js", and the csharp
     * key has no entry, so getUploadFileSuffixName returns null for it.
     */
    private final Map<String, List<String>> uploadFileSuffixName = new HashMap<>() {{
        put("java(Java)", Arrays.asList("java"));
        put("python(Python)", Arrays.asList("py"));
        put("php(Php)", Arrays.asList("php"));
        put("cpp(Cpp)", Arrays.asList("cpp", "c", "cxx", "hpp", "h"));
        put("javascript(Javascript)", Arrays.asList("js"));
        put("typescript(Typescript)", Arrays.asList("ts"));
        put("go(Go)", Arrays.asList("go"));
    }};
    /**
     * 用户及 IDE 信息
     */
    private final Map<String, String> userPredictInfo = new HashMap<>(6) {{
        put("area", "java");
        put("plugin_version", AixApplication.getProperty("code.version"));
        ApplicationInfo instance = ApplicationInfo.getInstance();
        put("ide_version", instance.getBuild().asString());
        put("ide_type", instance.getFullApplicationName());
        // requestParameters is declared above, so it is already initialised here; it is still
        // empty, though, so "uuid" starts as null.
        put("uuid", getMacUUID());
    }};

    /**
     * 缓存图标
     */
    private final Map<String, Icon> iconMap = new HashMap<>() {{
        ImageIcon icon = new ImageIcon(Objects.requireNonNull(getClass().getResource("/icons/aix.png")));
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.drawImage(icon.getImage(), 8, 8, null);
        graphics.dispose();
        ImageIcon bufferedIcon = new ImageIcon(image);
        Icon baseIcon = bufferedIcon;
        Icon functionIcon = new LayeredIcon(PlatformIcons.FUNCTION_ICON, baseIcon);
        Icon classIcon = new LayeredIcon(PlatformIcons.CLASS_ICON, baseIcon);
        Icon variableIcon = new LayeredIcon(PlatformIcons.VARIABLE_ICON, baseIcon);
        put("FUNCTION_ICON", functionIcon);
        put("CLASS_ICON", classIcon);
        put("VARIABLE_ICON", variableIcon);
        put("defaultIcon", CommonUtil.getIcon());
    }};

    @Override
    public boolean isInitFlag() {
        return initFlag;
    }

    @Override
    public void setInitFlag(boolean initFlag) {
        this.initFlag = initFlag;
    }

    @Override
    public Map<String, String> getExtToModel() {
        return this.extToModel;
    }

    @Override
    public List<LookupElement> getSystemJList() {
        return this.systemJList;
    }

    @Override
    public void setSystemJList(List<LookupElement> systemJList) {
        this.systemJList = systemJList;
    }

    @Override
    public ResourceBundle getGlobalization() {
        return this.globalization;
    }

    @Override
    public ConcurrentHashMap<String, JSONObject> getAutoModels() {
        synchronized (autoModels) {
            // Returns the live map rather than a copy, so callers see later changes.
            return autoModels;
        }
    }

    @Override
    public void setAutoModels(ConcurrentHashMap<String, JSONObject> autoModels) {
        // Locks the map being replaced, then swaps the reference; the volatile field publishes the
        // new map to other threads.
        synchronized (this.autoModels) {
            this.autoModels = autoModels;
        }
    }

    @Override
    public List<String> getSuffix_name() {
        return suffix_name;
    }

    @Override
    public List<String> getUploadFileSuffixName() {
        // Calling getExt here also rewrites "ext" in requestParameters as a side effect.
        String ext = getExt();
        return uploadFileSuffixName.get(ext);
    }

    @Override
    public boolean checkEditor(Editor editor) {
        // Only main editors qualify, and only when their suffix is listed; e.g. "Main.java" gives
        // "java" and true, while "notes.txt" gives "txt" and false.
        if (editor == null || editor.getEditorKind() != EditorKind.MAIN_EDITOR) {
            return false;
        }
        String suffix = getSuffixName(editor);
        if (suffix == null) return false;
        if (suffix_name.contains(suffix)) {
            return true;
        }
        return false;
    }

    @Override
    public String getSuffixName(final Editor editor) {
        // Returns null for a null editor or any editor that is not an EditorImpl.
        if (editor == null) {
            return null;
        } else if (editor instanceof EditorImpl) {
            final EditorImpl editorImpl = (EditorImpl) editor;
            final VirtualFile virtualFile = editorImpl.getVirtualFile();
            String fileName = null;
            if (virtualFile == null) {
                // Without a virtual file the name comes from the PSI file, which must be read
                // inside a read action; a missing or disposed project, a missing PSI file or any
                // exception all give null.
                fileName = ApplicationManager.getApplication().runReadAction(new Computable<String>() {
                    @Override
                    public String compute() {
                        try {
                            if (editor.getProject() == null || editor.getProject().isDisposed()) return null;
                            PsiFile psiFile = PsiDocumentManager.getInstance(editor.getProject()).getPsiFile(editor.getDocument());
                            if (psiFile == null) {
                                return null;
                            }
                            return psiFile.getName();
                        } catch (Exception e) {
                            e.printStackTrace();
                            return null;
                        }
                    }
                });
            } else {
                fileName = virtualFile.getName();
            }
            // Names with no dot, such as "Makefile", have no suffix and give null.
            if (StringUtils.isBlank(fileName) || fileName.indexOf('.') == -1) {
                return null;
            }
            String suffix = suffixName.get(fileName);
            if (suffix == null) {
                // Takes the text after the last dot: "a.test.ts" gives "ts" and ".gitignore" gives
                // "gitignore".
                suffix = fileName.substring(fileName.lastIndexOf('.') + 1);
                suffixName.put(fileName, suffix);
            }
            return suffix;
        } else {
            return null;
        }
    }

    @Override
    public Map<String, String> getSuffixModel() {
        return suffixModel;
    }

    /**
     * 一般需要在编辑器初始化后调用
     */
    @Override
    public String getExt() {
        if (editorHelper != null) {
            lang = editorHelper.getLang();
        }
        // A suffix maps straight to its key, e.g. "hpp" gives "cpp(Cpp)". An unknown suffix such
        // as "rs" gives null and falls back to matching the lowercased IDE name.
        String ext = suffixModel.get(lang);
        if (StringUtils.isEmpty(ext)) {
            Map<String, String> userPredictInfo = ApplicationConfig.getInstance().getUserPredictInfo();
            String ide_type = userPredictInfo.get("ide_type");
            if (ide_type != null) {
                ide_type = ide_type.toLowerCase();
                // Order matters because the checks are substring tests: "pycharm" matches "py" and
                // "goland" matches "go". When nothing matches, ext stays null and lang keeps its
                // value.
                if (ide_type.contains("intellij")) {
                    ext = "java(Java)";
                    lang = "java";
                } else if (ide_type.contains("android")) {
                    ext = "java(Java)";
                    lang = "java";
                } else if (ide_type.contains("py")) {
                    ext = "python(Python)";
                    lang = "py";
                } else if (ide_type.contains("go")) {
                    ext = "go(Go)";
                    lang = "go";
                } else if (ide_type.contains("php")) {
                    ext = "php(Php)";
                    lang = "php";
                } else if (ide_type.contains("clion")) {
                    ext = "cpp(Cpp)";
                    lang = "cpp";
                } else if (ide_type.contains("web")) {
                    ext = "javascript(Javascript)";
                    lang = "js";
                } else if (ide_type.contains("rider")) {
                    ext = "csharp(Csharp)";
                    lang = "cs";
                }
            }
        }
        // The result, possibly null, is stored under "ext" before being returned, so request
        // building and this getter stay in step.
        requestParameters.put("ext", ext);
        return requestParameters.get("ext");
    }

    /**
     * Uses the same badge drawing as the iconMap initializer, but on a canvas of the caller's
     * size; the offset is fixed at (8, 8), so a canvas 8 pixels or smaller in both directions
     * shows none of the icon.
     */
    private Icon drawASmallIcon(int width, int height) {
        ImageIcon icon = new ImageIcon(Objects.requireNonNull(getClass().getResource("/icons/aix.png")));
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.drawImage(icon.getImage(), 8, 8, null);
        graphics.dispose();
        ImageIcon bufferedIcon = new ImageIcon(image);
        Icon baseIcon = bufferedIcon;
        return baseIcon;
    }

    @Override
    public Icon getIcon(final Icon ic) {
        // An icon whose string form already contains the default icon's string form is returned
        // unchanged. ic must be non-null.
        if (ic.toString().indexOf(iconMap.get("defaultIcon").toString()) != -1) {
            return ic;
        }
        Icon defaultIcon = iconMap.get("defaultIcon");
        if (ic instanceof EmptyIcon) {
            // An empty icon exactly 5 wide is replaced by a 16x16 canvas carrying the default
            // icon.
            if (ic.getIconWidth() == 5) {
                return new LayeredIcon(EmptyIcon.create(16, 16), iconMap.get("defaultIcon"));
            } else if (ic.getIconWidth() > defaultIcon.getIconWidth()) {
                // A wider icon keeps its own size, with the default icon on top of an empty
                // canvas, e.g. a 20x20 input gives a 20x20 layered icon. Anything no wider than
                // the default icon is replaced by the default icon itself.
                return new LayeredIcon(EmptyIcon.create(ic.getIconWidth(), ic.getIconHeight()), iconMap.get("defaultIcon"));
            } else {
                return iconMap.get("defaultIcon");
            }
        }
        // Non-empty icons follow the same width rule as empty ones, without the width-5 case.
        if (ic.getIconWidth() > defaultIcon.getIconWidth()) {
            return new LayeredIcon(EmptyIcon.create(ic.getIconWidth(), ic.getIconHeight()), iconMap.get("defaultIcon"));
        } else {
            return iconMap.get("defaultIcon");
        }
    }

    @Override
    public LookupElement getSelectedItem() {
        return selectLookupElement;
    }

    @Override
    public void setSelectedItem(final LookupElement selectedItem) {
        selectLookupElement = selectedItem;
    }

    @Override
    public Map<String, Icon> getIconMap() {
        return iconMap;
    }

    @Override
    public Map<String, String> getUserPredictInfo() {
        // Refreshes "uuid" and "area" in the shared map on every call; "area" is null until some
        // lang has been set.
        userPredictInfo.put("uuid", getMacUUID());
        userPredictInfo.put("area", getLang());
        return userPredictInfo;
    }

    @Override
    public String getIdeType() {
        // Reads the value captured at construction, without refreshing it.
        String ideType = userPredictInfo.get("ide_type");
        return ideType == null ? null : ideType.toLowerCase();
    }

    @Override
    public Project getProject() {
        return project;
    }

    @Override
    public String getLang() {
        return lang;
    }

    @Override
    public String getMacUUID() {
        // Null until initPredictParm, or another writer of requestParameters, supplies "uuid".
        return requestParameters.get("uuid");
    }

    @Override
    public String getINTERNET_IP() {
        return INTERNET_IP;
    }

    @Override
    public void setINTERNET_IP(String INTERNET_IP) {
        // A null argument is ignored, keeping the last non-null address.
        if (INTERNET_IP == null) return;
        this.INTERNET_IP = INTERNET_IP;
    }

    @Override
    public void initPredictParm(HashMap<String, String> requestParameters) {
        // Clears the map and copies into it rather than replacing it, so holders of
        // getRequestParametersSource see the new values; the caller's map itself is not kept.
        this.requestParameters.clear();
        this.requestParameters.putAll(requestParameters);
        userPredictInfo.put("uuid", getMacUUID());
        ext = requestParameters.get("ext");
    }

    @Override
    public Form getPredictForm() {
        // Each entry becomes a form field after getRequestParameters has rebuilt the map.
        Form form = Form.form();
        getRequestParameters().forEach(form::add);
        return form;
    }

    @Override
    public boolean useLocalEndpoint(final String ext) {
        // Returns true for every ext.
        return true;
    }

    @Override
    public String getEndpoint(String ext) {
        // Ignores ext and always returns the default local endpoint.
        return ModuleConfig.getDefaultLocalEndpoint();
    }

    @Override
    public HashMap<String, String> getRequestParameters() {
        // The map is rebuilt only when an editor helper is set; otherwise its current contents are
        // returned, plus any enterprise credentials.
        if (editorHelper != null) {
            // Any exception ends the rebuild silently: keys written before it are updated, and the
            // rest keep stale values.
            try {
                AiXCoderConfig config = ConfigState.getInstance();
                if (config.tips) {
                    // "30" when tips are enabled in the settings, "0" otherwise.
                    requestParameters.put("ngen", "30");
                } else {
                    requestParameters.put("ngen", "0");
                }
                String ext = getExt();
                requestParameters.put("ext", ext);
                // When the project is disposed, these keys keep their previous values. An editor
                // without a virtual file throws here, and the catch leaves every later key stale.
                if (!project.isDisposed()) {
                    String fileid = ((EditorImpl) editorHelper.getEditor()).getVirtualFile().getPath();
                    requestParameters.put("fileid", fileid);
                    requestParameters.put("project", project.getName());
                    requestParameters.put("projectRoot", project.getBasePath());
                }
                AixProjectConfig aixProjectConfig = AixProjectConfig.getInstance(Objects.requireNonNull(editorHelper.getEditor().getProject()));
                AixProjectConfig.ProjectRepository projectRepository = aixProjectConfig.getProjectRepository();
                if (projectRepository != null) {
                    requestParameters.put("email", projectRepository.getEmail());
                    requestParameters.put("projectRepositoryUrl", projectRepository.getUrl());
                }

                String longNum = config.longNum;
                // The localized "automatic" choice is sent as "0"; any other setting, e.g. "3", is
                // sent as it is.
                if (longNum.equals(ApplicationConfig.getInstance().getGlobalization().getString("automatic_value"))) {
                    requestParameters.put("long_result_cuts", "0");
                } else {
                    requestParameters.put("long_result_cuts", config.longNum);
                }
                ApplicationInfo instance = ApplicationInfo.getInstance();
                requestParameters.put("ide", instance.getFullApplicationName());
                requestParameters.put("version", instance.getFullVersion());
                requestParameters.put("plugin_version", AixApplication.getProperty("plugin_version"));
                // "false" only when the full IDE name contains "2017.".
                if (instance.getFullApplicationName().contains("2017.")) {
                    requestParameters.put("supportRetrigger", "false");
                } else {
                    requestParameters.put("supportRetrigger", "true");
                }
                // Derived from the performance setting, e.g. 500 gives "400"; values below 100
                // give a negative string.
                requestParameters.put("timeout", String.valueOf(ConfigState.getInstance().performance - 100));
                Map<String, String> fineTune = CommonUtil.getFineTunes();
                // 线上调整配置
                fineTune.forEach((key, value) -> {
                    if (!key.startsWith("online.")) {
                        if (key.startsWith("local.")) {
                            key = key.substring("local.".length());
                        }
                        requestParameters.put(key, value);
                    }
                });
                requestParameters.put("preview", "true");
            } catch (Exception ignored) {
            }
            // Runs even after an exception, copying whatever "ext" now holds.
            this.ext = requestParameters.get("ext");
        }
        // Credentials are merged last, so they override any keys of the same name, and this also
        // happens when no editor helper is set.
        if (AixAppServiceConfig.getInstance().isEnterprise()) {
            setUserPredictAuth(requestParameters);
        }
        return requestParameters;
    }

    private void setUserPredictAuth(HashMap<String, String> requestParameters) {
        Map<String, String> userPredictAuth = AixAppServiceConfig.getInstance().getUserPredictAuth();
        requestParameters.putAll(userPredictAuth);
    }

    /**
     * 当前 IDE 与语言是否受支持
     */
    private boolean isSupport(String ext) {
        // True only when the lowercased IDE name contains "intellij" or "pycharm" and ext is the
        // Java or Python key; a null "ide_type" throws.
        Map<String, String> userPredictInfo = ApplicationConfig.getInstance().getUserPredictInfo();
        String ide_type = userPredictInfo.get("ide_type");
        ide_type = ide_type.toLowerCase();
        if (!ide_type.contains("intellij") && !ide_type.contains("pycharm")) return false;
        List<String> strings = Arrays.asList("java(Java)", "python(Python)");
        if (strings.contains(ext)) {
            return true;
        }
        return false;
    }

    private void promptUserToSwitchLocalVersion(String ext) {
        Map<String, String> userPredictInfo = ApplicationConfig.getInstance().getUserPredictInfo();
        String ide_type = userPredictInfo.get("ide_type");
        ide_type = ide_type.toLowerCase();
        if (!ide_type.contains("intellij") && !ide_type.contains("pycharm")) return;
        List<String> strings = Arrays.asList("java(Java)", "python(Python)");
        // The reminder is offered only when a login file exists and, a line later, only for a Java
        // or Python key that is missing from autoModels, and only while the static flag is still
        // set.
        if (ModuleConfig.hasLoginFile) {
            if ((autoModels.size() == 0 || !autoModels.containsKey(ext)) && strings.contains(ext) && promptUserToSwitchLocalVersionTip) {
                // Cleared before the notification is built, so it is not offered again even if the
                // user never answers.
                promptUserToSwitchLocalVersionTip = false;
                JSONObject localServer = new JSONObject();
                JSONArray jsonArray = new JSONArray();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("name", ext);
                if (autoModels.size() > 0) {
                    // Existing entries are copied up front, so the file written after either
                    // choice keeps them next to the new entry: {"models": [...existing...,
                    // {"name": ext, "active": true|false}]}.
                    autoModels.forEach((key, value) -> {
                        jsonArray.add(value);
                    });
                }
                // The first two button labels depend on ModuleConfig's install flag; the first
                // button marks the model active, writes the file, and starts an update check on a
                // pooled thread.
                PluginConfig.notification(0, ApplicationConfig.getInstance().getGlobalization().getString("reminder_to_switch_local_title"), ApplicationConfig.getInstance().getGlobalization().getString("reminder_to_switch_local_content"), NotificationType.WARNING, new NotificationAction(ModuleConfig.installAiXcoderApp ? ApplicationConfig.getInstance().getGlobalization().getString("use_local_version") : ApplicationConfig.getInstance().getGlobalization().getString("confirm")) {
                    @Override
                    public void actionPerformed(@NotNull AnActionEvent anActionEvent, @NotNull Notification notification) {
                        // 确定使用本地服务
                        jsonObject.put("active", true);
                        jsonArray.add(jsonObject);
                        localServer.put("models", jsonArray);
                        writeLocalserver(localServer.toJSONString());
                        ApplicationManager.getApplication().executeOnPooledThread(() -> {
                            VersionUpdateModule.checkForUpdates(1);
                        });
                        notification.hideBalloon();
                        PluginConfig.notification(0, "aiXcoder", ApplicationConfig.getInstance().getGlobalization().getString("togglelocalfeedback"), NotificationType.INFORMATION);
                    }
                }, new NotificationAction(ModuleConfig.installAiXcoderApp ? ApplicationConfig.getInstance().getGlobalization().getString("login") : ApplicationConfig.getInstance().getGlobalization().getString("negative")) {
                    @Override
                    public void actionPerformed(@NotNull AnActionEvent anActionEvent, @NotNull Notification notification) {
                        // 取消使用本地服务
                        jsonObject.put("active", false);
                        jsonArray.add(jsonObject);
                        localServer.put("models", jsonArray);
                        writeLocalserver(localServer.toJSONString());
                        notification.hideBalloon();
                        // 提醒安装 aiXcoder App
                        if (ModuleConfig.installAiXcoderApp && !ModuleConfig.hasLoginFile) {
                            PluginConfig.notification(0, "aiXcoder", ApplicationConfig.getInstance().getGlobalization().getString("remind_install_aixcoder_installer"), NotificationType.INFORMATION);
                        }
                    }
                }, new NotificationAction(ApplicationConfig.getInstance().getGlobalization().getString("see_more")) {
                    @Override
                    public void actionPerformed(@NotNull AnActionEvent anActionEvent, @NotNull Notification notification) {
                        // The third button only hides the balloon and opens the page named by the
                        // "learn.more" property.
                        notification.hideBalloon();
                        // 打开了解更多页面
                        CommonUtil.openUrl(AixApplication.getProperty("learn.more"));
                    }
                });
            }
        }
    }

    public void writeLocalserver(String localServerJSon) {
        // The write happens on a pooled thread, so this returns before the file is written, and
        // two calls may finish in either order.
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            FileProperties fileProperties = new FileProperties();
            fileProperties.writeToFile("localserver.json", localServerJSon);
        });
    }

    @Override
    public EditorHelper getEditorHelper() {
        return editorHelper;
    }

    @Override
    public void setEditorHelper(final EditorHelper editorHelper) {
        this.editorHelper = editorHelper;
        // With a null helper only utils is cleared; project and lang keep their previous values.
        if (editorHelper != null) {
            project = editorHelper.getEditor().getProject();
            lang = editorHelper.getLang();
            utils = CodeUtils.getInstance(editorHelper);
        } else {
            utils = null;
        }
        // Iterates over a copy, so a listener may add or remove listeners while being notified.
        for (Consumer<EditorHelper> listener : new ArrayList<>(editorListeners)) {
            listener.accept(editorHelper);
        }
    }

    @Override
    public CodeUtils getCodeUtils() {
        return utils;
    }


    @Override
    public LookupManager getLookupManager() {
        // Null when no helper is set or its editor is disposed; an editor without a project
        // throws.
        if (editorHelper == null || editorHelper.getEditor().isDisposed()) {
            return null;
        }
        LookupManager lookupManager = LookupManager.getInstance(Objects.requireNonNull(editorHelper.getEditor().getProject()));
        return lookupManager;
    }

    @Override
    public LookupImpl getLookupImpl() {
        Editor editor = null;
        if (editorHelper != null) {
            editor = editorHelper.getEditor();
            // Null when the editor or its project is disposed; a project-less editor throws.
            if (editor == null || editor.isDisposed() || Objects.requireNonNull(editor.getProject()).isDisposed()) {
                return null;
            }
        }
        LookupImpl activeLookup = (LookupImpl) LookupManager.getActiveLookup(editor);
        return activeLookup;
    }

    /**
     * 获取系统列表数据
     */
    @Override
    public CollectionListModel<LookupElement> getSystemViewList(final LookupImpl lookup) {
        if (lookup == null) {
            return null;
        }
        // Casts the popup's list model; this assumes the platform backs the list with a
        // CollectionListModel.
        return (CollectionListModel<LookupElement>) lookup.getList().getModel();
    }

    @Override
    public List<LookupElement> getSystemViewMyItems(final LookupImpl lookup) {
        // Delegates to the reflection-based read, so it may return null.
        return getSystemViewmyMatchingItems(lookup);
    }

    /**
     * 获取当前补全弹窗的下拉列表
     */
    @Override
    public List<LookupElement> getMatchingItems() {
        LookupImpl lookupImpl = getLookupImpl();
        // Gives an empty list instead of null when no popup is open, and otherwise a snapshot of
        // the list model.
        if (lookupImpl == null) return new ArrayList<>();
        CollectionListModel<LookupElement> listModel = (CollectionListModel<LookupElement>) lookupImpl.getList().getModel();
        return listModel.toList();
    }

    @Override
    public List<String> getMatchingItemsString() {
        List<LookupElement> lookupElements = null;
        // 最多取 5 次，直到两次列表大小一致
        for (int i = 5; i > 0; i--) {
            List<LookupElement> matchingItems = ApplicationConfig.getInstance().getMatchingItems();
            if (lookupElements == null) {
                lookupElements = matchingItems;
            } else if (lookupElements.size() != matchingItems.size()) {
                lookupElements = matchingItems;
            } else {
                break;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // The interrupt is printed and the loop goes on; the thread's interrupt flag is
                // not restored.
                e.printStackTrace();
            }
        }
        return lookupElements.stream().map(element -> element.getLookupString()).collect(Collectors.toList());
    }

    /**
     * 通过反射获取 LookupArranger 的匹配词列表
     */
    @Override
    public List<LookupElement> getSystemViewmyMatchingItems(final LookupImpl lookup) {
        if (lookup == null) {
            return null;
        }
        LookupArranger lookupArranger = AnyCompletionContributor.getLookupArranger(lookup);
        try {
            // The method is looked up on LookupArranger itself and made accessible; any failure,
            // including a null arranger, gives null, so callers must handle null here as well as
            // for a null lookup.
            Method method = LookupArranger.class.getDeclaredMethod("getMatchingItems");
            method.setAccessible(true);
            // Copies the result so callers do not hold the arranger's own list.
            return new ArrayList<>((List<LookupElement>) method.invoke(lookupArranger));
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void addEditorListener(final Consumer<EditorHelper> listener) {
        // Duplicates are allowed, and each copy is called once per switch.
        editorListeners.add(listener);
    }

    @Override
    public void removeEditorListener(final Consumer<EditorHelper> listener) {
        // Removes only the first equal occurrence.
        editorListeners.remove(listener);
    }

    @Override
    public HashMap<String, String> getRequestParametersSource() {
        // Returns the live map without rebuilding it, unlike getRequestParameters.
        return requestParameters;
    }
}
