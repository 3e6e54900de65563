/*
 * Asks a remote prediction service for code completions, turns each prediction into an IDE lookup
 * entry, and then writes an accepted prediction into the editor one segment at a time while the
 * rest is shown as an inline hint. calculate gathers the text around the caret, masks it, sends
 * only the part after the position CodeStore reports as changed, and passes the parsed reply
 * through a probability filter into toLookupElement, which builds a FillElement per prediction and
 * caches them. inserter aligns a chosen FillElement with what the user typed, shows it inline and
 * stores it in the static fillElement field. Each insertString call then writes tokens up to the
 * next <BREAK> marker and leaves the remainder in fillElement and the hint, and remove clears the
 * hint and, when asked, that shared state.
 */
package com.fenbelor.aixcoder.core;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.intellij.codeInsight.completion.PrioritizedLookupElement;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.codeInsight.lookup.LookupElementPresentation;
import com.intellij.codeInsight.lookup.LookupElementRenderer;
import com.intellij.codeInsight.lookup.impl.LookupImpl;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.fenbelor.aixcoder.Application;
import com.fenbelor.aixcoder.config.ApplicationConfig;
import com.fenbelor.aixcoder.lang.JavaLangOptions;
import com.fenbelor.aixcoder.lib.CacheKit;
import com.fenbelor.aixcoder.lib.CommonUtil;
import com.fenbelor.aixcoder.lib.PluginConfig;
import com.fenbelor.aixcoder.lib.TokenUtils;
import com.fenbelor.aixcoder.listener.MyKeyListener;
import com.fenbelor.aixcoder.module.impl.ProbabilityFilteringModule;
import com.fenbelor.aixcoder.module.impl.RequestModule;
import com.fenbelor.aixcoder.regular.RegularFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.ImageIcon;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 自动提示
 *
 */
public class AutoHint {
    /**
     * The prediction currently being stepped through: inserter sets it, insertString replaces its
     * tokens with what is left after each step, and remove(true) clears it; volatile makes each
     * write visible to other threads.
     */
    public static volatile FillElement fillElement;
    /**
     * Placeholder tokens that the typed-text matching loops in insertString and inserter skip
     * instead of trimming.
     */
    public static List<String> filter = Arrays.asList("<char>", "<float>", "<double>", "<int>", "<long>", "<str>", "<bool>", "<null>","<BREAK>", "<ENTER>");
    private static Logger logger = LogManager.getLogger(AutoHint.class);

    /**
     * 移除匹配
     */
    public static void remove(boolean flag) {
        // The flag decides whether the pending prediction is dropped too; insertString passes
        // false so it can clear the old hint and still keep stepping through fillElement.
        InlayHint.getInstance().remove();
        if (flag) {
            fillElement = null;
        }
    }

