// Stand-in for the IntelliJ Platform API: sets the accessible name of a component.
package com.intellij.util.ui.accessibility;

import java.awt.Component;
import javax.accessibility.AccessibleContext;

public class AccessibleContextUtil {
    public static void setName(Component component, String name) {
        AccessibleContext context = component.getAccessibleContext();
        if (context != null) {
            context.setAccessibleName(name);
        }
    }
}
