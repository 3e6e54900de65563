// Stand-in for the IntelliJ Platform API: path helpers.
package com.intellij.util;

import java.io.File;

public class PathUtil {
    /**
     * A null path throws here; the platform's PathUtil returns null for it.
     */
    public static String toSystemDependentName(String path) {
        return path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
    }
}
