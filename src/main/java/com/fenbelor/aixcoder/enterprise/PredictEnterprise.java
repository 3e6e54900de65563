/*
 * Runs a local completion prediction and, when the user has predict authorization, a remote
 * enterprise one at the same time, then merges both into one list of lookup items. predict()
 * starts both requests, waits up to one second for the local one, and takes the enterprise result
 * only if it has finished by the time the local one completes. calculate() turns each prediction's
 * cached response into LookupElements. Responses are screened for error payloads and for a code
 * 10001 that marks a server URL plus ext as faulty; this state sits in static fields shared by
 * every instance. Call predict() before calculate().
 */
package com.fenbelor.aixcoder.enterprise;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.fenbelor.aixcoder.AixApplication;
import com.fenbelor.aixcoder.config.AixAppServiceConfig;
import com.fenbelor.aixcoder.config.ApplicationConfig;
import com.fenbelor.aixcoder.lib.CommonUtil;
import com.fenbelor.aixcoder.lib.PluginConfig;
import com.fenbelor.aixcoder.predict.IPredict;
import com.fenbelor.aixcoder.predict.IResponse;
import com.fenbelor.aixcoder.predict.PredictFactory;
import com.fenbelor.aixcoder.core.FillElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class PredictEnterprise {

    /**
     * Static flag shared by all instances: true means the next error response may notify.
     * isPredictErr clears it after notifying, and lookupElement sets it back after a response
     * without an error, so a run of errors gives one warning.
     */
    static boolean isPredictErr = true;

    /**
     * Keyed by "url-ext". Each value is the parsed 10001 response plus a "time" field holding the
     * millisecond timestamp when it was recorded.
     */
    static final Map<String, JSONObject> faultService = new HashMap<>();

    Future<?> executeOnPooledThread_local;
    Future<?> executeOnPooledThread_enterprise;
    /**
     * A single thread runs the local prediction and then the callback that installs the enterprise
     * result, so those two steps happen in order.
     */
    final ListeningExecutorService listeningExecutorService = MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(1));

    private volatile IPredict local;
    private volatile IPredict enterprise;


    public PredictEnterprise(IPredict local, IPredict enterprise) {
        this.local = local;
        // Without any predict authorization, enterprise stays null, which turns off the remote
        // path in both predict and calculate.
        if (AixAppServiceConfig.getInstance().getUserPredictAuth().size() > 0) {
            this.enterprise = enterprise;
        }

    }

    public IPredict getLocal() {
        return local;
    }

    public void setLocal(IPredict local) {
        this.local = local;
    }

    public void setEnterprise(IPredict enterprise) {
        this.enterprise = enterprise;
    }

    public void predict() {
        Application application = ApplicationManager.getApplication();

        ListenableFuture<IPredict> localFuture = listeningExecutorService.submit(() -> PredictFactory.getInstance().predict(local, true));

        if (enterprise != null) {
            String serverUrl = this.enterprise.getRequest().getServerUrl();
            String ext = ApplicationConfig.getInstance().getRequestParameters().get("ext");
            // While url-ext is marked faulty, the enterprise request is skipped and enterprise
            // keeps its unpredicted object.
            if (isFaultService(serverUrl, ext)) {
                //不工作
                System.out.println("故障服务");
            } else {
                // Runs on the IDE's pooled threads, in parallel with the local task on the
                // single-thread executor.
                Future<IPredict> enterpriseFuture = application.executeOnPooledThread(() -> {
                    return PredictFactory.getInstance().predict(enterprise, true);
                });
                PredictEnterprise predictEnterprise = this;
                Futures.addCallback(localFuture, new FutureCallback<IPredict>() {
                    @Override
                    public void onSuccess(IPredict iPredictFuture) {
                        try {
                            // With a zero timeout, get only succeeds if the remote task has
                            // already finished; otherwise it throws, the stack trace is printed,
                            // and enterprise keeps its previous object.
                            predictEnterprise.setEnterprise(enterpriseFuture.get(0L, TimeUnit.MILLISECONDS));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(@NotNull Throwable throwable) {

                    }
                }, listeningExecutorService);
            }
        }

        try {
            // Waits at most 1000 ms; on timeout local is left as it was and the task keeps
            // running. An interrupt is swallowed without output.
            setLocal(localFuture.get(1000L, TimeUnit.MILLISECONDS));
        } catch (InterruptedException e) {
        } catch (ExecutionException | TimeoutException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty list for a null prediction or an error response. Otherwise it records fault
     * or auth state, parses the cached text and builds the lookup items.
     */
    List<LookupElement> lookupElement(IPredict iPredict) {
        if (iPredict == null) {
            return new ArrayList<>(0);
        }
        IResponse response = iPredict.getResponse();
        String ext = ApplicationConfig.getInstance().getRequestParameters().get("ext");

        String cache = iPredict.getCache("");
        if (isPredictErr(cache)) {
            return new ArrayList<>();
        }
        isPredictErr = true;

        checkService(iPredict.getCache(""), iPredict.getRequest().getServerUrl(), ext);

        String predictCache = iPredict.getCache("");
        List<FillElement> fillElements = AixApplication.runReadAction(() -> {
            // Runs as a read action because the parse uses the editor, the completion parameters
            // and the prefix matcher.
            return response.response(predictCache, iPredict.getCompletionParameters(), iPredict.getCurrentEditorImpl(), iPredict.getPrefixMatcher());
        });


        //构造生成LookupElement对象集合
        return iPredict.getLookupElement().getLookupElement(fillElements);
    }


    /**
     * Null counts as an error. Only text wrapped in braces, outside enterprise mode, is parsed.
     * For example {"err":"3"} is an error and raises at most one warning, while {"err":"0"} or a
     * body without "err" passes.
     */
    public boolean isPredictErr(String json) {
        if (json == null) {
            return true;
        }
        if (json.startsWith("{") && json.endsWith("}") && !AixAppServiceConfig.getInstance().isEnterprise()) {
            JSONObject jsonObject = JSON.parseObject(json);

            if (jsonObject.containsKey("err") && !jsonObject.getString("err").equals("0")) {
                if (isPredictErr) {
                    isPredictErr = false;
                    PluginConfig.notification(0L, "aiXcoder", jsonObject.getString("err"), NotificationType.WARNING);

                }
                return true;
            }
        }
        return false;
    }

    public void checkService(String json, String url, String ext) {
        if (url == null) {
            return;
        }
        // Code 10001 marks url-ext as faulty from now on; code 500 sets the user predict auth
        // notification flag. Any parse failure is ignored.
        if (json.startsWith("{") && json.endsWith("}")) {
            try {
                JSONObject jsonObject = JSON.parseObject(json);
                if (jsonObject.containsKey("code") && jsonObject.getIntValue("code") == 10001) {
                    Integer data = jsonObject.getIntValue("data");
                    jsonObject.put("time", System.currentTimeMillis());
                    faultService.put(String.join("-", url, ext), jsonObject);
                }

                if (jsonObject.containsKey("code") && jsonObject.getIntValue("code") == 500) {
                    AixAppServiceConfig.getInstance().setUserPredictAuthNotification(true);
                }
            } catch (Exception ignored) {
            }
        }
    }

    public boolean isFaultService(String url, String ext) {
        url = String.join("-", url, ext);
        if (url != null && faultService.containsKey(url)) {
            JSONObject jsonObject = faultService.get(url);
            long time = jsonObject.getLong("time");
            Integer data = jsonObject.getIntValue("data");
            // A data value of 0 means the fault never expires.
            if (data == 0) {//视为永久
                return true;
            }
            time = System.currentTimeMillis() - time;
            // data is a duration in milliseconds. For example, with data 5000 recorded at T, a
            // check at T+3000 gives 3000 < 5000, so it is still faulty. At T+6000 the entry is
            // removed and the service is tried again.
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
     * The list keeps the local items first, then adds enterprise items whose lookup string no
     * local item has. For example, local [a, b] and enterprise [b, c] give [a, b, c].
     */
    public List<LookupElement> calculate(List<LookupElement> systemData) {
        List<LookupElement> calculate_local = this.lookupElement(local);
        if (CommonUtil.isDev()) {
            System.out.println("本地计算结果:" + calculate_local.stream().map(e -> e.getLookupString()).collect(Collectors.joining(" , ")));
        }
        if (enterprise != null) {
            List<LookupElement> calculate_enterprise = this.lookupElement(enterprise);
            if (CommonUtil.isDev()) {
                System.out.println("远程计算结果:" + calculate_enterprise.stream().map(e -> e.getLookupString()).collect(Collectors.joining(" , ")));
            }
            // Compares each enterprise item against every local item, so matching is by exact
            // lookup string only.
            calculate_enterprise = calculate_enterprise.stream().filter(e -> {
                for (LookupElement f : calculate_local) {
                    if (f.getLookupString().equals(e.getLookupString())) {
                        return false;
                    }
                }
                return true;
            }).collect(Collectors.toList());

            if (calculate_enterprise.size() > 0) {
                System.out.println("远程服务有作用");
                calculate_local.addAll(calculate_enterprise);
            }

        }
        if (CommonUtil.isDev()) {
            System.out.println("合并计算结果:" + calculate_local.stream().map(e -> e.getLookupString()).collect(Collectors.joining(" , ")));
        }
        return calculate_local;
    }
}
