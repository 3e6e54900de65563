/*
 * Hosts an off-screen JxBrowser page in an IDE tool window and drives a code-search page from
 * editor text. initStart must run first, because createToolWindowContent wraps the static
 * browserView, marks the page loaded, loads the start URL from getLoadUrl and reapplies the theme
 * after each frame load. setWebRefresh filters the text through filterSearchInput and cutComments
 * and maps the file extension to a language. It then calls window.doSearch in the current page
 * when the area is unchanged, or reloads the page with the query in the URL. Static fields hold
 * the shared browser, theme and last query, and editor-dependent work waits on editor listeners.
 */
package myToolWindow.view;

import com.google.common.collect.Maps;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.openapi.wm.impl.ToolWindowImpl;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentFactory;
import com.fenbelor.aixcoder.Application;
import com.fenbelor.aixcoder.config.AiXCoderConfig;
import com.fenbelor.aixcoder.config.ApplicationConfig;
import com.fenbelor.aixcoder.config.ConfigState;
import com.fenbelor.aixcoder.core.EditorHelper;
import com.fenbelor.aixcoder.core.LogView;
import com.fenbelor.aixcoder.lib.Keywords;
import com.fenbelor.aixcoder.lib.PluginConfig;
import com.fenbelor.aixcoder.toolWindow.AiXcoderWindow;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.engine.EngineOptions;
import com.teamdev.jxbrowser.engine.RenderingMode;
import com.teamdev.jxbrowser.navigation.event.FrameLoadFinished;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import core.ScriptEngineFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JOptionPane;

import myToolWindow.JSWebView;

import org.jetbrains.annotations.NotNull;

/**
 * aixcoder toolwindow弹窗
 */
public class SearchCodeView implements ToolWindowFactory {

    /**
     * Base search address, re-read from AiXCoderConfig.searchUrl on every setWebRefresh call and
     * used by getBrowserLoadURL as the prefix of every page URL.
     */
    public static String url = AiXCoderConfig.searchUrl;
    /**
     * Shared browser, set by browserView() or setBrowser; it must exist before
     * createToolWindowContent or any search runs.
     */
    public static Browser browser;
    public static BrowserView browserView;
    /**
     * Last filtered query. A refresh whose filtered text equals it is dropped, and it is stored
     * before the length and keyword checks, so a short or keyword query also blocks an identical
     * repeat.
     */
    public static String lastUsedQuery = "";
    /**
     * Area of the page currently loaded, set by getLoadUrl and by a full reload in setWebRefresh;
     * when the next search has the same area, the search runs inside the page instead of reloading
     * it.
     */
    public static String langextension = "";
    /**
     * Set by createToolWindowContent; while it is null, setWebRefresh only shows a warning dialog.
     */
    private static ToolWindow myToolWindow;
    /**
     * Filtered queries of this length or shorter are not sent: with 3, "abc" is dropped and "list"
     * goes on.
     */
    private static int SEARCHLENGTH = 3;
    //浏览器是否加载
    private static boolean isLoaded = false;
    /**
     * Theme name shared by init, setState and the deferred search work, and read when building
     * load URLs and useTheme calls.
     */
    private static String theme = "";
    private static JButton browserMsg;
    /**
     * Single shared instance returned by build().
     */
    static SearchCodeView kit= new SearchCodeView();
    public static JButton getBrowserMsg() {
        return browserMsg;
    }
    public static SearchCodeView build(){
        return kit;
    }

    public static void setMyToolWindow(ToolWindow toolWindow) {
        SearchCodeView.myToolWindow = toolWindow;
    }

    /**
     * 初始化主题
     * @param window
     */
    public void init(ToolWindow window) {
        // System properties are JVM-wide, so this value is visible to every engine created later
        // in the process.
        System.setProperty("jxbrowser.ipc.external", "true");
        EditorHelper editorHelper = ApplicationConfig.getInstance().getEditorHelper();
        // The theme is read only when an editor helper exists; otherwise the previous value of
        // theme is kept.
        if (editorHelper != null) {
            theme = AiXcoderWindow.getTheme();
        }
    }

