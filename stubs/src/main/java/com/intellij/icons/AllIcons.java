// Stand-in for the IntelliJ Platform API: the platform's icons, here blank 16x16 icons.
package com.intellij.icons;

import com.intellij.util.ui.EmptyIcon;

import javax.swing.Icon;

public class AllIcons {
    public static final class Actions {
        public static final Icon Refresh = EmptyIcon.create(16, 16);
    }

    public static final class General {
        public static final Icon ArrowDown = EmptyIcon.create(16, 16);
        public static final Icon ArrowUp = EmptyIcon.create(16, 16);
    }
}
