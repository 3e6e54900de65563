// Stand-in for the IntelliJ Platform API: a popup window showing one component.
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.Disposable;
import com.intellij.ui.awt.RelativePoint;

public interface JBPopup extends Disposable {
    void show(RelativePoint point);

    void cancel();
}
