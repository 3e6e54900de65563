/*
 * Sends static-analysis data (classes, type definitions and imported classes) as JSON POST
 * requests to the "/static_data" path of each resolved endpoint. findServerUrl picks at most one
 * remote endpoint from fine-tune settings, enterprise config or a pro property, and adds the local
 * service endpoint when that is enabled. The three public multi-endpoint senders log the payload
 * and call their per-endpoint overload once per URL. The per-endpoint overloads probe reachability
 * first, then run the request on a pooled thread and log failures instead of throwing.
 * sendAddTypeDefinition skips sending when its serialized inputs equal those of the previous call,
 * using a static field shared by all instances.
 */
package com.fenbelor.aixcoder.module.analysis;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.fenbelor.aixcoder.AixApplication;
import com.fenbelor.aixcoder.config.AixAppServiceConfig;
import com.fenbelor.aixcoder.config.ApplicationConfig;
import com.fenbelor.aixcoder.enterprise.AixConfig;
import com.fenbelor.aixcoder.lib.CommonUtil;
import com.fenbelor.aixcoder.module.ModuleConfig;
import com.fenbelor.aixcoder.module.console.AixLogger;
import com.fenbelor.aixcoder.module.console.LogType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.fluent.Request;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;

public class RequestStaticData {
    /**
     * Used as both the connect and the socket timeout, in milliseconds, of every HTTP request;
     * connectionTimeout is only passed to the reachability probe.
     */
    private final int timeout = 30000;//请求超时时间
    /**
     * Not final because findServerUrl overwrites it from the "connectionTimeout" fine-tune, and
     * the new value stays on this instance for later probes.
     */
    private int connectionTimeout = 200;//连接超时时间
    private final static AixLogger staticAnalyseLogger = AixLogger.of(LogType.STATIC_ANALYSE);
    static String sendAddClassCache;
    /**
     * Static, so duplicate detection spans all instances; it holds the last cache key that was
     * sent.
     */
    static String sendAddTypeDefinitionCacheStr;

    /**
     * The remote endpoint is chosen in this order: lineLevelEndpoint fine-tune, remoteEndpoint
     * fine-tune, enterprise config, then the pro "server.url" property. The list is empty when
     * none applies and the local service is off, and callers then send nothing.
     */
    public List<String> findServerUrl() {
        // Integer.parseInt throws NumberFormatException on a non-numeric value, and that exception
        // reaches the caller.
        if (CommonUtil.getFineTunes().containsKey("connectionTimeout")) {
            connectionTimeout = Integer.parseInt(CommonUtil.getFineTunes().get("connectionTimeout"));
        }
        String endpoint = null;
        if (CommonUtil.getFineTunes().containsKey("lineLevelEndpoint")) {
            endpoint = CommonUtil.getFineTunes().get("lineLevelEndpoint");
        } else if (CommonUtil.getFineTunes().containsKey("remoteEndpoint")) {
            endpoint = CommonUtil.getFineTunes().get("remoteEndpoint");
        } else if (AixAppServiceConfig.getInstance().isEnterprise()) {
            endpoint = AixConfig.getInstance().getValue("lineLevelEndpoint");
            // An empty enterprise value falls through to the next key: lineLevelEndpoint, then
            // remoteEndpoint, then endpoint.
            if ("".equals(endpoint)) {
                endpoint = AixConfig.getInstance().getValue("remoteEndpoint");
            }
            if ("".equals(endpoint)) {
                endpoint = AixConfig.getInstance().getValue("endpoint");
            }
        } else if (AixAppServiceConfig.getInstance().isPro(null)) {
            endpoint = AixApplication.getProperty("server.url");
        }
        List<String> endpoints = new ArrayList<>();
        if (endpoint != null) {
            endpoints.add(endpoint);
        }
        if (CommonUtil.isLocalServiceEnabled()) {
            //本地服务
            endpoints.add(ModuleConfig.getDefaultLocalEndpoint());
        }
        return endpoints;
    }

