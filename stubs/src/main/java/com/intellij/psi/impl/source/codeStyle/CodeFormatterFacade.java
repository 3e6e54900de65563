// Stand-in for the IntelliJ Platform API: formats code with given settings for a language.
package com.intellij.psi.impl.source.codeStyle;

import com.intellij.lang.Language;
import com.intellij.psi.codeStyle.CodeStyleSettings;

/**
 * Lacks IntelliJ's formatting methods; it formats nothing.
 */
public class CodeFormatterFacade {
    private final CodeStyleSettings settings;
    private final Language language;

    public CodeFormatterFacade(CodeStyleSettings settings, Language language) {
        this.settings = settings;
        this.language = language;
    }
}
