/*
 * Runs an editor background task that asks a remote "/xl" endpoint for a multi-line code
 * completion and draws it in the editor as inlays. run builds a cache key from the text before and
 * after the caret and looks it up in a per-editor LRU cache, which can answer at once. On a miss,
 * run starts xlTask on a pooled thread. That thread publishes the latest fill into a shared
 * StringHolder and its key size into an AtomicInteger, while run polls them every 100 ms and
 * redraws inlays until the thread finishes or the indicator is cancelled. getEndpoint picks the
 * server address, and formatCode re-indents generated text against the caret line.
 */
package com.fenbelor.aixcoder.module.nl2code.xl;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.CaretVisualAttributes;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.impl.EditorImpl;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.JBColor;
import com.fenbelor.aixcoder.AixApplication;
import com.fenbelor.aixcoder.completionContributor.online.predict.OnlinePredict;
import com.fenbelor.aixcoder.completionContributor.online.view.InlayType;
import com.fenbelor.aixcoder.completionContributor.online.view.RemoteView;
import com.fenbelor.aixcoder.config.AixAppServiceConfig;
import com.fenbelor.aixcoder.core.CurrentEditorImpl;
import com.fenbelor.aixcoder.enterprise.AixConfig;
import com.fenbelor.aixcoder.lib.CommonUtil;
import com.fenbelor.aixcoder.lib.PluginConfig;
import com.fenbelor.aixcoder.module.common.bus.AnalysisBus;
import com.fenbelor.aixcoder.module.common.bus.BusNeedClassInfo;
import com.fenbelor.aixcoder.module.console.ConsoleWindow;
import com.fenbelor.aixcoder.module.nl2code.GenerateTasks;
import com.fenbelor.aixcoder.module.nl2code.Nl2codeCall;
import com.fenbelor.aixcoder.module.nl2code.Nl2codeHandler;
import com.fenbelor.aixcoder.module.nl2code.Nl2codeHelp;
import com.fenbelor.aixcoder.module.nl2code.RemoteResult;
import com.fenbelor.aixcoder.module.stat.RemotePredictionExitCode;
import com.fenbelor.aixcoder.module.stat.RemotePredictionState;
import com.fenbelor.aixcoder.module.stat.RemotePredictionTracker;
import com.fenbelor.aixcoder.module.stat.StatFileWrite;
import com.fenbelor.aixcoder.predict.CommonPredict;
import com.fenbelor.aixcoder.util.cache.Cache;
import com.fenbelor.aixcoder.util.cache.CacheUtils;
import com.fenbelor.aixcoder.util.cache.LRUCache;
import com.fenbelor.aixcoder.core.FillElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XLTask extends GenerateTasks {

    EditorImpl editor;
    /**
     * Document offset given to the constructor; inlays are anchored here, while run reads the live
     * caret offset separately to build the cache key.
     */
    int offset;
    boolean flagBlank;
    String halfCode;
    /**
     * Set at the start of run; until then it is null, and cancel does nothing.
     */
    ProgressIndicator progressIndicator;
    boolean isMethod;
    boolean multilinePredict;
    /**
     * When non-null, each entry is added as a request parameter in xlTask, after stop_all and
     * before the fixed XL parameters.
     */
    Map<String, String> baseParameter;


    public Map<String, String> getBaseParameter() {
        return baseParameter;
    }

    public void setBaseParameter(Map<String, String> baseParameter) {
        this.baseParameter = baseParameter;
    }

    public boolean isMethod() {
        return isMethod;
    }

    public void setMultilinePredict(boolean multilinePredict) {
        this.multilinePredict = multilinePredict;
    }

    public boolean isMultilinePredict() {
        return multilinePredict;
    }

    public void setMethod(boolean method) {
        isMethod = method;
    }

    public XLTask(@Nullable Project project, @NotNull String title, EditorImpl editor, int offset) {
        super(project, title);
        this.editor = editor;
        this.offset = offset;
    }


    /**
     * Returns count dots, for example count 3 gives "..."; a negative count gives an empty string,
     * and max does not change the result.
     */
    public String loadingStr(int count, int max) {
        return ".".repeat(Math.max(0, count));
    }

    @Override
    public void run(@NotNull ProgressIndicator progressIndicator) {
        this.progressIndicator = progressIndicator;
        Caret caret = editor.getCaretModel().getPrimaryCaret();
        // Saved before the optional green "vip" caret is applied, so the finally block can put the
        // original attributes back.
        final CaretVisualAttributes visualAttributes = caret.getVisualAttributes();

        // Fine-tunes are read once here; the same map decides caching and the "vip" caret both at
        // the start and in finally.
        Map<String, String> fineTune = CommonUtil.getFineTunes();
        RemotePredictionTracker tracker = RemotePredictionTracker.getCurrent(editor);
        try {

            int currentOffset = AixApplication.runReadAction(() -> editor.getCaretModel().getOffset());
            String previousContext = editor.getDocument().getText(new TextRange(0, currentOffset));
            String latterContext = editor.getDocument().getText(new TextRange(currentOffset, editor.getDocument().getTextLength()));
            // The key joins the text on both sides of the caret, so a caret after "ab" in "abcd"
            // gives "ab<SEP>cd"; any edit or caret move changes the key.
            String context = previousContext + "<SEP>" + latterContext;

            // 读取缓存结果
            Cache<String, RemoteResult> cache = CacheUtils.lru(editor, Nl2codeHandler.xlEditorCacheKey, () -> new LRUCache<>(10));
            // Caching stays on unless the fine-tune disable-xl-cache is exactly "true".
            boolean usingCache = !"true".equals(fineTune.get("disable-xl-cache"));
            if(usingCache) {
                RemoteResult cachedResult = cache.get(context);
                if (cachedResult != null) { // cache available
                    RemoteView remoteView = new RemoteView();
                    remoteView.showInlays(InlayType.NL_2_CODE, cachedResult, editor, offset, new Nl2codeCall[]{() -> {
                        editor.putUserData(Nl2codeHandler.nl2CodeHelpKey, Nl2codeHelp.showHelp(editor, cachedResult.getText()));
                    }});

                    // A cache hit still reports to the tracker as shown and fully returned, then
                    // exits with USING_CACHE without making any request.
                    tracker.markShown();
                    tracker.proceed(RemotePredictionState.ALL_RETURNED);
                    tracker.exit(RemotePredictionExitCode.USING_CACHE);
                    return;
                }
            }

            // These two objects are the only channel from the pooled request thread to this
            // polling loop.
            StringHolder holder = new StringHolder();
            AtomicInteger jumpPosition = new AtomicInteger();
            OnlinePredict commonPredict = new OnlinePredict(new com.fenbelor.aixcoder.core.CurrentEditorImpl(editor));
            Future<?> pooledThread = ApplicationManager.getApplication().executeOnPooledThread(() -> {
                xlTask(progressIndicator, holder, commonPredict, tracker, jumpPosition);
            });

            if (fineTune.containsKey("vip") && fineTune.get("vip").equals("true")) {
                ApplicationManager.getApplication().invokeLater(() -> {
                    caret.setVisualAttributes(new CaretVisualAttributes(JBColor.GREEN, CaretVisualAttributes.Weight.NORMAL));
                });
            }

            // Waits half a second before queueing a clear of existing inlays on the UI thread; the
            // request is already running meanwhile.
            Thread.sleep(500);
            ApplicationManager.getApplication().invokeLater(() -> RemoteView.clearInlays(editor));
            // -1 means nothing has been drawn yet; afterwards it holds the line-break count of the
            // text drawn so far.
            int lineNum = -1;
            while (!progressIndicator.isCanceled()) {
                if (pooledThread.isCancelled()) {
                    tracker.err("Inlay rendering thread was cancelled");
                    break;
                }
                Nl2codeCall nl2codeCall = null;
                // The help callback and the cache entry are made only once the request thread has
                // finished with non-blank text, so partial text is never cached. The cached
                // RemoteResult shares the same jumpPosition object.
                if (pooledThread.isDone() && holder.toString().trim().length() > 0) {
                    nl2codeCall = () -> editor.putUserData(Nl2codeHandler.nl2CodeHelpKey, Nl2codeHelp.showHelp(editor, holder.toString()));

                    // Save result in cache
                    if(usingCache) {
                        cache.put(context, new RemoteResult(holder.toString(), jumpPosition));
                    }
                }
                String s = holder.toString();
                if (!s.trim().isEmpty()) {
                    String[] split = s.split("\n");
                    // This is the number of line breaks between kept lines; "a\nb\nc" gives 3
                    // pieces and length 2, and split drops trailing empty pieces, so "a\nb\n"
                    // gives 1.
                    int length = split.length - 1;
                    if (lineNum != -1) {
                        // Only lines added since the last draw are passed on. For example, lineNum
                        // 2 and a new length of 5 give topLineNum 2 and newLineNum 3, and lineNum
                        // becomes 5.
                        int topLineNum = lineNum;
                        int newLineNum = length - lineNum;
                        lineNum += newLineNum;
                        RemoteView remoteView = new RemoteView();
                        remoteView.showInlaysNew(InlayType.XL, s, editor, offset, newLineNum, topLineNum, tracker, jumpPosition, nl2codeCall);
                    } else {
                        lineNum = length;
                        RemoteView remoteView = new RemoteView();
                        remoteView.showInlaysNew(InlayType.XL, s, editor, offset, length, 0, tracker, jumpPosition, nl2codeCall);
                    }
                }
                // Checked after drawing, so the final text is rendered once more with the help
                // callback before the loop ends.
                if (pooledThread.isDone()) {
                    break;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // Rethrown unchecked, so an interrupt reaches the outer catch and shows the
                    // error notification.
                    throw new RuntimeException(e);
                }
            }
            // A cancelled task removes whatever partial inlays it drew.
            if (progressIndicator.isCanceled()) {
                ApplicationManager.getApplication().invokeLater(() -> RemoteView.clearInlays(editor));
            }

        } catch (Exception e) {
            // Any failure shows a notification whose single action only hides the balloon, then
            // logs the message to the console and the tracker.
            PluginConfig.notificationError("XL生成失败，请稍后再试。", new NotificationAction("确定") {
                @Override
                public void actionPerformed(@NotNull AnActionEvent anActionEvent, @NotNull Notification notification) {
                    notification.hideBalloon();
                }
            });
            ConsoleWindow.consoleLog(myProject, ConsoleWindow.LogLevel.ERROR, e.getMessage());
            e.printStackTrace();
            tracker.err("XL failed to generate：" + e.getMessage());
        } finally {
            if (fineTune.containsKey("vip") && fineTune.get("vip").equals("true")) {
                ApplicationManager.getApplication().invokeLater(() -> {
                    caret.setVisualAttributes(visualAttributes);
                });
            }
            // Cleared on every path, including the cache-hit return and failures.
            editor.putUserData(Nl2codeHandler.nl2CodeTaskKey, null);
        }
    }

    /**
     * Builds the XL request on the given predictor and runs it. Each result the callback accepts
     * overwrites holder and jumpPosition for run to pick up.
     */
    private void xlTask(@NotNull ProgressIndicator progressIndicator, StringHolder holder, CommonPredict commonPredict, RemotePredictionTracker tracker, AtomicInteger jumpPosition) {
        commonPredict.addParameter("stop_all", "false");
        if (getBaseParameter() != null) {
            getBaseParameter().forEach(commonPredict::addParameter);
        }
        commonPredict.addParameter("stop_scopeEnd", "true");
        // Sets the generation length parameter to 200.
        commonPredict.addParameter("ngen", "200");
        String codeGeneratedAddress = getEndpoint();
        commonPredict.addParameter("insideMethod", "unknown");
        commonPredict.setEndpoint(codeGeneratedAddress);
        // Defaults to "true" unless a fine-tune overrides it.
        commonPredict.addParameter("stop_repeatPattern", getStopRepeatPattern());
        commonPredict.addParameter("useStaticFiltering", "false");
        commonPredict.addStaticParameter();
        String endpoint = commonPredict.getEndpoint();
        ConsoleWindow.info("使用 XL 地址：" + endpoint);


        // The callback rejects a result with ERR if the caret moved or the indicator was
        // cancelled. Otherwise it returns the time at which the result was accepted.
        commonPredict.predictCallBack(result -> {
            CurrentEditorImpl currentEditor = commonPredict.currentEditor;
            if (currentEditor.isOffsetMoved()) {
                commonPredict.markCursorMoved();
                return CommonPredict.ERR;
            }
            if (progressIndicator.isCanceled()) {
                commonPredict.markIndicatorCancelled();
                return CommonPredict.ERR;
            }
            // Missing class info is posted to the analysis bus only when the bus is enabled and
            // the server sent a non-empty needClassInfo array.
            if (AnalysisBus.getInstance().isEnable()) {
                if (result.containsKey("needClassInfo") && !result.getJSONArray("needClassInfo").isEmpty()) {
                    BusNeedClassInfo busNeedClassInfo = new BusNeedClassInfo(result.getJSONArray("needClassInfo"), currentEditor.getEditor(), "online ", commonPredict);
                    busNeedClassInfo.setEndpoint(endpoint);
                    AnalysisBus.getInstance().getBus().post(busNeedClassInfo);
                }
            }
            if (result.containsKey("typeInferErrors") && !result.getJSONArray("typeInferErrors").isEmpty()) {
                ConsoleWindow.consoleLog(currentEditor.getProject(), ConsoleViewContentType.ERROR_OUTPUT, "typeInferErrors : " + result.getString("typeInferErrors") + " \n");
            }
            // Lookup strings from CommonUtil.first are passed to toLongFill along with the result.
            List<String> collect = CommonUtil.first.stream().map(LookupElement::getLookupString).collect(Collectors.toList());
            FillElement fillElement = commonPredict.toLongFill(result, collect, tracker, false);
            // A null fill rejects the result, and holder keeps its previous text.
            if (fillElement == null) {
                return CommonPredict.ERR;
            } else {
                tracker.markNotEmpty();
                jumpPosition.set(fillElement.getKeySize());
                long effectResultConfirmedTime = System.currentTimeMillis();
                // Written last, after the tracker and jumpPosition are updated; run polls this
                // holder.
                holder.setS(fillElement.getFill());
                return effectResultConfirmedTime;
            }
        }, (spentTime, firstEffResponseTime) -> {
            // Records the total request time and the first effective response time under the XL
            // stat type.
            StatFileWrite.getInstance().WriteRequestDuration(StatFileWrite.MsType.XL, endpoint, spentTime, firstEffResponseTime);
        }, commonPredict.getParameters(), commonPredict.getHeaders(), endpoint, commonPredict.getTimeout(), tracker);
    }

    /**
     * Resolves the XL address in order. A non-enterprise install returns a non-blank
     * community.blockLevelEndpoint fine-tune unchanged, without a suffix. Next, when
     * endpoint.dominated is "true", it tries the endpoint fine-tune and then the enterprise config
     * endpoint. Enterprise installs then try blockLevelEndpoint, codeGeneratedAddress and
     * endpoint, first in the config and then in the fine-tunes. Finally it falls back to
     * server.url. Only the last three sources get "/xl" appended, for example "a/b" becomes
     * "a/b/xl" and "a/b/" becomes "a/b/xl".
     */
    public static String getEndpoint() {
        if (!AixAppServiceConfig.getInstance().isEnterprise()) {
            String communityBlockLevelEndpoint = CommonUtil.getFineTune("community.blockLevelEndpoint");
            if (StringUtils.isNotBlank(communityBlockLevelEndpoint)) {
                return communityBlockLevelEndpoint;
            }
        }
        String endpoint = null;
        if ("true".equals(AixApplication.getProperty("endpoint.dominated"))) {
            endpoint = CommonUtil.getFineTune("endpoint");
            if (endpoint == null && AixAppServiceConfig.getInstance().isEnterprise()) {
                endpoint = AixConfig.getInstance().getEndpoint();
            }
        }
        if (endpoint == null && AixAppServiceConfig.getInstance().isEnterprise()) {
            endpoint = AixConfig.getInstance().get1stNonNullValue("blockLevelEndpoint", "codeGeneratedAddress", "endpoint");
            if (endpoint == null) {
                endpoint = CommonUtil.get1stNonNullFineTune("blockLevelEndpoint", "codeGeneratedAddress", "endpoint");
            }
        }
        if (endpoint == null) {
            endpoint = AixApplication.getProperty("server.url");
        }
        if (endpoint.endsWith("/xl")) {
            return endpoint;
        } else {
            if (endpoint.endsWith("/")) {
                endpoint += "xl";
            } else {
                endpoint += "/xl";
            }
            return endpoint;
        }
    }

    /**
     * Returns the stop_repeatPattern fine-tune when present, otherwise "true".
     */
    private static String getStopRepeatPattern() {
        Map<String, String> fineTune = CommonUtil.getFineTunes();
        String stopRepeatPattern = fineTune.get("stop_repeatPattern");
        return Objects.requireNonNullElse(stopRepeatPattern, "true");
    }

    /**
     * Mutable box so the pooled-thread lambda can publish text; it starts empty, which run treats
     * as nothing to draw.
     */
    private static class StringHolder {
        private String s = "";

        public void setS(String s) {
            this.s = s;
        }

        @Override
        public String toString() {
            return s;
        }
    }


    public ProgressIndicator getProgressIndicator() {
        return progressIndicator;
    }

    /**
     * Re-indents generated text against the caret line and returns the lines joined with "\n". The
     * base indent is the leading whitespace of the caret line before offset, converted to spaces;
     * a tab counts as 4 regardless of tabWidth, so "\t  x" gives 6 spaces. If that prefix has no
     * surrounding whitespace, there is no base indent.
     */
    public String formatCode(Project project, String doc, Editor _editor, int offset) {
        List<String> all = new ArrayList<>();
        String[] split = doc.split("\n");
        final int tabWidth = ApplicationManager.getApplication().runReadAction(new Computable<Integer>() {
            @Override
            public Integer compute() {
                return _editor.getSettings().getTabSize(project);
            }
        });
        // Takes the caret line's text before offset; lastIndexOf returns -1 on the first line, so
        // the whole prefix is kept.
        StringBuilder indent = new StringBuilder(_editor.getDocument().getText().substring(0, offset));
        indent = new StringBuilder(indent.substring(indent.lastIndexOf("\n") + 1));
        if (indent.toString().length() > 0) {
            if (indent.length() == indent.toString().trim().length()) {
                indent.delete(0, indent.length());
            } else {
                int length = indent.length();
                int spaces = 0;
                String s = indent.toString();
                for (int i = 0; i < length; i++) {
                    if (!StringUtils.isNotBlank(String.valueOf(s.charAt(i)))) {
                        if (s.charAt(i) == '\t') {
                            spaces += 4;
                        } else {
                            spaces++;
                        }
                    } else {
                        break;
                    }
                }
                indent = new StringBuilder(StringUtil.repeatSymbol(' ', spaces));
            }
        }
        int length = indent.length();
        // The first line is left as is because it continues the caret line. Later lines are
        // trimmed and prefixed with the current indent. For example, with base 4 and tabWidth 4,
        // "if (a) {", "b();", "}" gives 8 spaces before "b();" and 4 before "}".
        for (int i = 0; i < split.length; i++) {
            String s = split[i];
            if (i != 0) {
                s = s.trim();
                if (!s.startsWith("}") && !s.endsWith("}")) {
                    s = indent + s;
                } else {
                    // Lines that start or end with "}" get one tab size of spaces fewer.
                    s = indent.substring(0, Math.max(0, indent.length() - tabWidth)) + s;
                }
            }
            // A line ending in "{" deepens the indent by tabWidth for the lines after it.
            if (s.endsWith("{")) {
                indent.append(StringUtil.repeatSymbol(' ', tabWidth));
            }

            if (s.trim().startsWith("}") || s.endsWith("}")) {
                // Closing lines take off one tab size of spaces only while the indent is longer
                // than the base indent, so it never drops below the caret line's indent.
                if (length < indent.length()) {
                    indent.delete(Math.max(length, indent.length() - tabWidth), indent.length());
                }
            }
            all.add(s);
        }
        return String.join("\n", all);
    }

    public String getHalfCode() {
        return halfCode;
    }

    public void setHalfCode(String halfCode) {
        this.halfCode = halfCode;
    }

    public boolean isFlagBlank() {
        return flagBlank;
    }

    public void setFlagBlank(boolean flagBlank) {
        this.flagBlank = flagBlank;
    }

    @Override
    public void cancel() {
        if (progressIndicator != null) {
            if (progressIndicator.isRunning()) {
                progressIndicator.cancel();
            }
        }
    }
}
