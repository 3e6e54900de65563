/*
 * Sends code-completion requests to a prediction server as HTTP form posts and turns the returned
 * tokens into text to insert. predictCallBack drives one prediction. predict() builds the request
 * from the editor through parameters() and posts it to "/predict". On a conflict reply it
 * invalidates the cached code in CodeStore and retries once; otherwise it saves what was sent so
 * later requests can send only the changed part. When the first result says continuous prediction
 * has not ended, predictCallBack keeps polling "/predict_continuous" with the returned id, handing
 * each new cut to the result consumer. The mark methods set the private stop flag, which ends
 * polling after the current request, and toLongFill converts one result object into a FillElement.
 */
package com.fenbelor.aixcoder.predict;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.psi.PsiClass;
import com.fenbelor.aixcoder.AixApplication;
import com.fenbelor.aixcoder.config.AiXCoderConfig;
import com.fenbelor.aixcoder.config.AixAppServiceConfig;
import com.fenbelor.aixcoder.core.CodeStore;
import com.fenbelor.aixcoder.core.CurrentEditorImpl;
import com.fenbelor.aixcoder.core.DataMasking;
import com.fenbelor.aixcoder.core.InvalidPositionException;
import com.fenbelor.aixcoder.eventBus.log.CodeLog;
import com.fenbelor.aixcoder.eventBus.log.CodeType;
import com.fenbelor.aixcoder.lib.CommonUtil;
import com.fenbelor.aixcoder.lib.TokenUtils;
import com.fenbelor.aixcoder.listener.MyFocusListener;
import com.fenbelor.aixcoder.listener.MyKeyListener;
import com.fenbelor.aixcoder.module.DataMaskingGo;
import com.fenbelor.aixcoder.module.console.AixLogger;
import com.fenbelor.aixcoder.module.console.LogType;
import com.fenbelor.aixcoder.module.console.LoggerMemoryKey;
import com.fenbelor.aixcoder.module.stat.RemotePredictionExitCode;
import com.fenbelor.aixcoder.module.stat.RemotePredictionState;
import com.fenbelor.aixcoder.module.stat.RemotePredictionTracker;
import com.fenbelor.aixcoder.core.FillElement;

import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.fluent.Form;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.utils.URIBuilder;

/**
 * Abstract base that subclasses configure through the public fields and setters (endpoint,
 * timeout, parameters, headers, allowRetry); the init and addStaticParameter hooks are empty here.
 */
public abstract class CommonPredict {

    /**
     * Placeholder tokens that toLongFill counts as one key each when sizing r_completion;
     * setFilter replaces the list for every instance.
     */
    public static List<String> filter = Arrays.asList(
            "<char>",
            "<float>",
            "<double>",
            "<int>",
            "<long>",
            "<str>",
            "<bool>",
            "<null>",
            "<BREAK>",
            "<ENTER>"
    );
    /**
     * One logger shared by all predictors for the remote-prediction log type.
     */
    private static final AixLogger rPredictionLogger = AixLogger.of(LogType.REMOTE_PREDICTION);
    /**
     * 错误标记
     */
    public final static Long ERR = -1L;


    /**
     * 公共参数
     */
    static Map<String, String> BASE_PARAMETERS = new HashMap<String, String>() {{
        // 断点预测
        putIfAbsent("break_th", "0");
        // 过滤关键字
        putIfAbsent("filter_id", "1");
        // 用户唯一码
        put("uuid", AixAppServiceConfig.getInstance().loginUUID());
        // 预测数量
        putIfAbsent("ngen", "" + 30);
        // 版本
        putIfAbsent("version", AiXCoderConfig.version);
        // 国际化参数
        putIfAbsent("areaCode", AixApplication.getProperty("areaCode"));
        // 详细参数
        putIfAbsent("verbose", "1");
        // 不适用于超级协助模式的参数
        put("nosamode", "true");
    }};

    /**
     * 公共请求头
     */
    static Map<String, String> BASE_HEADERS = new HashMap<>();

    /**
     * 当前编辑器
     */
    public CurrentEditorImpl currentEditor;

    /**
     * 服务端点 作为子类统一属性
     */
    public String endpoint;

