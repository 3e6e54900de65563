// Stand-in for the IntelliJ Platform API: the IDE's proxy selector (HttpConfigurable's proxy, else the system's).
package com.intellij.util.proxy;

import com.intellij.util.net.HttpConfigurable;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

public class CommonProxy extends ProxySelector {
    private static final CommonProxy INSTANCE = new CommonProxy();

    public static CommonProxy getInstance() {
        return INSTANCE;
    }

    public List<Proxy> select(URL url) {
        try {
            return select(url.toURI());
        } catch (URISyntaxException e) {
            return List.of(Proxy.NO_PROXY);
        }
    }

    @Override
    public List<Proxy> select(URI uri) {
        HttpConfigurable settings = HttpConfigurable.getInstance();
        if (settings.USE_HTTP_PROXY && !settings.PROXY_HOST.isEmpty()) {
            return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(settings.PROXY_HOST, settings.PROXY_PORT)));
        }
        ProxySelector system = ProxySelector.getDefault();
        return system == null || system == this ? List.of(Proxy.NO_PROXY) : system.select(uri);
    }

    @Override
    public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
    }
}
