/*
 * Turns editor text into a code-search query and shows the results in an embedded browser page in
 * the tool window. setWebRefresh strips comments and punctuation from the text and rejects short
 * or keyword-only queries. It then either calls window.doSearch inside the page already loaded,
 * when the language area is unchanged, or loads a new page URL built by getBrowserLoadURL. The
 * static fields langextension, theme and isLoaded are shared state between these calls and page
 * loading. getLoadUrl builds the initial page URL from the application config, and restartTheme
 * reapplies the IDE theme through JavaScript after loads.
 */
package com.fenbelor.aixcoder.toolWindow.view;

import com.google.common.collect.Maps;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.fenbelor.aixcoder.config.AiXCoderConfig;
import com.fenbelor.aixcoder.config.ApplicationConfig;
import com.fenbelor.aixcoder.core.EditorHelper;
import com.fenbelor.aixcoder.lib.Keywords;
import com.fenbelor.aixcoder.toolWindow.AiXcoderWindow;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.navigation.event.FrameLoadFinished;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import myToolWindow.JSWebView;

import org.apache.commons.lang3.StringUtils;

public class SearchWindow {
    /**
     * Base address that getBrowserLoadURL appends query parameters to.
     */
    public static String url =AiXCoderConfig.searchUrl;

    /**词性查询词*/
    public static String lastUsedQuery = "";

    /**词性查询类*/
    public static String langextension = "";

    private static ToolWindow toolWindow;

    /**
     * 查询开关，长度大于3才能查询
     */
    private static int SEARCHLENGTH = 3;
    /**
     * setWebRefresh polls this flag and gives up if it is still false after its wait.
     */
    public static boolean isLoaded = false;
    /**
     * Passed as the theme URL parameter; setWebRefresh updates it only when it has an editor.
     */
    private static String theme = "";
    private static String text = "";

    /**
     * Maps a file extension to the search language name; an extension not listed yields null,
     * which then reaches the page as the text "null".
     */
    private static Map<String, String> extensionMap = new HashMap() {
        {
            put("java", "java");
            put("py", "python");
            put("cpp", "c");
            put("c", "c");
            put("h", "c");
            put("hpp", "c");
            put("cxx", "c");
            put("php", "php");
            put("js", "js");
            put("html", "js");
            put("vue", "js");
            put("jsx", "js");
            put("ts", "js");
            put("tsx", "js");
            put("go", "golang");
        }
    };