    /**
     * 远程服务端点 作为子类统一属性
     */
    public String remoteEndpoint;

    /**
     * 超时时间
     */
    public int timeout;

    /**
     * 是否允许重试
     */
    public boolean allowRetry;

    /**
     * 参数
     */
    public Map<String, String> parameters;
    /**
     * 请求头
     */
    public Map<String, String> headers;

    /**
     * 停止标识
     */
    private volatile Boolean stop = false;

    /**
     * 光标偏移标识
     */
    private volatile Boolean cursorMoved = false;


    /**
     * 指示器取消标识
     */
    private volatile Boolean indicatorCancelled = false;

    /**
     * 覆盖
     */
    private volatile Boolean overrode = false;


    /**
     * 运行状态标识
     * <p>
     * 0 可以启动
     * 1 运行中
     * 2 已经完成
     */
    public volatile int status = 0;


    /**
     * 连续预测回调
     */
    public void predictCallBack(PredictionResultConsumer resultConsumer, PredictionTimeConsumer spentTimeConsumer,
                                Map<String, String> parameters, Map<String, String> headers, String endpoint, int timeout, RemotePredictionTracker tracker) {
        // Note that the method parameters, not the same-named fields, are what get sent; results
        // reach resultConsumer, while timings (or ERR on failure) reach spentTimeConsumer.
        tracker.proceed(RemotePredictionState.BEGAN);
        try {
            long predicationTime = System.currentTimeMillis();
            // Stays ERR (-1) until a consumer returns an effective response time; it is the second
            // argument of every spentTimeConsumer call.
            long firstEffResponseTime = ERR;
            // Reset here and set to 2 in the finally block, so a caller polling status sees 2
            // after any outcome, including early returns.
            status = 0;
            String predict = predict(parameters, headers, endpoint, timeout);
            // A mark method may have set stop from another thread while the blocking request ran;
            // the result is then dropped, and the tracker gets this instance, whose isCursorMoved,
            // isIndicatorCancelled and isOverrode tell which mark fired.
            if (stop) {
                tracker.exit(this);
                return;
            }
            // Blank text, "Conflict", or any body that is not a bracketed array or an object with
            // "data" ends up as an empty array here.
            JSONArray objects = toJSONArray(predict);

            if (objects.isEmpty()) {
                rPredictionLogger.error(LoggerMemoryKey.REMOTE_PREDICTION_ERROR, "predictCallBack predict is empty");
                // Passing ERR as the spent time signals failure; a blank enterpriseUserName header
                // is reported as a different exit code from an ordinary empty result.
                spentTimeConsumer.consume(ERR, firstEffResponseTime);
                // check enterprise user info when empty prediction result.
                if (StringUtils.isBlank(headers.get("enterpriseUserName"))) {
                    tracker.exit(RemotePredictionExitCode.NO_ENTERPRISE_USER_INFO);
                } else {
                    tracker.exit(RemotePredictionExitCode.FIRST_PREDICTION_EMPTY);
                }
                return;
            }


            // Only the first element is used, and it becomes the object that every continuous
            // round updates in place before handing it to the consumer again.
            JSONObject jsonObject = objects.getJSONObject(0);

            firstEffResponseTime = resultConsumer.consume(jsonObject);

            // 当返回为每连续预测
            if (!jsonObject.containsKey("contPredEnded") || jsonObject.getBooleanValue("contPredEnded")) {
                // A missing contPredEnded key counts as ended, so a response without continuous
                // prediction finishes after this single result.
                spentTimeConsumer.consume(System.currentTimeMillis() - predicationTime, firstEffResponseTime);
                tracker.proceed(RemotePredictionState.ALL_RETURNED);
                return;
            }

            // Continuation requests carry only uuid and qid (the first result's id), not the base
            // parameters.
            Map<String, String> remoteParameters = new HashMap<>();

            // 用户唯一码
            remoteParameters.put("uuid", AixAppServiceConfig.getInstance().loginUUID());

            // qid参数
            remoteParameters.put("qid", jsonObject.getString("id"));
            // Time of the last round that produced cuts; 0 means none yet, so the first round is
            // never throttled.
            long lastRequestTimeout = 0;


            // Any exception in the loop ends continuous prediction, but the autoTest end log below
            // still runs.
            try {

                // Leaves only through break, return or an exception.
                while (true) {
                    insertPredictLog(Type.REQUEST_ID, currentEditor.getBeforeCursorText(), JSON.toJSONString(remoteParameters));
                    // 获取连续参数
                    String request = request(remoteParameters, headers, endpoint, "/predict_continuous", timeout);
                    insertPredictLog(Type.RESPONSE_ID, currentEditor.getBeforeCursorText(), request);
                    rPredictionLogger.info(LoggerMemoryKey.CONTINUOUS_REMOTE_PREDICTION_RESULT, "OnlinePredict 连续预测结果: " + request);
                    // On stop, a second request with action=stop and the same qid is sent and its
                    // reply ignored before exiting.
                    if (stop) {
                        // 停止掉上一条请求
                        request(new HashMap<String, String>() {{
                            put("action", "stop");
                            put("uuid", AixAppServiceConfig.getInstance().loginUUID());
                            put("qid", jsonObject.getString("id"));
                        }}, headers, endpoint, "/predict_continuous", timeout);
                        tracker.exit(this);
                        return;
                    }

                    JSONObject predict_continuous_json = JSON.parseObject(request);


                    // Only an err value other than "0" aborts; a response without err continues.
                    if (predict_continuous_json.containsKey("err") &&
                            !"0".equals(predict_continuous_json.getString("err"))) {
                        rPredictionLogger.error(LoggerMemoryKey.REMOTE_PREDICTION_ERROR, predict_continuous_json.getString("err"));
                        // 错误有值，直接拦截
                        spentTimeConsumer.consume(ERR, firstEffResponseTime);
                        tracker.err("Predication error");
                        break;
                    }

                    // These keys overwrite the first object's values, while keys not returned
                    // here, such as id and rescues, keep their first values.
                    if (predict_continuous_json.containsKey("current")) {
                        jsonObject.put("current", predict_continuous_json.getString("current"));
                    }

                    if (predict_continuous_json.containsKey("needClassInfo")) {
                        jsonObject.put("needClassInfo", predict_continuous_json.getJSONArray("needClassInfo"));
                    }

                    if (predict_continuous_json.containsKey("typeInferErrors")) {
                        jsonObject.put("typeInferErrors", predict_continuous_json.getJSONArray("typeInferErrors"));
                    }

                    // getBooleanValue gives false when the key is missing, so here an absent
                    // contPredEnded means keep polling, the opposite of the check on the first
                    // response.
                    boolean contPredEnded = predict_continuous_json.getBooleanValue("contPredEnded");


                    JSONArray cuts = predict_continuous_json.getJSONArray("cuts");
                    // Empty cuts without the end flag go straight to the next request, skipping
                    // the 100 ms throttle below.
                    if (cuts.isEmpty()) {
                        if (contPredEnded) {
                            tracker.proceed(RemotePredictionState.ALL_RETURNED);
                            // 如果无预测结果并且结束预测 直接结束循环
                            break;
                        }
                    } else {
                        // 有预测结果，拼接tokens集合
                        JSONArray tokens = cuts.getJSONObject(0).getJSONArray("tokens");
                        // Only the first cut is used; its tokens, r_completion and
                        // r_comp_has_enter replace the previous round's values.
                        jsonObject.put("tokens", tokens);
                        jsonObject.put("r_completion", cuts.getJSONObject(0).getJSONArray("r_completion"));
                        jsonObject.put("r_comp_has_enter", cuts.getJSONObject(0).getBooleanValue("r_comp_has_enter"));
                        // The consumer runs on a pooled thread, but get() blocks until it returns,
                        // so rounds are handled one at a time.
                        Future<Long> effResultConfirmedTimeFuture = ApplicationManager.getApplication().executeOnPooledThread(() -> resultConsumer.consume(jsonObject));

                        Long effResponseTime = effResultConfirmedTimeFuture.get();
                        // The first non-ERR time is kept: if the first consume returned -1 and
                        // this round returns 350, 350 is kept for all later rounds.
                        firstEffResponseTime = firstEffResponseTime == ERR.longValue() ? effResponseTime : firstEffResponseTime;
                        if (contPredEnded) {
                            spentTimeConsumer.consume(System.currentTimeMillis() - predicationTime, firstEffResponseTime);
                            tracker.proceed(RemotePredictionState.ALL_RETURNED);
                            // 预测结束 直接结束循环
                            break;
                        }

                        // 连续预测中，保证两次请求间隔至少0.1s，不足则线程休眠
                        if (lastRequestTimeout > 0) {
                            // Example: the last round was at t=1000 and now t=1040, so l=40 and
                            // the thread sleeps 60 ms before the next request.
                            long l = System.currentTimeMillis() - lastRequestTimeout;
                            if (l < 100) {
                                rPredictionLogger.info("阴影连续预测间隔:" + (100L - l));
                                Thread.sleep(100L - l);
                            }
                        }
                        // Recorded after any sleep, so the interval is measured from when the next
                        // request actually starts.
                        lastRequestTimeout = System.currentTimeMillis();
                    }
                }
            } catch (Exception e) {
                // 异常则结束连续预测
                rPredictionLogger.error(LoggerMemoryKey.REMOTE_PREDICTION_ERROR, e.getMessage());
                tracker.err(e.getMessage());
            }
            // 自动测试模式下记录结束日志
            if (CommonUtil.getFineTunes().containsKey("autoTest") && CommonUtil.getFineTunes().get("autoTest").equals("true")) {
                // Reached only when the loop ends by break or a caught exception, not after the
                // early returns.
                CodeLog.getInstance().logFile(System.currentTimeMillis(), CodeType.ALERT_INLAY_END, "", "", 0, "");
            }
        } catch (Exception e) {
            // Covers failures of the first request and of parsing its response.
            rPredictionLogger.error(LoggerMemoryKey.REMOTE_PREDICTION_ERROR, e, "服务请求异常");
            tracker.err(e.getMessage());
        } finally {
            status = 2;
        }
    }




