// Stand-in for the IntelliJ Platform API: border factory.
package com.intellij.util.ui;

public class JBUI {
    public static final class Borders {
        public static JBEmptyBorder empty(int top, int left, int bottom, int right) {
            return new JBEmptyBorder(top, left, bottom, right);
        }
    }
}
