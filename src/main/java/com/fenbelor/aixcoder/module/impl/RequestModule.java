/*
 * Sends HTTP calls for the completion service using the Apache fluent Request API. It covers GET
 * queries, file download, form POSTs to local or remote endpoints, a file upload guarded by a
 * hasfile check, and a token check. Base URLs come from ApplicationConfig.getEndpoint(ext). When
 * the local endpoint is in use, get and hasfile return early and the proxy is skipped. For remote
 * calls, the IDE's HTTP proxy settings are applied. Most methods print caught exceptions and
 * return null or false, while the post methods pass IOException to the caller.
 */
package com.fenbelor.aixcoder.module.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.util.net.HttpConfigurable;
import com.fenbelor.aixcoder.AixApplication;
import com.fenbelor.aixcoder.config.AixAppServiceConfig;
import com.fenbelor.aixcoder.config.ApplicationConfig;
import com.fenbelor.aixcoder.config.ConfigState;
import com.fenbelor.aixcoder.lib.CommonUtil;
import com.fenbelor.aixcoder.lib.HttpUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Consts;
import org.apache.http.HttpHost;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.fluent.Form;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.fluent.Response;
import org.apache.http.client.utils.URIBuilder;

public class RequestModule implements com.fenbelor.aixcoder.module.Module {


    /**
     * Shared by every instance and filled only by file(String, Map). Each key holds the latest map
     * stored under it.
     */
    public static final Map<String, Map<String, String>> uploadFile = new HashMap<>(100);
    private static final int LocalMaximumWaitingTime = 100;
    private static final Logger logger = Logger.getInstance(RequestModule.class);
    private static final List<Integer> timeOutTip = Arrays.asList(20, 200, 400, 600, 800, 1000);
    volatile Map<String, Integer> timeCount = new HashMap<>();
    /**
     * Set only by updateUUID, so queryUUID returns null until that method has been called.
     */
    private String uuid;
    private String up_uuid;

    public String getUp_uuid() {
        return up_uuid;
    }

    public String queryUUID() {
        return uuid;

    }

    public String updateUUID() {
        uuid = UUID.randomUUID().toString();
        return uuid;
    }