    /**
     * Returns null when there is nothing to show. Otherwise it appends r_completion to the tokens,
     * turns <ENTER> into newlines, puts any selected text in front, renders and formats the fill,
     * and sets keySize to the number of trailing fill characters covered by r_completion.
     */
    public FillElement toLongFill(JSONObject jsonObject, List<String> systemListStr, RemotePredictionTracker tracker, boolean insideComment) {
        List<String> tokens = jsonObject.getObject("tokens", new TypeReference<List<String>>() {
        });
        // With a selection present, an empty token list still produces a fill made from the
        // selected text.
        if (tokens.isEmpty() && currentEditor.getSelectText() == null) {
            tracker.log("tokens and selected text empty");
            return null;
        }

        String current = jsonObject.getString("current");

        // With the space key or with a selection the whitelist check is skipped.
        if (currentEditor.getSelectText() == null && MyKeyListener.keyCode != KeyEvent.VK_SPACE) {
            // 白名单内容
            if (!systemListStr.isEmpty()) {
                // 开启过滤之后,推荐的内容不在本地词库就不返回
                if (jsonObject.containsKey("nosamode") &&
                        jsonObject.getJSONObject("nosamode") != null &&
                        jsonObject.getJSONObject("nosamode").getBooleanValue("sortAllowStaticFilter") &&
                        !systemListStr.contains(current + tokens.get(0))) {
                    // Rejected only when nosamode.sortAllowStaticFilter is true and current plus
                    // the first token is absent from the list; for example, current "pri" with
                    // first token "nt" requires "print" in systemListStr.
                    tracker.log("systemListStr not contain");
                    return null;
                }
            }
        }

        //计算r_completion
        int keySize = 0;
        // In multi-lines mode this list is emptied, so nothing is appended to the tokens and the
        // keySize computed below stays 0.
        List<String> r_completion = jsonObject.getObject("r_completion", new TypeReference<List<String>>() {
        });
        // 多行模式下清空r_completion
        if (CommonUtil.getFineTunes().containsKey("multi-lines") && CommonUtil.getFineTunes().get("multi-lines").equals("true")) {
            r_completion.clear();
        }

        for (String s : r_completion) {
            keySize += filter.contains(s) ? 1 : s.length();
        }

        // r_completion is appended only when the server returned tokens; when r_comp_has_enter is
        // false, each "}" gets an <ENTER> placed before it so it lands on its own line.
        if (tokens.size() > 0) {
            for (String s : r_completion) {
                if (!jsonObject.getBooleanValue("r_comp_has_enter") && s.equals("}")) {
                    tokens.add("<ENTER>");
                }
                tokens.add(s);
            }
            // This covers <ENTER> from both the server tokens and the appended r_completion.
            tokens = tokens.stream().map(e -> {
                if (e.equals("<ENTER>")) {
                    return "\n";
                } else {
                    return e;
                }
            }).collect(Collectors.toList());
        }


        // A non-blank selection switches current to the editor prefix and puts the selected text
        // first, replacing an empty leading token rather than adding another.
        if (StringUtils.isNotBlank(currentEditor.getSelectText())) {
            current = currentEditor.getPrefix();
            if (tokens.size() > 0 && tokens.get(0).equals("")) {
                tokens.set(0, currentEditor.getSelectText());
            } else {
                tokens.add(0, currentEditor.getSelectText());
            }
        }

        String fill = "";
        // Comment text is joined as is; code goes through renderTokens with the line before the
        // cursor and the server's parLocations.
        if (insideComment) {
            // inside comments the tokens are simply concatenated instead of rendered as code
            fill = String.join("", tokens);
        } else {
            fill = TokenUtils.renderTokens(currentEditor.getBeforeCursorTextLine(), tokens, current, currentEditor, jsonObject.getJSONArray("parLocations"));
        }
        // 格式化输出
        AtomicInteger keySizeI = new AtomicInteger(0);
        fill = PredictionResultFormatter.format(currentEditor.getEditor().getProject(), fill, currentEditor.getEditor(), currentEditor.getCaretOffset(), r_completion, keySizeI);
        // keySize is recomputed from the formatted fill. Example: fill "foo(a)\n}" with
        // r_completion [")","<ENTER>","}"] matches '}' (1 char), then '\n' (2), then ')' (3), so
        // keySize is 3.
        keySize = 0;
        if (!r_completion.isEmpty()) {
            int fi = fill.length();
            for (int i = r_completion.size() - 1; i >= 0; i--) {
                String rc = r_completion.get(i);
                char mc = rc.charAt(0);
                if ("<ENTER>".equals(rc)) {
                    mc = '\n';
                } else if (rc.length() > 1) {
                    // A multi-character entry stops the count, so only the trailing run of
                    // single-character entries is measured.
                    break;
                }
                // Every character stepped over, including the match, counts; with no match the
                // scan runs to the start of the fill.
                while (fi > 0) {
                    fi--;
                    keySize += 1;
                    if (fill.charAt(fi) == mc) break;
                }
            }
        }



        FillElement fillElement = new FillElement(fill, "", tokens, current, keySize, currentEditor.getBeforeCursorTextLine(), currentEditor.getAfterCursorTextLine(), current + fill);
        // rescues are copied from the result and stay absent when the server sent none.
        fillElement.setRescues(jsonObject.getObject("rescues", new TypeReference<List<JSONObject>>() {
        }));
        return fillElement;
    }


