/*
 * Renders one parameter as a card with its key, an editable value field, update and restore
 * buttons, and its wrapped description. Edits are saved into ConfigState's fineTune string, which
 * holds "&"-separated key=value pairs. A value equal to the default is removed rather than stored.
 * After saving, the code runs the config's post-apply tasks and, if it finds the tab of the
 * focused project within 100 ms, asks that tab to search again so the card shows the new value.
 * Boolean parameters get a toggle button, and their restore button is hidden. SuperParam.getView
 * creates each card once, and updateValueAndGetPanel refreshes it on every search.
 */
package com.fenbelor.aixcoder.toolWindow.view;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.project.Project;
import com.intellij.ui.JBColor;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.fenbelor.aixcoder.config.Config;
import com.fenbelor.aixcoder.config.ConfigState;
import com.fenbelor.aixcoder.module.console.AixLogger;
import com.fenbelor.aixcoder.toolWindow.AiXcoderWindow;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.concurrency.Promise;

class SuperParamView {
    
    private final SuperParam param;
    
    SuperParamView(SuperParam param) {
        // Must run first, since it creates every component the following lines configure.
        $$$setupUI$$$();
        this.param = param;
        keyTf.setText(param.getKey());
        keyTf.setBorder(null);
        noteTf.setBorder(null);
        noteTf.setBackground(JBColor.WHITE);
        String note = param.getNote();
        int el = note.length();
        StringBuilder eb = new StringBuilder();
        // Wraps the note every 30 characters and sizes it at 20 pixels per line, so a 65-character
        // note splits at 0–30, 30–60 and 60–65, giving 3 lines and a height of 60.
        if (el > 30) {
            int start = 0, end = start + 30;
            int line = 1;
            eb.append(note, start, end);
            while (end < el) {
                start = end;
                end = Math.min(el, end + 30);
                eb.append("\n").append(note, start, end);
                line++;
            }
            noteTf.setPreferredSize(new Dimension(-1, 20 * line));
            noteTf.setText(eb.toString());
        } else if (el != 0) {
            noteTf.setPreferredSize(new Dimension(-1, 20));
            noteTf.setText(param.getNote());
        } else {
            noteTf.setVisible(false);
        }
        separator.setBackground(JBColor.GRAY);
        // Writing the default causes update() to delete the key from fineTune.
        restoreBt.addActionListener(e -> update(param.getDef()));
        // Boolean cards toggle "true" to "false" and "false" to "true", reset any other text to
        // the default, and hide restore because the toggle covers it.
        if (param.isBool()) {
            updateBt.setText("反");
            updateBt.addActionListener(e -> {
                if ("true".equals(valueTf.getText())) {
                    update("false");
                } else if ("false".equals(valueTf.getText())) {
                    update("true");
                } else {
                    update(param.getDef());
                }
            });
            restoreBt.setVisible(false);
        } else {
            // Non-boolean cards save exactly what is typed, without trimming.
            updateBt.addActionListener(e -> update(valueTf.getText()));
        }
        updateBt.setToolTipText("更新");
        restoreBt.setToolTipText("设为默认：" + param.getDef());
    }
    
    private void update(String value) {
        // When the new value equals the default, the entry is removed instead of written, so
        // fineTune keeps only the changed settings.
        boolean def = Objects.equals(value, param.getDef());
        String key = param.getKey();
        String spString = ConfigState.getInstance().fineTune;
        String[] sps = spString.split("&");
        boolean found = false;
        for (int i = 0; i < sps.length; i++) {
            String[] p = sps[i].split("=");
            // A bare "=" splits into an empty array, and such an element is dropped from the
            // rebuilt string.
            if (p.length < 1) {
                sps[i] = null;
                continue;
            }
            // The break means only the first entry with this key is replaced or removed, and later
            // entries are left unchecked.
            if (p[0].equals(key)) {
                found = true;
                sps[i] = def ? null : p[0] + "=" + value;
                break;
            }
        }
        if (found) {
            // Rejoins the surviving entries with "&", skipping null slots so removed entries leave
            // no doubled separators.
            StringBuilder sb = new StringBuilder();
            boolean firstSet = false;
            for (String sp : sps) {
                if (sp != null) {
                    if (firstSet) {
                        sb.append("&").append(sp);
                    } else {
                        sb.append(sp);
                        firstSet = true;
                    }
                }
            }
            spString = sb.toString();
        } else {
            // A new non-default key is appended after "&", so an empty fineTune becomes
            // "&timeout=5", while a default value for an absent key leaves the string unchanged.
            spString = def ? spString : spString + "&" + key + "=" + value;
        }
        ConfigState.getInstance().fineTune = spString;
        // Runs only after the new string has been stored, so the post-apply tasks see the updated
        // fineTune.
        Config.invokePostApplyingTasks();
        // Resolves the project that owns the current focus, then maps it to that project's
        // parameter tab, or to null when there is no project.
        Promise<SuperParamTab> tabPromise = DataManager.getInstance().getDataContextFromFocusAsync()
            .then(context -> {
                Project project = context.getData(CommonDataKeys.PROJECT);
                if (project != null) {
                    return AiXcoderWindow.findOperator(project)
                        .getSuperParamTab();
                }
                return null;
            });
        try {
            // Waits at most 100 milliseconds. On a timeout or failure the error is logged and the
            // list is not refreshed, but fineTune has already been saved.
            SuperParamTab tab = tabPromise.blockingGet(100);
            if (tab != null) {
                // false keeps the scroll position, so the edited card stays in view.
                tab.searchAndReinstall(false);
            }
        } catch (TimeoutException | ExecutionException e) {
            AixLogger.untyped().error(e, "Unable to get super param tab");
        }
    }
    
