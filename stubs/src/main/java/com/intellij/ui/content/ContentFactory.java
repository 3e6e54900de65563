// Stand-in for the IntelliJ Platform API: makes Contents for a tool window.
package com.intellij.ui.content;

import com.intellij.ui.content.impl.ContentImpl;

import javax.swing.JComponent;

public interface ContentFactory {
    Content createContent(JComponent component, String displayName, boolean isLockable);

    final class SERVICE {
        private static final ContentFactory INSTANCE = ContentImpl::new;

        private SERVICE() {
        }

        public static ContentFactory getInstance() {
            return INSTANCE;
        }
    }
}
