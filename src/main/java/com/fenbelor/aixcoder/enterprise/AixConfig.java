/*
 * Holds the enterprise configuration as a singleton. It combines a JSON tree read from a file
 * under the user's home, reconciled with a bundled copy, and static platform-specific objects
 * fetched from a remote version URL. getInstance creates the object and runs init while the tree
 * is empty. init loads the file, replaces it with the bundled config when that copy is newer,
 * writes the result back, then queries the remote version URL and the model-support endpoint.
 * Authentication changes arrive through callbacks registered in the constructor, which rewrite the
 * credential keys and save the file.
 */
package com.fenbelor.aixcoder.enterprise;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Version;
import com.fenbelor.aixcoder.AixApplication;
import com.fenbelor.aixcoder.config.AixAppServiceConfig;
import com.fenbelor.aixcoder.config.ConfigAware;
import com.fenbelor.aixcoder.config.ConfigState;
import com.fenbelor.aixcoder.lib.CommonUtil;
import com.fenbelor.aixcoder.lib.HttpUtils;
import com.fenbelor.aixcoder.lib.PluginConfig;
import com.fenbelor.aixcoder.module.LocalService;
import com.fenbelor.aixcoder.module.console.ConsoleWindow;
import com.fenbelor.aixcoder.util.AixFileUtils;
import com.fenbelor.aixcoder.util.AixJson;
import com.fenbelor.aixcoder.util.AixObjectNode;
import com.fenbelor.aixcoder.util.OptionalResult;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Objects;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.utils.URIBuilder;

public class AixConfig implements ConfigAware {
    private static final Logger LOG = Logger.getInstance(AixConfig.class);
    /**
     * Resolved against the user.home system property.
     */
    static final Path enterpriseConfigPath = Paths.get(System.getProperty("user.home"), "aiXcoder", "aix-enterprise-config.json");

    /**
     * Modification time of the file when init last read it. isChanged compares against it; it is
     * zero until the first read.
     */
    static long aix_enterprise_config_last_time = 0;

    public static Path getEnterpriseConfigPath() {
        return enterpriseConfigPath;
    }

    public AixConfig() {
        // Registers resetAuth and removeAuth with the authenticator as tasks to run after an
        // authentication change.
        this.authenticator.addPostAuthChangeTask(this::resetAuth, this::removeAuth);
    }

    private static AixConfig aixConfig;

    private volatile AixObjectNode config = AixJson.createObject();
    /**
     * Static, so shared by all instances. Replaced only when the remote version response holds a
     * matching platform section.
     */
    private volatile static JSONObject localserver = new JSONObject();

    private volatile static JSONObject jetbrainsidea = new JSONObject();
    private String endpoint;
    private final EnterpriseAuthenticator authenticator = EnterpriseAuthenticator.getInstance();

    /**
     * init is retried on every call while the tree stays empty, for example when the file is
     * missing outside enterprise mode or fails to parse.
     */
    public static AixConfig getInstance() {
        if (null == aixConfig) {
            aixConfig = new AixConfig();
        }
        if (aixConfig.config.isEmpty()) {
            aixConfig.init();
        }
        return aixConfig;
    }

    public static AixObjectNode getConfig() {
        return getInstance().config;
    }

    /**
     * File.lastModified returns 0 for a missing file, so a missing file counts as changed only
     * after a read has recorded a non-zero time.
     */
    public static boolean isChanged() {
        File file = enterpriseConfigPath.toFile();
        if (file.lastModified() != aix_enterprise_config_last_time) {
            return true;
        }
        return false;
    }

    /**
     * Prints the remote version URL value, the IDE section and the local-server section.
     */
    public static void main(String[] args) {
        System.out.println(AixConfig.getInstance().getValue("remoteVersionUrl"));
        System.out.println(AixConfig.getInstance().getIDEAConfig());
        System.out.println(AixConfig.getInstance().getLocalserver());
    }


