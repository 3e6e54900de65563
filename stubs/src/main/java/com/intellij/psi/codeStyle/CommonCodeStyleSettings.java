// Stand-in for the IntelliJ Platform API: code style settings shared by languages.
package com.intellij.psi.codeStyle;

public class CommonCodeStyleSettings {
}
