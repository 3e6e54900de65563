package stubs.host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fenbelor.aixcoder.config.ConfigState;
import com.fenbelor.aixcoder.enterprise.AixConfig;
import com.fenbelor.aixcoder.lib.CommonUtil;
import com.fenbelor.aixcoder.module.impl.FileProperties;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The settings the plugin reads its server addresses from, changed for one test and put back by close():
 * the fine-tune string, ~/aiXcoder/localconfig2.json and the enterprise config AixConfig reads.
 */
public final class PluginSettings {
    private PluginSettings() {
    }

    /** Appends "k=v&..." to ConfigState.fineTune and reloads the parsed fine-tunes. */
    public static AutoCloseable fineTune(String pairs) {
        String old = ConfigState.getInstance().fineTune;
        ConfigState.getInstance().fineTune = old == null || old.isBlank() ? pairs : old + "&" + pairs;
        CommonUtil.reloadSuperParameters();
        return () -> {
            ConfigState.getInstance().fineTune = old;
            CommonUtil.reloadSuperParameters();
        };
    }

    /** Sets one key of ~/aiXcoder/localconfig2.json. */
    public static AutoCloseable localConfig(String key, Object value) throws Exception {
        Path file = new FileProperties().getRenderFileNewPath("localconfig2.json");
        JSONObject json = JSON.parseObject(Files.readString(file));
        json.put(key, value);
        return replaceFile(file, json.toJSONString());
    }

    /** Writes the enterprise config file, reloads AixConfig from it; close() restores file and loaded config. */
    public static AutoCloseable enterpriseConfig(String json) throws Exception {
        AixConfig config = AixConfig.getInstance();
        Field field = AixConfig.class.getDeclaredField("config");
        field.setAccessible(true);
        Object loaded = field.get(config);
        AutoCloseable file = replaceFile(AixConfig.getEnterpriseConfigPath(), json);
        config.init();
        config.afterConfigApplied();
        return () -> {
            file.close();
            field.set(config, loaded);
            config.afterConfigApplied();
        };
    }

    private static AutoCloseable replaceFile(Path file, String text) throws Exception {
        byte[] old = Files.exists(file) ? Files.readAllBytes(file) : null;
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
        return () -> {
            if (old == null) {
                Files.deleteIfExists(file);
            } else {
                Files.write(file, old);
            }
        };
    }

    /** Waits until the local service the plugin launched answers. */
    public static void awaitLocalService() throws Exception {
        HostFixture.await(60000, () -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + HostFixture.localPort + "/").openConnection();
                return c.getResponseCode() == 200;
            } catch (Exception e) {
                return false;
            }
        });
    }
}
