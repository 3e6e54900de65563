// Stand-in for the IntelliJ Platform API: the IDE's name, version and build.
package com.intellij.openapi.application;

import com.intellij.openapi.application.impl.ApplicationInfoImpl;
import com.intellij.openapi.util.BuildNumber;

public abstract class ApplicationInfo {
    public static ApplicationInfo getInstance() {
        return ApplicationInfoImpl.getShadowInstance();
    }

    public abstract BuildNumber getBuild();

    public abstract String getVersionName();

    public abstract String getMajorVersion();

    public abstract String getMinorVersion();

    public String getFullVersion() {
        return getMajorVersion() + "." + getMinorVersion();
    }

    public String getFullApplicationName() {
        return getVersionName() + " " + getFullVersion();
    }
}
