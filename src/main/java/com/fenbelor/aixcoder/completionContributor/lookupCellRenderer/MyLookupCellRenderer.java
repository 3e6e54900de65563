package com.fenbelor.aixcoder.completionContributor.lookupCellRenderer;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.ui.ExpandedItemListCellRendererWrapper;
import com.fenbelor.aixcoder.lib.CommonUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

/**
 * Renders the lookup list as the IDE does, and puts the aiXcoder icon before the system items that
 * a prediction also proposed.
 */
public class MyLookupCellRenderer {

    /**
     * Hash codes (as strings) of the system items that matched a prediction.
     */
    private final List<String> images;
    /**
     * The system items that may be marked (the top of the list).
     */
    private final List<LookupElement> systemList;

    public MyLookupCellRenderer(List<String> images, List<LookupElement> systemList) {
        this.images = images;
        this.systemList = systemList;
    }

    public ListCellRenderer build(ExpandedItemListCellRendererWrapper wrapper) {
        return new ListCellRenderer<Object>() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                // The IDE renderer runs first, so unmarked rows look exactly as the IDE draws
                // them.
                Component component = wrapper.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (!isMarked(value)) {
                    return component;
                }
                JPanel panel = new JPanel(new BorderLayout());
                // The panel takes the cell's background, so a selected row is coloured under the
                // icon as well.
                panel.setBackground(component.getBackground());
                panel.add(new JLabel(CommonUtil.getIcon()), BorderLayout.WEST);
                panel.add(component, BorderLayout.CENTER);
                return panel;
            }
        };
    }

    private boolean isMarked(Object value) {
        // Both must hold: the item is in systemList, and images contains String.valueOf of its
        // hashCode, which is how images must be filled.
        return value instanceof LookupElement && systemList.contains(value)
                && images.contains(String.valueOf(value.hashCode()));
    }
}
