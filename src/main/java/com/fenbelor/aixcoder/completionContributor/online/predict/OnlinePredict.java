/*
 * Sends a debounced remote completion request and turns the server's reply into an inline
 * suggestion. The constructor runs init, which picks the endpoint, timeout, parameters and headers
 * from the edition, configuration and fine-tune settings, and can attach project analysis data.
 * The static predict then schedules the request 50 ms later on a single-thread executor and
 * cancels any request still pending. The callback drops replies whose caret has moved, records
 * service errors and shows a FillElement through RemoteView. An endpoint that answers with code
 * 10001 is kept in a shared map and skipped until its back-off ends.
 */
package com.fenbelor.aixcoder.completionContributor.online.predict;

import com.aixcoder.ProjectUtil;
import com.aixcoder.common.FileEncoding;
import com.aixcoder.common.SpanData;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.ControlFlowException;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.impl.EditorImpl;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.impl.source.PsiClassImpl;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.PathUtil;
import com.fenbelor.aixcoder.AixApplication;
import com.fenbelor.aixcoder.completionContributor.online.view.RemoteView;
import com.fenbelor.aixcoder.config.AixAppServiceConfig;
import com.fenbelor.aixcoder.config.ApplicationConfig;
import com.fenbelor.aixcoder.core.CurrentEditorImpl;
import com.fenbelor.aixcoder.enterprise.AixConfig;
import com.fenbelor.aixcoder.lib.CommonUtil;
import com.fenbelor.aixcoder.lib.PluginConfig;
import com.fenbelor.aixcoder.module.common.bus.AnalysisBus;
import com.fenbelor.aixcoder.module.common.bus.BusNeedClassInfo;
import com.fenbelor.aixcoder.module.common.bus.BusScope;
import com.fenbelor.aixcoder.module.console.AixLogger;
import com.fenbelor.aixcoder.module.console.ConsoleWindow;
import com.fenbelor.aixcoder.module.console.LogType;
import com.fenbelor.aixcoder.module.nl2code.Nl2codeHandler;
import com.fenbelor.aixcoder.module.stat.RemotePredictionExitCode;
import com.fenbelor.aixcoder.module.stat.RemotePredictionState;
import com.fenbelor.aixcoder.module.stat.RemotePredictionTracker;
import com.fenbelor.aixcoder.module.stat.StatFileWrite;
import com.fenbelor.aixcoder.predict.CommonPredict;
import com.fenbelor.aixcoder.service.AixJavaFileEncodingManager;
import com.fenbelor.aixcoder.toolWindow.view.CommunityHome;
import com.fenbelor.aixcoder.util.AixJson;
import com.fenbelor.aixcoder.util.AixStringUtils;
import com.fenbelor.aixcoder.core.FillElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class OnlinePredict extends CommonPredict {
    /**
     * Keyed by "url-ext"; each value is the server's error reply with a "time" entry added, which
     * isFaultService reads as a back-off record.
     */
    static final Map<String, JSONObject> faultService = new HashMap<>();
    /**
     * One pending request shared by all editors; a new predict cancels it if it has not finished.
     */
    static Future<?> future;
    /**
     * Goes false after the first server "err" notification, so that warning appears at most once
     * while the class is loaded.
     */
    static boolean isPredictErr = true;
    /**
     * A single thread, so scheduled requests execute one at a time.
     */
    static final ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(1);
    private static final Logger logger = Logger.getInstance(OnlinePredict.class);
    private int type = 0;
    private static final AixLogger projectInfoLogger = AixLogger.of(LogType.PROJECT_INFO);

    public OnlinePredict(CurrentEditorImpl currentEditor) {
        this.currentEditor = currentEditor;
        // init reads currentEditor, so the field is assigned first.
        init();
    }



    public static Future<?> getFuture() {
        return future;
    }

    public static boolean isOk() {
        // True when nothing was ever scheduled or the last request has finished or been cancelled.
        return future == null || future.isDone() || future.isCancelled();
    }

    public static void predict(Editor editor, CommonPredict commonPredict, boolean insideComment) {
        RemotePredictionTracker tracker = RemotePredictionTracker.getCurrent(editor);
        Map<String, String> userPredictInfo = ApplicationConfig.getInstance().getUserPredictInfo();
        String ide_type = userPredictInfo.get("ide_type");
        if (ide_type != null) {
            ide_type = ide_type.toLowerCase();
            // The match is case-insensitive because of the lowercasing above; a type without
            // "intellij" records NOT_IDEA on the tracker.
            if (!ide_type.contains("intellij")) {
                tracker.exit(RemotePredictionExitCode.NOT_IDEA);
            }
        }
        // Debounce: a request still inside its 50 ms delay is cancelled before it sends, so two
        // calls 20 ms apart produce one request. cancel(true) interrupts a request that is already
        // running. If cancelling fails, the predictor's own state, such as the overridden mark,
        // has to stop its output.
        if (future != null && !future.isDone() && !future.isCancelled()) {
            boolean cancel = future.cancel(true);
            if (!cancel) {
                logger.debug("没有成功取消现场，将会依靠状态停止！");
            }
        }
        future = scheduledExecutorService.schedule(() -> {
            // Done inside the delayed task, so only a request that survives the debounce posts the
            // BusScope event.
            commonPredict.addStaticParameter();
            String ext = ApplicationConfig.getInstance().getRequestParameters().get("ext");
            String endpoint = commonPredict.getEndpoint();
            ConsoleWindow.info("使用 L 地址：" + endpoint);
            // If endpoint plus ext is inside its back-off window, the tracker ends with
            // SERVICE_FAILURE and no request is sent.
            if (isFaultService(endpoint, ext)) {
                tracker.exit(RemotePredictionExitCode.SERVICE_FAILURE);
                return;
            }
            // The first lambda handles a reply and returns either ERR or the time the reply was
            // accepted. The second receives the timing figures and writes them to the L
            // request-duration stats.
            commonPredict.predictCallBack(result -> {
                tracker.proceed(RemotePredictionState.SOME_RETURNED);
                // A reply for an old caret position is discarded, and shown inlays are cleared on
                // the event thread.
                if (commonPredict.currentEditor.isOffsetMoved()) {
                    logger.debug("光标不是发起请求的位置，不在显示");
                    commonPredict.markCursorMoved();
                    ApplicationManager.getApplication().invokeLater(() -> {
                        RemoteView.clearInlays((EditorImpl) commonPredict.getCurrentEditor().getEditor());
                    });
                    return ERR;
                }
                if (AnalysisBus.getInstance().isEnable() && result.containsKey("needClassInfo") && !result.getJSONArray("needClassInfo").isEmpty()) {
                    AnalysisBus.getInstance().getBus().post(new BusNeedClassInfo(result.getJSONArray("needClassInfo"), commonPredict.currentEditor.getEditor(), "online ", commonPredict));
                }
                if (result.containsKey("typeInferErrors") && !result.getJSONArray("typeInferErrors").isEmpty()) {
                    ConsoleWindow.consoleLog(commonPredict.currentEditor.getProject(), ConsoleViewContentType.ERROR_OUTPUT, "typeInferErrors : " + result.getString("typeInferErrors") + " \n");
                }

                // Runs before toLongFill, so a 10001 reply still records its back-off even when no
                // fill is produced.
                checkService(result, endpoint, ext);

                FillElement fillElement = commonPredict.toLongFill(result, new ArrayList<>(), tracker, insideComment);
                // No usable fill: return ERR and show nothing.
                if (fillElement == null) {
                    return ERR;
                }
                // Taken before logging and rendering, so the returned time marks when the result
                // was accepted.
                long effResponseConfirmedTime = System.currentTimeMillis();
                commonPredict.insertPredictLog(Type.RESULT, fillElement.getFill(), result.toJSONString());
                new RemoteView().show(fillElement, (EditorImpl) commonPredict.getCurrentEditor().getEditor(), tracker);
                return effResponseConfirmedTime;
            }, (spentTime, firstEffResponseTime) -> StatFileWrite.getInstance().WriteRequestDuration(StatFileWrite.MsType.L, endpoint, spentTime, firstEffResponseTime), commonPredict.getParameters(), commonPredict.getHeaders(), endpoint, commonPredict.getTimeout(), tracker);
        }, 50, TimeUnit.MILLISECONDS);
    }

    /**
     * Reads the reply's "code". 10001 stores the reply, stamped with the current time, as the
     * back-off record for url plus ext. 500 raises the authorization notification flag. A null url
     * skips both checks, and exceptions are printed instead of thrown, so the prediction callback
     * goes on.
     */
    public static void checkService(JSONObject jsonObject, String url, String ext) {
        if (url == null) {
            return;
        }
        try {
            if (jsonObject.containsKey("code") && jsonObject.getIntValue("code") == 10001) {
                jsonObject.getIntValue("data");
                jsonObject.put("time", System.currentTimeMillis());
                faultService.put(String.join("-", url, ext), jsonObject);
            }
            if (jsonObject.containsKey("code") && jsonObject.getIntValue("code") == 500) {
                AixAppServiceConfig.getInstance().setUserPredictAuthNotification(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares the elapsed milliseconds since the record's "time" with its "data" value. Data 0
     * blocks the pair for as long as the entry exists, and this method never removes it in that
     * case. With data 30000, a check 10 s after the record returns true. A check 31 s after
     * removes the entry and returns false.
     */
    public static boolean isFaultService(String url, String ext) {
        url = String.join("-", url, ext);
        if (faultService.containsKey(url)) {
            JSONObject jsonObject = faultService.get(url);
            long time = jsonObject.getLong("time");
            Integer data = jsonObject.getIntValue("data");
            if (data == 0) {
                return true;
            }
            time = System.currentTimeMillis() - time;
            if (time < data) {
                return true;
            } else {
                faultService.remove(url);
                return false;
            }
        }
        return false;
    }


    /**
     * A null input counts as an error, and text not wrapped in braces counts as fine. Enterprise
     * edition skips the JSON check. Otherwise, an "err" other than "0" is an error and triggers
     * the one-time warning.
     */
    public static boolean isPredictErr(String json) {
        if (json == null) {
            return true;
        }
        if (json.startsWith("{") && json.endsWith("}")) {
            if (AixAppServiceConfig.getInstance().isEnterprise()) {
                return false;
            }
            JSONObject jsonObject = JSON.parseObject(json);
            if (jsonObject.containsKey("err") && !jsonObject.getString("err").equals("0")) {
                if (isPredictErr) {
                    isPredictErr = false;
                    PluginConfig.notification(0, "aiXcoder", jsonObject.getString("err"), NotificationType.WARNING);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the whole request in this order: endpoint and timeout, base parameters, headers,
     * forwarded fine-tunes, then project data. It runs inside the constructor, on whichever thread
     * creates the predictor.
     */
    @Override
    public void init() {
        // Endpoint precedence, lowest first: the enterprise endpoint or the pro server.url
        // property, then a "remoteEndpoint" fine-tune, then a non-blank "community.endpoint"
        // fine-tune outside enterprise edition.
        String property = "";
        if (AixAppServiceConfig.getInstance().isEnterprise()) {
            property = AixConfig.getInstance().getEndpoint();
        } else if (AixAppServiceConfig.getInstance().isPro(currentEditor.getEditor())) {
            property = AixApplication.getProperty("server.url");
        }

        if (CommonUtil.getFineTunes().containsKey("remoteEndpoint")) {
            property = CommonUtil.getFineTunes().get("remoteEndpoint");
        }

        if (!AixAppServiceConfig.getInstance().isEnterprise()) {
            String communityEndpoint = CommonUtil.getFineTune("community.endpoint");
            if (StringUtils.isNoneBlank(communityEndpoint)) {
                property = communityEndpoint;
            }
        }
        this.setEndpoint(property);
        this.setRemoteEndpoint(property);
        this.setTimeout(5000);
        // A "timeout" fine-tune replaces the 5000 ms default; a non-numeric value makes parseInt
        // throw NumberFormatException out of init.
        if (CommonUtil.getFineTunes().containsKey("timeout")) {
            this.setTimeout(Integer.parseInt(CommonUtil.getFineTunes().get("timeout")));
        }
        this.setAllowRetry(true);

        this.setParameters(new HashMap<String, String>() {{
            put("noexcept", CommonUtil.isNoexcept() ? "true" : "false");
            put("continuousPredict", "true");
            put("stop_timeLimit", "false");
            put("stop_stopProb", "false");
            HashMap<String, String> datas = ApplicationConfig.getInstance().getRequestParameters();
            put("projectRoot", datas.get("projectRoot"));

            // The server gets 100 ms less than the client waits, with a floor of 1000. For
            // example, 5000 gives "4900", and both 1000 and 800 give "1000".
            if (getTimeout() > 1000) {
                put("timeout", String.valueOf(getTimeout() - 100));
            } else {
                put("timeout", "1000");
            }
        }});
        this.addParameter("useStaticFiltering", "true");

        this.setHeaders(new HashMap<String, String>() {{
            Map<String, String> userPredictAuth = AixAppServiceConfig.getInstance().getUserPredictAuth();
            HashMap<String, String> datas = ApplicationConfig.getInstance().getRequestParameters();
            put("ext", datas.get("ext"));
            put("uuid", datas.get("uuid"));
            put("enterpriseUserName", userPredictAuth.get("enterpriseUserName"));
            put("enterpriseToken", userPredictAuth.get("enterpriseToken"));
            put("enterpriseCode", userPredictAuth.get("enterpriseCode"));
            put("projectRepositoryUrl", datas.get("projectRepositoryUrl"));
            put("projectName", datas.get("project"));
            put("projectRoot", datas.get("projectRoot"));
        }});
        // Pro edition also sends the community login name and token.
        if (AixAppServiceConfig.getInstance().isPro(currentEditor.getEditor())) {
            JSONObject object = CommunityHome.readLogin();
            headers.put("communityUsername", object.getString("pro_username"));
            headers.put("communityToken", object.getString("pro_token"));
        }
        Map<String, String> fineTune = CommonUtil.getFineTunes();
        // Forwards fine-tunes as request parameters. Keys starting with "local." are skipped and
        // the "online." prefix is removed, so "online.x"=5 is sent as x=5. Other keys pass through
        // unchanged.
        fineTune.forEach((k, v) -> {
            if (k.startsWith("local.")) {
                return;
            }
            if (k.startsWith("online.")) {
                k = k.substring("online.".length());
            }
            addParameter(k, v);
        });

        String projectInfo = "{}";
        // Project data is gathered only when the "method-cares-project" fine-tune is "true";
        // otherwise "analysis_data" is sent as "{}".
        if ("true".equals(CommonUtil.getFineTune("method-cares-project"))) {
            try {
                // Create a future to calculate the project info in background thread
                Future<String> projectInfoFuture = ApplicationManager.getApplication().executeOnPooledThread(
                        this::calculateProjectInfo
                );
                // Block to get project info data but in a timeout manner
                projectInfo = projectInfoFuture.get(1, TimeUnit.MINUTES);
            } catch (Exception e) {
                // A ControlFlowException is logged only as info. Any other failure, including the
                // one-minute timeout, is logged as an error. In every case "{}" is still sent.
                if (e instanceof ControlFlowException) {
                    ConsoleWindow.info("failed to get project info due to ControlFlowException: " + e.getMessage());
                } else {
                    ConsoleWindow.error(e, "获取项目信息失败");
                }
            }
        }
        addParameter("analysis_data", projectInfo);
    }

    /**
     * Gathers the enclosing class name and super names, the enclosing method's text, name and
     * parameter types, and the project's file encodings. ProjectUtil.generate turns these into
     * SpanData, which is serialized to JSON. Returns "{}" when there is no project, no encoding
     * service or no virtual file, or when the caret is outside a class. PSI reads are wrapped in
     * read actions because this runs on a pooled thread.
     */
    private String calculateProjectInfo() {
        Editor editor = currentEditor.getEditor();
        PsiElement currentElement = Nl2codeHandler.getCurrentElement(editor);
        Project project = editor.getProject();
        if (project == null) {
            return "{}";
        }
        AixJavaFileEncodingManager javaFileEncodingManager = project.getService(AixJavaFileEncodingManager.class);
        if (javaFileEncodingManager == null) {
            return "{}";
        }
        VirtualFile vf = FileDocumentManager.getInstance().getFile(editor.getDocument());
        if (vf == null) {
            return "{}";
        }
        PsiClassImpl psiClass = AixApplication.runReadAction(() -> {
            return PsiTreeUtil.getContextOfType(currentElement, PsiClassImpl.class);
        });
        if (psiClass == null) {
            return "{}";
        }
        String filePath = PathUtil.toSystemDependentName(vf.getCanonicalPath());
        String methodBody = "";
        String methodName = "";
        String paraTypes = "";
        PsiMethod psiMethod = AixApplication.runReadAction(() -> {
            return PsiTreeUtil.getContextOfType(currentElement, PsiMethod.class);
        });
        // Outside a method, the body, name and parameter types stay empty strings.
        if (psiMethod != null) {
            methodBody = AixApplication.runReadAction(psiMethod::getText);
            methodName = AixApplication.runReadAction(psiMethod::getName);
            paraTypes = AixApplication.runReadAction(() -> {
                StringBuilder paraTypesBuilder = new StringBuilder();
                boolean paraTypeFirstSet = false;
                for (PsiParameter parameter : psiMethod.getParameterList().getParameters()) {
                    String presentableText = parameter.getType().getPresentableText();
                    // Comma-joins the presentable type names, e.g. (String s, int n) gives
                    // "String,int".
                    if (paraTypeFirstSet) {
                        paraTypesBuilder.append(",").append(presentableText);
                    } else {
                        paraTypesBuilder.append(presentableText);
                        paraTypeFirstSet = true;
                    }
                }
                return paraTypesBuilder.toString();
            });
        }
        PsiClass[] supers = AixApplication.runReadAction(psiClass::getSupers);
        List<String> superNames = new ArrayList<>();
        for (PsiClass s : supers) {
            superNames.add(AixApplication.runReadAction(s::getName));
        }
        String className = AixApplication.runReadAction(psiClass::getName);
        List<FileEncoding> fileEncodings = javaFileEncodingManager.getAll();

        projectInfoLogger.logBuilder()
                .append("File path: " + filePath + "\n")
                .append("Method name: " + methodName + "\n")
                .append("Method body: " + methodBody + "\n")
                .append("Super classes: " + superNames + "\n")
                .append("Class name: " + className + "\n")
                .append("Param types: " + paraTypes + "\n")
                .append("File Encodings: " + AixStringUtils.stringifyList(fileEncodings, f -> f.getPath() + ":" + f.getEncoding()) + "\n")
                .logInfo();

        SpanData spanData = ProjectUtil.generate(fileEncodings, filePath, methodName, methodBody, superNames, className, paraTypes);
        String projectInfo = AixJson.toJson(spanData);
        projectInfoLogger.info(">>> Project Info: " + projectInfo);
        return projectInfo;
    }

    @Override
    public void addStaticParameter() {
        // Only when the analysis bus is enabled; the "scope" parameter is read back from the
        // BusScope after it is posted.
        if (AnalysisBus.getInstance().isEnable()) {
            BusScope busScope = new BusScope(currentEditor);
            AnalysisBus.getInstance().getBus().post(busScope);
            this.addParameter("scope", busScope.getScope());
        }
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public int getStatus() {
        return super.getStatus();
    }
}
