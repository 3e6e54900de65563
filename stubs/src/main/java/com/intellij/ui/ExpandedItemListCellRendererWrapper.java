// Stand-in for the IntelliJ Platform API: a list cell renderer that delegates to the renderer it wraps.
package com.intellij.ui;

import java.awt.Component;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class ExpandedItemListCellRendererWrapper<T> implements ListCellRenderer<T> {
    private final ListCellRenderer<? super T> wrappee;

    public ExpandedItemListCellRendererWrapper(ListCellRenderer<? super T> wrappee) {
        this.wrappee = wrappee;
    }

    @Override
    public Component getListCellRendererComponent(JList<? extends T> list, T value, int index, boolean isSelected, boolean cellHasFocus) {
        return wrappee.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    }
}