    /**
     * 发送向服务添加class的处理
     *
     * @param classInfoList 文件信息列表
     * @param projectRoot   项目根路径
     * @param project   项目
     */
    public void sendAddClass(List<?> classInfoList, String projectRoot, Project project) {
        // The payload is logged once here, however many endpoints follow.
        staticAnalyseLogger.info("静态分析 addClass: " + JSON.toJSONString(classInfoList));
        findServerUrl().forEach(e -> sendAddClass(classInfoList, projectRoot, project, e));
    }

    /**
     * 发送向服务添加类型定义的处理
     *
     * @param classInfoList 类型定义列表
     * @param projectRoot   项目根路径
     * @param project   项目
     */
    public void sendAddTypeDefinition(List<JSONObject> classInfoList, String projectRoot, Project project, List<JSONObject> listLambda, String scope) {
        String toJSONString = JSON.toJSONString(classInfoList);
        staticAnalyseLogger.info("静态分析 addTypeDefinition: " + toJSONString);

        // The comparison is on the serialized project root, scope, variables and lambdas together.
        String cacheKey = JSON.toJSONString(new Object[]{projectRoot, scope, classInfoList, listLambda});
        // An identical key returns before any endpoint is resolved. The key is stored before
        // sending, so a repeated call with the same inputs is skipped even if the earlier send
        // failed.
        if (cacheKey.equals(sendAddTypeDefinitionCacheStr)) {
            return;
        }
        sendAddTypeDefinitionCacheStr = cacheKey;
        for (String url : findServerUrl()) {
            // The whole per-endpoint call runs on a pooled thread, so its reachability probe also
            // leaves the caller's thread; that overload then schedules one more pooled task for
            // the request.
            ApplicationManager.getApplication().executeOnPooledThread(() -> sendAddTypeDefinition(classInfoList, projectRoot, project, url, listLambda, scope));
        }
    }

    /**
     * 发送向服务导入相关class的处理
     *
     * @param addImportedClassesAction 动作
     * @param qualifiedNameList  全名列表
     * @param filePath           文件路径
     * @param projectRoot        项目根路径
     * @param project        项目
     */
    public void sendAddImportedClasses(String addImportedClassesAction, List<String> qualifiedNameList, String filePath, String projectRoot, Project project) {
        staticAnalyseLogger.info("静态分析 addImportedClasses: " + JSON.toJSONString(qualifiedNameList));
        findServerUrl().forEach(e -> sendAddImportedClasses(addImportedClassesAction, qualifiedNameList, filePath, projectRoot, project, e));
    }

