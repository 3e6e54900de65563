// Stand-in for the IntelliJ Platform API: this host's identity, an IntelliJ IDEA 2021.3 (build IU-213.1; -Didea.build.number overrides).
package com.intellij.openapi.application.impl;

import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.util.BuildNumber;

public class ApplicationInfoImpl extends ApplicationInfo {
    private static final ApplicationInfoImpl INSTANCE = new ApplicationInfoImpl();
    private final BuildNumber build = BuildNumber.fromString(System.getProperty("idea.build.number", "IU-213.1"));

    public static ApplicationInfoImpl getShadowInstance() {
        return INSTANCE;
    }

    @Override
    public BuildNumber getBuild() {
        return build;
    }

    @Override
    public String getVersionName() {
        return "IntelliJ IDEA";
    }

    /** 2021 for baseline 213, from the build number as the IDE numbers its releases. */
    @Override
    public String getMajorVersion() {
        return String.valueOf(2000 + build.getBaselineVersion() / 10);
    }

    @Override
    public String getMinorVersion() {
        return String.valueOf(build.getBaselineVersion() % 10);
    }
}
