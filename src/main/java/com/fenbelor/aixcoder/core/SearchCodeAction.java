/*
 * Runs a code search for the selected text, or for the run of letters around the caret when
 * nothing is selected, and shows the results either in the similar-code tool window or in a
 * browser. update shows the action only for editors that ApplicationConfig accepts and whose
 * extension string is in supportedLanguages. actionPerformed collects the document's import lines,
 * works out the search text and then hands it to SimilarCodeSearcher.retrieveToToolWindow or to
 * setWebRefresh. setWebRefresh cleans the text with filterSearchInput, which strips comments
 * through cutComments, then Base64-encodes it into a query URL and opens it. The static
 * caretoffset is written inside a read action and read straight afterwards, so the write must come
 * first.
 */
package com.fenbelor.aixcoder.core;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.fenbelor.aixcoder.AixApplication;
import com.fenbelor.aixcoder.config.AixAppServiceConfig;
import com.fenbelor.aixcoder.config.ApplicationConfig;
import com.fenbelor.aixcoder.enterprise.AixConfig;
import com.fenbelor.aixcoder.lib.CommonUtil;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class SearchCodeAction extends DumbAwareAction {

    /**
     * Static because the read-action lambda in actionPerformed cannot assign a local variable;
     * every instance of the action shares this one value.
     */
    static int caretoffset=0;
    /**
     * update compares the editor's getExt value against these strings exactly, so only a value
     * written in the same "ext(Name)" form enables the action.
     */
    private static final List<String> supportedLanguages = Arrays.asList("java(Java)", "python(Python)", "cpp(Cpp)", "go(Go)");
    /**
     * Looked up with the language value from ApplicationConfig to fill the "language" query
     * parameter. Several C-family extensions all map to "cpp" and the web extensions to "js"; for
     * example "hpp" gives "cpp" and "tsx" gives "js".
     */
    private static final Map<String, String> extensionMap = new HashMap<String, String>() {
        {
            put("java", "java");
            put("py", "python");
            put("cpp", "cpp");
            put("c", "cpp");
            put("h", "cpp");
            put("hpp", "cpp");
            put("cxx", "cpp");
            put("php", "php");
            put("js", "js");
            put("html", "js");
            put("vue", "js");
            put("jsx", "js");
            put("ts", "js");
            put("tsx", "js");
            put("go", "go");
        }
    };

    SearchCodeAction() {
    }

    /**
     * 过滤搜索词内容
     * @param inputTxt 选中文本
     * @param language 编程语言
     * @return string  返回过滤后的搜索词
     */
    private static String filterSearchInput(String inputTxt, String language){
        // A null selection is passed through as null; setWebRefresh then fails in getBytes and its
        // catch block stops the search.
        if (inputTxt == null) {
            return null;
        }
        //方法返回值
        StringBuilder returnSbd = new StringBuilder();
        //代码块注释包含部分
        List<String> blockList = new ArrayList<>();
        //代码行注释包含部分
        List<String> lineList = new ArrayList<>();
        String replaceRegex;
        try {
            // A null language is treated as Java, so C-style comment markers are stripped.
            if (language == null) {
                language = "java";
            }
                // Only "python" changes the comment markers, to "#" and triple quotes. Every other
                // value, including "c" and the default, strips "//" and block comments, and all
                // cases share the same ASCII and full-width punctuation set.
                switch (language){
                    case "java":
                        inputTxt = cutComments(inputTxt,"//",lineList,"/*","*/",blockList);
                        replaceRegex = "[`~!@#$%^&*()+=|{}':;,\\[\\]<>/?！￥…（）—【】‘；：”“’。，、？]";
                        break;

                    case "python":
                        inputTxt = cutComments(inputTxt,"#",lineList,"\"\"\"","\"\"\"",blockList);
                        replaceRegex = "[`~!@#$%^&*()+=|{}':;,\\[\\]<>/?！￥…（）—【】‘；：”“’。，、？]";
                        break;

                    case "c":
                        inputTxt = cutComments(inputTxt,"//",lineList,"/*","*/",blockList);
                        replaceRegex = "[`~!@#$%^&*()+=|{}':;,\\[\\]<>/?！￥…（）—【】‘；：”“’。，、？]";
                        break;

                    default:
                        inputTxt = cutComments(inputTxt,"//",lineList,"/*","*/",blockList);
                        replaceRegex = "[`~!@#$%^&*()+=|{}':;,\\[\\]<>/?！￥…（）—【】‘；：”“’。，、？]";
                    }
                    //如果去除注释后只有一行，不会处理
                    int indexOfEnter = inputTxt.trim().indexOf("\n");
                    // Single-line input keeps its punctuation and is returned only trimmed. For
                    // example "int a = 1; // x" becomes "int a = 1; " once the comment is cut, and
                    // "int a = 1;" is returned.
                    if (indexOfEnter <0) {
                        return inputTxt.trim();
                    }
                    //标点符号替换为空格
                    Pattern p = Pattern.compile(replaceRegex);
                    Matcher m = p.matcher(inputTxt);
                    // Each punctuation character is replaced by one space, so "foo(a, b)" becomes
                    // "foo a  b " before trimming.
                    inputTxt = m.replaceAll(" ").trim();
                    //空格分割单词组成list,并去重
                    String[] tokenList = inputTxt.split(" ");

                    // The HashSet removes duplicates but loses source order, so the tokens come
                    // out in hash iteration order and not in the order they were written.
                    Set<String> tokenSet = new HashSet<>(Arrays.asList(tokenList));
                    Object[] tokenArray = tokenSet.toArray();
                    //过滤无效的令牌,第一个有效令牌后加换行符
                    int i = 0;
                    // Finds the first non-blank token that is not a literal pair of double quotes
                    // and writes it followed by a space and the platform line separator.
                    for (; i < tokenArray.length; i++) {
                        String currentToken = (String)tokenArray[i];
                        if (currentToken == null || currentToken.trim().length() == 0 || currentToken.equals("\"\"")) {
                            continue;
                        }
                        currentToken = currentToken.trim();
                        returnSbd.append(currentToken).append(" ").append(System.lineSeparator());

                        // The break skips the loop's own increment, so i is advanced here; without
                        // it the second loop would write the first token again.
                        i= i+1;
                        break;
                    }
                    // The remaining tokens are joined with single spaces and keep a trailing
                    // space; the double-quote check applies only to the first token.
                    for (; i < tokenArray.length; i++) {
                        String currentToken = (String)tokenArray[i];
                        if (currentToken == null || currentToken.trim().length() == 0) {
                            continue;
                        }
                        currentToken = currentToken.trim();
                        returnSbd.append(currentToken).append(" ");
                    }

        } catch (Exception e) {
            // On failure, whatever was appended before the exception is still returned.
            e.printStackTrace();
        }
        return returnSbd.toString();
    }
    /**
     * 切除注释的内容，将注释文本记录到List中
     * @param inputStr 输入字符串
     * @return String 无注释的字符串
     */
    private static String cutComments(String inputStr ,String lineCommentStr ,List<String> lineCommentList , String blockCommentStartStr, String blockCommentEndStr , List<String> blockCommentList){
        // Null input gives null and blank input gives an empty string, before any marker is
        // searched for.
        if (inputStr == null) {
            return null;
        }
        if (inputStr.trim().length() == 0) {
            return "";
        }
        // Null lists are replaced with local ones, so the removed comments are recorded but not
        // visible to the caller.
        if (lineCommentList == null) {
            lineCommentList = new ArrayList<>();
        }
        if (blockCommentList == null) {
            blockCommentList = new ArrayList<>();
        }
        //初始化可返回的字符串
        String outputStr = inputStr;

        String LINE_END_STR = "\n";
        // Block comments are removed before line comments, so a line-comment marker inside a block
        // comment disappears with the block and never starts a line cut.
        try {
            //块注释的去除
            if (blockCommentStartStr != null && blockCommentEndStr != null) {
                //块注释开始位置
                int blockStartIndex = outputStr.indexOf(blockCommentStartStr);
                // The search restarts from index 0 after each removal because the string has
                // shrunk and earlier indexes are no longer valid.
                while (blockStartIndex >= 0) {
                    //块注释结束为止
                    int blockEndIndex = outputStr.indexOf(blockCommentEndStr, blockStartIndex + blockCommentStartStr.length());
                    // Markers are matched as plain text, without regard to string literals, so a
                    // marker inside a quoted string is cut in the same way.
                    if (blockEndIndex >= 0) {//找到了注释的末尾
                        //取得块注释开始之前的字符串
                        String beforeStr = outputStr.substring(0, blockStartIndex);
                        //取得块注释部分
                        String blockStr = outputStr.substring(blockStartIndex, blockEndIndex + blockCommentEndStr.length());
                        //取得块注释后面的字符串
                        String afterStr = outputStr.substring((blockEndIndex + blockCommentEndStr.length()));
                        //记录注释文本
                        blockCommentList.add(blockStr);
                        //连接块注释前面和后面的字符串
                        outputStr = beforeStr + afterStr;
                        //更新块注释开始位置
                        blockStartIndex = outputStr.indexOf(blockCommentStartStr);
                    } else {//没找到注释末尾 结束循环
                        //取得块注释开始之前的字符串
                        String beforeStr = outputStr.substring(0, blockStartIndex);
                        //取得块注释部分
                        String blockStr = outputStr.substring(blockStartIndex);
                        //记录注释文本
                        blockCommentList.add(blockStr);
                        // An unclosed block comment removes everything from its start marker to
                        // the end of the text, and the loop stops.
                        outputStr = beforeStr;
                        break;
                    }
                }
            }

            //行注释的去除
            if (lineCommentStr != null) {
                // Each line comment is cut up to the newline but not including it, so the line
                // breaks stay and the single-line check in filterSearchInput still counts them.
                int lineStartIndex = outputStr.indexOf(lineCommentStr);
                while (lineStartIndex >= 0) {
                    //行注释的结束位置（就是换行）
                    int lineEndIndex = outputStr.indexOf(LINE_END_STR, lineStartIndex);
                    if (lineEndIndex >= 0) {//找到了换行符
                        //取得该行注释开始之前的字符串
                        String beforeStr = outputStr.substring(0, lineStartIndex);
                        //取得该注释部分
                        String lineStr = outputStr.substring(lineStartIndex, lineEndIndex);
                        //取得该注释之后的字符串
                        String afterStr = outputStr.substring(lineEndIndex);
                        //记录注释文本
                        lineCommentList.add(lineStr);
                        //连接行注释前面和后面的字符串
                        outputStr = beforeStr + afterStr;
                        //更新开始行注释的位置
                        lineStartIndex = outputStr.indexOf(lineCommentStr);
                    } else {//没找到换行 还是行末  结束循环
                        //取得该行注释开始之前的字符串
                        String beforeStr = outputStr.substring(0, lineStartIndex);
                        //取得该注释部分
                        String lineStr = outputStr.substring(lineStartIndex);
                        //记录注释文本
                        lineCommentList.add(lineStr);
                        // A comment on the last line, with no newline after it, removes the rest
                        // of the text and ends the loop.
                        outputStr = beforeStr;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // On failure the text is returned with only the comments removed so far.
            e.printStackTrace();
        }

        return outputStr;
    }

    @Override
    public void update(@NotNull AnActionEvent e) {

        // When the event has no editor, the presentation keeps whatever state it already had.
        Editor editor = CommonDataKeys.EDITOR.getData(e.getDataContext());
        if (editor != null) {
            ApplicationConfig applicationConfig = ApplicationConfig.getInstance();
            boolean enabled = applicationConfig.checkEditor(editor);
            Optional<String> opExt = new CurrentEditorImpl(editor).getExt();
            // Enabled and visible only when all three conditions hold: the config accepts the
            // editor, it has an extension, and that extension is one of supportedLanguages.
            e.getPresentation().setEnabledAndVisible(enabled && opExt.isPresent() && supportedLanguages.contains(opExt.get()));
        }

    }

    public void actionPerformed(@NotNull AnActionEvent e) {
        Editor editor = CommonDataKeys.EDITOR.getData(e.getDataContext());
        if (editor != null) {
            // Stores a helper for this editor in the shared ApplicationConfig before searching.
            ApplicationConfig.getInstance().setEditorHelper(new EditorHelper(editor));
            //搜索关键字
            String selectedText = editor.getSelectionModel().getSelectedText();
            //文档全文
            String text = editor.getDocument().getText();
            // Lines whose trimmed text starts with "import" are collected, each ending in "\n",
            // and passed on as the context string for the web search.
            String[] split = text.split("\n");
            //上下文import
            StringBuffer sb = new StringBuffer();
            Arrays.asList(split).forEach(f->{
                if(f.trim().startsWith("import",0)){
                    sb.append(f).append("\n");
                }
            });
            //表达式选中
            if(StringUtils.isBlank(selectedText)){
                //光标变量选中
                List<String> select = new ArrayList<>();
                // The caret offset is read inside a read action and stored in the shared static
                // field, and the substrings below use it at once.
                ApplicationManager.getApplication().runReadAction((Runnable) ()-> caretoffset = editor.getCaretModel().getOffset());
                //光标之前
                String beforeCursor = text.substring(0,caretoffset);
                int beforeCursorSize = beforeCursor.length();
                // The backward scan starts at the character just before the caret and, because of
                // the i > 0 bound, never looks at index 0 of the text.
                beforeCursorSize = beforeCursorSize==0?0:beforeCursorSize-1;
                for (int i = beforeCursorSize; i >0 ; i--) {
                    String v = String.valueOf(beforeCursor.charAt(i));
                    if(!CommonUtil.isMatch("[a-zA-Z]",v)){
                        break;
                    }
                    select.add(0,v);
                }
                //光标之后
                String aftercursor = text.substring(caretoffset);
                // The forward bound is the remaining length minus two. For example, with 6
                // characters after the caret, indexes 0 to 3 are scanned, so the last two
                // characters of the document are never included.
                int aftercursorSize = aftercursor.length()-1;
                aftercursorSize = aftercursorSize==0?0:aftercursorSize-1;
                for (int i = 0; i < aftercursorSize ; i++) {
                    String v = String.valueOf(aftercursor.charAt(i));
                    if(!CommonUtil.isMatch("[a-zA-Z]",v)){
                        break;
                    }
                    select.add(v);
                }
                StringBuilder builder = new StringBuilder();
                select.forEach(builder::append);
                selectedText = builder.toString();
            }

            // A blank result, such as a caret between two non-letters, ends the action with no
            // search.
            if (StringUtils.isNotBlank(selectedText)){
                // The tool-window search and the browser search are alternatives; only one runs
                // for each action.
                if(CommonUtil.isSimilarCodeTabEnabled()){
                    SimilarCodeSearcher.retrieveToToolWindow(
                            selectedText,
                            editor,
                            SimilarCodeSearchActionType.SELECTION
                    );
                }else{
                    setWebRefresh(selectedText,
                            ApplicationConfig.getInstance().getLang(),
                            sb.toString(),
                            editor.getProject(),
                            ApplicationConfig.getInstance().getExt(),
                            new EditorHelper(editor));
                }
            }
        }
    }

    public void setWebRefresh(String txt, String lang, String featureStr, Project project, String ext,EditorHelper editor) {
        try {

            // lang is used both as the filter's comment-style language and as the key into
            // extensionMap.
            txt = filterSearchInput(txt,lang);
            String extension = extensionMap.get(lang);
            // Base64 standard alphabet may contain '+', '/' and '='; the value is URL encoded
            // when appended to the query.
            txt = Base64.getEncoder().encodeToString(txt.getBytes("UTF-8"));
            String searchUrl = "";
            // A non-enterprise setup takes the search URL from the bundled "search.url" property;
            // an enterprise setup takes it from the configured "searchendpoint" value.
            if(!AixAppServiceConfig.getInstance().isEnterprise()){
                searchUrl=AixApplication.getProperty("search.url");
            }else{
                //企业版本使用配置的搜索接口地址
                searchUrl=AixConfig.getInstance().getValue("searchendpoint");
            }
            // A blank address shows a dialog and opens nothing.
            if(StringUtils.isBlank(searchUrl)){
                JOptionPane.showConfirmDialog(null, "没有配置搜索地址", "配置文件找不到", JOptionPane.OK_CANCEL_OPTION);
                return;
            }

            StringBuilder stringBuilder = new StringBuilder(searchUrl);
            stringBuilder.append("?");
            // The query carries type=0, the encoded text as c, the mapped language and the area
            // value; area is appended as given, without URL encoding.
            stringBuilder.append("type=").append(0).append("&");
            stringBuilder.append("c=").append(urlEncode(txt)).append("&");
            stringBuilder.append("language=").append(urlEncode(extension)).append("&");
            stringBuilder.append("area=").append(ext);

            AixAppServiceConfig aixAppServiceConfig = AixAppServiceConfig.getInstance();
            // Enterprise user name and token are added only when the auth map holds the
            // "enterpriseUserName" key.
            if(aixAppServiceConfig.isEnterprise()){
                Map<String, String> userPredictAuth = AixAppServiceConfig.getInstance().getUserPredictAuth();
                if(userPredictAuth!=null && userPredictAuth.containsKey("enterpriseUserName")){
                    stringBuilder.append("&").append("user=").append(urlEncode(userPredictAuth.get("enterpriseUserName")));
                    stringBuilder.append("&").append("token=").append(urlEncode(userPredictAuth.get("enterpriseToken")));
                }
            }
            CommonUtil.openUrl(stringBuilder.toString());
        } catch (Exception e) {
            // Any failure in building or opening the URL is printed, and no page is opened.
            e.printStackTrace();
        }
    }

    /**
     * Uses form encoding with UTF-8, so spaces become "+", and '+', '/' and '=' from Base64 are
     * percent-escaped.
     */
    private static String urlEncode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
