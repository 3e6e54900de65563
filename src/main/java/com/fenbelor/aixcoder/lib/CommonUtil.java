/*
 * Static helpers for an IntelliJ-platform plugin, sharing a few caches between otherwise
 * independent calls. The fine-tune parameters are kept as a text of "key=value" pairs joined by
 * "&". They are parsed into a lazily built concurrent map, and the flag queries such as isDev,
 * isPreview and isOpenTarget read that map, falling back to application properties.
 * reloadSuperParameters clears and refills that map, so it needs getSuperParameter to have created
 * it first. Other helpers read text around the caret through the shared EditorHelper, use
 * reflection to reach completion and lookup internals, read git emails with JGit, probe URLs, and
 * delete plugin folders on uninstall.
 */
package com.fenbelor.aixcoder.lib;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.intellij.codeInsight.completion.CompletionPhase;
import com.intellij.codeInsight.completion.CompletionProcess;
import com.intellij.codeInsight.completion.CompletionProgressIndicator;
import com.intellij.codeInsight.completion.impl.CompletionServiceImpl;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.impl.LookupImpl;
import com.intellij.codeInsight.lookup.impl.LookupOffsets;
import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.IconLoader;
import com.intellij.openapi.util.Pair;
import com.intellij.patterns.ElementPattern;
import com.intellij.ui.CollectionListModel;
import com.intellij.util.ReflectionUtil;
import com.fenbelor.aixcoder.AixApplication;
import com.fenbelor.aixcoder.config.AixAppServiceConfig;
import com.fenbelor.aixcoder.config.ApplicationConfig;
import com.fenbelor.aixcoder.config.ConfigState;
import com.fenbelor.aixcoder.core.EditorHelper;
import com.fenbelor.aixcoder.module.LocalService;
import com.fenbelor.aixcoder.module.console.ConsoleWindow;
import com.fenbelor.aixcoder.module.impl.ParameterModule;
import com.fenbelor.aixcoder.toolWindow.AiXcoderWindow;
import com.fenbelor.aixcoder.toolWindow.view.IAIXHome;
import com.fenbelor.aixcoder.util.AixStringUtils;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.fluent.Request;
import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;

public class CommonUtil {
    /**
     * Shared pool of lookup elements; getSystemMap and getSystemData copy it before reading, so
     * each caller works on a snapshot.
     */
    public static List<LookupElement> first =new ArrayList<LookupElement>();
    static LookupImpl lookupImpl;
    /**
     * Null until the first getSuperParameter call; after that it holds the pairs parsed from the
     * fine-tune text.
     */
    private static volatile Map<String, String> superParameter;
    /**
     * Holds the fine-tune text that was parsed last, so reloadSuperParameters can skip re-parsing
     * when the config has not changed.
     */
    static volatile String upSuperParameterString = "";
    /**
     * Cache for getIcon; it stays null until an icon has been found.
     */
    static Icon icon = null;
    /**
     * Per-project cache keyed by project base path, consulted first by getActiveModel.
     */
    static Map<String,String> activeModel = new HashMap<String, String>();
    static Logger log = Logger.getInstance(CommonUtil.class);
    /**
     * 获取高级参数配置
     */
    public static Map<String, String> getSuperParameter() {
        // The map is created before reloadSuperParameters runs, because that method clears and
        // fills this field and would fail on null.
        if (superParameter == null) {
            superParameter = new ConcurrentHashMap<>();
            reloadSuperParameters();
        }
        return superParameter;
    }

    /**
     * Synchronized so that the change check, the parameter-module reset and the map rebuild run as
     * one step. If the stored text equals the current config, the call returns with the map
     * untouched.
     */
    public synchronized static void reloadSuperParameters() {
        String fineTune = ConfigState.getInstance().fineTune;
        if (upSuperParameterString.equals(fineTune)) {
            return;
        }
        // The request parameter source is emptied and ParameterModule re-initialised before the
        // map is rebuilt, so both reflect the same config text.
        ApplicationConfig.getInstance().getRequestParametersSource().clear();
        new ParameterModule().init();
        upSuperParameterString = fineTune;
        superParameter.clear();
        // Example: "a=1&b=2&c&d=1=2" yields {a=1, b=2}; "c" splits into one piece and "d=1=2" into
        // three, so both are dropped.
        String[] strings = fineTune.split("&");
        for (String x : strings) {
            String[] split = x.split("=");
            // Only pairs with exactly one "=" are kept; a later duplicate key overwrites the
            // earlier value.
            if (split.length == 2) {
                superParameter.put(split[0], split[1]);
            }
        }
    }