    /**
     * 创建完成后回调
     * @param project
     * @param toolWindow
     */
    @Override
    public void createToolWindowContent(@NotNull Project project, @NotNull ToolWindow toolWindow) {
        // When the application is not running, no content is added and the window stays empty.
        if (!Application.isRun()) {
            return;
        }

        // encodeURIComponent leaves ' unescaped, so it is encoded as well to keep the JS string literal intact
        String escape = "function escapeJs(v){ return encodeURIComponent(v).replace(/'/g, '%27'); }";
        String decode = "function decodeJs(v){ return decodeURIComponent(v); }";
        // The first build() result is discarded. The next two calls register escapeJs and
        // decodeJs, which setWebRefresh later invokes by name through the same factory.
        ScriptEngineFactory.build();
        ScriptEngineFactory.build().loadJs(escape);
        ScriptEngineFactory.build().loadJs(decode);
        setMyToolWindow(toolWindow);
        // Create a panel.
        ContentFactory contentFactory = ContentFactory.SERVICE.getInstance();
        // Wraps the static browserView, which initStart must already have created.
        Content content = contentFactory.createContent(browserView, "", true);
        // Set the loaded component.

        isLoaded = true;
        // Add a content to the tool window.
        toolWindow.getContentManager().addContent(content);

        // Load the search page.
        browser.navigation().loadUrl(this.getLoadUrl());

        //浏览器事件监听

        browser.navigation().on(FrameLoadFinished.class, event -> {
            // Runs after every frame load. isLoaded is already true by then, so setState pushes
            // the configured or automatic theme into the freshly loaded page.
            setState(defaultConfigProvider.get());
        });
        //相互调用
        JSWebView.build().initConfig(browser, (ToolWindowImpl) toolWindow);

        // Follows initConfig, which is given the browser and the window cast to ToolWindowImpl;
        // that cast throws ClassCastException for any other ToolWindow implementation.
        JSWebView.build().setJsObj();

    }

    /**
     * Source of the settings applied by setState; a static Supplier so another provider can be
     * assigned, defaulting to ConfigState.getInstance().
     */
    public static Supplier<AiXCoderConfig> defaultConfigProvider = ConfigState::getInstance;

