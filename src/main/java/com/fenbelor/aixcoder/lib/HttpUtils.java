/*
 * Performs blocking HTTP GET and form POST requests and returns the response body as a string. The
 * shared instance comes from getInstance through a nested holder class, so it is built when that
 * holder is first used. Every get and post overload only assembles a URI, optional headers or form
 * fields, and timeouts, then hands them to execute. The default timeouts are 1 000 ms to connect
 * and 10 000 ms to read.
 */
package com.fenbelor.aixcoder.lib;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import org.apache.http.client.utils.URIBuilder;

public class HttpUtils {
    public static HttpUtils getInstance() {
        return HttpUtilsInternal.INSTANCE;
    }

    private static class HttpUtilsInternal {
        static final HttpUtils INSTANCE = new HttpUtils();
        static final int DEFAULT_CONNECT_TIMEOUT = 1_000;
        static final int DEFAULT_SOCKET_TIMEOUT = 10_000;
    }

    public static void main(String[] args) {

    }
    /**
     * Form fields go in the request body; when the map is null or empty no body is attached and
     * execute sends a GET instead.
     */
    public String post(URI uri, Map<String, String> parameters, int connectTimeout, int socketTimeout, Map<String, String> header) throws IOException {
        return execute(uri, header, parameters, connectTimeout, socketTimeout);
    }
    public String post(URIBuilder uri, Map<String, String> parameters) throws URISyntaxException, IOException {
        return execute(uri.build(), null, parameters, HttpUtilsInternal.DEFAULT_CONNECT_TIMEOUT, HttpUtilsInternal.DEFAULT_SOCKET_TIMEOUT);
    }

    public String post(String uri, String path, Map<String, String> parameters) throws URISyntaxException, IOException {
        // setPath replaces any path already in the base string, and the map is sent as form
        // fields, not as query parameters.
        URIBuilder uriBuilder = new URIBuilder(uri).setPath(path);
        return execute(uriBuilder.build(), null, parameters, HttpUtilsInternal.DEFAULT_CONNECT_TIMEOUT, HttpUtilsInternal.DEFAULT_SOCKET_TIMEOUT);
    }
    public String post(String uri, String path, Map<String, String> parameters, int timeout) throws URISyntaxException, IOException {
        URIBuilder uriBuilder = new URIBuilder(uri).setPath(path);
        // The single timeout is used for both connecting and reading.
        return execute(uriBuilder.build(), null, parameters, timeout, timeout);
    }

    /**
     * get method without parameter
     */
    public String get(URI uri) throws IOException {
        return get(UUID.randomUUID().toString(), uri,
                HttpUtilsInternal.DEFAULT_CONNECT_TIMEOUT, HttpUtilsInternal.DEFAULT_SOCKET_TIMEOUT);
    }

    public String get(URIBuilder uriBuilder) throws URISyntaxException, IOException {
        return get(UUID.randomUUID().toString(), uriBuilder.build(),
                HttpUtilsInternal.DEFAULT_CONNECT_TIMEOUT, HttpUtilsInternal.DEFAULT_SOCKET_TIMEOUT);
    }

    // get method
    public String get(String uri, String path, Map<String, String> parameters)
            throws URISyntaxException, IOException {
        URIBuilder uriBuilder = new URIBuilder(uri).setPath(path);
        if (parameters != null) {
            // Each entry becomes a query parameter on the URI; a null map leaves the query as it
            // is.
            parameters.forEach(uriBuilder::addParameter);
        }
        return get(UUID.randomUUID().toString(), uriBuilder.build(),
                HttpUtilsInternal.DEFAULT_CONNECT_TIMEOUT, HttpUtilsInternal.DEFAULT_SOCKET_TIMEOUT);
    }

    // get method
    public String get(String uri, String path, Map<String, String> parameters, int connectTimeout, int socketTimeout)
            throws URISyntaxException, IOException {
        URIBuilder uriBuilder = new URIBuilder(uri).setPath(path);
        if (parameters != null) {
            parameters.forEach(uriBuilder::addParameter);
        }
        return get(UUID.randomUUID().toString(), uriBuilder.build(), connectTimeout, socketTimeout);
    }


    public String get(URI uri, int connectTimeout, int socketTimeout, Map<String,String> header) throws IOException {
        return execute(uri, header, null, connectTimeout, socketTimeout);
    }

    public String get(String uuid, URI uri, int connectTimeout, int socketTimeout) throws IOException {
        return execute(uri, null, null, connectTimeout, socketTimeout);
    }

    /**
     * execute with headers and parameters
     */
    private String execute(URI uri, Map<String, String> headerParameters, Map<String, String> bodyParameters, int connectTimeout, int socketTimeout)
            throws IOException {
        // A new client is built for each request, so the timeouts given here apply to this call
        // only.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(socketTimeout, TimeUnit.MILLISECONDS)
                .build();
        Request.Builder builder = new Request.Builder();
        builder.url(uri.toURL());
        // Header values are URL-encoded as UTF-8 before being set, so a value "a b" is sent as
        // "a+b". If encoding throws, the trace is printed and only that header is left out.
        if (headerParameters != null && headerParameters.size() > 0) {
            headerParameters.forEach((k, v) -> {
                try {
                    String encode = URLEncoder.encode(v, "UTF-8");
                    builder.header(k, encode);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            });
        }
        if (bodyParameters != null && bodyParameters.size() > 0) {
            FormBody.Builder form = new FormBody.Builder();
            bodyParameters.forEach(form::add);
            // Attaching a form body makes the request a POST; without it the builder's default GET
            // is used.
            builder.post(form.build());
        }

        client.newCall(builder.build());

        // The call blocks until the response arrives or a timeout raises an IOException. A missing
        // body yields an empty string; otherwise string() reads the whole body as text.
        ResponseBody responseBody = client.newCall(builder.build()).execute().body();
        if (responseBody == null) {
            return "";
        }
        return responseBody.string();
    }
}
