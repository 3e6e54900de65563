// Stand-in for the IntelliJ Platform API: Swing helpers.
package com.intellij.util.ui;

import java.awt.Font;
import javax.swing.plaf.FontUIResource;
import javax.swing.text.StyleContext;

public class UIUtil {
    /** The same font as a composite font, which falls back to other fonts for glyphs it lacks. */
    public static FontUIResource getFontWithFallback(Font font) {
        Font composite = StyleContext.getDefaultStyleContext().getFont(font.getFamily(), font.getStyle(), font.getSize());
        return composite instanceof FontUIResource ? (FontUIResource) composite : new FontUIResource(composite);
    }
}
