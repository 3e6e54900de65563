// Stand-in for the IntelliJ Platform API: builds a popup around a component.
package com.intellij.openapi.ui.popup;

public interface ComponentPopupBuilder {
    JBPopup createPopup();
}
