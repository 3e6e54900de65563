/*
 * Starts function-level code generation from natural-language text and hands the result to an
 * Nl2codeTask run through the ProgressManager. runTask first checks a per-editor LRU cache; a hit
 * starts a task with the cached result and makes no request. A miss posts to the endpoint's
 * /generate path, and the reply's status chooses the path: QUEUE triggers a cancel call, DONE
 * trims, formats and caches the predictions before starting a task, and any other status starts a
 * task given the qid and uuid. generate, task and cancel share one JSON POST pattern with a 3000
 * ms timeout.
 */
package com.fenbelor.aixcoder.module.nl2code;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.impl.EditorImpl;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.fenbelor.aixcoder.config.AixAppServiceConfig;
import com.fenbelor.aixcoder.config.ApplicationConfig;
import com.fenbelor.aixcoder.enterprise.AixConfig;
import com.fenbelor.aixcoder.lib.CommonUtil;
import com.fenbelor.aixcoder.module.console.ConsoleWindow;
import com.fenbelor.aixcoder.module.stat.StatFileWrite;
import com.fenbelor.aixcoder.predict.CommonPredict;
import com.fenbelor.aixcoder.util.cache.Cache;
import com.fenbelor.aixcoder.util.cache.CacheUtils;
import com.fenbelor.aixcoder.util.cache.LRUCache;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.client.fluent.Request;
import org.apache.http.entity.ContentType;
import org.jetbrains.annotations.NotNull;

public class Nl2code {
    private static final String defaultUrl = "https://service.example/nl2code/nl2code";

    /**
     * Used as both the connect and socket timeout, in milliseconds, for every request here.
     */
    private static final int defaultTimeOut = 3000;


    /**
     * Enterprise installs read functionLevelEndpoint from AixConfig; others use the
     * nl2codeEndpoint fine-tune or defaultUrl. A functionLevelEndpoint fine-tune then overrides
     * both, so with no fine-tunes a non-enterprise install gets defaultUrl.
     */
    public static String getFunctionLevelEndpoint() {
        Map<String, String> fineTune = CommonUtil.getFineTunes();
        String url;
        if (AixAppServiceConfig.getInstance().isEnterprise()) {
            url = AixConfig.getInstance().getValue("functionLevelEndpoint");
        } else {
            url = fineTune.getOrDefault("nl2codeEndpoint", defaultUrl);
        }

        if (fineTune.containsKey("functionLevelEndpoint")) {
            url = fineTune.get("functionLevelEndpoint");
        }

        return url;
    }


    /**
     * 功能级的代码生成
     */
    public static void runTask(String tokenText, Editor editor, Project project, int textOffset, boolean flagBlank) {
        // With halfCode null, no halfCode parameter is sent and none is set on the task.
        runTask(tokenText, null, editor, project, textOffset, flagBlank);
    }

    public static void runTask(String tokenText, String halfCode, Editor editor, Project project, int textOffset, boolean flagBlank) {
        long startTime = System.currentTimeMillis();
        // Per-editor cache holding at most 10 results, keyed by the document text before the
        // end of the doc comment.
        Cache<String, RemoteResult> cache = CacheUtils.lru(editor, Nl2codeHandler.nl2CodeEditorCacheKey, () -> new LRUCache<>(10));
        // Generated code goes where the intention asked: after the doc comment, not at the caret inside it.
        int currentOffset = textOffset;
        // The key is the whole text up to the end of the comment, so any edit before it misses
        // the cache.
        String key = editor.getDocument().getText(new TextRange(0, currentOffset));
        // A hit makes no request: the task gets null qid and uuid and the stored result, marked
        // LOCAL.
        if (cache.containsKey(key)) {
            Nl2codeTask nl2codeTask = new Nl2codeTask(project, ApplicationConfig.getInstance().getGlobalization().getString("aixcoderGenerateLoading"), null, null, (EditorImpl) editor, currentOffset, startTime);
            nl2codeTask.setFlagBlank(flagBlank);
            nl2codeTask.setCacheStr(cache.get(key), Nl2CodeCacheType.LOCAL);
            editor.putUserData(Nl2codeHandler.nl2CodeTaskKey, nl2codeTask);
            ProgressManager.getInstance().run(nl2codeTask);
        } else {
            ConsoleWindow.consoleLog(project, "nl2code 创建文本:", tokenText);

            Map<String, Object> parameters = new HashMap<>();
            parameters.put("nl_string", tokenText);
            parameters.put("uuid", AixAppServiceConfig.getInstance().loginUUID());
            if (halfCode != null) {
                parameters.put("halfCode", halfCode);
            }
            parameters.put("useCache", true);
            String url = getUrlForGenerate();
            try {
                JSONObject generate = generate(parameters, url);
                String status = generate.getString("status");
                String qid = generate.getString("qid");
                // A queued request is logged as an error and cancelled by its qid; no task starts,
                // and a failing cancel lands in the catch below.
                if ("QUEUE".equals(status)) {
                    ConsoleWindow.consoleLog(project, ConsoleWindow.LogLevel.ERROR, "nl2code:", "排队中...");
                    cancel(new HashMap<String, String>() {{
                        put("qid", qid);
                    }});
                } else if ("DONE".equals(status)) {
                    JSONObject result = generate.getJSONObject("result");

                    String predictions = result.getString("predictions");
                    if (result.containsKey("start_offset")) {
                        JSONArray start_offset = result.getJSONArray("start_offset");
                        // Only the first start offset is used. Example: predictions "void f()
                        // {x;}" with start 10 gives "x;}", and since that ends with "}" the text
                        // up to the last brace is kept, leaving "x;".
                        int start = start_offset.getIntValue(0);
                        if (start > 0) {
                            predictions = predictions.substring(start);
                            if (predictions.endsWith("}")) {
                                predictions = predictions.substring(0, predictions.lastIndexOf("}"));
                            }
                        }
                    }
                    // A null or empty prediction ends the call silently: nothing is cached and no
                    // task starts.
                    if (predictions == null || predictions.isEmpty()) {
                        return;
                    }
                    Nl2codeTask nl2codeTask = new Nl2codeTask(project, ApplicationConfig.getInstance().getGlobalization().getString("aixcoderGenerateLoading"), null, null, (EditorImpl) editor, currentOffset, startTime);

                    // Formatting happens before caching, so a later cache hit reuses the formatted
                    // text; the result starts with its counter at 0.
                    predictions = nl2codeTask.formatCode(editor.getProject(), predictions, editor, currentOffset);
                    RemoteResult remoteResult = new RemoteResult(predictions, new AtomicInteger(0));
                    cache.put(key, remoteResult);
                    nl2codeTask.setFlagBlank(flagBlank);
                    nl2codeTask.setCacheStr(remoteResult, Nl2CodeCacheType.REMOTE);
                    editor.putUserData(Nl2codeHandler.nl2CodeTaskKey, nl2codeTask);

                    ProgressManager.getInstance().run(nl2codeTask);
                } else {
                    // For any other status the task receives the qid and uuid instead of a result,
                    // and nothing is cached here.
                    String uuid = parameters.get("uuid").toString();
                    Nl2codeTask nl2codeTask = new Nl2codeTask(project, ApplicationConfig.getInstance().getGlobalization().getString("aixcoderGenerateLoading"), qid, uuid, (EditorImpl) editor, currentOffset, startTime);
                    nl2codeTask.setFlagBlank(flagBlank);
                    if (halfCode != null) {
                        nl2codeTask.setHalfCode(halfCode);
                    }
                    editor.putUserData(Nl2codeHandler.nl2CodeTaskKey, nl2codeTask);

                    ProgressManager.getInstance().run(nl2codeTask);
                }
            } catch (Exception e1) {
                // Any failure, including a thrown cancel or a parse error, records an ERR request
                // duration and logs to the console; no task starts.
                StatFileWrite.getInstance().WriteRequestDuration(StatFileWrite.MsType.NL_2_CODE, url, CommonPredict.ERR, CommonPredict.ERR);
                ConsoleWindow.consoleLog(project, ConsoleWindow.LogLevel.ERROR, "nl2code 生成失败:", e1.getMessage());
                e1.printStackTrace();
            }
        }
    }