    /**
     * 发送向服务添加class的处理
     *
     * @param classInfoList 文件信息列表
     * @param projectRoot   项目根路径
     * @param project   项目
     * @param endpoint      接口地址
     */
    public void sendAddClass(List<?> classInfoList, String projectRoot, Project project, String endpoint) {
        // For addClass and addImportedClasses the probe runs on the calling thread; an unreachable
        // endpoint is logged and skipped without scheduling any request.
        if (!CommonUtil.isConnection(endpoint, connectionTimeout, null)) {
            staticAnalyseLogger.error("静态分析 地址不通: " + endpoint + "\n");
            return;
        }

        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            try {
                // URIBuilder.setPath replaces any path already in the endpoint with
                // "/static_data", keeping scheme, host and port.
                Request request = Request.Post(new URIBuilder(endpoint)
                        .setPath("/static_data")
                        .build());
                JSONObject data = new JSONObject();
                data.fluentPut("type", "static_data")
                        .fluentPut("ext", "java(Java)")
                        .fluentPut("action", "addClass");
                data.fluentPut("projectRoot", projectRoot)
                        .fluentPut("addClassAction", "add")
                        .fluentPut("classInfos", classInfoList);
                // uuid goes into both the body and a header, while the projectRoot header comes
                // from the request parameters and the body's projectRoot comes from the argument.
                final HashMap<String, String> datas = ApplicationConfig.getInstance().getRequestParameters();
                data.put("uuid", datas.get("uuid"));
                request.connectTimeout(timeout).socketTimeout(timeout)
                        .addHeader("ext", data.getString("ext"))
                        .addHeader("uuid", datas.get("uuid"))
                        .addHeader("projectRoot", datas.get("projectRoot"))
                        .bodyString(data.toJSONString(), ContentType.APPLICATION_JSON);
                // Only addClass reads the response and logs it; the other two senders discard the
                // content.
                String asString = request.execute()
                        .returnContent().asString();
                staticAnalyseLogger.info(String.format("sendAddClass URL:%s,返回数据:%s", endpoint, asString));
            } catch (Exception e) {
                // Any failure, including a bad URI or an I/O error, is logged with its stack trace
                // here and never reaches the caller.
                staticAnalyseLogger.error(e, "静态分析 addClass: " + e.getMessage() + "\n");
            }
        });
    }

    /**
     * 发送向服务添加类型定义的处理
     *
     * @param classInfoList 类型定义列表
     * @param projectRoot   项目根路径
     * @param project   项目
     * @param endpoint      接口地址
     */
    public void sendAddTypeDefinition(List<JSONObject> classInfoList, String projectRoot, Project project, String endpoint, List<JSONObject> listLambda, String scope) {
        if (!CommonUtil.isConnection(endpoint, connectionTimeout, null)) {
            staticAnalyseLogger.error("静态分析 地址不通: " + endpoint + "\n");
            return;
        }

        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            try {
                Request request = Request.Post(new URIBuilder(endpoint)
                        .setPath("/static_data")
                        .build());
                JSONObject data = new JSONObject();
                data.fluentPut("type", "static_data")
                        .fluentPut("ext", "java(Java)")
                        .fluentPut("projectRoot", projectRoot);
                // The "reset" action is sent with the scope string, the variables list under
                // "variables" and the lambda list under "lambdas".
                data.fluentPut("addTypeDefinitionAction", "reset")
                        .fluentPut("scope", scope)
                        .fluentPut("action", "addTypeDefinition")
                        .fluentPut("variables", classInfoList)
                        .fluentPut("lambdas", listLambda);
                final HashMap<String, String> datas = ApplicationConfig.getInstance().getRequestParameters();
                data.put("uuid", datas.get("uuid"));

                request.connectTimeout(timeout).socketTimeout(timeout)
                        .addHeader("ext", data.getString("ext"))
                        .addHeader("uuid", datas.get("uuid"))
                        .addHeader("projectRoot", datas.get("projectRoot"))
                        .bodyString(data.toJSONString(), ContentType.APPLICATION_JSON);
                request.execute().discardContent();
            } catch (Exception e) {
                staticAnalyseLogger.error(e, "静态分析 addTypeDefinition: " + e.getMessage() + "\n");
            }
        });
    }

    /**
     * 发送向服务导入相关class的处理
     *
     * @param addImportedClassesAction 动作
     * @param qualifiedNameList  全名列表
     * @param filePath           文件路径
     * @param projectRoot        项目根路径
     * @param project        项目
     * @param endpoint              接口地址
     */
    public void sendAddImportedClasses(String addImportedClassesAction, List<String> qualifiedNameList, String filePath, String projectRoot, Project project, String endpoint) {
        if (!CommonUtil.isConnection(endpoint, connectionTimeout, null)) {
            staticAnalyseLogger.error("静态分析 地址不通: " + endpoint + "\n");
            return;
        }

        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            try {
                Request request = Request.Post(new URIBuilder(endpoint)
                        .setPath("/static_data")
                        .build());
                JSONObject data = new JSONObject();
                data.put("type", "static_data");
                data.put("ext", "java(Java)");
                // The file path is sent under the key "fileid".
                data.put("fileid", filePath);
                data.put("projectRoot", projectRoot);
                data.put("action", "addImportedClasses");
                data.put("classes", qualifiedNameList);
                data.put("addImportedClassesAction", addImportedClassesAction);

                final HashMap<String, String> datas = ApplicationConfig.getInstance().getRequestParameters();
                data.put("uuid", datas.get("uuid"));

                request.connectTimeout(timeout).socketTimeout(timeout)
                        .addHeader("ext", data.getString("ext"))
                        .addHeader("uuid", datas.get("uuid"))
                        .addHeader("projectRoot", datas.get("projectRoot"))
                        .bodyString(data.toJSONString(), ContentType.APPLICATION_JSON);
                request.execute().discardContent();
            } catch (Exception e) {
                staticAnalyseLogger.error(e, "静态分析 addImportedClasses: " + e.getMessage() + "\n");
            }
        });
    }
}
