// Stand-in for the IntelliJ Platform API: a color with a light and a dark variant (only the light one is used).
package com.intellij.ui;

import java.awt.Color;

public class JBColor extends Color {
    public static final JBColor WHITE = new JBColor(Color.WHITE, new Color(60, 63, 65));
    public static final JBColor GRAY = new JBColor(Color.GRAY, new Color(128, 128, 128));
    public static final JBColor DARK_GRAY = new JBColor(Color.DARK_GRAY, new Color(200, 200, 200));
    public static final JBColor BLUE = new JBColor(Color.BLUE, new Color(88, 157, 246));
    public static final JBColor GREEN = new JBColor(Color.GREEN, new Color(98, 150, 85));

    public JBColor(Color regular, Color dark) {
        // Ignores dark, unlike IntelliJ under dark themes.
        super(regular.getRed(), regular.getGreen(), regular.getBlue(), regular.getAlpha());
    }
}
