/*
 * Holds process-wide startup state and wiring. init builds configuration modules and registers
 * plugin-state and editor-action hooks once. It also sets the static login flags from the stored
 * login file, and those flags gate the autoServer poller, which reloads localserver.json into
 * ApplicationConfig whenever its modification time changes. getDefaultLocalEndpoint resolves the
 * local server address from fine-tune overrides, then from a port in localconfig2.json cached for
 * ten seconds, then from a fixed default. startLocalServer and startLocalServerMap apply the same
 * guards before starting or probing that server; the map variant reports the outcome to its
 * caller.
 */
package com.fenbelor.aixcoder.module;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.intellij.ide.plugins.PluginInstaller;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.actionSystem.EditorActionHandler;
import com.intellij.openapi.editor.actionSystem.EditorActionManager;
import com.intellij.openapi.project.Project;
import com.fenbelor.aixcoder.config.AiXCoderConfig;
import com.fenbelor.aixcoder.config.AixAppServiceConfig;
import com.fenbelor.aixcoder.config.ApplicationConfig;
import com.fenbelor.aixcoder.config.ConfigState;
import com.fenbelor.aixcoder.core.AutoHint_local;
import com.fenbelor.aixcoder.lib.CommonUtil;
import com.fenbelor.aixcoder.listener.AiXcoderPluginStateListener;
import com.fenbelor.aixcoder.listener.AixEditorActionHandler;
import com.fenbelor.aixcoder.module.impl.FileProperties;
import com.fenbelor.aixcoder.module.impl.ParameterModule;
import com.fenbelor.aixcoder.module.impl.VersionUpdateModule;
import com.fenbelor.aixcoder.toolWindow.IndexApi;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class ModuleConfig {
    /**
     * Set by detectLocalOrOnline: true when the stored login's uuid does not start with 'local-'.
     */
    public static volatile boolean hasLoginFile = false;
    /**
     * Always set together with hasLoginFile; autoServer polls localserver.json only while this is
     * true.
     */
    public static volatile boolean useLocalConfigFile = false;
    /**
     * Set when no usable login file exists but the app is installed; nothing in this class sets it
     * back to false.
     */
    public static volatile boolean installAiXcoderApp = false;

    /**
     * The single thread that runs the autoServer poller.
     */
    final static ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(1);
    volatile static Integer getSaStatus = 0;

    public static Integer getSaStatus() {
        return getSaStatus;
    }
    static boolean iniStartStatus = false;
    volatile static boolean indexStatus = false;

    private static final Logger logger = Logger.getInstance(ModuleConfig.class);

    /**
     * Modification time of localserver.json at the last read. 0 means nothing has been read yet,
     * and File.lastModified also returns 0 for a missing file, so a missing file is checked again
     * on every tick.
     */
    private static long autoServerFileLastModified = 0;
    /**
     * Cached endpoint and the time it was read from localconfig2.json, used by
     * getDefaultLocalEndpoint.
     */
    private static String lastLocalEndpoint = null;
    private static long lastLocalEndpointTimestamp = 0;

    /**
     * 编辑器监听的action
     */
    private final String[] EDITOR_ACTIONS = {
            //取消补全
            "EditorEscape",
            //tap按键
            "ExpandLiveTemplateByTab",
            "NextTemplateVariable",
            "EditorBackSpace",
            "EditorEnter",
            "EditorUp",
            "EditorDown",
            "EditorLeft",
            "EditorRight",
            "EditorLineStart",
            "EditorLineEnd",
            "EditorDelete",
            "EditorTab",
            "EditorChooseLookupItemReplace",
            "ExpandLiveTemplateByTab",
            "NextTemplateVariable",
            "PreviousTemplateVariable",
            "EditorChooseLookupItem",
    };


    public static String getDefaultLocalEndpoint() {
        Map<String, String> fineTune = CommonUtil.getFineTunes();
        if (fineTune.containsKey("tokenLevelEndpoint")) {
            return fineTune.get("tokenLevelEndpoint");
        }
        if (fineTune.containsKey("remoteurl")) {
            return fineTune.get("remoteurl");
        }

        // Only a port read from the file refreshes the timestamp, so while the fallback address is
        // in use the file is reread on every call.
        if (lastLocalEndpoint == null || System.currentTimeMillis() - lastLocalEndpointTimestamp > 10000) {
            String localConfig = new FileProperties().renderFileNew("localconfig2.json");
            boolean lastLocalEndpointSet = false;
            if (localConfig != null) {
                Optional<JSONObject> optionalJSONObject = CommonUtil.toJSONObject(localConfig);
                if (optionalJSONObject.isPresent()) {
                    JSONObject jsonObject = optionalJSONObject.get();
                    if (jsonObject.containsKey("port")) {
                        lastLocalEndpoint = String.format("http://127.0.0.1:%d", jsonObject.getInteger("port"));
                        lastLocalEndpointSet = true;
                        lastLocalEndpointTimestamp = System.currentTimeMillis();
                    }
                }
            }
            if (!lastLocalEndpointSet) {
                // Fallback when the file is absent or unparsable, or has no port.
                lastLocalEndpoint = "http://127.0.0.1:18788";
            }
        }
        return lastLocalEndpoint;
    }


    /**
     * Returns silently unless the local service is enabled, the plugin is enabled and the local
     * executable exists. The endpoint check and server start run on a pooled thread so a caller on
     * the UI thread is not blocked.
     */
    public static void startLocalServer(Project project) {
        if (!CommonUtil.isLocalServiceEnabled()) {
            return;
        }
        if (!ConfigState.getInstance().enabled) {
            return;
        }
        if (!new File(LocalService.getExePath()).exists()) {
            return;
        }

        // 检测本地endpoint是否存在
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            // 获取目前配置的本地endpoint
            boolean useLocalEndpoint = ApplicationConfig.getInstance().useLocalEndpoint(ApplicationConfig.getInstance().getExt());
            if (!useLocalEndpoint) {
                return;
            }

            AutoHint_local.startLocalServer(project);
        });
    }

    /**
     * Applies the same guards as startLocalServer but reports the outcome as status and msg. It
     * returns an empty map when the local service is disabled. Status is 0 when the plugin is off,
     * the executable is missing, or a launch was just requested, and 1 when the endpoint already
     * answers.
     */
    public static Map<String,String> startLocalServerMap(Project project) {

        if (!CommonUtil.isLocalServiceEnabled()) {
            return Collections.emptyMap();
        }
        Map<String,String> localMap=new HashMap<>();
        if (!ConfigState.getInstance().enabled) {
            localMap.put("status","0");
            localMap.put("msg","没有开启aiXcoder");
            return localMap;
        }
        if (!new File(LocalService.getExePath()).exists()) {
            localMap.put("status","0");
            localMap.put("msg","没有安装aiXcoder");
            return localMap;
        }
        // 获取目前配置本地的endpoint
        String defaultLocalEndpoint = getDefaultLocalEndpoint();
        // A reachable server is warmed up instead of launched; 1000 is passed to the probe as its
        // limit.
        boolean connection = CommonUtil.isConnection(defaultLocalEndpoint,1000,null);
        if(connection){

            // 检测本地endpoint是否存在
            ApplicationConfig instance = ApplicationConfig.getInstance();
            // ext is read on the calling thread and captured, so the warmup uses the extension
            // that was current at call time.
            String ext = instance.getExt();
            Project finalProject = project;
            ApplicationManager.getApplication().executeOnPooledThread(() -> {
                try {
                    IndexApi indexApi = new IndexApi(ApplicationConfig.getInstance().getEndpoint(ext));
                    indexApi.warmup(ext, finalProject);
                } catch (Exception e){
                    // Warmup failures are printed and swallowed; the caller has already been told
                    // status 1.
                    e.printStackTrace();
                }
            });
            localMap.put("status","1");
            localMap.put("msg","已经启动了");
            return localMap;
        }
        String url_open = "aixcoder://localserver";
        // The server is not reachable, so the custom-scheme URL is handed to LocalService.openurl
        // and the reply says the server is starting.
        LocalService.openurl(url_open,project);

        localMap.put("status","0");
        localMap.put("msg","正在启动");
        return localMap;
    }
    /**
     * Returns early only when the local service is disabled and init has already completed, so
     * with the local service enabled it reruns on every call. Listener registration and handler
     * wrapping happen only while the init flag is still false, because wrapping again would nest
     * wrappers. The parameter module, base config, login detection and version update run every
     * time. The flag is set last, so an exception partway through leaves it false for the next
     * attempt.
     */
    public synchronized void init() {
        // 已初始化则跳过
        if (!CommonUtil.isLocalServiceEnabled() && ApplicationConfig.getInstance().isInitFlag()) {
            return;
        }

        // 初始化参数mod
        this.setParameterModule().init();

        // Read once before anything sets the flag, so both one-time steps below see the same
        // value.
        boolean initialised = ApplicationConfig.getInstance().isInitFlag();
        // 插件状态监听
        if (!initialised) {
            pluginStatusMonitoringModule();
        }

        //初始化配置变量
        iniBaseConfig();

        // 编辑器监听
        setEditorFactory();
        if (!initialised) {
            setEditorActionManager();
        }

        // 检测登录状态
        detectLocalOrOnline();

        // 插件版本更新
        versionUpdate().init();

        ApplicationConfig.getInstance().setInitFlag(true);
    }

    /**
     * 插件状态监听
     */
    private void pluginStatusMonitoringModule() {
        AiXcoderPluginStateListener aiXcoderPluginStateListener = new AiXcoderPluginStateListener();
        PluginInstaller.addStateListener(aiXcoderPluginStateListener);
        // 插件被禁用监听
        try {
            // 通过反射调用 PluginManagerCore 的 addDisablePluginListener
            Method addDisablePluginListener = PluginManagerCore.class.getDeclaredMethod("addDisablePluginListener", Runnable.class);
            addDisablePluginListener.setAccessible(true);
            // The target is null because the method is static; the method reference sends disable
            // events to the same listener instance.
            addDisablePluginListener.invoke(null, (Runnable) aiXcoderPluginStateListener::pluginDisabledFired);
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {

            // 该方法不可用时改用 DisabledPluginsState
            try {
                Class<?> aClass = Class.forName("com.intellij.ide.plugins.DisabledPluginsState");
                Method addDisablePluginListener = aClass.getDeclaredMethod("addDisablePluginListener", Runnable.class);
                addDisablePluginListener.invoke(null, (Runnable) aiXcoderPluginStateListener::pluginDisabledFired);
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e2) {
                e2.printStackTrace();
            }

        }
    }

    private void iniBaseConfig() {

        AiXCoderConfig configState = ConfigState.getInstance();
        String macUUID = configState.macUUID;
        if (!"127.0.0.1".equals(macUUID)) {
            AixAppServiceConfig.getInstance().updateUUID(macUUID);
        }

    }

    private ParameterModule setParameterModule() {
        return new ParameterModule();
    }

    private void setEditorFactory() {
    }

    /**
     * 监听编辑器按键
     */
    private void setEditorActionManager() {
        EditorActionManager editorActionManager = EditorActionManager.getInstance();

        for (String action : EDITOR_ACTIONS) {
            logger.info(action);
            // Each new handler wraps whatever handler is installed now, so every call adds another
            // layer; init therefore calls this only before the init flag is set.
            EditorActionHandler handler = editorActionManager.getActionHandler(action);

            editorActionManager.setActionHandler(action,
                    new AixEditorActionHandler(handler, action));
        }
    }

    /**
     * A login file holding a JSON object whose uuid starts with 'local-' clears both flags, and
     * any other uuid sets both. Any failure, including a missing uuid that makes startsWith throw,
     * deletes the login file and clears the flags; for example {"token":"x"} ends that way.
     */
    private void detectLocalOrOnline() {

        String login = new FileProperties().renderFile("login");

        if (StringUtils.isNotEmpty(login) && login.startsWith("{") && login.endsWith("}")) {
            try {
                JSONObject json = JSONObject.parseObject(login);
                String token = json.getString("token");
                String uuid = json.getString("uuid");


                if (uuid.startsWith("local-")) {
                    //本地token
                    hasLoginFile = false;
                    useLocalConfigFile = false;
                } else {
                    //在线token
                    hasLoginFile = true;
                    useLocalConfigFile = true;
                }

            } catch (Exception exception) {
                try {
                    Files.delete(Paths.get(new FileProperties().getFilePath("login")));

                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }
                hasLoginFile = false;
                useLocalConfigFile = false;
            }
        } else if (CommonUtil.isInstallAiXcoderApp()) {
            installAiXcoderApp = true;
        } else {
            //失败
            hasLoginFile = false;
            useLocalConfigFile = false;
        }

    }

    /**
     * 实时更改配置文件
     */
    public void autoServer() {
        scheduledExecutorService.scheduleAtFixedRate(() -> {
            // Does nothing unless an online login was detected.
            if (!useLocalConfigFile) {
                return;
            }
            try {
                String filePath = new FileProperties().getFilePath("localserver.json");
                if (filePath == null) {
                    return;
                }
                File file = new File(filePath);

                //修改时间
                if (autoServerFileLastModified != 0 && autoServerFileLastModified == file.lastModified()) {
                    return;
                }
                // The time is recorded before reading, so a file that fails to parse is not
                // retried until it changes again.
                autoServerFileLastModified = file.lastModified();

                String autoServer = new FileProperties().renderFile("localserver.json");
                if (autoServer == null) return;

                JSONObject jsonObject = JSONObject.parseObject(autoServer);
                JSONArray models = jsonObject.getJSONArray("models");

                if (models == null) {
                    return;
                }

                // Maps each model's name to its JSON. A duplicate name keeps the later entry, and
                // a missing name makes ConcurrentHashMap throw, so the previous models stay in
                // place.
                ConcurrentHashMap<String, JSONObject> autoModels = new ConcurrentHashMap<>();
                for (int i = 0, size = models.size(); i < size; i++) {
                    JSONObject modelsJSONObject = models.getJSONObject(i);
                    autoModels.put(modelsJSONObject.getString("name"), modelsJSONObject);
                }

                // ApplicationConfig receives a complete new map built from this read.
                ApplicationConfig.getInstance().setAutoModels(autoModels);

            } catch (Exception e) {
                e.printStackTrace();
            }


        }, 0, 1, TimeUnit.SECONDS);
    }

    /**
     * Returns a new VersionUpdateModule on every call; init calls its init once per init run.
     */
    private VersionUpdateModule versionUpdate() {
        VersionUpdateModule updateModule = new VersionUpdateModule();
        return updateModule;
    }

}
