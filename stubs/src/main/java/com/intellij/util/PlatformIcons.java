// Stand-in for the IntelliJ Platform API: element icons, here blank 16x16 icons.
package com.intellij.util;

import com.intellij.util.ui.EmptyIcon;

import javax.swing.Icon;

public interface PlatformIcons {
    Icon CLASS_ICON = EmptyIcon.create(16, 16);
    Icon FUNCTION_ICON = EmptyIcon.create(16, 16);
    Icon VARIABLE_ICON = EmptyIcon.create(16, 16);
}
