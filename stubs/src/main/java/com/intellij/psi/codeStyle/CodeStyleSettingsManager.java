// Stand-in for the IntelliJ Platform API: gives the code style settings in force (the defaults here).
package com.intellij.psi.codeStyle;

import com.intellij.openapi.project.Project;

public class CodeStyleSettingsManager {
    private static final CodeStyleSettingsManager INSTANCE = new CodeStyleSettingsManager();

    /**
     * The project is ignored and every caller shares one instance; IntelliJ keeps settings per
     * project.
     */
    public static CodeStyleSettingsManager getInstance(Project project) {
        return INSTANCE;
    }

    public CodeStyleSettings getCurrentSettings() {
        return CodeStyleSettings.getDefaults();
    }
}
