/*
 * Exposes one shared instance to pages in a JxBrowser tool window as the JavaScript property
 * window.app, so page scripts can call its public methods to log in, open a search or link in the
 * desktop browser, and toggle the tool window's width. initConfig must run before setJsObj, which
 * reads webEngine, and before stretchWidth, which reads toolWindow. login caches the user JSON,
 * hides the login dialog and sends a binding GET request with the token, uuid, machine id, OS name
 * and client version.
 */
package myToolWindow;

import com.alibaba.fastjson.JSONObject;
import com.intellij.openapi.wm.impl.ToolWindowImpl;
import com.fenbelor.aixcoder.config.ApplicationConfig;
import com.fenbelor.aixcoder.lib.CacheKit;
import com.fenbelor.aixcoder.module.impl.CheckLoginModule;
import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSValue;
import com.teamdev.jxbrowser.chromium.events.ScriptContextAdapter;
import com.teamdev.jxbrowser.chromium.events.ScriptContextEvent;

import java.awt.Desktop;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Objects;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.fluent.Request;

public class JSWebView {

    /**
     * Derived from screen width, e.g. a 1920 px wide screen gives 768.
     */
    public static int Maxsize = (int) (Toolkit.getDefaultToolkit().getScreenSize().width * 0.4);

    /**
     * Same rule at 0.2, so 1920 px gives 384.
     */
    public static int Minsize = (int) (Toolkit.getDefaultToolkit().getScreenSize().width * 0.2);
    /**
     * Eagerly created instance; setJsObj hands this same object to every script context.
     */
    private static JSWebView kit = new JSWebView();

    public static JSWebView build() {
        return kit;
    }

    /**
     * True while the tool window is in its widened state; stretchWidth(int) flips it on each call.
     */
    boolean flag = false;
    private Browser webEngine;
    private ToolWindowImpl toolWindow;

    /**
     * user must be a JSON string holding token and uuid fields; an IOException from encoding or
     * the HTTP call reaches the caller.
     */
    public void login(String user) throws IOException {

        CacheKit.putLogin(user);
        CheckLoginModule.jDialog.setVisible(false);

        CacheKit.getLogin();

        String macUUID = ApplicationConfig.getInstance().getMacUUID();

        JSONObject json = JSONObject.parseObject(user);

        String token = json.getString("token");
        String uuid = json.getString("uuid");

        // OS name and client version are URL-encoded, and the request below blocks until the
        // response body arrives.
        String url = "https://binding-service.example/util/plug/binding?token=" + token + "&uuid=" + uuid + "&macid=" + macUUID + "&system=" + URLEncoder.encode(System.getProperty("os.name"), "utf-8") + "&version=" + URLEncoder.encode(getClientVersion(), "utf-8") + "";

        String string = Request.Get(url).execute().returnContent().asString();

        System.out.println(string);
    }

    /**
     * Any exception in either branch is swallowed, so the default string is returned whenever
     * reading or parsing fails.
     */
    public String getClientVersion() {
        String osName = System.getProperty("os.name");
        String version = "170-182";
        try {
            // Matches only when os.name contains the lowercase text win.
            if (osName.contains("win")) {
                String root = System.getenv("SystemRoot") + "\\Program Files\\JetBrains";
                // Takes the first entry that listFiles returns; a missing directory makes
                // requireNonNull throw, which falls back to the default.
                File files = Objects.requireNonNull(new File(root).listFiles())[0];
                version = IOUtils.toString(new FileInputStream(files), "utf-8");

            } else {
                File file = new File("/Applications/IntelliJ IDEA.app/Contents/Resources/product-info.json");
                String toString = IOUtils.toString(new FileInputStream(file), "utf-8");
                JSONObject json = JSONObject.parseObject(toString);
                // E.g. name "IntelliJ IDEA" and version "2019.1" give "IntelliJ IDEA -2019.1".
                version = json.getString("name") + " -";
                version += json.getString("version");
            }

        } catch (Exception ignored) {

        }
        return version;
    }

    public void initConfig(Browser webEngine, ToolWindowImpl toolWindow) {
        this.webEngine = webEngine;
        this.toolWindow = toolWindow;
    }

    public void setJsObj() {
        // Runs for every new script context, so window.app is set again after each page load.
        this.webEngine.addScriptContextListener(new ScriptContextAdapter() {
            @Override
            public void onScriptContextCreated(ScriptContextEvent event) {
                Browser browser = event.getBrowser();
                JSValue window = browser.executeJavaScriptAndReturnValue("window");
                window.asObject().setProperty("app", kit);
            }
        });
    }

    /**
     * The text is URL-encoded as the wd query value; nothing opens if browsing is unsupported, and
     * errors are only printed.
     */
    public void openSerach(String value) {
        try {
            String v = URLEncoder.encode(value, "utf-8");
            String site = "https://www.baidu.com/s?wd=" + v;
            Desktop desktop = Desktop.getDesktop();
            if (Desktop.isDesktopSupported() && desktop.isSupported(Desktop.Action.BROWSE)) {
                URI uri = new URI(site);
                desktop.browse(uri);
            }
        } catch (IOException | URISyntaxException ex) {
            System.out.println(ex);
        }
    }

    public void openUrl(String value) {
        try {
            Desktop desktop = Desktop.getDesktop();
            if (Desktop.isDesktopSupported() && desktop.isSupported(Desktop.Action.BROWSE)) {
                URI uri = new URI(value);
                String scheme = uri.getScheme();
                // Only http and https links open; other schemes are ignored without any message.
                if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                    desktop.browse(uri);
                }
            }
        } catch (IOException | URISyntaxException ex) {
            System.out.println(ex);
        }
    }

    /**
     * Alternates direction: the first call grows the width by Maxsize, the next shrinks it by the
     * same amount, e.g. +768 then -768.
     */
    public void stretchWidth() {
        if (flag) {
            stretchWidth(-Maxsize);
        } else {
            stretchWidth(Maxsize);
        }
    }

    private void stretchWidth(int size) {
        flag = !flag;
        toolWindow.stretchWidth(size);
    }


}
