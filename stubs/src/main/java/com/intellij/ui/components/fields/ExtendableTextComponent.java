// Stand-in for the IntelliJ Platform API: a text field with clickable icons (extensions) inside it.
package com.intellij.ui.components.fields;

import java.util.Collection;
import javax.swing.Icon;

public interface ExtendableTextComponent {
    void setExtensions(Collection<? extends Extension> extensions);

    interface Extension {
        Icon getIcon(boolean hovered);

        default int getIconGap() {
            return 5;
        }

        default boolean isIconBeforeText() {
            return false;
        }

        default Runnable getActionOnClick() {
            return null;
        }

        default String getTooltip() {
            return null;
        }
    }
}
