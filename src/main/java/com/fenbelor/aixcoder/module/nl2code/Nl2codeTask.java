/*
 * Streams code generated by a remote service for one request id into the editor as inlay previews.
 * run may first reserve a blank line at offset, then either shows a cached RemoteResult directly
 * or starts nl2codeTask on a pooled thread. That thread polls the task endpoint, formats each
 * partial prediction and replaces the content of a shared StringBuilder, while run samples the
 * builder every 100 ms and redraws the inlays with the change in line count. A finished result
 * that did not stop at max_len is cached per editor, keyed by the document text before offset. On
 * cancel, run clears the inlays, removes the reserved blank and tells the server; on every exit it
 * clears the task key from the editor.
 */
package com.fenbelor.aixcoder.module.nl2code;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.impl.EditorImpl;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.fenbelor.aixcoder.completionContributor.online.view.InlayType;
import com.fenbelor.aixcoder.completionContributor.online.view.RemoteView;
import com.fenbelor.aixcoder.lib.PluginConfig;
import com.fenbelor.aixcoder.module.console.ConsoleWindow;
import com.fenbelor.aixcoder.module.stat.RemotePredictionTracker;
import com.fenbelor.aixcoder.module.stat.StatFileWrite;
import com.fenbelor.aixcoder.predict.CommonPredict;
import com.fenbelor.aixcoder.util.cache.Cache;
import com.fenbelor.aixcoder.util.cache.CacheUtils;
import com.fenbelor.aixcoder.util.cache.LRUCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * run reads flagBlank, cacheStr and cacheType, so the setters only take effect when called before
 * run starts.
 */
public class Nl2codeTask extends GenerateTasks {

    /**
     * qid goes into both the polling params and the cancel request; uuid goes into the polling
     * params only.
     */
    String qid;
    String uuid;

    /**
     * Shared by run and the pooled polling thread, which reads its settings and document in
     * formatCode and for the cache key.
     */
    EditorImpl editor;

    /**
     * Document position of the request: where the blank is inserted, where indentation is
     * measured, and the end of the cache key range.
     */
    int offset = 0;

    /**
     * When true, run inserts "\n\t" at offset, and the cancel path deletes exactly those two
     * characters again.
     */
    boolean flagBlank;


    String halfCode;

    /**
     * Assigned only when run starts, so getProgressIndicator returns null before that and cancel
     * checks for null.
     */
    ProgressIndicator progressIndicator;

    RemoteResult cacheStr;
    /**
     * The cache is used only when this is not NONE and cacheStr is non-null; otherwise a remote
     * request is made.
     */
    Nl2CodeCacheType cacheType = Nl2CodeCacheType.NONE;

    /**
     * Origin for the reported durations, both for a REMOTE cache hit and for a finished remote
     * task.
     */
    long startTime;


    public RemoteResult getCacheStr() {
        return cacheStr;
    }

    /**
     * Sets the result and its type together, so a null result cannot be used with a stale type.
     */
    public void setCacheStr(RemoteResult cacheStr, Nl2CodeCacheType type) {
        this.cacheStr = cacheStr;
        this.cacheType = type;

    }


    public Nl2codeTask(@Nullable Project project,
                       @NotNull String title,
                       String qid,
                       String uuid,
                       EditorImpl editor,
                       int offset,
                       long startTime
    ) {
        super(project, title);
        this.qid = qid;
        this.uuid = uuid;
        this.editor = editor;
        this.offset = offset;
        this.startTime = startTime;
    }

    /**
     * Returns i dots, for example i = 3 gives "..."; a negative i gives an empty string.
     */
    public String loadingStr(int i, int max) {
        return ".".repeat(Math.max(0, i));
    }