    /**
     * The bundled config replaces the user file when its version is newer, or when no
     * file exists in enterprise mode.
     */
    public void init() {
        // Null when the bundled resource is missing or unreadable, or has no parsable version.
        AixObjectNode builtInConfig = getBuiltInEnterpriseConfig();
        boolean override = false;
        if (enterpriseConfigPath.toFile().exists()) {
            try {
                // Recorded before reading so that isChanged treats this read as current.
                aix_enterprise_config_last_time = enterpriseConfigPath.toFile().lastModified();
                byte[] bytes = Files.readAllBytes(enterpriseConfigPath);
                // An empty file leaves override false and the current tree unchanged.
                if (bytes.length > 0) {
                    try {
                        this.config = (AixObjectNode) AixJson.fromTree(new String(bytes, "UTF-8"));
                    } catch (Exception e) {
                        e.printStackTrace();
                        PluginConfig.notification(0, "读取配置文件失败", String.format("配置路径:%s", enterpriseConfigPath.toFile().getAbsolutePath()), NotificationType.ERROR);
                        // A parse failure ends init before the override and the remote lookups,
                        // leaving the tree as it was.
                        return;
                    }
                    String localVersion = AixJson.stringOf(this.config, "version");
                    if (builtInConfig != null) {
                        // Always override configuration if the built-in config version is newer
                        String innerVersion = AixJson.stringOf(builtInConfig, "version");
                        assert innerVersion != null;
                        // Numeric comparison; a missing or unparsable local version counts as older.
                        Version localParsed = localVersion == null ? null : Version.parseVersion(localVersion);
                        // For example, a local version "1.2" against a bundled "1.10" triggers the
                        // override, because components compare as numbers.
                        override = localParsed == null || Version.parseVersion(innerVersion).compareTo(localParsed) > 0;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (AixAppServiceConfig.getInstance().isEnterprise()) {
            if (builtInConfig == null) {
                PluginConfig.notificationOneIde("找不到企业配置文件通知", 0, "找不到aiXcoder企业配置文件", String.format("配置路径:%s", enterpriseConfigPath.toFile().getAbsolutePath()), NotificationType.ERROR);
                return;
            } else {
                // With no file in enterprise mode, the bundled config is adopted and written out
                // as the new file.
                override = true;
            }
        }

        if (override) {
            // preserve previous credentials
            this.config.ifHas("enterpriseUserName", builtInConfig::set);
            this.config.ifHas("enterpriseToken", builtInConfig::set);
            this.config = builtInConfig;
            // updateAuth already writes the file, so the write below saves the same tree a second
            // time.
            updateAuth();
            AixFileUtils.write(enterpriseConfigPath, this.config.toPrettyString());
        }
        // The remote lookup runs only when the key exists and CommonUtil.isConnection reports the
        // URL reachable.
        if (config.has("remoteVersionUrl") && CommonUtil.isConnection(config.getString("remoteVersionUrl"), 300, null)) {
            try {
                URI uri = new URIBuilder(this.config.getString("remoteVersionUrl")).build();
                String body = HttpUtils.getInstance().get(uri);
                JSONObject jsonObject = JSON.parseObject(body);
                JSONObject systemJson = new JSONObject();

                // Windows is detected from the os.name property. Other systems that are not macOS
                // keep an empty object, which leaves both static sections untouched.
                if (System.getProperty("os.name").contains("Win")) {
                    if (jsonObject.containsKey("win")) {
                        systemJson = jsonObject.getJSONObject("win");
                    }

                } else if (LocalService.isMacOS()) {
                    // Apple Silicon Macs read the mac-m1 section and other Macs the mac section.
                    if (LocalService.isAppleM1()) {
                        if (jsonObject.containsKey("mac-m1")) {
                            systemJson = jsonObject.getJSONObject("mac-m1");
                        }
                    } else {
                        if (jsonObject.containsKey("mac")) {
                            systemJson = jsonObject.getJSONObject("mac");
                        }
                    }
                }

                if (!systemJson.isEmpty()) {
                    if (systemJson.containsKey("localserver3")) {
                        localserver = systemJson.getJSONObject("localserver3");
                    }

                    if (systemJson.containsKey("jetbrainsidea")) {
                        jetbrainsidea = systemJson.getJSONObject("jetbrainsidea");
                    }
                }
            } catch (Exception e) {
                // Any fetch or parse failure is printed, and init still goes on to
                // updateConfigByRemote.
                e.printStackTrace();
            }

        }
        // Runs on every init that reaches this point, whether or not an override or remote URL
        // applied.
        updateConfigByRemote();
    }

    public void updateConfigByRemote() {
        try {
            String endpoint = getEndpoint();
            String resp = HttpUtils.getInstance().get(endpoint ,"support/model", Collections.emptyMap());

            if (StringUtils.isBlank(resp)) return;
            JSONObject node = JSON.parseObject(resp);
            Integer code = node.getInteger("code");
            if (Objects.nonNull(code)&&code.intValue()==0){

                node = node.getJSONObject("data");
                if (node.getBoolean("xl")){
                    String predictPath = "xl";
                    if (!endpoint.endsWith("/")) {
                        predictPath = "/" + predictPath;
                    }
                    this.config.put("blockLevelEndpoint", endpoint + predictPath);
                }
                if (node.getBoolean("nl2code")){
                    String nl2codePath = "nl2code";
                    if (!endpoint.endsWith("/")) {
                        nl2codePath = "/" + nl2codePath;
                    }
                    this.config.put("functionLevelEndpoint", endpoint + nl2codePath);
                }
            }


        } catch (Exception e) {
            // Errors from the request or parsing are reported to the console window and not
            // rethrown.
            ConsoleWindow.error(e , "cant read config from remote router!");
        }
    }

    private AixObjectNode getBuiltInEnterpriseConfig() {
        AixObjectNode config;
        try {
            // Read from the classpath root; try-with-resources closes the stream.
            try (InputStream is = AixApplication.class.getResourceAsStream("/aix-enterprise-config.json")) {
                if (is == null) {
                    return null;
                }
                String configText = String.join("\n", IOUtils.readLines(is, "utf-8"));
                config = (AixObjectNode) AixJson.fromTree(configText);
                String version = AixJson.stringOf(config, "version");
                // A bundled copy whose version is absent or unparsable is logged and treated as
                // absent.
                if (version == null || Version.parseVersion(version) == null) {
                    LOG.error("Invalid built-in enterprise config version: " + version);
                    return null;
                }
            }
        } catch (IOException e) {
            LOG.error("Error encountered while checking built-in enterprise config", e);
            return null;
        }

        return config;
    }

    /**
     * Returns the text of the first key that is present; for example, keys "a" and "b" with only
     * "b" set give b's text. Returns null when none of the keys exist.
     */
    public String get1stNonNullValue(String... keys) {
        for (String key : keys) {
            JsonNode v = this.config.get(key);
            if (v != null) {
                return v.asText();
            }
        }
        return null;
    }

    /**
     * The "endpoint" key goes through getEndpoint, so a selected switch model can replace it. An
     * absent key gives an empty string rather than null.
     */
    public String getValue(String key) {
        if (this.config.has(key)) {
            if ("endpoint".equals(key)) {
                return getEndpoint();
            } else {
                return this.config.getString(key);
            }
        }
        return "";
    }

    /**
     * Cached after the first computation; afterConfigApplied recomputes it.
     */
    public String getEndpoint() {
        if (null == this.endpoint) {
            updateEndpoint();
        }
        return this.endpoint;
    }

    /**
     * Starts from the configured endpoint. With model switching on, it replaces that value with
     * the url of each switchModel entry whose name equals the selected model, so the last match
     * wins. For example, selected model "m2" with entries m1 and m2 gives m2's url. A matching
     * entry without a url logs an error and keeps the earlier value.
     */
    private void updateEndpoint() {
        this.endpoint = this.config.getString("endpoint");
        if (AixAppServiceConfig.getInstance().isModelSwitchingEnabled()) {
            OptionalResult<ArrayNode> optModels = this.config.getArray("switchModel");
            if (optModels.isPresent()) {
                for (JsonNode node : optModels.get()) {
                    OptionalResult<String> optName = AixJson.optStringOf(node, "name");
                    OptionalResult<String> optUrl = AixJson.optStringOf(node, "url");
                    if (optName.isPresent()) {
                        String name = optName.get();
                        if (Objects.equals(name, ConfigState.getInstance().selectedModel)) {
                            if (optUrl.isPresent()) {
                                this.endpoint = optUrl.get();
                            } else {
                                LOG.error("模型 " + name + " 未配置地址");
                            }
                        }
                    }
                }
            }
        }
    }

    public JSONObject getLocalserver() {
        return localserver;
    }

    /**
     * Copies the authenticator's current username and token into the tree and saves the whole
     * tree.
     */
    public void resetAuth() {
        this.config.put("enterpriseUserName", authenticator.getUsername());
        this.config.put("enterpriseToken", authenticator.getToken());
        updateAuth();
    }

    /**
     * Deletes both credential keys and saves, so the file no longer carries them.
     */
    public void removeAuth() {
        this.config.remove("enterpriseUserName");
        this.config.remove("enterpriseToken");
        updateAuth();
    }

    /**
     * Overwrites the file with the full tree, not only the credentials.
     */
    public void updateAuth() {
        AixFileUtils.write(enterpriseConfigPath, this.config.toPrettyString());
    }

    public JSONObject getIDEAConfig() {
        return jetbrainsidea;
    }

    /**
     * Applied settings may change the selected model or the switching flag, so the cached endpoint
     * is rebuilt.
     */
    @Override
    public void afterConfigApplied() {
        updateEndpoint();
    }
}