    /**
     * 远程预测
     *
     * @return 预测结果
     */
    public String predict(Map<String, String> parameters, Map<String, String> headers, String endpoint, int timeout) throws InvalidPositionException, URISyntaxException {
        // 获取参数
        Map<String, String> parametersNew = parameters();
        // 从新参数中获取cursor
        String sendBeforeCursor = parametersNew.remove("beforeCursor");
        // 逆序的后置代码
        String laterCodeReverse = parametersNew.remove("laterCodeReverse");
        // 后置代码的文件id
        String laterFileId = parametersNew.remove("laterFileId");
        // 追加请求参数
        parametersNew.putAll(parameters);

        // The caller's parameters were merged last, so they override same-named keys from
        // parameters(). requestText stays empty when the request fails with a non-conflict
        // IOException, which predictCallBack then treats as an empty result.
        String requestText = "";

        rPredictionLogger.info(LoggerMemoryKey.REMOTE_PREDICTION_PARAMS, "远程版参数:" + parametersNew+"\nscope:"+parameters.get("scope"));

        try {
            // 记录开始时间
            long startTime = System.currentTimeMillis();
            // Written only when the insertPredictLog fine-tune is "true".
            insertPredictLog(Type.REQUEST, currentEditor.getBeforeCursorText(), JSON.toJSONString(parametersNew));
            requestText = request(parametersNew, headers, endpoint, "/predict", timeout);
            rPredictionLogger.info(LoggerMemoryKey.REMOTE_PREDICTION_RESULT, "远程版结果:" + (System.currentTimeMillis() - startTime) + " ms" + requestText);

        } catch (IOException e) {
            String message = e.getMessage();
            // The fluent client's returnContent raises an exception for an error status, so a
            // conflict reply is detected by its text.
            if (message != null && message.contains("Conflict")) {
                requestText = "Conflict";
            } else {
                rPredictionLogger.error(LoggerMemoryKey.REMOTE_PREDICTION_ERROR, e, "远程版异常");
            }
        } finally {
            // Logged in finally, so a failed request is recorded with its empty or "Conflict"
            // text.
            insertPredictLog(Type.RESPONSE, currentEditor.getBeforeCursorText(), requestText);
        }


        // Clearing allowRetry first limits this to one retry until a setter re-enables it; both
        // the file entry and its ".later" entry are invalidated before the retry rebuilds the
        // parameters.
        if (("Conflict".equals(requestText) || "err:Conflict".equals(requestText)) && allowRetry) {
            allowRetry = false;
            // 无效化之前的code数据
            CodeStore.getInstance().invalidateFile(parametersNew.get("project"), parametersNew.get("fileid"));
            CodeStore.getInstance().invalidateFile(parametersNew.get("project"), laterFileId);
            // 重试
            return predict(parameters, headers, endpoint, timeout);
        } else {
            //保存当前已经发送的code数据
            CodeStore.getInstance().saveLastSent(parametersNew.get("project"), parametersNew.get("fileid"), sendBeforeCursor);
            // Every non-retried outcome, including an empty or failed response, records the sent
            // before-cursor text and the reversed later code as last sent.
            CodeStore.getInstance().saveLastSent(parametersNew.get("project"), laterFileId, laterCodeReverse);
            return requestText;
        }
    }

