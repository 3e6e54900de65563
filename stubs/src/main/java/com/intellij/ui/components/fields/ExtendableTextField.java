// Stand-in for the IntelliJ Platform API: a JTextField showing its extensions as clickable icons at either end.
package com.intellij.ui.components.fields;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ExtendableTextField extends JTextField implements ExtendableTextComponent {
    private final List<Extension> extensions = new ArrayList<>();
    private final JPanel before = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    private final JPanel after = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));

    public ExtendableTextField() {
        before.setOpaque(false);
        after.setOpaque(false);
        add(before);
        add(after);
    }

    @Override
    public void setExtensions(Collection<? extends Extension> extensions) {
        this.extensions.clear();
        this.extensions.addAll(extensions);
        before.removeAll();
        after.removeAll();
        for (Extension extension : extensions) {
            // Only the non-hovered icon is ever shown; the platform field switches to
            // getIcon(true) while the mouse is over the icon.
            JLabel label = new JLabel(extension.getIcon(false));
            label.setToolTipText(extension.getTooltip());
            label.setBorder(BorderFactory.createEmptyBorder(0, extension.getIconGap(), 0, extension.getIconGap()));
            Runnable action = extension.getActionOnClick();
            if (action != null) {
                label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                label.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        action.run();
                    }
                });
            }
            (extension.isIconBeforeText() ? before : after).add(label);
        }
        revalidate();
        repaint();
    }

    @Override
    public Insets getInsets() {
        Insets insets = super.getInsets();
        if (before == null) {
            return insets;
        }
        return new Insets(insets.top, insets.left + before.getPreferredSize().width,
                insets.bottom, insets.right + after.getPreferredSize().width);
    }

    @Override
    public void doLayout() {
        Insets insets = super.getInsets();
        Dimension b = before.getPreferredSize();
        Dimension a = after.getPreferredSize();
        int h = getHeight() - insets.top - insets.bottom;
        before.setBounds(insets.left, insets.top, b.width, h);
        after.setBounds(getWidth() - insets.right - a.width, insets.top, a.width, h);
    }
}
