package com.fenbelor.aixcoder.module;

import java.util.Locale;

/**
 * Operating system of the running JVM, read once from the "os.name" and "os.arch" properties.
 */
public class OsCheck {

    private static OSType detectedOS;

    public static OSType getOperatingSystemType() {
        if (detectedOS == null) {
            String os = System.getProperty("os.name", "generic").toLowerCase(Locale.ENGLISH);
            if (os.contains("mac") || os.contains("darwin")) {
                detectedOS = OSType.MacOS;
            } else if (os.contains("win")) {
                detectedOS = OSType.Windows;
            } else if (os.contains("nux") || os.contains("nix")) {
                detectedOS = OSType.Linux;
            } else {
                detectedOS = OSType.Other;
            }
        }
        return detectedOS;
    }

    /**
     * An Apple silicon Mac: macOS on an arm64/aarch64 JVM.
     */
    public static boolean isAppleM1() {
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ENGLISH);
        return getOperatingSystemType() == OSType.MacOS && (arch.contains("aarch64") || arch.contains("arm64"));
    }
}
