package com.fenbelor.aixcoder.toolWindow.view;

import com.intellij.codeInsight.daemon.impl.analysis.FileHighlightingSetting;
import com.intellij.codeInsight.daemon.impl.analysis.HighlightLevelUtil;
import com.intellij.lang.Language;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.EditorSettings;
import com.intellij.openapi.editor.actions.IncrementalFindAction;
import com.intellij.openapi.editor.colors.EditorColors;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.ui.EditorCustomization;
import com.intellij.ui.EditorTextField;
import com.intellij.ui.EditorTextFieldProvider;
import com.intellij.ui.JBColor;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.fenbelor.aixcoder.lib.CommonUtil;
import com.fenbelor.aixcoder.module.LocalService;
import com.fenbelor.aixcoder.util.AixStringUtils;
import com.fenbelor.aixcoder.util.AixSwingUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class SimilarCodeSolution {

    private JPanel root;

    private JLabel sourceLabel;

    private JLabel similarityLabel;

    private JButton copyButton;

    private JPanel tfPane;

    private final SimilarCodeTab tab;

    private final SimilarCodeSolutionFeet feet;

    private boolean expanded;

    private final EditorTextField tf;

    private static final Font SOURCE_URL_FONT = new Font(null, Font.PLAIN, 14);

    private static final Font SOURCE_URL_FONT_HOVER = AixSwingUtils.underlineFont(SOURCE_URL_FONT);

    private static final int MAX_DEF_HEIGHT = 255;

    private static final int EXPANSION_THRESHOLD = 305;

    public SimilarCodeSolution(
            Project project, SimilarCodeTab tab, SimilarCodeSolutionData data, Language language) {
        this.tab = tab;
        $$$setupUI$$$();

        String code = data.getCode();
        this.tf =
                EditorTextFieldProvider.getInstance()
                        .getEditorField(
                                language,
                                project,
                                Collections.singletonList(
                                        (EditorCustomization) editorEx -> {
                                            EditorSettings settings = editorEx.getSettings();
                                            settings.setLineNumbersShown(false);
                                            settings.setLineMarkerAreaShown(false);
                                            settings.setAutoCodeFoldingEnabled(true);
                                            settings.setUseSoftWraps(true);
                                            settings.setAnimatedScrolling(false);
                                            settings.setBlinkCaret(false);
                                            settings.setRightMarginShown(false);
                                            settings.setShowIntentionBulb(false);

                                            editorEx.setViewer(true);
                                            editorEx.setCaretVisible(false);
                                            editorEx.setCaretEnabled(false);
                                            editorEx.putUserData(
                                                    IncrementalFindAction.SEARCH_DISABLED,
                                                    Boolean.TRUE);
                                            editorEx.setRendererMode(false);
                                            final EditorColorsScheme scheme =
                                                    EditorColorsManager.getInstance()
                                                            .getSchemeForCurrentUITheme();
                                            Color c =
                                                    scheme.getColor(
                                                            EditorColors.READONLY_BACKGROUND_COLOR);
                                            editorEx.setBackgroundColor(
                                                    c != null ? c : scheme.getDefaultBackground());
                                            editorEx.setColorsScheme(scheme);
                                        }));
        tf.setCaretPosition(0);
        tf.setText(code);
        tf.setBorder(null);

        final PsiFile psiFile =
                PsiDocumentManager.getInstance(project).getPsiFile(tf.getDocument());
        if (psiFile != null) {
            ApplicationManager.getApplication()
                    .invokeLater(
                            () ->
                                    HighlightLevelUtil.forceRootHighlighting(
                                            psiFile, FileHighlightingSetting.SKIP_HIGHLIGHTING));
        }

        FontMetrics fontMetrics = tf.getFontMetrics(tf.getFont());
        int fontHeight =
                fontMetrics.getLeading() + fontMetrics.getMaxAscent() + fontMetrics.getMaxDescent();
        // 不同操作系统的代码段高度不同
        int lineHeight = LocalService.isMacOS() ? 6 : 3;

        int codeHeight = tf.getDocument().getLineCount() * (fontHeight + lineHeight) + 3;

        this.feet = new SimilarCodeSolutionFeet();
        if (codeHeight > EXPANSION_THRESHOLD) {
            JLabel expansionButton = feet.expansionButton;
            expansionButton.setVisible(true);
            AixSwingUtils.setJLabelAsButton(
                    expansionButton,
                    e -> {
                        if (expanded) {
                            SwingUtilities.invokeLater(
                                    () -> {
                                        setHeight(MAX_DEF_HEIGHT);
                                        feet.afterCollapse();
                                        tab.repaint();
                                    });
                        } else {
                            SwingUtilities.invokeLater(
                                    () -> {
                                        setHeight(codeHeight);
                                        feet.afterExpand();
                                        tab.repaint();
                                    });
                        }
                        expanded = !expanded;
                    });
        }
        tf.setFocusable(false);
        setHeight(Math.min(codeHeight, MAX_DEF_HEIGHT));

        tfPane.setLayout(new GridLayout(1, 1));
        tfPane.setBorder(null);
        tfPane.add(tf);

        copyButton.setText(AixStringUtils.getGlobalString("similar_code_solution.copy_button"));
        copyButton.addActionListener(e -> copyToClipboard(code));

        similarityLabel.setText(
                AixStringUtils.getGlobalString("similar_code_solution.similarity_label_prefix")
                        + data.getSimilarity());

        sourceLabel.setIcon(data.getCodeHubIcon());
        sourceLabel.setText(data.getCodeRepo());
        sourceLabel.setToolTipText(data.getFileUrl());
        sourceLabel.setFont(SOURCE_URL_FONT);
        sourceLabel.setForeground(JBColor.BLUE);
        sourceLabel.addMouseListener(
                new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        CommonUtil.openUrl(AixStringUtils.encodeUrl(data.getFileUrl()));
                    }

                    @Override
                    public void mouseEntered(MouseEvent e) {
                        sourceLabel.setFont(SOURCE_URL_FONT_HOVER);
                    }

                    @Override
                    public void mouseExited(MouseEvent e) {
                        sourceLabel.setFont(SOURCE_URL_FONT);
                    }
                });
    }

    private void setHeight(int height) {
        root.setPreferredSize(new Dimension(300, height + 35));
        tf.setPreferredSize(new Dimension(-1, height));
    }

    private void copyToClipboard(String code) {
        tab.resetSolutionIcons();
        AixSwingUtils.copyToClipboard(code);
        copyButton.setText(
                AixStringUtils.getGlobalString("similar_code_solution.copy_button_copied"));
    }

    void resetCopyButton() {
        copyButton.setText(AixStringUtils.getGlobalString("similar_code_solution.copy_button"));
    }

    public JPanel getRoot() {
        return root;
    }

    public JPanel getFeet() {
        return feet.getRoot();
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer >>> IMPORTANT!! <<< DO NOT edit this method OR
     * call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        root = new JPanel();
        root.setLayout(
                new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 4, new Insets(0, 0, 0, 0), -1, -1, false, false));
        root.add(
                panel1,
                new GridConstraints(
                        0,
                        0,
                        1,
                        1,
                        GridConstraints.ANCHOR_CENTER,
                        GridConstraints.FILL_BOTH,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                        GridConstraints.SIZEPOLICY_FIXED,
                        null,
                        new Dimension(-1, 30),
                        null,
                        0,
                        false));
        copyButton = new JButton();
        copyButton.setMargin(new Insets(0, 0, 0, 0));
        copyButton.setText("");
        panel1.add(
                copyButton,
                new GridConstraints(
                        0,
                        0,
                        1,
                        1,
                        GridConstraints.ANCHOR_WEST,
                        GridConstraints.FILL_NONE,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK,
                        GridConstraints.SIZEPOLICY_FIXED,
                        new Dimension(60, -1),
                        new Dimension(60, -1),
                        new Dimension(60, -1),
                        0,
                        false));
        final com.intellij.uiDesigner.core.Spacer spacer1 = new com.intellij.uiDesigner.core.Spacer();
        panel1.add(
                spacer1,
                new GridConstraints(
                        0,
                        3,
                        1,
                        1,
                        GridConstraints.ANCHOR_CENTER,
                        GridConstraints.FILL_HORIZONTAL,
                        GridConstraints.SIZEPOLICY_CAN_GROW,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK,
                        null,
                        null,
                        null,
                        0,
                        false));
        similarityLabel = new JLabel();
        similarityLabel.setText("Label");
        similarityLabel.setVisible(false);
        panel1.add(
                similarityLabel,
                new GridConstraints(
                        0,
                        1,
                        1,
                        1,
                        GridConstraints.ANCHOR_WEST,
                        GridConstraints.FILL_NONE,
                        GridConstraints.SIZEPOLICY_FIXED,
                        GridConstraints.SIZEPOLICY_FIXED,
                        null,
                        new Dimension(50, -1),
                        null,
                        0,
                        false));
        sourceLabel = new JLabel();
        sourceLabel.setAlignmentY(1.0f);
        sourceLabel.setText("Label");
        panel1.add(
                sourceLabel,
                new GridConstraints(
                        0,
                        2,
                        1,
                        1,
                        GridConstraints.ANCHOR_WEST,
                        GridConstraints.FILL_NONE,
                        GridConstraints.SIZEPOLICY_FIXED,
                        GridConstraints.SIZEPOLICY_FIXED,
                        null,
                        null,
                        null,
                        0,
                        false));
        tfPane = new JPanel();
        tfPane.setLayout(
                new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        root.add(
                tfPane,
                new GridConstraints(
                        1,
                        0,
                        1,
                        1,
                        GridConstraints.ANCHOR_CENTER,
                        GridConstraints.FILL_BOTH,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                        null,
                        null,
                        null,
                        0,
                        false));
    }

    /** @noinspection ALL */
    public JComponent $$$getRootComponent$$$() {
        return root;
    }
}