    /**
     * Returns the global git user email when it passes AixStringUtils.isEmail, otherwise a
     * placeholder text. An invalid value or an exception is reported to the project console
     * instead of being thrown.
     */
    public static String getGitEmail() {
        String email = "暂无";
        try {
            String gitEmail = getGitUserEmail();
            if (!AixStringUtils.isEmail(gitEmail)) {
                Project project = ApplicationConfig.getInstance().getProject();
                ConsoleWindow.consoleLog(project, ConsoleWindow.LogLevel.ERROR, "邮箱 " + gitEmail + " 格式不正确");
            } else {
                email = gitEmail;
            }
        } catch (Exception exception) {
            Project project = ApplicationConfig.getInstance().getProject();
            ConsoleWindow.error(project, exception, "无法获取git email");
        }
        return email;
    }
    public static String getGitUserEmail() throws IOException {
        // readEnvironment lets git environment variables take part, and the git dir is set to the
        // user home. The config lookup of user.email can return null when the key is unset.
        // try-with-resources closes the repository.
        try (Repository repository = new FileRepositoryBuilder().readEnvironment().setGitDir(new File(System.getProperty("user.home"))).build()) {
            Config config = repository.getConfig();
            return config.getString("user", null, "email");
        }
    }
    public static String getGitProjectEmail(String projectPath) throws IOException {
        // findGitDir searches from projectPath upward for a repository, so the email comes from
        // the closest enclosing repository's config chain.
        try (Repository repository = new FileRepositoryBuilder().readEnvironment().findGitDir(new File(projectPath)).build()) {
            Config config = repository.getConfig();
            return config.getString("user", null, "email");
        }
    }

    //判断当前系统环境
    public static boolean isEnglish() {
        // Any default language other than "zh" counts as English, so a locale of "ja" also returns
        // true.
        String lang = Locale.getDefault().getLanguage().equals("zh") ? "zh" : "en";
        return lang.equals("en") ? true : false;
    }

    //返回指定子字符串在字符串中出现的次数
    public static int countInnerStr(String str, String patternStr) {
        int count = 0;
        // patternStr is a regular expression and matches do not overlap: countInnerStr("aaaa",
        // "aa") is 2, and "." would count every character.
        Pattern r = Pattern.compile(patternStr);
        java.util.regex.Matcher m = r.matcher(str);
        while (m.find()) {
            count++;
        }
        return count;
    }


    public static String formatStr(double value) {
        // The "#.##" pattern keeps at most two decimals and drops trailing zeros: 3.14159 gives
        // "3.14", 2.50 gives "2.5", 2.0 gives "2".
        return new DecimalFormat("#.##").format(value);
    }

    /**
     * Moves one element in place by rotating only the sub-list between the two indexes. Moving 0
     * to 2 in [a,b,c,d] rotates [a,b,c] left into [b,c,a], giving [b,c,a,d]. Moving 2 to 0 rotates
     * it right into [c,a,b]. Indexes outside the list make subList throw
     * IndexOutOfBoundsException.
     */
    public static <T> void moveItem(final int sourceIndex, final int targetIndex, final List<T> list) {
        if (sourceIndex <= targetIndex) {
            Collections.rotate(list.subList(sourceIndex, targetIndex + 1), -1);

        } else {
            Collections.rotate(list.subList(targetIndex, sourceIndex + 1), 1);
        }
    }

    /**
     * splitstr is a regex, and each separator is counted as one character. For ("ab,cd,ef", ",",
     * 2) the sum is 3+3=6, and the result 5 is the offset of the second comma. An index of 0 or
     * one at or beyond the piece count returns -1.
     */
    public static int findIndex(String str, String splitstr, int index) {
        String[] strarr = str.split(splitstr);
        int len = 0;
        if (index > 0 && index < strarr.length) {
            for (int i = 0; i < index; i++) {
                len += strarr[i].length()+1;
            }

        }

        return len - 1;
    }


    /***
     * 判斷兩個字符串前面相同後面不同
     *
     * @param prefix
     * @param target
     */
    public static int LocationOfTheSameString(String prefix, String target) {
        prefix = prefix.toLowerCase();
        target = target.toLowerCase();
        if (!target.startsWith(prefix)) {
            return 0;
        }
        return prefix.length();
    }

    //获取光标前的上一行
    public static String getPreviousLine() {
        String text = getBeforeCursor();
        // The last piece is the caret's own line, so the piece before it is the previous line.
        // String.split drops trailing empty pieces, so for "a\nb\n" the pieces are [a, b] and the
        // result is "a".
        String[] lines = text.split("\n");
        if (lines.length < 2) {
            return "";
        }

        return lines[lines.length - 2];
    }

    public static String getBeforeCursor() {

        // Without an EditorHelper the caret text is empty. Otherwise the document text is cut at
        // the caret offset.
        EditorHelper editorHelper = ApplicationConfig.getInstance().getEditorHelper();
        if (editorHelper != null) {
            String text = editorHelper.getText();
            return text.substring(0, editorHelper.getCaretOffset());
        } else {
            return "";
        }

    }

