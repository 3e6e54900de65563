/*
 * Application-level service that keeps enterprise login credentials, edition flags and the local
 * config and UUID files. The constructor registers two tasks with EnterpriseAuthenticator: one
 * fills the credential map after authentication changes, the other clears it, which can raise a
 * login notice. predictAuth refreshes the same map from the local endpoint at most every 12 hours.
 * isPro runs trial checks in a pooled thread and caches the answer, while isEnterprise caches its
 * answer on first call. The login UUID lives as JSON in a "login" file under the aiXcoder path.
 */
package com.fenbelor.aixcoder.config;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.intellij.ide.plugins.PluginManager;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.project.Project;
import com.fenbelor.aixcoder.AiXcoderNotifications;
import com.fenbelor.aixcoder.AixApplication;
import com.fenbelor.aixcoder.enterprise.AixConfig;
import com.fenbelor.aixcoder.enterprise.EnterpriseAuthenticator;
import com.fenbelor.aixcoder.lib.CommonUtil;
import com.fenbelor.aixcoder.lib.HttpUtils;
import com.fenbelor.aixcoder.listener.MyKeyListener;
import com.fenbelor.aixcoder.module.LocalService;
import com.fenbelor.aixcoder.module.ModuleConfig;
import com.fenbelor.aixcoder.module.console.ConsoleWindow;
import com.fenbelor.aixcoder.module.impl.FileProperties;
import com.fenbelor.aixcoder.toolWindow.AiXcoderWindow;
import com.fenbelor.aixcoder.toolWindow.view.CommunityHome;
import com.fenbelor.aixcoder.toolWindow.view.IAIXHome;
import com.fenbelor.aixcoder.util.AixStringUtils;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.utils.URIBuilder;

/**
 * 用于管理全局的配置项
 */
public final class AixAppServiceConfig {

    /**
     * Holds the keys enterpriseUserName, enterpriseToken and enterpriseCode. setUserPredictAuth
     * writes all three together and clearUserPredictAuth removes them all, so the map is either
     * full or empty.
     */
    final Map<String, String> userPredictAuth = new HashMap<>(3);
    /**
     * Arms the login notice: clearUserPredictAuth shows it only while this is true and then turns
     * it off, and a successful setUserPredictAuth turns it back on.
     */
    boolean userPredictAuthNotification = true;
    String loginUUID;
    /**
     * 0 forces the next predictAuth call to query the endpoint.
     */
    private long predictAuthTime = 0;
    private final EnterpriseAuthenticator authenticator;
    private Notification loginNotification;

    public AixAppServiceConfig() {
        authenticator = EnterpriseAuthenticator.getInstance();
        // The first task copies username, token and machine id (stored as enterpriseCode) into the
        // map; setUserPredictAuth itself clears when any value is blank. The second task clears
        // the map.
        authenticator.addPostAuthChangeTask(() -> setUserPredictAuth(authenticator.getUsername(), authenticator.getToken(), authenticator.getMachineId()), this::clearUserPredictAuth);
    }

    public static AixAppServiceConfig getInstance() {
        return ServiceManager.getService(AixAppServiceConfig.class);
    }

    /**
     * Resetting predictAuthTime to 0 makes the next predictAuth query the endpoint right away.
     */
    public void setUserPredictAuthNotification(boolean userPredictAuthNotification) {
        this.userPredictAuthNotification = userPredictAuthNotification;
        this.predictAuthTime = 0;
    }


    /**
     * A single blank argument takes the clear path, which may show the login notice.
     */
    public void setUserPredictAuth(String enterpriseUserName, String enterpriseToken, String enterpriseCode) {
        if (StringUtils.isBlank(enterpriseUserName) || StringUtils.isBlank(enterpriseToken) || StringUtils.isBlank(enterpriseCode)) {
            clearUserPredictAuth();
        } else {
            userPredictAuthNotification = true;
            userPredictAuth.put("enterpriseUserName", enterpriseUserName);
            userPredictAuth.put("enterpriseToken", enterpriseToken);
            userPredictAuth.put("enterpriseCode", enterpriseCode);
        }
    }