    public String get(Map<String, String> datas, String action, String ext) {

        // The local check uses the configured ext, while the URL below is built from the ext
        // argument.
        if (ApplicationConfig.getInstance().useLocalEndpoint(ApplicationConfig.getInstance().getExt()))
            return null;
        try {
            Request get = Request.Get(getUrlData(ApplicationConfig.getInstance().getEndpoint(ext) + action, datas));
            setViaProxy(get, ext);
            // Both timeouts are parsed from properties on every call. A missing or non-numeric
            // value throws NumberFormatException, which this catch does not handle.
            return get.connectTimeout(Integer.parseInt(AixApplication.getProperty("connect.timeout")))
                    .socketTimeout(Integer.parseInt(AixApplication.getProperty("socket.timeout"))).execute()
                    .returnContent().asString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public byte[] dowFile(String url) {
        try {
            Request get = Request.Get(url);
            setViaProxy(get, ApplicationConfig.getInstance().getExt());
            // No timeouts are set here, so the library defaults apply.
            return get.execute().returnContent().asBytes();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sends through HttpUtils with a 100 ms connect timeout and the configured performance value;
     * the form entity built here is not sent.
     */
    public String post_local(Map<String, String> datas, String action, String ext) throws IOException {
        String endpoint = ApplicationConfig.getInstance().getEndpoint(ext);
        boolean useLocal = ApplicationConfig.getInstance().useLocalEndpoint(ext);
        Form form = Form.form();
        datas.forEach(form::add);
        URI uri = null;
        try {
            // setPath replaces any path already in the endpoint. If the URI cannot be built, uri
            // stays null.
            uri = new URIBuilder(endpoint).setPath(action).build();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        HashMap<String, String> parameters = ApplicationConfig.getInstance().getRequestParameters();
        Map<String, String> header = new HashMap<>();
        header.put("ext", parameters.get("ext"));
        header.put("uuid", parameters.get("uuid"));
        header.put("projectRoot", parameters.get("projectRoot"));
        UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(form.build(), Consts.UTF_8);
        // The connect timeout is 100 ms and the other limit comes from ConfigState.performance.
        // IOException passes to the caller.
        return HttpUtils.getInstance().post(uri, datas, 100, ConfigState.getInstance().performance, header);
    }

    public String post_local(Map<String, String> datas, String action, String ext, String endpoint, boolean useLocal) throws IOException {

        Form form = Form.form();
        datas.forEach(form::add);
        URI uri = null;
        try {
            uri = new URIBuilder(endpoint).setPath(action).build();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        Request post = Request.Post(uri);
        // For a local endpoint, a timeOut fine-tune value sets both timeouts; for example, "300"
        // gives 300 ms each. Without it, the connect timeout is 100 ms and the socket timeout
        // comes from ConfigState.performance.
        if (useLocal) {//本地
            Map<String, String> fineTune = CommonUtil.getFineTunes();
            if (fineTune.containsKey("timeOut")) {
                String timeOut = fineTune.get("timeOut");
                // A non-numeric timeOut throws NumberFormatException to the caller.
                int time = Integer.parseInt(timeOut);
                return post.connectTimeout(time).socketTimeout(time).addHeader("ext", datas.get("ext"))
                        .addHeader("uuid", datas.get("uuid"))
                        .bodyForm(form.build(), Charset.forName("UTF-8")).execute().returnContent().asString();
            }
            return post.connectTimeout(100).socketTimeout(ConfigState.getInstance().performance)
                    .addHeader("ext", datas.get("ext"))
                    .addHeader("uuid", datas.get("uuid"))
                    .bodyForm(form.build(), Charset.forName("UTF-8")).execute().returnContent().asString();
        }
        // Remote calls use 2-second timeouts and add the enterprise credentials from
        // AixAppServiceConfig. The projectName header is taken from the "project" entry.
        Map<String, String> userPredictAuth = AixAppServiceConfig.getInstance().getUserPredictAuth();
        return post.connectTimeout(2000).socketTimeout(2000)
                .addHeader("ext", datas.get("ext"))
                .addHeader("uuid", datas.get("uuid"))
                .addHeader("enterpriseUserName", userPredictAuth.get("enterpriseUserName"))
                .addHeader("enterpriseToken", userPredictAuth.get("enterpriseToken"))
                .addHeader("enterpriseCode", userPredictAuth.get("enterpriseCode"))
                .addHeader("projectRepositoryUrl", datas.get("projectRepositoryUrl"))
                .addHeader("projectName", datas.get("project"))
                .addHeader("projectRoot", datas.get("projectRoot"))
                .bodyForm(form.build(), Charset.forName("UTF-8"))
                .execute().returnContent().asString();

    }


    public String post(Map<String, String> datas, String url) throws IOException {
        Form form = Form.form();
        datas.forEach(form::add);

        Request post = Request.Post(url);

        // Both timeouts are 100 ms and no proxy is applied.
        return post.connectTimeout(100).socketTimeout(100).bodyForm(form.build(), Charset.forName("UTF-8")).execute()
                .returnContent().asString();
    }

    public String getUrlData(String url, Map<String, String> maps) {
        StringBuffer sb = new StringBuffer(url);
        if (maps.size() > 0) {
            sb.append("?");
        }
        maps.forEach((k, v) -> sb.append(k).append("=").append(v).append("&"));

        return sb.toString();

    }

    public JSONArray getJSONArray(String data) {
        JSONArray array = null;
        try {
            // Malformed input is printed and null is returned.
            array = JSONArray.parseArray(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return array;
    }

    public JSONObject getJSONObject(String data) {
        JSONObject array = null;
        try {
            // Malformed input is printed and null is returned.
            array = JSONObject.parseObject(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return array;
    }

    //如果使用代理
    public void setViaProxy(Request request, String ext) {
        // A null ext or a local endpoint sends the request directly.
        if (ext == null || ApplicationConfig.getInstance().useLocalEndpoint(ext)) {
            return;
        }
        boolean use_http_proxy = HttpConfigurable.getInstance().USE_HTTP_PROXY;
        if (use_http_proxy) {
            String proxy_host = HttpConfigurable.getInstance().PROXY_HOST;
            int proxy_port = HttpConfigurable.getInstance().PROXY_PORT;
            // The host and port are joined as "host:port", for example "proxy:8080".
            request.viaProxy(HttpHost.create(String.join(":", proxy_host, String.valueOf(proxy_port))));
        }
    }

    public void file(String join, Map<String, String> map) {
        uploadFile.put(join, map);
    }

    //上传文件
    public void file(Map<String, String> v, String ext) {

        // hasfile receives a copy without "text" and encodes fileid inside that copy. The upload
        // below still sends the original map, including text and the raw fileid.
        HashMap<String, String> stringStringHashMap = new HashMap<>(v);
        stringStringHashMap.remove("text");
        boolean hasfile = hasfile(stringStringHashMap, ext);
        if (hasfile) {
            logger.debug("上传过了，无需重复上传");
            return;
        } else {
            try {
                Form form = Form.form();
                v.forEach(form::add);
                Request post = Request.Post(ApplicationConfig.getInstance().getEndpoint(ext) + "file");
                setViaProxy(post, ext);
                // The response body is not checked. Any failure, including the 500 ms connect or
                // 1000 ms socket timeout, is printed.
                String s = post.bodyForm(form.build(), Charset.forName("UTF-8")).connectTimeout(500).socketTimeout(1000).execute()
                        .returnContent().asString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }

    //判断文件是否上传过了
    public boolean hasfile(Map<String, String> v, String ext) {
        // With a local endpoint this returns false, so file() goes on to upload.
        if (ApplicationConfig.getInstance().useLocalEndpoint(ApplicationConfig.getInstance().getExt()))
            return false;
        try {
            // fileid must be present, because URLEncoder.encode(null) throws NullPointerException,
            // which this catch does not handle.
            v.put("fileid", URLEncoder.encode(v.get("fileid"), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Form form = Form.form();
        v.forEach(form::add);
        try {
            String urlData = getUrlData(ApplicationConfig.getInstance().getEndpoint(ext) + "hasfile", v);
            Request post = Request.Get(urlData);
            setViaProxy(post, ext);
            String msg = post
                    .connectTimeout(500).execute().returnContent().asString();
            // If "result" is missing, getBoolean returns null and unboxing throws. The catch below
            // turns that into false.
            return JSONObject.parseObject(msg).getBoolean("result");

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns true only when the login file exists and the token check returns level 2. Any
     * failure, including a missing level that fails to unbox, gives false.
     */
    public boolean hasVip() {
        String login = new FileProperties().renderFile("login");
        if(StringUtils.isNotEmpty(login)){
            try {
                JSONObject json = JSONObject.parseObject(login);
                String token = json.getString("token");
                String uuid = json.getString("uuid");
                Form form = Form.form();
                form.add("token", token);
                Request request = Request.Post("https://plugin-service.example/util/plug/checkToken").bodyForm(form.build(), Charset.forName("UTF-8"));
                setViaProxy(request, ApplicationConfig.getInstance().getExt());

                Response response = request.execute();
                String s = response.returnContent().asString();
                JSONObject jsonObject = JSONObject.parseObject(s);
                if(jsonObject.getInteger("level") !=2){
                    return false;
                }
                return true;
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return false;
    }
}
