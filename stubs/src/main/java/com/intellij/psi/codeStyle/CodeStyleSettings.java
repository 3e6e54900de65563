// Stand-in for the IntelliJ Platform API: the code style settings.
package com.intellij.psi.codeStyle;

public class CodeStyleSettings extends CommonCodeStyleSettings {
    private static final CodeStyleSettings DEFAULTS = new CodeStyleSettings();

    public static CodeStyleSettings getDefaults() {
        return DEFAULTS;
    }
}