    public Map<String, String> getUserPredictAuth() {
        return userPredictAuth;
    }

    /**
     * The query runs only when predictAuthTime is 0 or older than 12 hours. For example, a success
     * at T is skipped at T+11h and refetched at T+13h. The timestamp is taken before the request
     * and stored only on success. A literal "null" body clears the credentials and resets the time
     * to 0 so the next call retries, while an exception leaves the time as it was.
     */
    public void predictAuth() {
        long currentTimeMillis = System.currentTimeMillis();
        if (this.predictAuthTime == 0 || System.currentTimeMillis() - this.predictAuthTime > TimeUnit.HOURS.toMillis(12)) {
            try {
                URI uri = new URIBuilder(ModuleConfig.getDefaultLocalEndpoint())
                        .setPath("/userLogin").build();
                String s = HttpUtils.getInstance().get(uri);
                if (!"null".equals(s)) {
                    // The JSON keys map as follows: result becomes the user name, token the token
                    // and code the code.
                    JSONObject jsonObject = JSON.parseObject(s);
                    String enterpriseUserName = jsonObject.getString("result");
                    String enterpriseToken = jsonObject.getString("token");
                    String enterpriseCode = jsonObject.getString("code");
                    //设置登录信息，如果没有登录信息则提示
                    getInstance().setUserPredictAuth(enterpriseUserName, enterpriseToken, enterpriseCode);
                    this.predictAuthTime = currentTimeMillis;
                } else {
                    AixAppServiceConfig.getInstance().clearUserPredictAuth();
                    this.predictAuthTime = 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * The check runs on a pooled thread, and the notice is posted back through invokeLater. It
     * fires only in the enterprise edition, when not authenticated and no login dialog is open.
     */
    public void checkAuth() {
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            if (isEnterprise() && !authenticator.isAuthed(10) && !authenticator.isLoginDialogShown()) {
                ApplicationManager.getApplication().invokeLater(this::showLoginNotice);
            }
        });
    }

    public void clearUserPredictAuth() {
        if (userPredictAuthNotification) {
            userPredictAuthNotification = false;
            showLoginNotice();
        }
        userPredictAuth.clear();
    }

    /**
     * Expires the previous notice first, so this service keeps at most one login notice alive. Its
     * action opens the authenticator's login dialog. If the focused project cannot be found, the
     * exception is swallowed and no notice appears.
     */
    private void showLoginNotice() {
        if (loginNotification != null) {
            loginNotification.expire();
        }
        String requiresLogInTitle = AixStringUtils.getGlobalString("requiresLogInTitle");
        String requiresLogIn = AixStringUtils.getGlobalString("requiresLogIn");
        String requiresLogButton = AixStringUtils.getGlobalString("requiresLogButton");
        loginNotification = AiXcoderNotifications.createFullContentNotification(requiresLogInTitle, requiresLogIn, NotificationType.WARNING, true)
                .addAction(NotificationAction.createSimpleExpiring(requiresLogButton, authenticator::showLoginDialog));
        try {
            loginNotification.notify(CommonUtil.getCurrentFocusedProject());
        } catch (ExecutionException | TimeoutException ignore) {
        }
    }

    /**
     * proFlag -1 means the trial status is still unknown. It becomes 0 once a background check
     * returns anything other than -1, and rePro sets it back. proBoo is only ever set to true
     * here, when a check returns 2. checkTrailFuture is static, so only one check is in flight at
     * a time.
     */
    int proFlag = -1;
    boolean proBoo = false;
    static Future<Integer> checkTrailFuture;

    public boolean isEnterpriseOrPro(Editor editor) {
        return isEnterprise() || isPro(editor);
    }

    /**
     * Returns false whenever an editor is given and MyKeyListener reports it available. Otherwise
     * a started check does not block: the current proBoo is returned, and the check's result shows
     * up on later calls.
     */
    public boolean isPro(Editor editor) {
        //当前处于个人版
        if (null != editor && MyKeyListener.getInstance().isAvailable(editor)) {
            return false;
        }
        if (proFlag != -1) {
            return proBoo && ConfigState.getInstance().isProEnable && !isInstallCopilot();
        }
        if (checkTrailFuture == null || checkTrailFuture.isDone()) {
            checkTrailFuture = ApplicationManager.getApplication().executeOnPooledThread(() -> {
                int checkTrail = CommunityHome.isCheckTrail();
                // On status 2 with a project at hand, the enterprise edition only writes a console
                // line, while other editions update the CommunityHome pro style.
                if (checkTrail == 2) {
                    proBoo = true;
                    if (editor != null) {
                        Project project = editor.getProject();
                        if (project != null) {
                            if (getInstance().isEnterprise()) {
                                IAIXHome home = AiXcoderWindow.getProjectToolWindow(project);
                                ConsoleWindow.info(String.format("%s %s toolwindow 非社区版",
                                        project.getBasePath(), home));
                            } else {
                                CommunityHome.setProEnableStyle(proBoo && ConfigState.getInstance().isProEnable);
                            }
                        }
                    }
                }
                // A result of -1 leaves proFlag at -1, so the next isPro call starts another
                // check.
                if (checkTrail != -1) {
                    proFlag = 0;
                }
                return checkTrail;
            });
        }
        return proBoo && ConfigState.getInstance().isProEnable && !isInstallCopilot();
    }

    /**
     * True only when the plugin with this id is installed and not disabled.
     */
    public boolean isInstallCopilot() {
        PluginId copilotId = PluginId.getId("com.github.copilot");
        if(!PluginManager.isPluginInstalled(copilotId)){
            return false;
        }
        // 判断是否启用
        return !PluginManagerCore.isDisabled(copilotId);
    }

    /**
     * 重置pro
     */
    public void rePro() {
        proFlag = -1;
    }


    private Boolean enterpriseFlag = null;

    /**
     * Computed once and cached. It is true when the fine-tune "Enterprise" value is "true" or the
     * plugin.type property equals "Enterprise". Because the flag is set to false before the
     * checks, an exception from a missing plugin.type leaves false cached for later calls.
     */
    public boolean isEnterprise() {
        if (enterpriseFlag == null) {
            enterpriseFlag = false;
            Map<String, String> fineTune = CommonUtil.getFineTunes();
            if (fineTune.containsKey("Enterprise") && fineTune.get("Enterprise").equals("true")) {
                enterpriseFlag = true;
            } else if (AixApplication.getProperty("plugin.type").equals("Enterprise")) {
                enterpriseFlag = true;
            }
        }
        return enterpriseFlag;
    }


    public boolean isModelSwitchingEnabled() {
        return isEnterprise() && "true".equals(AixApplication.getProperty("switch.model"));
    }


    public String getCodeSearchUrl() {
        // Enterprise builds read the search endpoint from AixConfig; other builds read the
        // search.url property.
        return isEnterprise() ? AixConfig.getInstance().getValue("searchendpoint") : AixApplication.getProperty("search.url");
    }

    public boolean isZhaoHang() {
        // Compares the corporate.name property with a fixed literal; calling equals on the literal
        // means a missing property simply yields false.
        return "zhaohang".equals(AixApplication.getProperty("corporate.name"));
    }

    /**
     * Never returns null: a blank file or any read or parse error gives an empty JSONObject.
     */
    public JSONObject getLocalConfig() {
        try {
            FileProperties mf = new FileProperties();
            String localConfig = mf.renderFileNew("localconfig2.json");
            if (StringUtils.isNotBlank(localConfig)) {
                return JSON.parseObject(localConfig);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return new JSONObject();
    }

    /**
     * 远端配置更新
     */
    public boolean isConfigUpdate() {
        JSONObject localConfig = getLocalConfig();
        // True whenever the key is present, even when its value is null.
        return localConfig.containsKey("remoteVersionUrl");
    }

    public String getConfigUpdateRemoteVersionUrl() {
        return getLocalConfig().getString("remoteVersionUrl");
    }

    /**
     * Fetches a JSON document, picks the entry for this OS (mac-m1, mac, win, linux, falling back
     * to win) and returns its localserver3 object. Any failure, including a missing OS entry,
     * yields an empty object.
     */
    public JSONObject getLocalServer2(String remoteVersionUrl) {
        try {
            URI build = new URIBuilder(remoteVersionUrl).build();
            String s = HttpUtils.getInstance().get(
                    build);
            JSONObject jsonObject = JSON.parseObject(s);
            String osType = "";
            String OS = System.getProperty("os.name", "generic")
                    .toLowerCase(Locale.ENGLISH);
            //正在运行mac 系统
            if (OS.contains("mac") || OS.contains("darwin")) {
                boolean appleM1 = LocalService.isAppleM1();
                osType = appleM1 ? "mac-m1" : "mac";
            } else if (OS.contains("win")) {
                osType = "win";
            } else if (OS.contains("nux")) {
                osType = "linux";
            } else {
                //默认win
                osType = "win";
            }
            JSONObject json = jsonObject.getJSONObject(osType);
            if (json.containsKey("localserver3")) {
                return json.getJSONObject("localserver3");
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return new JSONObject(0);
    }

    public void saveLocalConfig(JSONObject json) {
        FileProperties mf = new FileProperties();
        mf.writerLocalConfig(json);
    }

    /**
     * Returns the cached value when present, then the uuid from the login file, and otherwise
     * generates a random UUID and writes it. A generated value is not cached in the field; later
     * calls read it back from the file, and if the write failed each call generates a new one.
     */
    public String loginUUID() {
        if (StringUtils.isNotBlank(loginUUID)) {
            return loginUUID;
        }
        Path loginPath = Paths.get(LocalService.getStringAiXcoderPath(), "login");
        if (loginPath.toFile().exists()) {
            try {
                byte[] bytes = Files.readAllBytes(loginPath);
                JSONObject jsonObject = JSON.parseObject(new String(bytes, "UTF-8"));
                if (jsonObject.containsKey("uuid")) {
                    loginUUID = jsonObject.getString("uuid");
                    return loginUUID;
                }
            } catch (Exception ioException) {
                ioException.printStackTrace();
            }
        }
        JSONObject jsonObject = new JSONObject();
        String string = UUID.randomUUID().toString();
        jsonObject.put("uuid", string);
        try {
            // CREATE with TRUNCATE_EXISTING replaces the whole file content.
            Files.write(loginPath, jsonObject.toJSONString().getBytes("UTF-8"), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }
        return string;
    }


    /**
     * Does nothing when the file already holds this uuid. Otherwise it keeps the file's other keys
     * and replaces uuid. A missing or unreadable file, or a failed rewrite, falls through to
     * writing a fresh file containing only uuid. The loginUUID field is not touched, so a value
     * already cached by loginUUID() keeps being returned.
     */
    public void updateUUID(String uuid) {
        Path loginPath = Paths.get(LocalService.getStringAiXcoderPath(), "login");
        if (loginPath.toFile().exists()) {
            try {
                byte[] bytes = Files.readAllBytes(loginPath);
                JSONObject jsonObject = JSON.parseObject(new String(bytes, "UTF-8"));
                if (jsonObject.containsKey("uuid") && jsonObject.getString("uuid").equals(uuid)) {
                    return;
                }
                jsonObject.put("uuid", uuid);
                try {
                    Files.write(loginPath, jsonObject.toJSONString().getBytes("UTF-8"), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
                    return;
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }
            } catch (Exception ioException) {
                ioException.printStackTrace();
            }
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("uuid", uuid);
        try {
            Files.write(loginPath, jsonObject.toJSONString().getBytes("UTF-8"), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }
    }
}