    public static String getAfterCursor() {

        EditorHelper editorHelper = ApplicationConfig.getInstance().getEditorHelper();
        if (editorHelper != null) {
            String text = editorHelper.getText();
            return text.substring(editorHelper.getCaretOffset());
        } else {
            return "";
        }

    }

    public static String getAfterCursorLine() {
        String text = getAfterCursor();

        int nextNewline = text.indexOf("\n");

        // Without a newline after the caret, the rest of the document is returned.
        return text.substring(0, nextNewline == -1 ? text.length() : nextNewline);
    }

    public static String getBeforeCursorLine() {
        String text = getBeforeCursor();

        // When there is no newline, lastIndexOf gives -1, so the substring starts at 0 and the
        // whole text before the caret is returned.
        return text.substring(text.lastIndexOf("\n") + 1);
    }

    public static LookupImpl getLookupImpl() {
        // Relies on the current completion phase holding an indicator whose lookup is a
        // LookupImpl.
        CompletionPhase completionPhase = CompletionServiceImpl.getCompletionPhase();
        CompletionProgressIndicator indicator = completionPhase.indicator;
        LookupImpl lookupImpl = (LookupImpl) indicator.getLookup();
        return lookupImpl;
    }

    //获取参数名
    public static synchronized String getParname(LookupImpl lookupImpl) {
        String addlString= null;
        try {
            Field fiLookupObjectProDepPath = LookupImpl.class.getDeclaredField("myOffsets");
            fiLookupObjectProDepPath.setAccessible(true);
            Object obj = fiLookupObjectProDepPath.get(lookupImpl);
            Field fi4 = LookupOffsets.class.getDeclaredField("myAdditionalPrefix");
            fi4.setAccessible(true);
            addlString = fi4.get(obj).toString();

        } catch (Exception e) {
        }

        return addlString;
    }

    //判斷一個字符串是否符合正則表達式
    public static boolean isMatch(String pat, String v) {
        // Each character is tested alone against pat, so isMatch("[a-z]", "abc") is true and "aB"
        // is false. An empty string is false, and the one-character branch gives the same result
        // as the loop would.
        Pattern pattern = Pattern.compile(pat);
        int length = v.length();
        if (length == 0)
            return false;
        if (length == 1)
            return pattern.matcher(v).matches();

        for (int i = 0; i < length; i++) {
            String s = String.valueOf(v.charAt(i));
            if (!pattern.matcher(s).matches()) {
                return false;
            }
        }

        return true;
    }
    //判斷一個字符串是否符合正則表達式
    public static boolean isMatch_new(String pat, String v) {
        // Unlike isMatch, the whole string must match pat in one piece.
        Pattern pattern = Pattern.compile(pat);
        return pattern.matcher(v).matches();
    }

    /**
     * Scans from the start while characters are ASCII letters or blank, and returns one past the
     * last such index. For "ab c1d" the scan stops at "1" with j=3, so the result is 4. An empty
     * string and a string whose first character fails both return 1.
     */
    public static int lastLetter(String s) {
        int j = 0;
        int size = s.length();
        for (int i = 0; i < size; i++) {
            char c = s.charAt(i);
            if (CommonUtil.isMatch("[a-zA-Z]", String.valueOf(c)) || StringUtils.isBlank(String.valueOf(c))) {
                j = i;
            } else {
                break;
            }
        }
        return j + 1;
    }

    //获取Js代码
    public static String getJsText(String text) {

        // Finds the last opening script tag written as "<script " or "<script>".
        int lastScriptTag = Math.max(text.lastIndexOf("<script "), text.lastIndexOf("<script>"));

        int lastScriptTagEnd = Math.max(text.lastIndexOf("</script "), text.lastIndexOf("</script>"));
        // Only when that opening tag comes after the last closing tag does the text end inside a
        // script block. The result is then everything after the opening tag's ">": "<div><script
        // type=x>let a" gives "let a". When the ">" is missing, indexOf gives -1, the sum is 0,
        // and "" is returned.
        if (lastScriptTag >= 0 && lastScriptTagEnd <= lastScriptTag) {
            int lastScriptTagEnd_ = text.indexOf(">", lastScriptTag) + 1;
            text = lastScriptTagEnd_ == 0 ? "" : text.substring(lastScriptTagEnd_);
        } else {
            return "";
        }
        return text;
    }