    /**
     * 发起搜索
     *
     */
    public static void setWebRefresh(String txt, String lang, String featureStr, Project project, String ext, EditorHelper editor) throws UnsupportedEncodingException {
        // Blank text or language ends the call before the tool window is shown.
        if (StringUtils.isAnyBlank(txt, lang)) {
            return;
        }

        AiXcoderWindow.showToolWindow(project);
        AiXcoderWindow.showToolWindowContent(project, "Search");

        txt = filterSearchInput(txt, lang);

        lastUsedQuery = txt;
        if (lastUsedQuery.length() <= SEARCHLENGTH) {
            return;
        }

        if(Keywords.isKeyWord(lastUsedQuery))
            return;

        final String extension = extensionMap.get(lang);
        // Rewritten before the comparison with langextension so it matches the form getLoadUrl
        // stores for Go.
        if (ext.equals("go(Go)")) {
            ext = "golang(Golang)";
        }

        // Encoded here for the URL parameters; on the in-page path this value is passed through
        // escapeJs, which applies encodeURIComponent again.
        String encodedQuery = URLEncoder.encode(lastUsedQuery, "utf-8");
        String encodedFeature = featureStr == null ? null : URLEncoder.encode(featureStr, "utf-8");

        // Blocks the caller for up to about one second (10 tries of 100 ms) waiting for the page
        // to report it is loaded.
        for (int i = 0; i < 10; i++) {
            if (isLoaded) {
                break;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (!isLoaded) {
            return;
        }

        // Same area as the loaded page: search in place through JavaScript instead of reloading.
        if(langextension.equals(ext)){
            Optional<Frame> frame = BrowerFactory.getInstance().getSearchBrowser(project).mainFrame();
            if (frame.isPresent()) {
                Frame f = frame.get();
                restartTheme(f);
                StringBuffer stringBuffer = new StringBuffer("window.doSearch(");
                // Each argument is wrapped in single quotes, so escapeJs must return text without
                // a bare quote.
                stringBuffer.append("'").append(escapeJs(f, encodedQuery)).append("'").append(",");
                stringBuffer.append("'").append(extension).append("'").append(",");
                stringBuffer.append("'").append(ext).append("'").append(",");
                // Passed as the string 'false', not a JavaScript boolean.
                stringBuffer.append("'").append(false).append("'").append(",");
                // featureStr goes in unencoded here; a null featureStr becomes the text "null"
                // through String.valueOf in escapeJs.
                stringBuffer.append("'").append(escapeJs(f,featureStr)).append("'");

                stringBuffer.append(")");
                Object result = f.executeJavaScript(stringBuffer.toString());
                System.out.println(result);
            }
        }else{
            if (editor != null) {
                theme = editor.isBgDark() ? "Dark" : "Light";
            }
            // Recorded before the load, so the next call with this area takes the in-page path.
            langextension = ext;

            ApplicationConfig applicationConfig = ApplicationConfig.getInstance();
            Consumer<EditorHelper> doWork = new Consumer<EditorHelper>() {
                @Override
                public void accept(EditorHelper editorHelper) {
                    HashMap<String, Object> params = Maps.newHashMap();
                    params.put("c", encodedQuery);
                    params.put("language", extension);
                    params.put("area", langextension);
                    params.put("theme", theme);
                    params.put("featureStr",encodedFeature);
                    Browser searchBrowser = BrowerFactory.getInstance().getSearchBrowser(project);
                    searchBrowser.navigation().loadUrl(getBrowserLoadURL(params));
                    // A load-finished handler is added on every reload so the theme is reapplied
                    // once the new page is ready.
                    searchBrowser.navigation().on(FrameLoadFinished.class, event -> restartTheme(event.frame()));
                    // The consumer unregisters itself so work deferred to the editor listener runs
                    // only once.
                    applicationConfig.removeEditorListener(this);
                }
            };
            // Without an editor the load waits until an editor listener fires; theme keeps its
            // previous value on this path.
            if (editor == null) {
                applicationConfig.addEditorListener(doWork);
                return;
            }
            doWork.accept(editor);

        }
    }

    /**
     * 主题切换
     *
     */
    public static void restartTheme(Frame f) {

        // A null frame is resolved to the main frame of the search browser for the config's
        // current project; if none exists nothing runs.
        if (f == null) {
            Browser searchBrowser = BrowerFactory.getInstance().getSearchBrowser(ApplicationConfig.getInstance().getProject());
            if (searchBrowser != null) {
                Optional<Frame> frame = searchBrowser.mainFrame();
                if (frame.isPresent()) {
                    f = frame.get();
                }
            }
        }
        if (f != null) {
            f.executeJavaScript("useTheme" + "('" + AiXcoderWindow.getTheme() + "')");
        }
    }

    /**
     * Turns text into a single-quoted JS literal by escaping backslashes, quotes and line breaks,
     * then lets the page run encodeURIComponent on it. For example, a b' comes back as a%20b%27.
     */
    private static String escapeJs(Frame f, String text) {
        // 转义为单引号JS字符串字面量
        String literal = String.valueOf(text).replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
        StringBuffer stringBuffer = new StringBuffer("encodeURIComponent(");
        stringBuffer.append("'").append(literal).append("'");
        stringBuffer.append(")");
        Object o = f.executeJavaScript(stringBuffer.toString());
        // encodeURIComponent 不编码单引号
        return o == null ? "" : o.toString().replace("'", "%27");
    }

    /**
     * 加载模板数据
     */
    public static String getLoadUrl() {
        String area = ApplicationConfig.getInstance().getExt();
        // Takes the text between the last '(' and the final character, so "go(Go)" gives "Go";
        // this is kept when lang matches no case, such as "java".
        String extension = area.substring(area.lastIndexOf('(') + 1, area.length() - 1);
        String lang = ApplicationConfig.getInstance().getLang();
        if (lang != null) {
            switch (lang) {
                case "py":
                    extension = "python";
                    break;
                case "cpp":
                    extension = "c";
                    break;
                case "c":
                    extension = "c";
                    break;
                case "h":
                    extension = "c";
                    break;
                case "hpp":
                    extension = "c";
                    break;
                case "cxx":
                    extension = "c";
                    break;
                case "php":
                    extension = "php";
                    break;
                case "js":
                    extension = "js";
                    break;
                case "html":
                    extension = "js";
                    break;
                case "vue":
                    extension = "js";
                    break;
                case "jsx":
                    extension = "js";
                    break;
                case "ts":
                    extension = "js";
                    break;
                case "tsx":
                    extension = "js";
                    break;
                case "go":
                    extension = "golang";
                    break;
            }
        }

        // Same Go rewrite as in setWebRefresh, so langextension comparisons line up.
        if (area.equals("go(Go)")) {
            area = "golang(Golang)";
        }

        // Stores the area of the page about to load, which lets later searches reuse it.
        langextension = area;
        HashMap<String, Object> params = Maps.newHashMap();
        params.put("language", extension);
        params.put("area", area);
        params.put("theme", theme);

        return getBrowserLoadURL(params);
    }

    /**
     * Appends k=v& for each entry, leaving a trailing '&'. Values are not encoded here, and the
     * order follows the map's iteration. For example, {language=c} gives url?language=c&.
     */
    static String getBrowserLoadURL(Map<String, Object> maps) {
        StringBuilder sb = new StringBuilder(url);
        if (!maps.isEmpty()) {
            sb.append("?");
        }
        maps.forEach((k, v) -> sb.append(k).append("=").append(v).append("&"));
        return sb.toString();
    }

    /**
     * 预处理查询内容
     *
     * @param inputTxt 输入框输入，注释自动剪切
     */
    private static String filterSearchInput(String inputTxt, String language) {
        // Comments are cut first, then single-line input is returned trimmed; only multi-line
        // input is stripped of punctuation and de-duplicated.
        if (inputTxt == null) return null;

        StringBuilder returnSbd = new StringBuilder();

        List<String> blockList = new ArrayList<String>();
        List<String> lineList = new ArrayList<String>();

        try {
            //1.切除注释
            if (language == null) language = "java";
            String replaceRegex = "";
            switch (language) {
                case "java":
                    inputTxt = cutComments(inputTxt, "//", lineList, "/*", "*/", blockList);
                    replaceRegex = "[\\`\\~\\!\\@\\#\\$\\%\\^\\&\\*\\(\\)\\+\\=\\|\\{\\}\\'\\:\\;\\,\\[\\]\\<\\>\\/\\?！￥…（）—【】‘；：”“’。，、？]";
                    break;
                case "python":
                    inputTxt = cutComments(inputTxt, "#", lineList, "\"\"\"", "\"\"\"", blockList);
                    replaceRegex = "[\\`\\~\\!\\@\\#\\$\\%\\^\\&\\*\\(\\)\\+\\=\\|\\{\\}\\'\\:\\;\\,\\[\\]\\<\\>\\/\\?！￥…（）—【】‘；：”“’。，、？]";
                    break;
                case "c":
                    inputTxt = cutComments(inputTxt, "//", lineList, "/*", "*/", blockList);
                    replaceRegex = "[\\`\\~\\!\\@\\#\\$\\%\\^\\&\\*\\(\\)\\+\\=\\|\\{\\}\\'\\:\\;\\,\\[\\]\\<\\>\\/\\?！￥…（）—【】‘；：”“’。，、？]";
                    break;

                default:
                    inputTxt = cutComments(inputTxt, "//", lineList, "/*", "*/", blockList);
                    replaceRegex = "[\\`\\~\\!\\@\\#\\$\\%\\^\\&\\*\\(\\)\\+\\=\\|\\{\\}\\'\\:\\;\\,\\[\\]\\<\\>\\/\\?！￥…（）—【】‘；：”“’。，、？]";
                    break;
            }

            //2.过滤换行
            int indexOfEnter = inputTxt.trim().indexOf("\n");
            // No newline after comment removal: the text is returned as is, with punctuation kept,
            // so "foo.bar()" stays "foo.bar()".
            if (indexOfEnter < 0) {
                return inputTxt.trim();
            }

            //3.过滤特殊字符串
            Pattern p = Pattern.compile(replaceRegex);
            Matcher m = p.matcher(inputTxt);
            // Every listed ASCII or full-width punctuation character becomes a space, so tokens
            // split on single spaces may include empty strings.
            inputTxt = m.replaceAll(" ").trim();

            //4.过滤重复关键词
            String[] tokenList = inputTxt.split(" ");
            // The HashSet collapses repeated tokens, and the output follows the set's iteration
            // order, not the input order.
            Set<String> tokenSet = new HashSet<String>(Arrays.asList(tokenList));
            Object[] tokenArray = tokenSet.toArray();
            int i = 0;
            // 依次向输出流中添加token值
            for (i = 0; i < tokenArray.length; i++) {
                String currentToken = (String) tokenArray[i];
                // The first kept token is followed by a line separator; this first pass also skips
                // a token that is exactly two double quotes.
                if (currentToken == null || currentToken.trim().length() == 0 || currentToken.equals("\"\"")) {
                    continue;
                } else {
                    currentToken = currentToken.trim();
                    returnSbd.append(currentToken).append(" ").append(System.lineSeparator());// 增加换行
                    i++;
                    break;
                }
            }

            for (; i < tokenArray.length; i++) {
                String currentToken = (String) tokenArray[i];
                if (currentToken == null || currentToken.trim().length() == 0) {
                    continue;
                } else {
                    currentToken = currentToken.trim();
                    returnSbd.append(currentToken).append(" ");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return returnSbd.toString();
    }


    /**
     * 切除注释
     *
     * @param inputStr             输入串
     * @param lineCommentStr       行注释字串
     * @param lineCommentList      切除行注释内容
     * @param blockCommentStartStr 块注释开始符
     * @param blockCommentEndStr   块注释结束符
     * @param blockCommentList     切除块注释内容
     * @return 切除注释后的代码
     */
    private static String cutComments(String inputStr, String lineCommentStr, List<String> lineCommentList, String blockCommentStartStr, String blockCommentEndStr, List<String> blockCommentList) {
        if (inputStr == null) return null;
        if (inputStr.trim().length() == 0) return "";

        if (lineCommentList == null) lineCommentList = new ArrayList<String>();
        if (blockCommentList == null) blockCommentList = new ArrayList<String>();

        String outputStr = inputStr;// 开始定义输出字符串内容的变量，这个最后用回来
        final String LINE_END_STR = "\n";

        // Block comments are removed before line comments, so a line marker inside a block comment
        // disappears with the block.
        try {
            if (blockCommentStartStr != null && blockCommentEndStr != null) {
                int blockStartIndex = outputStr.indexOf(blockCommentStartStr);
                while (blockStartIndex >= 0) {
                    // The end marker is searched after the start marker, so Python's identical
                    // opening and closing quotes do not match themselves.
                    int blockEndIndex = outputStr.indexOf(blockCommentEndStr, blockStartIndex + blockCommentStartStr.length());
                    if (blockEndIndex < 0) {// 这个块注释规范并未闭合
                        // An unclosed block cuts everything from its start to the end of the
                        // input.
                        String beforeStr = outputStr.substring(0, blockStartIndex);
                        String blockStr = outputStr.substring(blockStartIndex);
                        blockCommentList.add(blockStr);
                        outputStr = beforeStr;
                        break;
                    } else {// 这个块注释规范有了闭合
                        String beforeStr = outputStr.substring(0, blockStartIndex);
                        String blockStr = outputStr.substring(blockStartIndex, blockEndIndex + blockCommentEndStr.length());
                        String afterStr = outputStr.substring(blockEndIndex + blockCommentEndStr.length());
                        blockCommentList.add(blockStr);
                        outputStr = beforeStr + afterStr;// 当前所有串，不包括刚提取出来的块，完整
                        blockStartIndex = outputStr.indexOf(blockCommentStartStr);// 看看刚剔除块后面，还有无新块
                        continue;
                    }
                }
            }

            if (lineCommentStr != null) {
                int lineStartIndex = outputStr.indexOf(lineCommentStr);
                while (lineStartIndex >= 0) {
                    // The line's newline is kept in the output, so "a; // x\nb" becomes "a; \nb".
                    // Markers inside string literals are cut as well.
                    int lineEndIndex = outputStr.indexOf(LINE_END_STR, lineStartIndex);
                    if (lineEndIndex < 0) {// 这个行注释至末尾
                        String beforeStr = outputStr.substring(0, lineStartIndex);
                        String lineStr = outputStr.substring(lineStartIndex);
                        lineCommentList.add(lineStr);
                        outputStr = beforeStr;// 剔除后的完整形式
                        break;
                    } else {// 这个行注释到了一个换行
                        String beforeStr = outputStr.substring(0, lineStartIndex);
                        String lineStr = outputStr.substring(lineStartIndex, lineEndIndex);
                        String afterStr = outputStr.substring(lineEndIndex);
                        lineCommentList.add(lineStr);
                        outputStr = beforeStr + afterStr;// 剔除后的完整形式
                        lineStartIndex = outputStr.indexOf(lineCommentStr);
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return outputStr;
    }

    /**
     * browser和ts数据交互初始化
     */
    public static void initJsObj(Project project) {
        // Without a browser for the project there is nothing to bind, and the JS bridge stays
        // uninitialised.
        Browser searchBrowser = BrowerFactory.getInstance().getSearchBrowser(project);
        if (searchBrowser == null) {
            return;
        }
        // Binds the search browser and the tool window to the page bridge before its JS object is
        // registered.
        JSWebView.build().initConfig(searchBrowser, AiXcoderWindow.window);
        JSWebView.build().setJsObj();
    }
}