    @NotNull
    public static String getUrlForGenerate() {
        return getFunctionLevelEndpoint() + "/generate";
    }

    /**
     * Adds fixed options to the caller's map, so the caller's parameters are changed. A network
     * failure is rethrown with the request text prefixed; a reply is returned when it has no "err"
     * key or "err" is "0", and otherwise its body becomes the exception message.
     */
    public static JSONObject generate(Map<String, Object> parameters, String url) throws Exception {
        parameters.put("languages", "zh-CN,en,en-GB,en-US,zh-TW");
        parameters.put("kernel_sampling", "false");
        parameters.put("showCandidates", "false");
        parameters.put("submethod", "true");
        Request request = Request.Post(url).connectTimeout(defaultTimeOut).socketTimeout(defaultTimeOut)
                .bodyByteArray(JSON.toJSONString(parameters).getBytes(StandardCharsets.UTF_8), ContentType.create("application/json"));
        String post;
        try {
            post = request.execute().returnContent().asString();
        } catch (Exception e) {
            throw new Exception(request + " 失败：" + e.getMessage(), e);
        }
        // Prints the sent parameters and raw reply to standard output.
        System.out.println(JSON.toJSONString(parameters) + "->generate:" + post);
        JSONObject jsonObject = JSON.parseObject(post);
        if (jsonObject.containsKey("err")) {
            if (jsonObject.getString("err").equals("0")) {
                return jsonObject;
            } else {
                throw new Exception(post);
            }
        } else {
            return jsonObject;
        }
    }

    /**
     * Like generate but adds only the languages option and does not wrap network errors; a reply
     * without an "err" key counts as a failure here.
     */
    public static JSONObject task(Map<String, String> parameters, String url) throws Exception {
        parameters.put("languages", "zh-CN,en,en-GB,en-US,zh-TW");
        String post = Request.Post(url).connectTimeout(defaultTimeOut).socketTimeout(defaultTimeOut)
                .bodyByteArray(JSON.toJSONString(parameters).getBytes(StandardCharsets.UTF_8), ContentType.create("application/json")).execute().returnContent().asString();
        JSONObject jsonObject = JSON.parseObject(post);
        if (jsonObject.containsKey("err")) {
            if (jsonObject.getString("err").equals("0")) {
                return jsonObject;
            } else {
                throw new Exception(post);
            }
        } else {
            throw new Exception(post);
        }
    }

    /**
     * Posts the given map unchanged to the resolved endpoint plus "/cancel", with the same rule as
     * task: only "err" equal to "0" returns.
     */
    public static JSONObject cancel(Map<String, String> parameters) throws Exception {
        String post = Request.Post(getFunctionLevelEndpoint() + "/cancel").connectTimeout(defaultTimeOut).socketTimeout(defaultTimeOut)
                .bodyByteArray(JSON.toJSONString(parameters).getBytes(StandardCharsets.UTF_8), ContentType.create("application/json")).execute().returnContent().asString();
        JSONObject jsonObject = JSON.parseObject(post);
        if (jsonObject.containsKey("err")) {
            if (jsonObject.getString("err").equals("0")) {
                return jsonObject;
            } else {
                throw new Exception(post);
            }
        } else {
            throw new Exception(post);
        }
    }

}
