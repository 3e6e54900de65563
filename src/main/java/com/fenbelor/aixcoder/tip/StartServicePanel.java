/*
 * Builds a fixed-size Swing panel with two labels stacked over a checkbox, using the IntelliJ
 * GridLayoutManager. The constructor runs the layout code, so every public field is set once the
 * object exists, and the root component is what a caller embeds in a dialog.
 */
package com.fenbelor.aixcoder.tip;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Body of the service prompt dialog: the logo, the message and the "never remind" box.
 */
public class StartServicePanel {
    public JPanel root;
    public JLabel biaoti;
    public JLabel content;
    public JCheckBox isshowStartPage;

    public StartServicePanel() {
        $$$setupUI$$$();
    }

    /**
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        root = new JPanel();
        // Four rows in one column with a 10-pixel margin on every side: rows 0 and 1 hold the
        // labels, row 2 a spacer and row 3 the checkbox.
        root.setLayout(new GridLayoutManager(4, 1, new Insets(10, 10, 10, 10), -1, -1, false, false));
        // Asks for 520 by 220 pixels; the spacer below takes whatever height the labels leave.
        root.setPreferredSize(new Dimension(520, 220));
        biaoti = new JLabel();
        // Both labels start with no text, so whatever shows the panel has to fill them.
        biaoti.setText("");
        root.add(biaoti, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        content = new JLabel();
        content.setText("");
        root.add(content, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        // The spacer wants to grow vertically, which pushes the checkbox to the bottom edge.
        root.add(new Spacer(), new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        isshowStartPage = new JCheckBox();
        isshowStartPage.setText("Never remind");
        // Anchored west, so the checkbox sits at the left rather than centred like the labels.
        root.add(isshowStartPage, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return root;
    }
}
