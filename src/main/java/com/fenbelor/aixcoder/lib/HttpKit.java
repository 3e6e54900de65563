package com.fenbelor.aixcoder.lib;

import org.apache.http.client.fluent.Request;
import org.apache.http.client.utils.URIBuilder;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Plain GET requests to the local service.
 */
public class HttpKit {
    private static final int CONNECT_TIMEOUT = 1000;
    private static final int SOCKET_TIMEOUT = 5000;

    private HttpKit() {
        //utility class
    }

    /**
     * GETs url with params added to its query and returns the body; a status of 300 or more throws.
     */
    public static String get(String url, Map<String, String> params) throws IOException, URISyntaxException {
        URIBuilder builder = new URIBuilder(url);
        if (params != null) {
            params.forEach((k, v) -> {
                if (v != null) {
                    builder.addParameter(k, v);
                }
            });
        }
        return Request.Get(builder.build())
                .connectTimeout(CONNECT_TIMEOUT)
                .socketTimeout(SOCKET_TIMEOUT)
                .execute()
                .returnContent()
                .asString(StandardCharsets.UTF_8);
    }

    /**
     * Joins base and path with exactly one slash: ("http://h:1/", "/a") and ("http://h:1", "a")
     * both give "http://h:1/a".
     */
    public static String spliceURL(String base, String path) {
        if (base == null || base.isEmpty()) {
            return path;
        }
        if (path == null || path.isEmpty()) {
            return base;
        }
        boolean slashEnd = base.endsWith("/");
        boolean slashStart = path.startsWith("/");
        if (slashEnd && slashStart) {
            return base + path.substring(1);
        }
        return slashEnd || slashStart ? base + path : base + "/" + path;
    }
}