    /**
     * Synchronized so requests from one predictor, such as the stop request, go out one at a time.
     * setPath replaces any path in the endpoint, so an endpoint ending in "/xl" keeps that
     * segment: "/predict" becomes "/xl/predict".
     */
    private synchronized String request(Map<String, String> parameters, Map<String, String> headers, String endpoint, String path, int timeout) throws URISyntaxException, IOException {
        if (endpoint.endsWith("/xl")) {
            path = "/xl" + path;
        }
        // 创建连接
        Request request = Request.Post(new URIBuilder(endpoint).setPath(path).build());
        // 设置请求头
        headers.forEach((k, v) -> {
            try {
                // Null header values are skipped, and the rest are URL-encoded as UTF-8, so
                // non-ASCII values are sent as %XX escapes.
                if (v != null) {
                    request.addHeader(k, URLEncoder.encode(v, "utf-8"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // 设置请求参数
        Form form = Form.form();
        parameters.forEach(form::add);

        // The same millisecond timeout applies both to connecting and to waiting for data.
        request.connectTimeout(timeout)
                .socketTimeout(timeout)
                .bodyForm(form.build(), Charset.forName("UTF-8"));
        return request.execute().returnContent().asString(Charset.forName("UTF-8"));
    }

    /**
     * Starts from a copy of BASE_PARAMETERS plus the editor's ext, fileid and project. It adds
     * masked code before the cursor, sent as a diff against the last sent copy, and code after the
     * cursor, sent reversed in the same way. The three keys added at the end are bookkeeping for
     * predict().
     */
    public Map<String, String> parameters() throws InvalidPositionException {
        Map<String, String> parameters = new HashMap<>(BASE_PARAMETERS);
        currentEditor.getExt().ifPresent(v -> parameters.put("ext", v));
        currentEditor.getFilename().ifPresent(v -> parameters.put("fileid", v));
        currentEditor.getProjectName().ifPresent(v -> parameters.put("project", v));
        MyFocusListener focusListener = MyFocusListener.getInstance();
        String beforeCursor = "";
        List<PsiClass> currentClassBlocks = focusListener.getCurrentClassBlock();
        // Without an enclosing class block, or if reading the range fails, the code before the
        // cursor starts empty before history is added.
        if (!currentClassBlocks.isEmpty()) {
            // truncate to the range of current class block
            int startOffset = currentClassBlocks.get(0).getTextRange().getStartOffset();
            int caretOffset = currentEditor.getCaretOffset();
            if (startOffset < caretOffset) {
                try {
                    beforeCursor = currentEditor.getText(startOffset, caretOffset);
                } catch (IndexOutOfBoundsException ignore) {
                }
            }
        }
        // 当前行中之后的代码
        String afterCursorLine = currentEditor.getAfterCursorTextLine();

        // include the previous scenes
        if (!"false".equals(CommonUtil.getFineTuneOrProperty("history-as-precursor"))) {
            // Unless history-as-precursor is "false", earlier scene text is prepended and only the
            // last maxLen characters are kept; for example, 5000 characters with a limit of 4000
            // become substring(1000, 5000).
            String precursorText = focusListener.getAllPrecursorText();
            // simply concat it together, the cut position may locate in the middle of a line
            beforeCursor = precursorText + beforeCursor;
            int len = beforeCursor.length();
            int maxLen = focusListener.getMaxPrecursorChars();
            if (len > maxLen) {
                beforeCursor = beforeCursor.substring(len - maxLen, len);
            }
        }
        // Masked twice: first by DataMaskingGo before logging, then by DataMasking according to
        // the file extension.
        beforeCursor = DataMaskingGo.getInstance().mask(beforeCursor);
        String finalBeforeCursor = beforeCursor;
        AixLogger.of(LogType.PRECURSOR_CODE).info(() -> "Precursor code:\n>>>\n" + finalBeforeCursor + "\n<<<");
        // 脱敏代码
        String ext = parameters.get("ext");
        beforeCursor = DataMasking.mask(beforeCursor, ext);
        // Only the part after offset is sent, together with the offset and the md5 of the whole
        // masked text.
        int offset = CodeStore.getInstance().getDiffPosition(parameters.get("fileid"), beforeCursor);
        String md5 = CodeStore.getInstance().getMD5(beforeCursor);

        parameters.put("text", beforeCursor.substring(offset));
        parameters.put("offset", String.valueOf(offset));
        parameters.put("md5", md5);
        // 排序
        parameters.put("sort", "1");

        // The rest of the current line goes as remaining_text, separately from laterCode.
        parameters.put("remaining_text", afterCursorLine);

        // 拼后置代码
        String laterFileId = String.join(".", parameters.get("fileid"), "later");
        // 转成sb类型
        StringBuilder laterCode = new StringBuilder(currentEditor.getAfterCursorText());
        // 逆序code
        StringBuilder laterCodeReverse = laterCode.reverse();
        // reverse() reverses laterCode in place and returns the same builder, so the reversed text
        // starts at the end of the file and its unchanged prefix is the file's unchanged tail.
        int laterOffset = CodeStore.getInstance().getDiffPosition(laterFileId, laterCodeReverse.toString());
        String laterMd5 = CodeStore.getInstance().getMD5(laterCodeReverse.toString());

        // Example: after-cursor "abcdef" reversed is "fedcba"; with laterOffset 2, "dcba" is kept
        // and reversed back to "abcd", the part nearest the cursor.
        laterCode = new StringBuilder(laterCodeReverse.substring(laterOffset)).reverse();
        DataMaskingGo.getInstance().mask(laterCode);

        try {
            parameters.put("laterCode", new String(laterCode.toString().getBytes("utf-8"), "utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        parameters.put("laterOffset", String.valueOf(laterOffset));
        parameters.put("laterMd5", laterMd5);

        // removed again by predict() to save the last sent code
        parameters.put("beforeCursor", beforeCursor);
        // predict() removes these three keys before sending and saves them to CodeStore after the
        // response.
        parameters.put("laterCodeReverse", laterCodeReverse.toString());
        parameters.put("laterFileId", laterFileId);
        return parameters;
    }

    /**
     * Shape checks are literal: leading or trailing whitespace, "Conflict", or an object without
     * "data" all yield an empty array rather than an exception.
     */
    public JSONArray toJSONArray(String json) {
        // blank input for empty array
        if (StringUtils.isBlank(json)) {
            return new JSONArray();
        }
        // normal json array response, we just handle it
        if (json.startsWith("[") && json.endsWith("]")) {
            return JSON.parseArray(json);
        }
        // a json object response carries the array under "data"
        if (json.startsWith("{") && json.endsWith("}")) {
            JSONObject obj = JSON.parseObject(json);
            if (obj.containsKey("data")) {
                return obj.getJSONArray("data");
            }
            return new JSONArray();
        }
        return new JSONArray();
    }

    /**
     * Requires the parameters field to be set first.
     */
    public void addParameter(String key, String value) {
        parameters.put(key, value);
    }


    /**
     * Empty hook for subclasses.
     */
    public void init() {
    }

    /**
     * Empty hook for subclasses.
     */
    public void addStaticParameter() {
    }

    /**
     * Appends one JSON line per call to ~/aiXcoder/onlinePredict.txt on a pooled thread; CREATE
     * makes the file but not the aiXcoder directory, and a write failure is only printed.
     */
    public void insertPredictLog(Type type, String content, String json) {
        Map<String, String> fineTune = CommonUtil.getFineTunes();
        if (!"true".equals(fineTune.get("insertPredictLog"))) {
            return;
        }
        JSONObject object = new JSONObject();
        object.put("type", type);
        object.put("content", content);
        object.put("json", json);
        Path path = Paths.get(System.getProperty("user.home"), "aiXcoder", "onlinePredict.txt");

        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            try {
                Files.write(path, (object.toJSONString() + "\n").getBytes("UTF-8"), StandardOpenOption.APPEND, StandardOpenOption.CREATE);
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Tags log lines; the _ID variants mark continuation requests and replies keyed by qid.
     */
    public enum Type {
        REQUEST,
        REQUEST_ID,
        RESPONSE,
        RESPONSE_ID,
        RESULT

    }

    public static List<String> getFilter() {
        return filter;
    }

    public static void setFilter(List<String> filter) {
        CommonPredict.filter = filter;
    }

    /**
     * Returns the live shared map, so changes affect every later parameters() copy. Its uuid was
     * read once when the class loaded, while continuation requests read the current uuid.
     */
    public static Map<String, String> getBaseParameters() {
        return BASE_PARAMETERS;
    }

    public static void setBaseParameters(Map<String, String> baseParameters) {
        BASE_PARAMETERS = baseParameters;
    }

    public static Map<String, String> getBaseHeaders() {
        return BASE_HEADERS;
    }

    public static void setBaseHeaders(Map<String, String> baseHeaders) {
        BASE_HEADERS = baseHeaders;
    }

    public CurrentEditorImpl getCurrentEditor() {
        return currentEditor;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getRemoteEndpoint() {
        return remoteEndpoint;
    }

    public void setRemoteEndpoint(String remoteEndpoint) {
        this.remoteEndpoint = remoteEndpoint;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public boolean isAllowRetry() {
        return allowRetry;
    }

    public void setAllowRetry(boolean allowRetry) {
        this.allowRetry = allowRetry;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public boolean isCursorMoved() {
        return cursorMoved;
    }

    public boolean isIndicatorCancelled() {
        return indicatorCancelled;
    }

    public boolean isOverrode() {
        return overrode;
    }

    /**
     * The stop and cause flags are private and only ever set to true, so once marked, this
     * instance stops after the first request of any later predictCallBack.
     */
    public void markCursorMoved() {
        this.stop = true;
        this.cursorMoved = true;
    }

    public void markIndicatorCancelled() {
        this.stop = true;
        this.indicatorCancelled = true;
    }

    public void markOverrode() {
        this.stop = true;
        this.overrode = true;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
