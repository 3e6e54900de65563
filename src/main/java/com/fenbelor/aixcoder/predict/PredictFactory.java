/*
 * Picks a predictor for the editor's language key and runs the prediction pipeline on it:
 * parameters from the editor, a blocking request, parsing of the reply inside a read action, and
 * conversion to lookup elements. One predict overload returns the lookup list. Another only passes
 * the raw reply to the predictor's setCache and records the request duration. A third runs a local
 * and an online predictor in parallel and merges their lists. A single shared instance owns one
 * scheduler thread that writes durations.
 */
package com.fenbelor.aixcoder.predict;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.fenbelor.aixcoder.AixApplication;
import com.fenbelor.aixcoder.core.CurrentEditorImpl;
import com.fenbelor.aixcoder.lib.CommonUtil;
import com.fenbelor.aixcoder.module.ModuleConfig;
import com.fenbelor.aixcoder.module.console.ConsoleWindow;
import com.fenbelor.aixcoder.module.stat.StatFileWrite;
import com.fenbelor.aixcoder.predict.local.java.JavaLocalPredict;
import com.fenbelor.aixcoder.predict.local.js.JSLocalPredict;
import com.fenbelor.aixcoder.predict.local.python.PythonLocalPredict;
import com.fenbelor.aixcoder.predict.onLine.java.JavaOnlinePredict;
import com.fenbelor.aixcoder.core.FillElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class PredictFactory {

    private final static Logger logger = Logger.getInstance(PredictFactory.class);

    /**
     * The pool has one thread, so scheduled duration writes never run at the same time as each
     * other.
     */
    ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(1);

    /**
     * The most recently scheduled duration write. It is volatile so a reference stored by one
     * calling thread is seen by the next caller that checks it and cancels it.
     */
    volatile ScheduledFuture<?> adoptionDurationWritingFuture;

    /**
     * Holder class: the JVM creates INSTANCE the first time getInstance touches it, which gives
     * lazy, thread-safe creation without locking.
     */
    private static class PredictFactoryInside {
        private static final PredictFactory INSTANCE = new PredictFactory();
    }

    private PredictFactory() {

    }

    public static PredictFactory getInstance() {
        return PredictFactoryInside.INSTANCE;
    }

    // 默认
    public IPredict getPredict(CurrentEditorImpl currentEditor, CompletionParameters parameters, CompletionResultSet result, PrefixMatcher prefixMatcher) {

        // Always returns a local predictor chosen by the language key. java and the web extensions
        // get their own classes, while py, go and any other key use PythonLocalPredict.
        IPredict iPredict;
        switch (currentEditor.getLang()) {
            case "java": {
                iPredict = new JavaLocalPredict(currentEditor, parameters, result, prefixMatcher);
                break;
            }
            case "py": {
                iPredict = new PythonLocalPredict(currentEditor, parameters, result, prefixMatcher);
                break;
            }
            case "go": {
                iPredict = new PythonLocalPredict(currentEditor, parameters, result, prefixMatcher);
                break;
            }
            case "html":
            case "js":
            case "jsx":
            case "ts":
            case "vue":
            case "htm":
            case "tsx": {
                iPredict = new JSLocalPredict(currentEditor, parameters, result, prefixMatcher);
                break;
            }
            default: {
                iPredict = new PythonLocalPredict(currentEditor, parameters, result, prefixMatcher);
                break;
            }
        }
        return iPredict;
    }

    /**
     * Only java has an online choice. For every other key a false useLocalEndpoint yields null,
     * which predict(IPredict, boolean) then returns unchanged without sending a request.
     */
    public IPredict getPredict(CurrentEditorImpl currentEditor, CompletionParameters parameters, CompletionResultSet result, PrefixMatcher prefixMatcher, boolean useLocalEndpoint) {
        String lang = currentEditor.getLang();
        IPredict iPredict = null;
        switch (lang) {
            case "java": {
                // 模型云端部署或本地部署
                if (useLocalEndpoint) {
                    iPredict = new JavaLocalPredict(currentEditor, parameters, result, prefixMatcher);
                } else {
                    iPredict = new JavaOnlinePredict(currentEditor, parameters, result, prefixMatcher);
                }
                break;
            }
            case "py": {
                iPredict = useLocalEndpoint ? new PythonLocalPredict(currentEditor, parameters, result, prefixMatcher) : null;
                break;
            }
            case "go": {
                iPredict = useLocalEndpoint ? new PythonLocalPredict(currentEditor, parameters, result, prefixMatcher) : null;
                break;
            }
            case "html":
            case "js":
            case "jsx":
            case "ts":
            case "vue":
            case "htm":
            case "tsx": {
                iPredict = useLocalEndpoint ? new JSLocalPredict(currentEditor, parameters, result, prefixMatcher) : null;
                break;
            }
            default: {
                // other lang
                iPredict = useLocalEndpoint ? new PythonLocalPredict(currentEditor, parameters, result, prefixMatcher) : null;
                break;
            }
        }
        return iPredict;
    }

    /**
     * Runs the whole pipeline synchronously on the calling thread. When isAvailable reports true
     * it returns an empty list and sends no request. The request blocks, which is why the
     * two-predictor merge runs this method on pooled threads.
     */
    public List<LookupElement> predict(IPredict iPredict) {
        if (iPredict.isAvailable()) {
            return new ArrayList<>();
        }
        IParameter parameter = iPredict.getParameter();
        Map<String, String> parameters = parameter.parameters(iPredict.getCurrentEditorImpl());
        IRequest request = iPredict.getRequest();
        long time = System.currentTimeMillis();
        // The extension passed alongside the map is read from the map's own ext entry, and true is
        // passed as executionInProcess.
        String jsonString = request.request(parameters, parameters.get("ext"), true, parameter);
        time = System.currentTimeMillis() - time;
        logger.debug("预测结果:{}->time:{}", jsonString, time);
        IResponse response = iPredict.getResponse();
        // The reply is parsed inside AixApplication.runReadAction, using the predictor's
        // completion parameters, editor and prefix matcher.
        List<FillElement> fillElements = AixApplication.runReadAction(() -> response.response(jsonString, iPredict.getCompletionParameters(), iPredict.getCurrentEditorImpl(), iPredict.getPrefixMatcher()));

        ILookupElement lookupElement = iPredict.getLookupElement();
        return lookupElement.getLookupElement(fillElements);
    }


    /**
     * This variant builds no lookup elements. It hands the raw reply to setCache and returns the
     * same predictor, and it returns a null or available predictor untouched.
     */
    public IPredict predict(IPredict iPredict, boolean cache) {
        if (iPredict == null || iPredict.isAvailable()) {
            logger.info("iPredict == null || iPredict.isAvailable()");
            return iPredict;
        }
        Project project = iPredict.getCompletionParameters().getEditor().getProject();
        // The cache is cleared first, so if building parameters or sending the request throws, the
        // predictor is left with no reply rather than a previous one.
        iPredict.setCache(null);
        IParameter parameter = iPredict.getParameter();

        Map<String, String> parameters = parameter.parameters(iPredict.getCurrentEditorImpl());

        ConsoleWindow.consoleLog(project, ConsoleWindow.LogLevel.INFO, "本地版参数：", parameters);
        IRequest request = iPredict.getRequest();
        long time = System.currentTimeMillis();
        String jsonString = request.request(parameters, parameters.get("ext"), true, parameter);
        long endTime = System.currentTimeMillis();
        long spentTime = endTime - time;
        ConsoleWindow.consoleLog(project, ConsoleWindow.LogLevel.INFO, "本地版返回：" + spentTime + "ms", jsonString);
        writeRequestDuration(endTime, spentTime);


        iPredict.setCache(jsonString);

        return iPredict;
    }

    /**
     * Debounces statistics writes: a pending write that has not finished is cancelled with
     * interruption, and a new one is scheduled 300 ms later. Requests that finish at t=0 and t=100
     * ms therefore produce one write, for the second request, at about t=400 ms.
     */
    private void writeRequestDuration(long endTime, long spentTime) {
        if (adoptionDurationWritingFuture != null && !adoptionDurationWritingFuture.isDone()) {
            adoptionDurationWritingFuture.cancel(true);
        }
        adoptionDurationWritingFuture = scheduledExecutorService.schedule(() -> {
            StatFileWrite.getInstance().WriteRequestDuration(StatFileWrite.MsType.LOCAL, ModuleConfig.getDefaultLocalEndpoint(), spentTime, endTime);
        }, 300l, TimeUnit.MILLISECONDS);
    }


    /**
     * Starts both predictors on pooled threads at once, then waits for the local list first. Each
     * get is wrapped separately, so an exception on one side still lets the other side's entries
     * through. Every lookup object is cast to FillElement, so both predictors must produce
     * FillElement-backed elements.
     */
    public List<LookupElement> predict(IPredict localPredict, IPredict onlinePredict) {
        Future<List<LookupElement>> localListFuture = ApplicationManager.getApplication().executeOnPooledThread(() -> {
            return predict(localPredict);
        });
        Future<List<LookupElement>> onlineListFuture = ApplicationManager.getApplication().executeOnPooledThread(() -> {
            return predict(onlinePredict);
        });
        List<LookupElement> lookupElements = new ArrayList<>();
        try {
            //插件优先，模型结果也添加
            List<LookupElement> lookupElements1 = localListFuture.get();
            if (lookupElements1 != null) {
                lookupElements.addAll(lookupElements1);
                if (lookupElements.size() > 0) {
                    // A stable sort that moves type-0 elements after all others and keeps the
                    // order inside each group. For example, local [A(type 0), B(type 1)] becomes
                    // [B, A].
                    lookupElements.sort((o1, o2) -> {
                        int rank1 = ((FillElement) o1.getObject()).getType() == 0 ? 1 : 0;
                        int rank2 = ((FillElement) o2.getObject()).getType() == 0 ? 1 : 0;
                        return Integer.compare(rank1, rank2);
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            List<LookupElement> lookupElements1 = onlineListFuture.get();
            if (lookupElements1 != null && lookupElements1.size() > 0) {
                //模型结果，通过相同字符串去重
                List<String> collect = lookupElements.stream().map(e -> e.getLookupString()).collect(Collectors.toList());
                //模型长结果，取去重后为长结果的内容
                List<LookupElement> longLookupElements = lookupElements1.stream().filter(e -> {
                    return !collect.contains(e.getLookupString());
                }).filter(e -> {
                    FillElement object = (FillElement) e.getObject();
                    if (object.getType() == 0) {
                        return true;
                    }
                    return false;
                }).collect(Collectors.toList());
                //模型短结果，通过相同字符串去重，取去重后为短结果的内容
                List<LookupElement> sortLookupElements = lookupElements1.stream().filter(e -> {
                    return !collect.contains(e.getLookupString());
                }).filter(e -> {
                    FillElement object = (FillElement) e.getObject();
                    if (object.getType() == 0) {
                        return false;
                    }
                    return true;
                }).collect(Collectors.toList());


                Map<String, String> fineTune = CommonUtil.getFineTunes();
                //模型中短结果（短结果的置顶逻辑）
                if (fineTune.containsKey("onlineSort") && fineTune.get("onlineSort").equals("true") && lookupElements.size() > 0) {
                    FillElement object = (FillElement) lookupElements.get(0).getObject();
                    if (object.getType() == 0) {
                        lookupElements.addAll(0, sortLookupElements);
                    } else {
                        lookupElements.addAll(1, sortLookupElements);
                    }
                }
                //模型长结果无条件拼接
                lookupElements.addAll(longLookupElements);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lookupElements;
    }


}