    /**
     * Sends txt to the search page. txt must be non-null, lang is a file extension such as "py" or
     * "tsx", and featureStr travels with the query, escaped or URL-encoded.
     */
    public void setWebRefresh(@NotNull String txt, String lang,String featureStr) {
        //无状态时候或者第一次打开
        if (this.myToolWindow == null) {
            // Shown when the tool window was never created, so there is no window to open.
            JOptionPane.showMessageDialog(null, "第一次启动Ide，请手动点击右下方的aixcoder图标", "aiXcoder智能机器人提醒您", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Opens the window first; the visibility test below then stops the search if the window is
        // still hidden.
        this.myToolWindow.show(null);
        //如果 为空 或者ide 页面没启动
        if (this.myToolWindow == null || !this.myToolWindow.isVisible()) {
            return;
        }
        // Empty text is rejected before filtering; text that filters down to almost nothing is
        // stopped by the length check.
        if (txt.equals("")) {
            return;
        }

        // Reapplies the theme before each search, as is done after a frame load.
        setState(defaultConfigProvider.get());
        url = AiXCoderConfig.searchUrl;
        txt = filterSearchInput(txt, lang);
        if (txt.equals(lastUsedQuery)) {
            return;
        }
        lastUsedQuery = txt;
        if (txt.length() <= SEARCHLENGTH) {
            return;
        }
        //关键字列表中的内容不显示
        if (Keywords.isKeyWord(txt)) {
            return;
        }

        //region 语言格式转换
        //java python go c c++ php html css javascript
        String extension = "java";
        // Maps the file extension to the page's language name, and null or unlisted values keep
        // "java". Examples: "tsx" gives "js", "hpp" gives "c", "go" gives "golang", and "rs" stays
        // "java".
        if(null != lang){
            switch (lang) {
                case "py":
                    extension = "python";
                    break;
                case "cpp":
                case "c":
                case "h":
                case "hpp":
                case "cxx":
                    extension = "c";
                    break;
                case "php":
                    extension = "php";
                    break;
                case "js":
                case "html":
                case "vue":
                case "jsx":
                case "ts":
                case "tsx":
                    extension = "js";
                    break;
                case "go":
                    extension = "golang";
                    break;
                default:
                    break;
            }
        }
        //endregion

        String area = (String) ApplicationConfig.getInstance().getRequestParameters().get("ext");
        if(area.equals("go(Go)")){
            area = "golang(Golang)";
        }

        String urlText;
        // Value of the URL parameter c; if UTF-8 were unsupported the raw text would be sent
        // instead.
        try {
            urlText = URLEncoder.encode(txt, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            urlText = txt;
        }

        // Effectively final copies are needed because the lambdas and anonymous classes below
        // capture them, while txt, extension and area were reassigned above.
        String finalTxt = txt;
        String finalUrlText = urlText;
        String finalExtension = extension;
        String finalArea = area;

        // isLoaded becomes true once createToolWindowContent has run; before that, a search always
        // does a full load.
        if (isLoaded) {
            // With the same area as the loaded page, the search runs inside the current page
            // without navigation. Text and featureStr pass through escapeJs, so they carry no
            // single quote that could end the JS string; extension and area are inserted
            // unchanged.
            if (langextension.equals(area)) {
                LogView.build().notice("ajax - " + area);
                // Logs the same script that the next line executes.
                PluginConfig.devLogNotification("window.doSearch('" + ScriptEngineFactory.build().invoke("escapeJs", new String[]{txt}) + "','" + extension + "','" + area + "',false,'" + ScriptEngineFactory.build().invoke("escapeJs", new String[]{featureStr}) + "')");
                // Runs only if the browser currently has a main frame; otherwise nothing is
                // executed.
                browser.mainFrame().ifPresent(frame -> frame.executeJavaScript("window.doSearch('" + ScriptEngineFactory.build().invoke("escapeJs", new String[]{finalTxt}) + "','" + finalExtension + "','" + finalArea + "',false,'" + ScriptEngineFactory.build().invoke("escapeJs", new String[]{featureStr}) + "')"));
            } else {
                ApplicationConfig applicationConfig = ApplicationConfig.getInstance();
                EditorHelper editor = applicationConfig.getEditorHelper();
                // Full reload for a new area. It records that area in langextension, so the next
                // search with it uses doSearch, and it derives the theme from the editor
                // background.
                Consumer<EditorHelper> doWork = new Consumer<EditorHelper>() {
                    @Override
                    public void accept(EditorHelper editorHelper) {
                        theme = editorHelper.isBgDark() ? "Dark" : "Light";
                        LogView.build().notice("url - " + finalArea);
                        langextension = finalArea;

                        HashMap<String, Object> params = Maps.newHashMap();
                        params.put("c", finalUrlText);
                        params.put("language", finalExtension);
                        params.put("area", finalArea);
                        params.put("theme", theme);
                        params.put("featureStr", encodeParam(featureStr));

                        // The page is rebuilt from the URL, e.g.
                        // url?c=list&language=java&area=java(Java)&theme=Dark&featureStr=...&,
                        // with parameter order set by the HashMap.
                        browser.navigation().loadUrl(getBrowserLoadURL(params));

                        // Adds a listener that applies useTheme after each later frame load; each
                        // reload in this branch adds another one.
                        browser.navigation().on(FrameLoadFinished.class, event -> {
                            event.frame().executeJavaScript("useTheme('" + theme + "')");
                        });

                        // Unregisters itself, so work queued as an editor listener runs once.
                        applicationConfig.removeEditorListener(this);
                    }
                };
                // Without an editor, the search waits and runs only when the listener is called.
                if (editor == null) {
                    applicationConfig.addEditorListener(doWork);
                    return;
                } else {
                    doWork.accept(editor);
                }
            }
        } else {
            // Page not marked loaded: always a full load, and langextension is left unchanged.
            ApplicationConfig applicationConfig = ApplicationConfig.getInstance();
            EditorHelper editor = applicationConfig.getEditorHelper();
            Consumer<EditorHelper> doWork = new Consumer<EditorHelper>() {
                @Override
                public void accept(EditorHelper editorHelper) {
                    theme = editorHelper.isBgDark() ? "Dark" : "Light";
                    HashMap<String, Object> params = Maps.newHashMap();
                    params.put("c", finalUrlText);//要搜索的内容
                    params.put("language", finalExtension);//语言
                    params.put("area", finalArea);//区域
                    params.put("theme", theme);
                    params.put("featureStr", encodeParam(featureStr));
                    browser.navigation().loadUrl(getBrowserLoadURL(params));
                    // Unlike the loaded branch, the theme goes straight to the current main frame
                    // instead of through a frame-load listener.
                    browser.mainFrame().ifPresent(frame -> frame.executeJavaScript("useTheme('" + theme + "')"));
                    applicationConfig.removeEditorListener(this);
                }
            };
            if (editor == null) {
                applicationConfig.addEditorListener(doWork);
                return;
            } else {
                doWork.accept(editor);
            }
        }

    }

    /**
     * 搜索框，去掉注释并替换特殊字符
     *
     * @param inputTxt
     * @param language
     * @return
     */
    private static String filterSearchInput(String inputTxt, String language) {

        // Null stays null. Otherwise the result is the comment-free text itself when it fits on
        // one line, or its distinct words when it spans several lines.
        if (inputTxt == null) {
            return null;
        }

        //返回的字符串
        StringBuilder returnSbd = new StringBuilder();
        List<String> blockList = new ArrayList<String>();
        List<String> lineList = new ArrayList<String>();
        // Every character in this class becomes a space before splitting; '.', '-', '_' and '"'
        // are not in it, so "map.put(k, v);" gives the words "map.put", "k" and "v".
        String replaceRegex = "[`~!@#$%^&*()+=|{}':;,\\[\\]<>/?！￥…（）—【】‘；：”“’。，、？]";
        try {
            // A null language uses the Java markers.
            if( language == null ){
                language = "java";
            }
            switch (language) {
                case "java":
                    inputTxt = cutComments(inputTxt, "//", lineList, "/*", "*/", blockList);
                    break;
                case "python":
                    inputTxt = cutComments(inputTxt, "#", lineList, "\"\"\"", "\"\"\"", blockList);
                    break;
                case "c":
                    inputTxt = cutComments(inputTxt, "//", lineList, "/*", "*/", blockList);
                    break;
                default:
                    inputTxt = cutComments(inputTxt, "//", lineList, "/*", "*/", blockList);
                    break;
            }
            // Text that is a single line after trimming is returned trimmed but otherwise
            // unchanged, punctuation included.
            int indexOfEnter = inputTxt.trim().indexOf("\n");
            if (indexOfEnter < 0) {
                return inputTxt.trim();
            }
            //注意inputCodes的回车符不会被删除
            Pattern p = Pattern.compile(replaceRegex);
            // Newlines are not in the class, so they survive inside tokens until the trim below.
            Matcher m = p.matcher(inputTxt);
            //得到去掉噪音的代码文本
            inputTxt = m.replaceAll(" ").trim();


            // The split is on single spaces, so runs of spaces give empty tokens, which the blank
            // check below skips.
            String[] tokenList = inputTxt.split(" ");
            //利用set去重
            Set<String> tokenSet = new HashSet<String>(Arrays.asList(tokenList));
            // The HashSet removes duplicates but also the original order, so the words come back
            // in hash order.
            Object[] tokenArray = tokenSet.toArray();


            // The first non-blank token is followed by a space and a line separator, the rest by
            // single spaces; tokens {a, b, c} give "a " + separator + "b c ".
            int i;
            for (i = 0; i < tokenArray.length; i++) {
                String currentToken = (String) tokenArray[i];
                if (currentToken == null || currentToken.trim().length() == 0) {
                    continue;
                }
                currentToken = currentToken.trim();
                returnSbd.append(currentToken).append(" ").append(System.lineSeparator());
                // Steps past the token just written, because break skips the loop's own i++;
                // without it the second loop would append that token again.
                i++;
                break;
            }
            for (; i < tokenArray.length; i++) {
                String currentToken = (String) tokenArray[i];
                if (currentToken == null || currentToken.trim().length() == 0) {
                    continue;
                }
                currentToken = currentToken.trim();
                returnSbd.append(currentToken).append(" ");
            }


        } catch (Exception e) {
            // On an exception, the words gathered so far are returned, possibly an empty string.
            e.printStackTrace();
        }

        return returnSbd.toString();
    }

    /**
     * 切割文本中的单行注释和多行注释
     *
     * @param inputStr              输入的文本
     * @param lineCommentStr        单行注释的开始字符串 如//
     * @param lineCommentList       存放被切出来的单行注释的list,切出来的文本包括单行注释的标识字符串
     * @param blockCommentStartStr  多行注释的开始字符串 如"/*"
     * @param blockCommentEndStr    多行注释的结束字符串 如"*\/"
     * @param blockCommentList      存放被切出来的多行注释的list,切出来的文本是包括该多行注释的标识字符串 eg:/*  [注释内容]  *\/
     * @return 切完后的文本
     */
    private static String cutComments(String inputStr, String lineCommentStr, List<String> lineCommentList, String blockCommentStartStr, String blockCommentEndStr, List<String> blockCommentList) {

        //如果目标为空
        if (inputStr == null) {
            // Null input gives null, and blank input gives "" before any marker search.
            return null;
        }
        //如果目标长度为0
        if (inputStr.trim().length() == 0) {
            return "";
        }

        //如果list为空创建一个
        if (lineCommentList == null) {
            // Null lists are replaced by local ones, so the cut text is then discarded.
            lineCommentList = new ArrayList<String>();
        }
        //如果list为空创建一个
        if (blockCommentList == null) {
            blockCommentList = new ArrayList<String>();
        }


        String outputStr = inputStr;

        // A line comment ends before this character, so the newline itself stays in the text.
        final String LINE_END_STR = "\n";

        try {

            if (blockCommentStartStr != null && blockCommentEndStr != null) {

                int blockStartIndex = outputStr.indexOf(blockCommentStartStr);

                while (blockStartIndex >= 0) {

                    // The end is searched after the whole start marker, so Python's three quotes,
                    // used for both markers, never close themselves.
                    int blockEndIndex = outputStr.indexOf(blockCommentEndStr, blockStartIndex + blockCommentStartStr.length());
                    if (blockEndIndex >= 0) {

                        String beforeStr = outputStr.substring(0, blockStartIndex);
                        String blockStr = outputStr.substring(blockStartIndex, blockEndIndex + blockCommentEndStr.length());
                        String afterStr = outputStr.substring(blockEndIndex + blockCommentEndStr.length());

                        blockCommentList.add(blockStr);

                        // Each search restarts at index 0 of the shortened text; the loop ends
                        // because every pass removes at least the start marker.
                        outputStr = beforeStr + afterStr;

                        blockStartIndex = outputStr.indexOf(blockCommentStartStr);
                    } else {
                        // An unclosed block removes everything from its start to the end of the
                        // text.
                        String beforeStr = outputStr.substring(0, blockStartIndex);
                        String blockStr = outputStr.substring(blockStartIndex);

                        blockCommentList.add(blockStr);

                        outputStr = beforeStr;

                        break;
                    }
                }

            }


            if (lineCommentStr != null) {

                // Example: "int a; // x\nb" becomes "int a; \nb", and "// x" is added to
                // lineCommentList.
                int lineStartIndex = outputStr.indexOf(lineCommentStr);

                while (lineStartIndex >= 0) {

                    int lineEndIndex = outputStr.indexOf(LINE_END_STR, lineStartIndex);
                    if (lineEndIndex >= 0) {

                        String beforeStr = outputStr.substring(0, lineStartIndex);
                        String lineStr = outputStr.substring(lineStartIndex, lineEndIndex);
                        String afterStr = outputStr.substring(lineEndIndex);

                        lineCommentList.add(lineStr);

                        outputStr = beforeStr + afterStr;

                        lineStartIndex = outputStr.indexOf(lineCommentStr);
                    } else {
                        // A line comment with no newline after it removes the rest of the text.
                        String beforeStr = outputStr.substring(0, lineStartIndex);
                        String lineStr = outputStr.substring(lineStartIndex);

                        lineCommentList.add(lineStr);

                        outputStr = beforeStr;

                        break;
                    }
                }

            }


        } catch (Exception e) {
            // On an exception, the text cut so far is returned.
            e.printStackTrace();
        }

        return outputStr;


    }

    /**
     * Stores the configured theme and applies it once the page is loaded; state must be non-null.
     * A theme equal to the localized "automatic_value" text is replaced by
     * AiXcoderWindow.getTheme(), at once when an editor exists, or otherwise from a one-time
     * editor listener.
     */
    public static void setState(AiXCoderConfig state) {

        theme = state.theme;
        // Before createToolWindowContent, the theme is only kept for later URLs.
        if (!isLoaded) {
            return;
        }
        // Any theme other than the localized automatic value is passed to the page as it is.
        if (!ApplicationConfig.getInstance().getGlobalization().getString("automatic_value").equals(theme)) {

            browser.mainFrame().ifPresent(frame -> frame.executeJavaScript("useTheme('" + theme + "')"));
            return;
        }


        ApplicationConfig applicationConfig = ApplicationConfig.getInstance();
        EditorHelper editor = applicationConfig.getEditorHelper();
        if (editor == null) {
            Consumer<EditorHelper> doWork = new Consumer<EditorHelper>() {
                @Override
                public void accept(EditorHelper editorHelper) {
                    theme = AiXcoderWindow.getTheme();
                    browser.mainFrame().ifPresent(frame -> frame.executeJavaScript("useTheme('" + theme + "')"));
                    applicationConfig.removeEditorListener(this);
                }
            };
            applicationConfig.addEditorListener(doWork);
            return;
        } else {
            theme = AiXcoderWindow.getTheme();
            browser.mainFrame().ifPresent(frame -> frame.executeJavaScript("useTheme('" + theme + "')"));
        }
    }


    /**
     * Builds the first page URL from the global ext parameter, which must be non-null and end with
     * ')'. For "java(Java)" the text between the last '(' and the final character gives "Java",
     * unless the stored lang is one of the mapped extensions. It also sets langextension, so a
     * later search in that area uses doSearch.
     */
    public String getLoadUrl() {
        //默认全局指定语言
        final String defaultExtension = (String) ApplicationConfig.getInstance().getRequestParameters().get("ext");

        String area = defaultExtension;
        String extension = defaultExtension.substring(defaultExtension.lastIndexOf('(')+1, defaultExtension.length()-1);
        //region 语言格式转换
        //java python go c c++ php html css javascript
        String lang = ApplicationConfig.getInstance().getLang();
        if( lang != null ) {
            switch (lang) {
                case "py":
                    extension = "python";
                    break;
                case "cpp":
                case "c":
                case "h":
                case "hpp":
                case "cxx":
                    extension = "c";
                    break;
                case "php":
                    extension = "php";
                    break;
                case "js":
                case "html":
                case "vue":
                case "jsx":
                case "ts":
                case "tsx":
                    extension = "js";
                    break;
                case "go":
                    extension = "golang";
                    break;
                default:
                    break;
            }
        }
        //endregion


        if(area.equals("go(Go)")){
            area = "golang(Golang)";
        }
        langextension = area;

        HashMap<String, Object> params = Maps.newHashMap();
        params.put("language", extension);
        params.put("area", area);
        // theme is whatever init or setState stored last, possibly the empty string.
        params.put("theme", theme);

        return getBrowserLoadURL(params);
    }

    /**
     * Appends every entry as key=value& after url, without encoding and with a trailing &; an
     * empty map returns url alone, and null values are written as "null".
     */
    public String getBrowserLoadURL(Map<String, Object> maps) {
        StringBuilder sb = new StringBuilder(url);
        if (!maps.isEmpty()) {
            sb.append("?");
        }
        maps.forEach((k, v) -> {
            sb.append(k).append("=").append(v).append("&");
        });
        return sb.toString();
    }

    /**
     * Null stays null; otherwise UTF-8 form encoding is applied, so "a b" becomes "a+b".
     */
    private static String encodeParam(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return value;
        }
    }


    /**
     * Creates a new off-screen engine and browser, hands the engine to JSWebView and stores the
     * browser statically. If creation fails, the returned view wraps whatever browser was stored
     * before.
     */
    BrowserView getBrowserView() {
        try {
            Engine engine = Engine.newInstance(EngineOptions.newBuilder(RenderingMode.OFF_SCREEN).build());
            JSWebView.build().setEngine(engine);
            Browser browser = engine.newBrowser();
            setBrowser(browser);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return BrowserView.newInstance(SearchCodeView.browser);
    }

    /**
     * 由定义初始化类开始
     */
    public static void initStart(){
        // Must run before createToolWindowContent, which uses the stored view; the stored value is
        // null if creation failed.
        BrowserView browserView = browserView();
        SearchCodeView.browserView = browserView;
    }
    /**
     * Same engine and browser creation as getBrowserView, but returns null on failure instead of
     * wrapping an older browser.
     */
    public static BrowserView browserView() {
        try {
            Engine engine = Engine.newInstance(EngineOptions.newBuilder(RenderingMode.OFF_SCREEN).build());
            JSWebView.build().setEngine(engine);
            Browser browser = engine.newBrowser();
            SearchCodeView.browser = browser;
            return BrowserView.newInstance(SearchCodeView.browser);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public void setBrowser(Browser browser) {
        SearchCodeView.browser = browser;
    }

    public void clean() {
    }
}