    //获取Types
    public static boolean isTypes(String text) {

        // Only the last opening script tag is checked, and lang must be its first attribute.
        // "<script setup lang=\"ts\">" therefore gives false.
        int lastScriptTag = Math.max(text.lastIndexOf("<script "), text.lastIndexOf("<script>"));
        if (lastScriptTag >= 0) {
            if (text.startsWith("<script lang=\"ts\"", lastScriptTag) || text.startsWith("<script lang='ts'", lastScriptTag) || text.startsWith("<script lang=\"typescript\"", lastScriptTag) || text.startsWith("<script lang='typescript'", lastScriptTag)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }

    }

    //排序
    public static void LongLookupElementSort(List<LookupElement> longLookupElements) {
        // Collections.sort is stable, so elements of equal length keep their order. longSort is
        // read once per call, before sorting starts.
        if (longLookupElements.size() > 1) {
            final boolean longSort = ConfigState.getInstance().longSort;
            Collections.sort(longLookupElements, new Comparator<LookupElement>() {
                @Override
                public int compare(LookupElement o1, LookupElement o2) {
                    String lookupString_1 = o1.getLookupString();
                    String lookupString_2 = o2.getLookupString();
                    // Equal lengths compare as equal. longSort true puts longer
                    // strings first.
                    int i = lookupString_1.length() - lookupString_2.length();
                    if (i == 0) {
                        return 0;
                    }
                    // A negative difference means o1 is shorter, so it goes after o2 when longSort
                    // is true and before o2 otherwise.
                    if (i < 0) {
                        return longSort?1:-1;
                    } else {
                        return longSort?-1:1;
                    }
                }
            });
        }
    }
    // 返回指定字符串在另一个字符串中出现的次数,使用正则
    public static int appearNumber(String srcText, String findText) {
        int count = 0;
        // findText is a regular expression; as in countInnerStr, matches are counted without
        // overlap.
        Pattern p = Pattern.compile(findText);
        java.util.regex.Matcher m = p.matcher(srcText);
        while (m.find()) {
            count++;
        }
        return count;
    }

    public static boolean isInstallAiXcoderApp() {
        final String osName = System.getProperty("os.name");
        // On Windows the check looks for an installer folder under the LOCALAPPDATA environment
        // variable. Every other OS checks a fixed application bundle path.
        if (osName.contains("Win")) {
            String aiXcoderAppPath = String.join(File.separator, System.getenv("localappdata"), "aixcoderinstaller");
            if (new File(aiXcoderAppPath).exists()) {
                return true;
            } else {
                return false;
            }
        } else {
            String aiXcoderAppPath = "/Applications/aiXcoder.app";
            if (new File(aiXcoderAppPath).exists()) {
                return true;
            } else {
                return false;
            }
        }
    }

    public static boolean isOpenProject() {
        // True as soon as at least one project is open.
        Project[] openProjects = ProjectManager.getInstance().getOpenProjects();
        if (openProjects.length == 0) {
            return false;
        }
        return true;
    }

    public static Map<String, String> getFineTunes() {
        return getSuperParameter();
    }

    /**
     * 获取高级参数指定值
     *
     * @param key
     */
    public static String getFineTune(String key) {
        // Returns null when the key is absent from the parsed fine-tune map.
        return getSuperParameter().get(key);
    }
    public static String getFineTuneOrProperty(String key){
        String superParam = getSuperParameter().get(key);
        // Null, empty and whitespace-only values all fall back to the application property.
        if( StringUtils.isBlank(superParam) ){
            superParam = AixApplication.getProperty(key);
        }
        return superParam;
    }

    /**
     * 获取高级参数中, 一系列keys, 第1个非null值
     *
     * @param keys
     */
    public static String get1stNonNullFineTune(String... keys) {
        // Keys are tried in order, and an empty string counts as found. With keys ("a", "b") and
        // map {b=2}, the result is "2".
        for (String key : keys) {
            String s = getSuperParameter().get(key);
            if (s != null) {
                return s;
            }
        }
        return null;

    }

    public static boolean isNoexcept() {
        // On by default: only an exact "false" turns it off, and an absent key gives null, which
        // yields true.
        return !"false".equals(getFineTune("noexcept"));
    }

    public static boolean isNewEnterpriseHome() {
        return "true".equals(AixApplication.getProperty("new_enterprise_home"));
    }

    /**
     * Cache used only on the enterprise path; the non-enterprise path reads ConfigState on every
     * call.
     */
    private static Boolean localServiceEnabled;
    /**
     * 是否开启本地服务
     */
    public static boolean isLocalServiceEnabled() {
        if (AixAppServiceConfig.getInstance().isEnterprise()) {
            if (localServiceEnabled == null) {
                // Read once; later changes to the property are not picked up.
                localServiceEnabled = "true".equals(AixApplication.getProperty("local_service.enabled"));
            }
            return localServiceEnabled;
        } else {
            return ConfigState.getInstance().enableLocalService;
        }
    }

    /**
     * 是否开启代码统计
     */
    private static volatile Boolean codeStatEnabled;

    public static boolean isCodeStatEnabled() {
        if (codeStatEnabled == null) {
            // Boolean.valueOf(null) is false, so a missing property disables it; the first value
            // read is kept for the rest of the run.
            codeStatEnabled = Boolean.valueOf(AixApplication.getProperty("code_stat.enabled"));
        }
        return codeStatEnabled;
    }
    /**
     * 是否开启相似代码面板
     */
    public static boolean isSimilarCodeTabEnabled() {
        // A blank code search URL disables the tab whatever the property says.
        if (StringUtils.isBlank(AixAppServiceConfig.getInstance().getCodeSearchUrl())) {
            return false;
        }
        return "true".equals(AixApplication.getProperty("similar_code_tab.enabled"));
    }

    public static boolean isOpenTarget() {
        Map<String, String> fineTune = getFineTunes();
        // The fine-tune value "1" takes precedence over the application property.
        if (fineTune.containsKey("aixcoder.target") && "1".equals(fineTune.get("aixcoder.target"))) {
            return true;
        }
        Optional<String> propertyNew = AixApplication.getPropertyNew("aixcoder.target");
        if (propertyNew.isPresent()) {
            String target = propertyNew.get();
            if (target.equals("1")) {
                return true;
            }
        }
        return false;
    }
    /**
     * 是否开启调试工具
     */
    public static boolean isDev() {
        Map<String, String> fineTune = getFineTunes();
        // Only a fine-tune value of exactly "true" for "log" enables it.
        if (fineTune.containsKey("log") && "true".equals(fineTune.get("log"))) {
            return true;
        }
        return false;
    }

    /**
     * 优先使用用户图标版本图标资源
     */
    public static Icon getIcon() {
        if(icon != null){
            return icon;
        }
        // An icon file in the plugin's folder under the user home takes precedence over the
        // bundled resource.
        File f = Paths.get(System.getProperty("user.home"), "aiXcoder", "icons", "code.png").toFile();
        if(f.exists()){
            try {
                // If building the URL fails, icon stays null and the next call tries again.
                icon = IconLoader.findIcon(f.toURL(), false);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }else{
            icon = findIcon("/icons/code.png");
        }
        return icon;
    }

    public static Icon findIcon(String path) {
        Class<?> callerClass = ReflectionUtil.getGrandCallerClass();
        // Resolves the resource with the class loader of the class two frames up the call stack,
        // and returns null when that class cannot be determined.
        return callerClass == null ? null : IconLoader.findIcon(path, callerClass.getClassLoader());
    }

    public static void openUrl(String url) {
        try {
            Desktop desktop = Desktop.getDesktop();

            // The URL is opened only when browsing is supported; a malformed URI or an I/O failure
            // is printed instead of thrown.
            if (Desktop.isDesktopSupported() && desktop.isSupported(Desktop.Action.BROWSE)){
                URI uri = new URI(url);
                desktop.browse(uri);
            }
        } catch (IOException | URISyntaxException ex) {
            ex.printStackTrace();
        }
    }

    public static String getExt() {
        ApplicationInfo instance = ApplicationInfo.getInstance();
        String ide_type = instance.getFullApplicationName();
        // Defaults to Java, and the checks run in order, so a name matching several terms takes
        // the earliest. A full name containing "py" maps to python(Python), and one containing
        // "go" but not "py" maps to go(Go).
        String ext = "java(Java)";
        if (ide_type != null) {
            ide_type = ide_type.toLowerCase();
            if (ide_type.contains("intellij")) {
                ext = "java(Java)";
            } else if (ide_type.contains("py")) {
                ext = "python(Python)";
            } else if (ide_type.contains("go")) {
                ext = "go(Go)";

            } else if (ide_type.contains("php")) {
                ext = "php(Php)";

            } else if (ide_type.contains("clion")) {
                ext = "cpp(Cpp)";
            } else if (ide_type.contains("web")) {
                ext = "javascript(Javascript)";
            }
        }
        return ext;
    }

    public static Map<String, String> getSystemMap() {
        // Keys are lookup strings and each value is the literal text "null". Elements with the
        // same lookup string collapse into one entry.
        Map<String, String> stringStringMap = new HashMap<>(CommonUtil.first.size());
        List<LookupElement> all = new ArrayList<>(CommonUtil.first);
        all.forEach(e -> {
                    stringStringMap.put(e.getLookupString(), "null");
                }
        );
        return stringStringMap;
    }

    public static List<LookupElement> getSystemData(LookupImpl lookup, String prefix) {

        // Both parameters are ignored; the result is a copy of the shared pool.
        ArrayList<LookupElement> all = new ArrayList<>(CommonUtil.first);
        return all;
    }

    private static CollectionListModel<LookupElement> getListModel(JList list) {
        // Assumes the list's model is a CollectionListModel; any other model makes the cast throw
        // ClassCastException.
        return (CollectionListModel<LookupElement>) list.getModel();
    }

    /**
     * First tries the private static getCurrentCompletionProgressIndicator method reflectively. If
     * that fails or yields null, it falls back to the service's current completion when that is a
     * CompletionProgressIndicator, and returns null otherwise.
     */
    public static CompletionProgressIndicator getCompletionProgressIndicator() {
        final CompletionServiceImpl completionService = (CompletionServiceImpl) CompletionServiceImpl.getCompletionService();
        Method getCurrentCompletionProgressIndicator = null;
        try {
            getCurrentCompletionProgressIndicator = CompletionServiceImpl.class.getDeclaredMethod("getCurrentCompletionProgressIndicator");
            getCurrentCompletionProgressIndicator.setAccessible(true);
        } catch (Exception ex) {

        }
        CompletionProgressIndicator currentCompletionProgressIndicator = null;
        if (getCurrentCompletionProgressIndicator != null) {

            try {
                // Invoked with a null target because the method is static; any failure leaves the
                // result null for the fallback.
                currentCompletionProgressIndicator = (CompletionProgressIndicator) getCurrentCompletionProgressIndicator.invoke(null);
            } catch (Exception ex) {

            }

        }
        if (currentCompletionProgressIndicator == null) {
            if (completionService.getCurrentCompletion() instanceof CompletionProgressIndicator) {
                currentCompletionProgressIndicator = (CompletionProgressIndicator) completionService.getCurrentCompletion();
            }
        }
        return currentCompletionProgressIndicator;
    }

    /**
     * Reflection cache for setFocusDegree. setFocusDegree_2020 is -1 until the first probe and 0
     * afterwards, so the class and constant lookup runs once.
     */
    static Object focused_ = null;
    static Class<?> LookupFocusDegreeClass = null;
    static int setFocusDegree_2020 = -1;
    static Method setLookupFocusDegree = null;

    /**
     * Puts the lookup into the semi-focused state through whichever API exists. The preferred path
     * uses the top-level LookupFocusDegree class; the other uses the nested LookupImpl$FocusDegree
     * class.
     */
    public static void setFocusDegree(LookupImpl lookup) {
        if (setFocusDegree_2020 == -1) {
            setFocusDegree_2020 = 0;
            try {
                // A missing class is expected here and silently leads to the nested-class path
                // below.
                LookupFocusDegreeClass = Class.forName("com.intellij.codeInsight.lookup.LookupFocusDegree");
                try {
                    Field focused = LookupFocusDegreeClass.getDeclaredField("SEMI_FOCUSED");
                    try {
                        focused_ = focused.get(null);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }
            } catch (ClassNotFoundException e) {
            }

        }
        if (LookupFocusDegreeClass != null) {
            if (setLookupFocusDegree == null) {
                try {
                    // The setter is looked up first as setFocusDegree and then as
                    // setLookupFocusDegree. Once found it is cached for later calls.
                    setLookupFocusDegree = LookupImpl.class.getDeclaredMethod("setFocusDegree", LookupFocusDegreeClass);
                    setLookupFocusDegree.setAccessible(true);
                } catch (NoSuchMethodException exception) {
                    try {
                        setLookupFocusDegree = LookupImpl.class.getDeclaredMethod("setLookupFocusDegree", LookupFocusDegreeClass);
                        setLookupFocusDegree.setAccessible(true);
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (setLookupFocusDegree != null) {
                try {
                    setLookupFocusDegree.invoke(lookup, focused_);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }


        } else {

            try {
                // Unlike the path above, this one resolves the class, constant and method again on
                // every call.
                Class<?> focusDegreeClass = Class.forName("com.intellij.codeInsight.lookup.impl.LookupImpl$FocusDegree");
                try {
                    Field field = focusDegreeClass.getDeclaredField("SEMI_FOCUSED");
                    try {
                        Object focused = field.get(null);
                        try {

                            // getDeclaredMethod on the runtime class only finds the setter when it
                            // is declared on that exact class, not on a superclass.
                            Method setFocusDegree = lookup.getClass().getDeclaredMethod("setFocusDegree", focusDegreeClass);
                            try {
                                setFocusDegree.setAccessible(true);
                                setFocusDegree.invoke(lookup, focused);

                            } catch (InvocationTargetException e) {
                                e.printStackTrace();
                            }

                        } catch (NoSuchMethodException e) {
                            e.printStackTrace();
                        }
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }

    }

    public static CompletionProgressIndicator getCompletionProgressIndicatorNew() {
        // Same lookup as the fallback in getCompletionProgressIndicator, without reflection.
        final CompletionProcess currentCompletion = CompletionServiceImpl.getCompletionService().getCurrentCompletion();
        if (currentCompletion instanceof CompletionProgressIndicator) {
            return (CompletionProgressIndicator) currentCompletion;
        }
        return null;
    }

    public static void main(String[] args) {

    }

    /**
     * Builds the running-model label from a localised prefix and a model name, chosen in this
     * order: the "display" field of a JSON-object profModel, then "Self-trained model" for a
     * realProfModel starting with "$", then the extension-to-model map. "Java" is used if none
     * applies. For realProfModel "$x" with an empty profModel, the label is prefix + "Self-trained
     * model".
     */
    public static void setActiveModel(Project project, String realProfModel, String profModel) {
        if (StringUtils.isEmpty(realProfModel)) return;
        String aixCurrentRunningModel = ApplicationConfig.getInstance().getGlobalization().getString("home.training.current_ai_engine");
        String message = "Java";
        if (StringUtils.isNotBlank(profModel) && profModel.startsWith("{") && profModel.endsWith("}")) {
            try {
                JSONObject modelJson = JSON.parseObject(profModel);
                message = modelJson.getString("display");
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        } else {
            if (realProfModel.startsWith("$")) {
                message = "Self-trained model";
            } else {
                Map<String, String> extToModel = ApplicationConfig.getInstance().getExtToModel();
                if (extToModel.containsKey(realProfModel)) {
                    message = extToModel.get(realProfModel);
                }
            }
        }
        message = String.join("", aixCurrentRunningModel,message);
        IAIXHome aixHome = AiXcoderWindow.getProjectToolWindow(project);
        if (aixHome == null) {
            return;
        }
        // Escaped before the comparison below, because the label holds the escaped HTML form.
        message = CommonUtil.toHtmlString(message);
        JLabel currentRunningModelLabel = aixHome.getCurrentRunningModelLabel();
        // Skips the update when there is no label or it already shows this text.
        if (currentRunningModelLabel == null || currentRunningModelLabel.getText().equals(message)) return;
        String finalMessage = message;
        // Label changes are posted to the UI thread with invokeLater.
        ApplicationManager.getApplication().invokeLater(() -> currentRunningModelLabel.setText(finalMessage));
    }

    /**
     * Escapes HTML characters and wraps the text so Swing renders it as HTML: "a<b" becomes
     * "<html>a&lt;b</html>".
     */
    public static String toHtmlString(String v) {
        String s = StringEscapeUtils.escapeHtml4(v);
        return String.join("", "<html>", s, "</html>");
    }

    /**
     * Returns the cached entry for the project's base path if there is one. Otherwise it maps the
     * IDE name exactly as getExt does, without storing the result.
     */
    public static String getActiveModel(Project project) {
        String basePath = project.getBasePath();
        if (activeModel.containsKey(basePath)) {
            return activeModel.get(basePath);
        }
        ApplicationInfo instance = ApplicationInfo.getInstance();
        String ide_type = instance.getFullApplicationName();
        String ext = "java(Java)";
        if (ide_type != null) {
            ide_type = ide_type.toLowerCase();
            if (ide_type.contains("intellij")) {
                ext = "java(Java)";
            } else if (ide_type.contains("py")) {
                ext = "python(Python)";
            } else if (ide_type.contains("go")) {
                ext = "go(Go)";

            } else if (ide_type.contains("php")) {
                ext = "php(Php)";

            } else if (ide_type.contains("clion")) {
                ext = "cpp(Cpp)";
            } else if (ide_type.contains("web")) {
                ext = "javascript(Javascript)";
            }
        }
        return ext;
    }

    /**
     * Runs in a read action and reads the current indicator's private myRestartingPrefixConditions
     * set. Each pair's first value is a start offset, and the document text from there to the
     * caret becomes one candidate prefix. With start 10 and caret 14 the prefix is 4 characters. A
     * missing indicator, EditorHelper or field yields an empty list.
     */
    public static List<String> getNewPrefix() {

        return ApplicationManager.getApplication().runReadAction(new Computable<List<String>>() {
            @Override
            public List<String> compute() {
                List<String> newPrefixs = new ArrayList<>();
                CompletionProgressIndicator completionProgressIndicatorNew = getCompletionProgressIndicatorNew();
                if (completionProgressIndicatorNew != null) {

                    try {
                        Field myRestartingPrefixConditions1 = completionProgressIndicatorNew.getClass().getDeclaredField("myRestartingPrefixConditions");
                        myRestartingPrefixConditions1.setAccessible(true);
                        try {
                            Set<Pair<Integer, ElementPattern<String>>> restartingPrefixConditions;
                            restartingPrefixConditions = (Set<Pair<Integer, ElementPattern<String>>>) myRestartingPrefixConditions1.get(completionProgressIndicatorNew);
                            EditorHelper editorHelper = ApplicationConfig.getInstance().getEditorHelper();
                            if (editorHelper != null) {
                                Editor editor = editorHelper.getEditor();
                                int caretOffset = editor.getCaretModel().getOffset();
                                CharSequence text = editor.getDocument().getCharsSequence();

                                for (Pair<Integer, ElementPattern<String>> pair : restartingPrefixConditions) {
                                    int start = pair.first;
                                    // Offsets outside the document or past the caret are skipped,
                                    // so subSequence cannot throw.
                                    if (caretOffset >= start && start >= 0 && caretOffset <= text.length()) {
                                        String newPrefix = text.subSequence(start, caretOffset).toString();
                                        newPrefixs.add(newPrefix);
                                    }
                                }
                                return newPrefixs;
                            }
                            return newPrefixs;
                        } catch (IllegalAccessException e1) {
                            e1.printStackTrace();
                            return newPrefixs;
                        }
                    } catch (NoSuchFieldException e1) {
                        e1.printStackTrace();
                        return newPrefixs;
                    }

                }
                return newPrefixs;
            }
        });
    }

    public static boolean isPreview() {
        Map<String, String> fineTune = getFineTunes();
        // Only a value of exactly "true" for "preview" enables it.
        if (fineTune.containsKey("preview") && fineTune.get("preview").equals("true")) {
            return true;
        }
        return false;
    }

    /**
     * 检测是否是网络连接
     * 连接时间和读取时间
     * 可用
     *
     * @param urlStr
     * @return 是否连接成功
     */
    public static boolean isConnection(String urlStr, int timeout, Proxy httpProxy) {
        HttpURLConnection urlcon = null;
        try {
            URL serverUrl = new URL(urlStr);
            if (httpProxy != null) {
                urlcon = (HttpURLConnection) serverUrl.openConnection(httpProxy);
            } else {
                urlcon = (HttpURLConnection) serverUrl.openConnection();
            }
            urlcon.setReadTimeout(timeout);
            urlcon.setConnectTimeout(timeout);

            // 状态行为空或为 HTTP/1.1 404 时视为不可用
            String message = urlcon.getHeaderField(0);
            // A missing status line or a 404 on HTTP/1.1 counts as unreachable. Every other
            // status, including server errors, counts as reachable, while exceptions lead to
            // false.
            if (message == null || message.startsWith("HTTP/1.1 404")) {
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (urlcon != null) {
                // The connection is always released in the finally block, whatever the outcome.
                urlcon.disconnect();
            }
        }
        return false;
    }

    public static boolean isConnection(String urlStr, int timeout) {
        try {

            // Uses the HttpClient fluent API with the same timeout for connecting and for the
            // socket. Any HTTP status counts as reachable; only an exception from the request
            // gives false.
            Request.Get(urlStr)
                    .connectTimeout(timeout)
                    .socketTimeout(timeout)
                    .execute().discardContent();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Stops the local service first so its files can be removed. It then deletes the custom
     * serverPath folder if one is set, the default service folder, and on macOS also the plugin
     * folder under the user home. Each failed deletion is logged and the next step still runs.
     */
    public static void uninstallAixcoder() {
        // 关闭本地服务
        LocalService.closeLocalService();
        // 删除serverPath路径的文件
        JSONObject localConfig = AixAppServiceConfig.getInstance().getLocalConfig();
        String serverPath = localConfig.getString("serverPath");
        // 判断是否自定义安装路径
        if(StringUtils.isNotEmpty(serverPath)){
            Path path = Paths.get(serverPath);
            if(Files.exists(path)){
                try {
                    // 删除自定义安装路径
                    FileUtils.deleteDirectory(Paths.get(serverPath).toFile());
                } catch (IOException e) {
                    log.error("删除自定义serverPath失败:", e);
                }
            }
        }
        // 删除路径
        File file = new File(LocalService.getStringAiXcoderPath());
        if(file.exists()){
            try {
                // 删除安装路径
                FileUtils.deleteDirectory(file);
            } catch (IOException e) {
                log.error("删除本地服务目录失败:", e);
            }
        }
        // 删除用户目录下的aiXcoder
        if(LocalService.isMacOS()){
            File aix = Paths.get(System.getProperty("user.home"), "aiXcoder").toFile();
            if(aix.exists()){
                try{
                    FileUtils.deleteDirectory(aix);
                }catch(IOException e){
                    log.error("删除用户目录下的aiXcoder目录失败:", e);
                }
            }

        }
    }

    public static Optional<JSONObject> toJSONObject(String jsonString){
        try{
            // Any parse failure gives an empty Optional, and so does a null parse result, since
            // the exception from Optional.of is caught as well.
            return Optional.of(JSONObject.parseObject(jsonString));
        }catch(Exception e){
            return Optional.empty();
        }
    }

    public static void sleep(long time){
        try {
            // An interruption ends the wait early and is only printed.
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static byte[] strToBytes(String str){
        return str.getBytes(StandardCharsets.UTF_8);
    }

    public static Path getPathInPluginHome(String... subPaths) {
        // Sub-paths are resolved one after another under the plugin folder in the user home.
        // getPathInPluginHome("icons", "code.png") is the file getIcon looks for first.
        Path path = Paths.get(System.getProperty("user.home"), "aiXcoder");
        for (String subPath : subPaths) {
            path = path.resolve(subPath);
        }
        return path;
    }

    public static Project getCurrentFocusedProject() throws ExecutionException, TimeoutException {
        // Waits at most 100 milliseconds for the focused data context and throws TimeoutException
        // if it takes longer. The result can be null when the context holds no project.
        return DataManager.getInstance().getDataContextFromFocusAsync()
                .then(
                        context -> context.getData(CommonDataKeys.PROJECT)
                ).blockingGet(100);
    }
}
