// Stand-in for the IntelliJ Platform API: loads icons from resources.
package com.intellij.openapi.util;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import java.net.URL;

public final class IconLoader {
    private IconLoader() {
    }

    public static Icon findIcon(String path, ClassLoader classLoader) {
        String resource = path.startsWith("/") ? path.substring(1) : path;
        return classLoader == null ? null : findIcon(classLoader.getResource(resource), true);
    }

    public static Icon findIcon(URL url, boolean useCache) {
        // Ignores useCache: each call makes a new, uncached ImageIcon.
        return url == null ? null : new ImageIcon(url);
    }
}
