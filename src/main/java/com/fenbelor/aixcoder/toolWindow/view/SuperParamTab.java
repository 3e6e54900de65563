/*
 * Builds the tool-window tab that shows a search field above a scrollable, vertically stacked list
 * of parameter panels. Pressing Enter in the field runs searchAndReinstall, which, on the UI
 * thread, clears the list, asks SuperParam.search for matching constants, and adds each constant's
 * cached view panel after refreshing its value. SuperParamView also calls searchAndReinstall after
 * saving an edit, passing false so the scroll position is kept. getContent lazily wraps the root
 * panel for the tool window.
 */
package com.fenbelor.aixcoder.toolWindow.view;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.ui.JBColor;
import com.intellij.ui.components.fields.ExtendableTextField;
import com.intellij.ui.components.panels.VerticalLayout;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import org.jetbrains.annotations.NotNull;

/**
 * 超参Tab
 */
public class SuperParamTab {
    
    public SuperParamTab(@NotNull ToolWindow toolWindow) {
        this.toolWindow = toolWindow;
        // setupUI assigns searchBar, scroller and params, so it must run before any of them is
        // used below.
        this.setupUI();
        searchBar.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                // Only Enter starts a search, and other key releases are ignored, so typing alone
                // does not rebuild the list.
                if (e.getKeyCode() != KeyEvent.VK_ENTER) {
                    return;
                }
                searchAndReinstall(true);
            }
        });
        // The hint text documents the two special inputs that search() handles: an empty field for
        // all parameters and "%" for modified ones.
        final var searchPrompt = new TextPrompt("Enter 搜超参和 Tip。空 = 全部，% = 已修改", searchBar);
        searchPrompt.changeStyle(Font.BOLD);
        searchPrompt.setForeground(JBColor.GRAY);
        searchPrompt.setHorizontalAlignment(SwingConstants.LEFT);
        scroller.setBorder(BorderFactory.createEmptyBorder());
        // Replaces the FlowLayout set in setupUI, so the panels stack vertically with a 5-pixel
        // gap.
        params.setLayout(new VerticalLayout(5));
    }
    
    /** 搜索超参并更新界面 */
    void searchAndReinstall(boolean resetScrollBar) {
        // invokeLater defers the rebuild to the UI thread, so it may be called from any thread,
        // and the search text is read when the task runs.
        ApplicationManager.getApplication().invokeLater(() -> {
            // Clears the old panels first, because each view's panel is a single cached instance
            // and can have only one parent.
            params.removeAll();
            final var text = searchBar.getText();
            final var results = SuperParam.search(text);
            for (SuperParam sp : results) {
                params.add(sp.getView().updateValueAndGetPanel());
            }
            // Enter passes true to jump back to the top, while an edit passes false to keep the
            // user's place.
            if (resetScrollBar) {
                scroller.getVerticalScrollBar().setValue(0);
            }
            // Forces the tree to be laid out and repainted after its children change.
            main.updateUI();
        });
    }

    /**
     * Created once and returned on every later call, wrapping main under the title "SP".
     */
    public AixToolWindowContent getContent() {
        if (content == null) {
            content = new AixToolWindowContent("SP", toolWindow, main, false);
        }
        return content;
    }
    

    private final ToolWindow toolWindow;
    private JPanel main;
    private JScrollPane scroller;
    private ExtendableTextField searchBar;
    private JPanel params;
    private AixToolWindowContent content;

    /**
     * main holds one cell containing a two-row grid: row 0 is the search field, and row 1 is the
     * scroll pane with a preferred width of 300, whose viewport is params.
     */
    private void setupUI() {
        JPanel panel1 = new JPanel();
        this.main = panel1;
        panel1.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel1.add(panel2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JScrollPane scrollPane1 = new JScrollPane();
        this.scroller = scrollPane1;
        panel2.add(scrollPane1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(300, -1), null));
        final JPanel panel3 = new JPanel();
        this.params = panel3;
        panel3.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
        scrollPane1.setViewportView(panel3);
        final ExtendableTextField extendableTextField1 = new ExtendableTextField();
        this.searchBar = extendableTextField1;
        panel2.add(extendableTextField1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    }

    /** @noinspection ALL */
    public JComponent $$$getRootComponent$$$() {
        return this.main;
    }
    
}