    /**
     * 渲染候选文字到编辑器
     *
     * @param f
     * @param lookup
     */
    public static synchronized void insertString(FillElement f, LookupImpl lookup) {
        logger.info("insertString");
        if (f == null) {
            return;
        }
        ApplicationConfig applicationConfig = ApplicationConfig.getInstance();
        EditorHelper editorHelper = applicationConfig.getEditorHelper();
        applicationConfig.getCodeUtils();
        // The old hint is cleared before writing so it does not sit next to the newly inserted
        // text.
        remove(false);
        editorHelper.runWriteCommandAction(() -> {
            int additionalTextLen = 0;
            try {
                List<String> _candidates = f.getTokens();
                // Alignment runs only when no prediction is being stepped through yet: current is
                // glued onto the first token, empty tokens are dropped, and for each typed
                // character the first non-placeholder, non-empty token loses its first character
                // if it matches ignoring case. Example: current "fo", tokens ["r","("], typed "fo"
                // gives "for", then "or", then "r", with additionalTextLen 2.
                if (fillElement == null && !_candidates.isEmpty()) {
                    _candidates.set(0, f.getCurrent() + _candidates.get(0));
                    String entered = getEntered();
                    _candidates = _candidates.stream().filter(token -> !StringUtils.isEmpty(token)).collect(Collectors.toList());
                    for (int i = 0; i < entered.length(); i++) {
                        // Counted before the match test, so a character is counted even when the
                        // token does not match it.
                        additionalTextLen++;
                        for (int j = 0; j < _candidates.size(); j++) {
                            String token = _candidates.get(j);
                            if (filter.contains(token) || token.isEmpty()) {
                                continue;
                            }
                            if (String.valueOf(token.charAt(0)).toLowerCase().equals(String.valueOf(entered.charAt(i)).toLowerCase())) {
                                token = token.substring(1);
                                _candidates.set(j, token);
                            } else {
                                i = _candidates.size();
                            }
                            // Only one token is examined per typed character; a token trimmed to
                            // "" is skipped by the empty check, so later characters move on to the
                            // next token.
                            break;
                        }
                    }
                    Editor editor  = editorHelper.getEditor();
                    int offset = editor.getCaretModel().getOffset();
                    // When typed text was processed, the typed characters before the caret are
                    // rewritten as current followed by the part of the typed text beyond current's
                    // length, so the document takes current's spelling. Example: current "Fo",
                    // typed "fo" is replaced by "Fo".
                    if(additionalTextLen!=0){
                        int start = offset - entered.length();
                        ApplicationManager.getApplication().runWriteAction(() -> editor.getDocument().replaceString(start, offset, f.getCurrent() + entered.substring(f.getCurrent().length())));
                    }
                }

                //人工渲染
                List<String> candidates = _candidates;
                String current = f.getCurrent();
                String prefix = f.getPrefix();
                // Read after the replacement above, so this is where the new segment goes.
                int start = editorHelper.getCaretOffset();
                String line = CommonUtil.getBeforeCursorLine();
                if (candidates == null)
                    return;
                List<String> tokens = candidates;
                // Only tokens before the first <BREAK> are written in this step; the sublist is
                // copied into a new list before rendering.
                int tagIndex = tokens.indexOf("<BREAK>");
                if (tagIndex >= 0) {
                    tokens = new ArrayList<>(tokens.subList(0, tagIndex));
                }
                String renderedString = TokenUtils.renderTokens(line, tokens, false, current, prefix, additionalTextLen);

                logger.info("---->" + renderedString + "<----");
                //候选中没有以<BREAK>标记结束
                if (tagIndex == -1) {
                    // Without a <BREAK> the whole list counts as written. Example:
                    // ["a","b","<BREAK>","c"] writes a and b, renderedTokens is
                    // ["a","b","<BREAK>"] and the remainder becomes ["","c"].
                    tagIndex = candidates.size() - 1;
                }
                List<String> renderedTokens = candidates.subList(0, tagIndex + 1);

                candidates = new ArrayList<>(candidates.subList(tagIndex + 1, candidates.size()));
                // The remainder always starts with an empty string, so a list holding only that
                // string means nothing followed the written segment; that case is emptied below.
                candidates.add(0, "");
                int newEnd = start + renderedString.length();
                editorHelper.insertString(start, renderedString);
                editorHelper.moveCaretToOffset(newEnd);
                // The history entry keeps the offset, the written text and the tokens consumed,
                // including the <BREAK> marker when there was one.
                HistoryManager.build().add(start, renderedString, renderedTokens);

                //插入后的最后一个字符为空格时，结束位置前移一位
                if (editorHelper.getText(newEnd - 1, newEnd).equals(" ")) {
                    newEnd -= 1;
                }
                //候选token只有一个空字符
                if (candidates.size() == 1 && candidates.get(0).equals("")) {
                    candidates.clear();
                }

                //现有的候选更新至内联渲染
                updateInlayText(candidates, current, prefix, f.getKeySize(), additionalTextLen);
                // Updated only while a prediction is being stepped through; current is cleared
                // because it is now in the document, so the next step renders only the remainder.
                if(fillElement!=null){
                    fillElement.setCurrent("");
                    fillElement.setTokens(candidates);
                }

                // The next segment is rendered here only to decide whether to keep going
                // automatically.
                String nextToken = nextToken(candidates, line, current, prefix, additionalTextLen);
                LogView.build().notice("步进 - 下一个 token >" + nextToken);
                System.out.println("下一个token -》" + nextToken);

                // While candidates remain and nothing was rendered, or the next piece is only
                // punctuation such as "." or "()", the method calls itself again to insert the next
                // segment right away, so one keypress never stops on a lone symbol.
                if (!candidates.isEmpty() && (StringUtils.isEmpty(renderedString) || nextToken.equals(".") || nextToken.equals(";") || nextToken.equals(":")
                        || nextToken.equals("(") || nextToken.equals(")") || nextToken.equals("()"))) {
                    // The recursive call receives the shared fillElement, whose current is now
                    // empty and whose tokens are the remainder; because fillElement is set, that
                    // call skips the alignment block.
                    synchronized (fillElement) {
                        insertString(fillElement, null);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {

                // Runs even after an exception: with no prediction or no tokens left, the hint and
                // the shared state are both cleared.
                if(fillElement ==null||fillElement.getTokens().isEmpty()){
                    remove(true);
                }
            }
        });
    }


    /**
     * Works on a copy, so the caller's list is not changed; it renders tokens up to the first
     * <BREAK>, and an empty list gives "". Example: ["",".","<BREAK>","x"] renders only "" and
     * ".".
     */
    public  static String nextToken(List<String> candidates, String line, String current, String prefix, int additionalTextLen) {
        List<String> strings = new ArrayList<>(candidates);
        if (strings.isEmpty()) {
            return "";
        }
        int tagIndex2 = strings.indexOf("<BREAK>");
        if (tagIndex2 >= 0) {
            strings = new ArrayList<>(strings.subList(0, tagIndex2));
        }
        return TokenUtils.renderTokens(line, strings, false, current, prefix, additionalTextLen);
    }

    /**
     * Shows the remaining tokens as an inline hint and puts the caret back at its saved offset
     * whatever happens. When nothing remains and keySize is not zero, the caret moves back keySize
     * characters, keySize being the r_completion count set in toLookupElement, enlarged in the
     * brace case.
     */
    private static synchronized void updateInlayText(List<String> candidates, String current, String prefix, int keySize, int additionalTextLen) {

        ApplicationConfig applicationConfig = ApplicationConfig.getInstance();
        EditorHelper editorHelper = applicationConfig.getEditorHelper();
        applicationConfig.getCodeUtils();
        int offset = editorHelper.getCaretOffset();
        try {
            if (candidates != null && candidates.size() > 0) {
                //新插入后剩余的token候选
                String line = CommonUtil.getBeforeCursorLine();
                String fill = TokenUtils.renderTokens(line, candidates, false, current, prefix, additionalTextLen);
                InlayHint.getInstance().insert(fill);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            editorHelper.moveCaretToOffset(offset);
            if((candidates==null||candidates.isEmpty())&&keySize!=0){
                editorHelper.moveCaretToOffset(editorHelper.getCaretOffset()-keySize);
            }

        }
    }

    /**
     * 选择填充
     *
     * @param f
     * @param lookup
     */
    public static synchronized void inserter(FillElement f, LookupImpl lookup) {

        // Unlike insertString, this aligns the tokens without counting characters, guards the
        // current glue against null, and stores f as fillElement at the end, so the following
        // insertString skips its own alignment.
        logger.info("inserter");
        ApplicationConfig applicationConfig = ApplicationConfig.getInstance();
        EditorHelper editorHelper = applicationConfig.getEditorHelper();
        applicationConfig.getCodeUtils();
        Editor editor = editorHelper.getEditor();
        // Reading happens in a read action; the document change below is wrapped in its own write
        // action.
        ApplicationManager.getApplication().runReadAction(() -> {
            List<String> _candidates = f.getTokens();

            if (f.getCurrent() != null) {
                _candidates.set(0, f.getCurrent() + _candidates.get(0));
            }
            String entered = getEntered();
            _candidates = _candidates.stream().filter(token -> !StringUtils.isEmpty(token)).collect(Collectors.toList());
            for (int i = 0; i < entered.length(); i++) {
                for (int j = 0; j < _candidates.size(); j++) {
                    String token = _candidates.get(j);
                    if (filter.contains(token) || token.isEmpty()) {
                        continue;
                    }
                    if (String.valueOf(token.charAt(0)).toLowerCase().equals(String.valueOf(entered.charAt(i)).toLowerCase())) {
                        token = token.substring(1);
                        _candidates.set(j, token);
                    } else {
                        // On a mismatch the outer loop index is set to the candidate count.
                        i = _candidates.size();
                    }
                    break;
                }
            }


            //将输入的部分内容替换掉
            int k = entered.length();
            int offset = editor.getCaretModel().getOffset();
            if (k != 0) {
                int start = offset - k;
                int end = offset;
                ApplicationManager.getApplication().runWriteAction(() -> editor.getDocument().replaceString(start, end, f.getCurrent() + entered.substring(f.getCurrent().length())));

            }

            f.setTokens(_candidates);
            String line = CommonUtil.getBeforeCursorLine();
            // The fill is rendered from the aligned tokens and stored on f before it is shown, so
            // later steps can read it from fillElement.
            String fill = TokenUtils.renderTokens(line, f.getTokens(), false, f.getCurrent(), f.getPrefix(), k);
            f.setFill(fill);
            InlayHint.getInstance().insert(fill);
            fillElement = f;

        });
    }


    /**
     * 转换为试探性输出结果
     *
     * @param f
     * @param lookup
     */
    public static synchronized FillElement toFillElement(FillElement f, LookupImpl lookup) {

        // Rewrites f in place: the listener's walked text is put in front of both the first token
        // and the lookup's parname, the length of the part they share is measured, and the first
        // token keeps only what follows it while current becomes the prefixed parname. Example:
        // with s "getName" and a shared length of 3, the first token becomes "Name".
        ApplicationConfig applicationConfig = ApplicationConfig.getInstance();
        applicationConfig.getEditorHelper();
        applicationConfig.getCodeUtils();
        List<String> _candidates = f.getTokens();
        String pre = MyKeyListener.getInstance().walk.toString();
        String s = pre + _candidates.get(0);
        String p = pre + CommonUtil.getParname(lookup);
        int k = CommonUtil.LocationOfTheSameString(p, s);     //获取p与s中的同源字符串，并返回他的字符串长
        // The bound check keeps substring from failing when the shared length is larger than s.
        if (k <= s.length()) {
            s = s.substring(k);              //取出s内容中排除掉了p的内容部分
        }
        _candidates.set(0, s);
        f.setCurrent(p);
        f.setTokens(_candidates);
        return f;
    }

    public static List<LookupElement> calculate() throws IOException {
        // Default entry point; allows one retry after a "Conflict" reply.
        return calculate(true);
    }

    /**
     * 获取预测数据
     */
    public static List<LookupElement> calculate(boolean allowRetry) throws IOException {
        // Gathers the text before the caret and both halves of the caret line, and stops early
        // when the caret sits between quotes.
        String beforeCursor = CommonUtil.getBeforeCursor();

        String afterCursorLine = CommonUtil.getAfterCursorLine();

        String beforeCursorLine = CommonUtil.getBeforeCursorLine();

        // && binds before ||, so an empty result comes back when the caret line has a double quote
        // on both sides of the caret, or a single quote on both sides.
        if (beforeCursorLine.indexOf('"') != -1 && afterCursorLine.indexOf('"') != -1 || beforeCursorLine.contains("'") && afterCursorLine.contains("'")) {
            return new ArrayList<>();
        }

        HashMap<String, String> parameters = ApplicationConfig.getInstance().getRequestParameters();

        // The text is masked before it leaves the editor, and the masked form is also what
        // CodeStore compares and saves.
        String text = DataMasking.mask(beforeCursor);

        String fileid = parameters.get("fileid");
        String project = parameters.get("project");

        // Only the text after the position CodeStore reports is sent; offset tells the service
        // where that piece starts.
        int offset = CodeStore.getInstance().getDiffPosition(fileid, text);
        parameters.put("text", text.substring(offset));
        parameters.put("offset", String.valueOf(offset));
        parameters.put("remaining_text", afterCursorLine);

        long time = new Date().getTime();

        String json = Application.getBean(RequestModule.class).post(parameters, "predict");
        time = new Date().getTime() - time;
        logger.info("网络请求响应时间:" + time);
        LogView.build().notice("请求响应时间:" + time + " 毫秒");
        LogView.build().notice("预测结果:《" + json + " 》");
        logger.info("json" + "->" + json);

        // A "Conflict" reply drops the stored state for the file and retries once with allowRetry
        // false, so a second conflict ends in an empty result instead of another request.
        if (json != null && json.equals("Conflict")) {
            CodeStore.getInstance().invalidateFile(project, fileid);
            if (allowRetry) {
                return calculate(false);
            }
            return new ArrayList<>();
        }

        // Sent only when the log parameter is "true"; failures of the notification are ignored so
        // they never stop the prediction.
        String log = ApplicationConfig.getInstance().getRequestParameters().get("log");
        if (log != null && log.equals("true")) {
            try {
                PluginConfig.notifiDev(json, time);
            } catch (Exception e) {
            }

        }
        // Saved before the null check, so the next request is compared against this text even when
        // no reply came back.
        CodeStore.getInstance().saveLastSent(project, fileid, text);
        if (json == null) {
            return new ArrayList<>();
        }
        JSONArray datas = null;
        try {
            datas = JSONArray.parseArray(json);
        } catch (Exception e) {
            //读取json发生异常, 说明与服务端消息请求异常
            if (datas != null && Application.getBean(ProbabilityFilteringModule.class).filter(datas)) {
                logger.info("没有过滤规则或通过过滤规则");
                return toLookupElement(JSONArray.parseArray(json), beforeCursor, beforeCursorLine, afterCursorLine);
            }
            return new ArrayList<>();
        } finally {
            // Because this finally block returns, its result is what the method returns in every
            // case: parsed data that the probability filter accepts becomes lookup elements, and
            // anything else, including a parse failure, gives an empty list.
            if (datas != null && Application.getBean(ProbabilityFilteringModule.class).filter(datas)) {
                logger.info("没有过滤规则或通过过滤规则");
                return toLookupElement(JSONArray.parseArray(json), beforeCursor, beforeCursorLine, afterCursorLine);
            }
            return new ArrayList<>();
        }

    }

    /**
     * Each JSON object supplies current, tokens and optionally r_completion; tokens pass the
     * RegularFactory filter, and keySize starts as the r_completion count.
     */
    public static List<LookupElement> toLookupElement(JSONArray array, String prefix, String beforeCursorLine, String afterCursorLine) {

        JSONArray arraycache = new JSONArray();

        ApplicationConfig applicationConfig = ApplicationConfig.getInstance();
        EditorHelper editorHelper = applicationConfig.getEditorHelper();
        applicationConfig.getCodeUtils();

        List<LookupElement> collect = array.stream().map(e -> {
            JSONObject json = (JSONObject) e;
            String current = json.getString("current");
            List<String> _candidates = (List<String>) json.get("tokens");
            List<String> r_completion = (List<String>) json.get("r_completion");
            int keySize = r_completion == null ? 0 : r_completion.size();
            _candidates = Application.getBean(RegularFactory.class).filter(_candidates, new FillElement(null, prefix, _candidates, current, keySize, beforeCursorLine, afterCursorLine));
            // With trailing completion text present, a final <BREAK> is dropped so the
            // r_completion tokens appended below follow the prediction directly.
            if (keySize > 0) {
                if (_candidates.get(_candidates.size() - 1).equals("<BREAK>")) {
                    _candidates.remove(_candidates.size() - 1);
                }
                //处理括号适配
                if (_candidates.get(_candidates.size() - 1).equals("{") && keySize == 1 && r_completion.get(0).equals("}")) {
                    StringBuilder fillSB = new StringBuilder();
                    StringBuilder oneIndentSB = new StringBuilder();
                    String blankHead = null;
                    String trimLine = beforeCursorLine.trim();
                    if (trimLine.length() > 0) {
                        blankHead = beforeCursorLine.substring(0, beforeCursorLine.indexOf(trimLine));//block顶头部分空字符
                    } else {
                        blankHead = "";
                    }
                    JavaLangOptions javaLangOpt = (JavaLangOptions) JavaLangOptions.getInstance("java", editorHelper);
                    int indentBlankSize = 0;
                    if (javaLangOpt != null) {
                        switch (javaLangOpt.getIndentType()) {
                            case '\t':  //tab
                                // Tab indentation is written as spaces: indent size times tab
                                // size, so 1 and 4 give four spaces; any other indent type, or
                                // missing options, adds no indent.
                                indentBlankSize = javaLangOpt.getIndentSize() * javaLangOpt.getTabSize();
                                break;
                            case ' ': //space
                                indentBlankSize = javaLangOpt.getIndentSize();
                                break;
                            default:
                                indentBlankSize = 0;
                                break;
                        }
                    }
                    for (int i = 0; i < indentBlankSize; i++) {
                        oneIndentSB.append(" ");
                    }

                    fillSB.append("\n");
                    fillSB.append(blankHead);
                    fillSB.append(oneIndentSB);
                    fillSB.append("\n");
                    fillSB.append(blankHead);
                    _candidates.add(fillSB.toString());
                    //加上一行新行符和上面空白字符
                    keySize += blankHead.length() + 1;
                }

                _candidates.addAll(r_completion);

            }
            // reWalk is called before getEntered is read, so entered is taken after the listener
            // has been given this prediction's current.
            MyKeyListener.getInstance().reWalk(current);
            String entered = getEntered();

            String line = CommonUtil.getBeforeCursorLine();

            String fill = TokenUtils.renderTokens(line, _candidates, false, current, entered, 0);

            // The fill shown in the list starts with the typed text.
            FillElement fillElement = new FillElement(entered + fill, prefix, _candidates, current, keySize, beforeCursorLine, afterCursorLine);
            LookupElement element = PrioritizedLookupElement.withGrouping(LookupElementBuilder.create(fillElement)
                    .withRenderer(new LookupElementRenderer<LookupElement>() {
                        @Override
                        public void renderElement(LookupElement element, LookupElementPresentation presentation) {
                            // Newlines are shown as ↵ and runs of spaces collapse to one, with a
                            // trailing space. Example: "if (a) {\n    }" displays as "if (a) {↵ }
                            // ".
                            String fill = ((FillElement) element.getObject()).getFill();
                            fill = fill.replace("\n", "↵");
                            String[] strings = fill.split(" ");
                            StringBuilder sb = new StringBuilder();
                            for (String string : strings) {
                                if (!string.equals("")) {
                                    sb.append(string.trim()).append(" ");
                                }
                            }
                            fill = sb.toString();
                            presentation.setItemText(fill);
                            ImageIcon icon = new ImageIcon(getClass().getResource(Application.getProperty("lookupElement.icon")));
                            presentation.setIcon(icon);
                        }
                    }), 999);
            arraycache.add(fillElement);
            LogView.build().notice("预测内容 - " + fillElement.getFill());
            return element;
        }).collect(Collectors.toList());
        // Every FillElement built in this call is saved through CacheKit under the key "a".
        CacheKit.putPredictData("a", arraycache);
        return collect;
    }

    public static String getEntered() {
        return MyKeyListener.getInstance().getEntered();
    }


    /**
     * 判断是否合规
     */
    public static boolean isCharacter(String line, String c, String p) {
        // p is appended to line before counting. For ")" or "}", the matching opening and closing
        // characters are counted: equal counts give false, more openers give true, and more
        // closers, like any other c, give true. Example: "foo(" with ")" gives true, "foo()" gives
        // false.
        line = line + p;
        if (")".equals(c)) {
            int l = 0;
            int r = 0;
            for (int i = 0; i < line.length(); i++) {
                String of = String.valueOf(line.charAt(i));
                if (of.equals("(")) {
                    l++;
                }
                if (of.equals(")")) {
                    r++;
                }
            }
            if (l == r) {
                return false;
            }
            if (l > r) {
                return true;
            }

        } else if ("}".equals(c)) {
            int l = 0;
            int r = 0;
            for (int i = 0; i < line.length(); i++) {
                String of = String.valueOf(line.charAt(i));
                if (of.equals("{")) {
                    l++;
                }
                if (of.equals("}")) {
                    r++;
                }
            }
            if (l == r) {
                return false;
            }
            if (l > r) {
                return true;
            }
        }
        return true;
    }

}