    public void run(@NotNull ProgressIndicator progressIndicator) {
        this.progressIndicator = progressIndicator;
        try {
            // Taken before any editing so doneTime in the max_len notification covers the whole
            // task.
            long startTaskTime = System.currentTimeMillis();
            if (flagBlank) {
                // 开启写事务,插入换行和制表符
                WriteCommandAction.runWriteCommandAction(editor.getProject(), () -> {
                    // The insert comes before the caret move so that offset + 2 exists in the
                    // document.
                    editor.getDocument().insertString(offset, "\n\t");
                    // 移动光标位置
                    editor.getCaretModel().moveToOffset(offset + 2);
                });
            }

            // The body is shown on the blank line reserved above (where the caret is), also from the
            // cache, so its line breaks go after that blank and an accept inserts it there.
            int showOffset = flagBlank ? this.offset + 2 : this.offset;
            if (cacheType == Nl2CodeCacheType.NONE || cacheStr == null) { // 没有缓存


                Map<String, String> params = new HashMap<>();
                params.put("qid", this.qid);
                params.put("uuid", this.uuid);

                // The polling thread replaces the whole content under this lock, so each snapshot
                // read below is one complete prediction.
                StringBuilder sb = new StringBuilder();
                // Completion is signalled through isDone; run does not read the Future's value.
                Future<String> pooledThread = ApplicationManager.getApplication().executeOnPooledThread(() -> nl2codeTask(progressIndicator, startTaskTime, params, sb));
                Thread.sleep(500); //前0.5s预测尽可能不展示
                // -1 marks that nothing has been drawn yet, so the first redraw passes the full
                // line count.
                int oldLinesNum = -1;
                RemotePredictionTracker dummyTracker = RemotePredictionTracker.dummy();
                while (!progressIndicator.isCanceled() && !pooledThread.isCancelled()) { //用户取消或请求线程取消时退出
                    Nl2codeCall nl2codeCall = null;
                    // Only the draw made after the polling thread finishes carries the help
                    // callback, so help is shown once, with the final text.
                    if (pooledThread.isDone()) {//执行完毕时添加显示帮助的调用
                        nl2codeCall = () -> editor.putUserData(Nl2codeHandler.nl2CodeHelpKey, Nl2codeHelp.showHelp(this.editor, sb.toString()));
                    }
                    String s;
                    synchronized (sb) {
                        s = sb.toString();
                    }
                    // Counts separators, and split drops trailing empty parts: "a\nb\nc" gives 2,
                    // "a\nb\n" gives 1, an empty string gives 0.
                    int linesNum = s.split("\n").length - 1;//仅根据换行符数量确定行数
                    // Later draws pass the delta plus the previous count, for example 2 lines
                    // earlier and 5 now give 3 added after 2.
                    if (oldLinesNum != -1) {
                        int addedLinesNum = linesNum - oldLinesNum;
                        (new RemoteView()).showInlaysNew(InlayType.NL_2_CODE, s, this.editor, showOffset, addedLinesNum, oldLinesNum, dummyTracker, new AtomicInteger(), nl2codeCall);
                    } else {
                        (new RemoteView()).showInlaysNew(InlayType.NL_2_CODE, s, this.editor, showOffset, linesNum, 0, dummyTracker, new AtomicInteger(), nl2codeCall);
                    }
                    oldLinesNum = linesNum;
                    // The final state is drawn before leaving, so the last prediction and the help
                    // callback are not lost.
                    if (pooledThread.isDone()) {   //执行完毕时退出循环
                        break;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
                if (progressIndicator.isCanceled()) {
                    // Clearing is queued with invokeLater because the task thread is not the UI
                    // thread.
                    ApplicationManager.getApplication().invokeLater(() -> {
                        RemoteView.clearInlays(this.editor);
                    });
                    if (flagBlank) {
                        // 删除 \n \t字符,写事务 还原插入
                        WriteCommandAction.runWriteCommandAction(editor.getProject(), () -> {
                            editor.getDocument().deleteString(offset, offset + 2);
                        });
                    }
                    //取消任务
                    try {
                        // A failure here is rethrown and then logged by the outer catch; the
                        // finally block still runs.
                        Nl2code.cancel(new HashMap<String, String>() {{
                            put("qid", qid);
                        }});
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            } else {
                // 有缓存,直接显示
                new RemoteView().showInlays(InlayType.NL_2_CODE, this.cacheStr, this.editor, showOffset,
                        new Nl2codeCall[]{
                                () -> editor.putUserData(Nl2codeHandler.nl2CodeHelpKey, Nl2codeHelp.showHelp(this.editor, cacheStr.getText()))
                });

                // Only REMOTE cache entries report a duration; the report ends at the current
                // time.
                if (this.cacheType == Nl2CodeCacheType.REMOTE) { // 缓存类型为远程预测成功的结果，需要统计功能耗时
                    long curTime = System.currentTimeMillis();
                    StatFileWrite.getInstance().WriteRequestDuration(StatFileWrite.MsType.NL_2_CODE,
                            Nl2code.getUrlForGenerate(),
                            curTime - startTime, curTime);
                }


            }
            // The blank-line offset is handed to the handler, except after a cancel: the cancel
            // branch has removed the blank already, and a later clear would delete other text.
            if (flagBlank && !progressIndicator.isCanceled()) {
                // 设置空行号传递给handler 在handler 中编辑行号
                this.editor.putUserData(Nl2codeHandler.nl2CodeTaskBlankKey, this.offset);
            }
        } catch (Exception exception) {
            // Any exception ends the task after logging, and no inlay clearing happens on this
            // path.
            ConsoleWindow.consoleLog(myProject, ConsoleWindow.LogLevel.ERROR,exception.getMessage());
            exception.printStackTrace();
        } finally {
            // 移除editor 中的任务字段
            editor.putUserData(Nl2codeHandler.nl2CodeTaskKey, null);
        }
    }

    /**
     * Polls until cancelled or a break: QUEUE waits 100 ms; a non-"0" err stops; a non-empty
     * prediction is formatted and published; DONE reports stats, caches and stops.
     */
    @Nullable
    private String nl2codeTask(@NotNull ProgressIndicator progressIndicator, long startTaskTime, Map<String, String> params, StringBuilder sb) {
        ConsoleWindow.consoleLog(myProject, ConsoleWindow.LogLevel.INFO, "task params:", params);
        // Time of the previous streaming poll; 0 means there was none yet, so no throttling
        // happens.
        long lastRequestTimeout = 0;
        // Stays at the ERR sentinel until the first non-empty prediction arrives, then keeps that
        // first timestamp.
        long firstEffResponseTime = CommonPredict.ERR;

        // nl2code 轮询开始
        while (!progressIndicator.isCanceled()) {
            String taskUrl = Nl2code.getFunctionLevelEndpoint() + "/task";
            try {
                JSONObject task = Nl2code.task(params, taskUrl); // 主动中断会导致本次请求异常

                // A missing status throws here, and the catch below turns that into a cancel of
                // the whole task.
                String status = task.getString("status");
                if (status.equals("QUEUE")) {
                    progressIndicator.setText("\u6b63\u5728\u6392\u961f\u4e2d...");
                    Thread.sleep(100);
                } else {
                    progressIndicator.setText("\u4ee3\u7801\u751f\u6210\u4e2d...");

                    //// 判断有无错误
                    String err = task.getString("err"); // 0: 无错误
                    // Any other err value ends polling and leaves the builder as it was.
                    if (err.equals("0")) {
                        JSONObject result = task.getJSONObject("result");
                        String predictions = result.getString("predictions");
                        // Only the first start_offset entry counts: "void f(){ x; }" with [9]
                        // becomes " x; }", then the final brace is cut, giving " x; ".
                        if (result.containsKey("start_offset")) {
                            JSONArray start_offset = result.getJSONArray("start_offset");
                            if (start_offset.getIntValue(0) > 0) { // start_offset大于0时从该位置截取
                                predictions = predictions.substring(start_offset.getIntValue(0));
                                if (predictions.endsWith("}")) {
                                    predictions = predictions.substring(0, predictions.lastIndexOf("}"));
                                }
                            }
                        }


                        if (predictions != null && !predictions.isEmpty()) {
                            long effResponseTime = System.currentTimeMillis();

                            firstEffResponseTime = firstEffResponseTime == CommonPredict.ERR ? effResponseTime : firstEffResponseTime;
                            // 格式化predictions
                            predictions = this.formatCode(this.editor.getProject(), predictions, this.editor, this.offset);

                            // Clearing and appending under one lock keeps run from seeing an empty
                            // or half-written builder.
                            synchronized (sb) {
                                sb.delete(0, sb.length());
                                sb.append(predictions);
                            }

                            if (status.equals("DONE")) {
                                // 上报耗时数据
                                StatFileWrite.getInstance().WriteRequestDuration(StatFileWrite.MsType.NL_2_CODE,
                                        taskUrl,
                                        System.currentTimeMillis() - startTime, firstEffResponseTime);


                                // Measured from the start of run, including the initial 500 ms
                                // delay, for the notification text.
                                long doneTime = System.currentTimeMillis() - startTaskTime;

                                // Only end_by "max_len" sets the flag; any other value ends
                                // normally and is cached.
                                boolean errFlag = false;
                                // 异常 停止原因
                                if (result.containsKey("end_by")) {
                                    String end_by = result.getString("end_by");
                                    switch (end_by) {
                                        case "max_len":
                                            // 长度到了
                                            errFlag = true;
                                            // Shows an error notification that includes doneTime
                                            // in milliseconds.
                                            PluginConfig.notification(
                                                    0,
                                                    "aiXcoder",
                                                    String.format("\u5df2\u8fbe\u5230\u6700\u5927\u751f\u6210\u957f\u5ea6\uff0c\u4ee3\u7801\u751f\u6210\u8017\u65f6%d\u6beb\u79d2\u3002\u5f88\u9057\u61be\uff0caiXcoder\u6ca1\u80fd\u5b8c\u6210\u672c\u6b21\u4efb\u52a1\u3002\u60a8\u53ef\u4ee5\u5c1d\u8bd5\u66f4\u6362\u4e00\u4e2a\u4efb\u52a1\u63cf\u8ff0\u518d\u8bd5\u8bd5:)", doneTime),
                                                    NotificationType.ERROR
                                            );
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                // A per-editor LRU of 10 entries. The reserved "\n\t" lies after
                                // offset, so it is outside the key range and does not change the
                                // key.
                                if (!errFlag) {//无错误,将结果放入缓存,errFlag为false
                                    Cache<String, RemoteResult> cache = CacheUtils.lru(editor,
                                            Nl2codeHandler.nl2CodeEditorCacheKey, () -> new LRUCache<>(10));
                                    String key = editor.getDocument().getText(new TextRange(0, this.offset));
                                    cache.put(key, new RemoteResult(predictions, new AtomicInteger(0)));
                                }
                                break;
                            } else { // 做间隔
                                // Keeps streaming polls at least 100 ms apart: if the last one was
                                // 30 ms ago, this sleeps 70 ms.
                                if (lastRequestTimeout > 0) {
                                    long l = System.currentTimeMillis() - lastRequestTimeout;
                                    if (l < 100) { // 阴影连续预测间隔小于100ms

                                        ConsoleWindow.consoleLog(myProject, ConsoleWindow.LogLevel.INFO, "nl2code\u9634\u5f71\u8fde\u7eed\u9884\u6d4b\u95f4\u9694:" + (100 - l));
                                        Thread.sleep(100 - l);
                                    }
                                }
                                lastRequestTimeout = System.currentTimeMillis();
                            }

                        } else if (status.equals("DONE")) {
                            break;
                        } else {
                            Thread.sleep(100);
                        }
                    } else {
                        break; // 出现错误
                    }
                }
            } catch (Exception e) {
                // 上报
                StatFileWrite.getInstance().WriteRequestDuration(StatFileWrite.MsType.NL_2_CODE, taskUrl,
                        CommonPredict.ERR, CommonPredict.ERR);

                // Cancelling ends this loop and run's display loop, so run then takes its cancel
                // branch.
                progressIndicator.cancel();
                e.printStackTrace();
            }
        } // nl2code 轮询结束
        return null;
    }

    public ProgressIndicator getProgressIndicator() {
        return progressIndicator;
    }

    /**
     * Reindents a multi-line prediction to the caret line. The first line is kept as is, because
     * it continues at the caret.
     */
    public String formatCode(Project project, String doc, Editor _editor, int offset) {

        List<String> all = new ArrayList<>();
        String[] split = doc.split("\n");

        // 获取制表符宽度
        int tabWidth = ApplicationManager.getApplication().runReadAction(new Computable<Integer>() {
            @Override
            public Integer compute() {
                return _editor.getSettings().getTabSize(project);
            }
        });
        // 获取光标所在行截取
        String documentText = _editor.getDocument().getText();



        // offset must not exceed the document length, or substring throws.
        StringBuilder substring = new StringBuilder(documentText.substring(0, offset));
        // 截取光标所在行行首到光标处的内容
        substring = new StringBuilder(substring.substring(substring.lastIndexOf("\n") + 1));

        if (substring.toString().length() > 0) {
            // A prefix with no whitespace at either end gets no base indent. Otherwise leading
            // whitespace is counted with a tab as 4 columns, regardless of tabWidth: "\t  x" gives
            // 6 spaces.
            if (substring.length() == substring.toString().trim().length()) {
                substring.delete(0, substring.length());
            } else {
                int length = substring.length();
                int k = 0;
                String s = substring.toString();
                for (int i = 0; i < length; i++) {
                    if (StringUtils.isNotBlank(String.valueOf(s.charAt(i)))) {
                        break;
                    } else {
                        if (s.charAt(i) == '\t') {
                            k = k + 4;
                        } else {
                            k++;
                        }
                    }
                }
                substring = new StringBuilder(StringUtil.repeatSymbol(' ', k));
            }
        }

        // Base indent width; the indent never drops below it later.
        int length = substring.length();



        // Example with base 4 and tabWidth 4 for "if (a) {", "x();", "}": the first line is
        // unchanged and raises the indent to 8, then "x();" gets 8 spaces and "}" gets 4.
        for (int i = 0; i < split.length; i++) {

            String s = split[i];
            if (i != 0) {
                // 以 } 开头或结尾的行左缩进
                s = s.trim();
                if (s.startsWith("}") || s.endsWith("}")) {
                    // Brace lines are placed one level (tabWidth columns) shallower, but never below
                    // column 0.
                    s = substring.substring(0, Math.max(0, substring.length() - tabWidth)) + s;
                } else {
                    s = substring + s;
                }
            }
            // For "} else {" the prefix is one level shallower, and the indent grows and then
            // shrinks by tabWidth, so the following lines stay at the same depth.
            if (s.endsWith("{")) {
                // The indent grows by tabWidth and shrinks by the same tabWidth.
                substring.append(StringUtil.repeatSymbol(' ', tabWidth));
            }
            // trim matters only for the first line; the later lines were already trimmed.
            if (s.trim().startsWith("}") || s.endsWith("}")) {
                if (length < substring.length()) {
                    // Math.max keeps the deletion from cutting into the base indent.
                    substring.delete(Math.max(length, substring.length() - tabWidth), substring.length());
                }
            }
            all.add(s);
        }
        // Trailing newlines in doc are not kept, since split drops trailing empty parts.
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

    /**
     * Before run has set the indicator, or after it stopped running, this does nothing. Otherwise
     * both the display and polling loops see the cancel.
     */
    @Override
    public void cancel() {
        if (progressIndicator != null && progressIndicator.isRunning()) {
            progressIndicator.cancel();
        }
    }
}