    /**
     * Returns the same root panel each time, after loading the parameter's current value into it.
     */
    public JPanel updateValueAndGetPanel() {
        updateTfValue();
        return root;
    }
    
    private void updateTfValue() {
        String v = param.getValue();
        // A null, empty or whitespace-only value shows the default instead.
        if (StringUtils.isBlank(v)) {
            v = param.getDef();
        }
        this.valueTf.setText(v);
        updateForeground(v);
    }

    private void updateForeground(String value) {
        // The key text turns blue when the shown value differs from the default and is dark gray
        // otherwise.
        if (Objects.equals(value, param.getDef())) {
            keyTf.setForeground(JBColor.DARK_GRAY);
        } else {
            keyTf.setForeground(JBColor.BLUE);
        }
    }
    
    private JPanel root;
    private JTextField keyTf;
    private JTextField valueTf;
    private JTextArea noteTf;
    private JPanel separator;
    private JButton updateBt;
    private JButton restoreBt;
    
    /**
     * root has four rows: an inner grid spans rows 0–2 with the key, then the value field with its
     * buttons, then the note, and row 3 is a separator 1 pixel high.
     */
    private void $$$setupUI$$$() {
        JPanel panel1 = new JPanel();
        this.root = panel1;
        panel1.setLayout(new GridLayoutManager(4, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel1.add(panel2, new GridConstraints(0, 0, 3, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JTextField textField1 = new JTextField();
        this.keyTf = textField1;
        textField1.setEditable(false);
        Font textField1Font = getFont(null, Font.BOLD, 20, textField1.getFont());
        if (textField1Font != null) {
            textField1.setFont(textField1Font);
        }
        textField1.setText("");
        panel2.add(textField1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(-1, 30), null));
        final JTextArea textArea1 = new JTextArea();
        this.noteTf = textArea1;
        textArea1.setEditable(false);
        Font textArea1Font = getFont(null, Font.PLAIN, 14, textArea1.getFont());
        if (textArea1Font != null) {
            textArea1.setFont(textArea1Font);
        }
        textArea1.setText("");
        panel2.add(textArea1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JPanel panel3 = new JPanel();
        panel3.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel2.add(panel3, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(-1, 30), null));
        final JTextField textField2 = new JTextField();
        this.valueTf = textField2;
        textField2.setEditable(true);
        Font textField2Font = getFont(null, Font.PLAIN, 20, textField2.getFont());
        if (textField2Font != null) {
            textField2.setFont(textField2Font);
        }
        textField2.setText("");
        // The value field has a preferred width of 245 pixels, and both buttons are fixed at 30 by
        // 30.
        panel3.add(textField2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(245, -1), null));
        final JPanel panel4 = new JPanel();
        panel4.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel3.add(panel4, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JButton button1 = new JButton();
        this.updateBt = button1;
        button1.setHorizontalAlignment(0);
        button1.setHorizontalTextPosition(11);
        button1.setText("更");
        panel4.add(button1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, new Dimension(30, 30), new Dimension(30, 30), new Dimension(30, 30)));
        final JButton button2 = new JButton();
        this.restoreBt = button2;
        button2.setText("默");
        panel4.add(button2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, new Dimension(30, 30), new Dimension(30, 30), new Dimension(30, 30)));
        final JPanel panel5 = new JPanel();
        panel5.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        this.separator = panel5;
        panel1.add(panel5, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(-1, 1), null));
    }
    
    /** @noinspection ALL */
    public JComponent $$$getRootComponent$$$() {
        return root;
    }
    
    /** @noinspection ALL */
    private Font getFont(String fontName, int style, int size, Font currentFont) {
        // Returns null when there is no current font, and callers then keep the component's font
        // unchanged.
        if (currentFont == null) {
            return null;
        }
        String resultName;
        if (fontName == null) {
            resultName = currentFont.getName();
        } else {
            Font testFont = new Font(fontName, Font.PLAIN, 10);
            // A requested name is used only if that font can draw both 'a' and '1', otherwise the
            // current font's name is kept.
            if (testFont.canDisplay('a') && testFont.canDisplay('1')) {
                resultName = fontName;
            } else {
                resultName = currentFont.getName();
            }
        }
        // A negative style or size keeps the current font's value, so only the non-negative
        // arguments override it.
        return new Font(resultName, style >= 0 ? style : currentFont.getStyle(), size >= 0 ? size : currentFont.getSize());
    }
}
