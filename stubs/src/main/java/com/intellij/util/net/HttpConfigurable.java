// Stand-in for the IntelliJ Platform API: the IDE's HTTP proxy settings (from -Dhttp.proxyHost/-Dhttp.proxyPort).
package com.intellij.util.net;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

public class HttpConfigurable {
    private static final HttpConfigurable INSTANCE = new HttpConfigurable();
    /**
     * These read JVM system properties; the platform's fields come from the saved IDE proxy
     * settings and default to no proxy.
     */
    public boolean USE_HTTP_PROXY = System.getProperty("http.proxyHost") != null;
    public String PROXY_HOST = System.getProperty("http.proxyHost", "");
    public int PROXY_PORT = Integer.getInteger("http.proxyPort", 80);

    public static HttpConfigurable getInstance() {
        return INSTANCE;
    }

    public HttpURLConnection openHttpConnection(String location) throws IOException {
        URL url = new URL(location);
        if (USE_HTTP_PROXY && !PROXY_HOST.isEmpty()) {
            return (HttpURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(PROXY_HOST, PROXY_PORT)));
        }
        return (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
    }
}
