// Stand-in for the IntelliJ Platform API: shades of gray.
package com.intellij.ui;

import java.awt.Color;

public final class Gray extends Color {
    public static final Gray _55 = new Gray(55);
    public static final Gray _80 = new Gray(80);
    public static final Gray _156 = new Gray(156);
    public static final Gray _176 = new Gray(176);
    public static final Gray _245 = new Gray(245);

    private Gray(int level) {
        super(level, level, level);
    }
}
