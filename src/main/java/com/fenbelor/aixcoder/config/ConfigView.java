/*
 * Builds a grid of check boxes, combo boxes and a text field, fills the combo choices from the
 * localized resource bundle, and copies values between these widgets and the shared config object
 * from ConfigState.getInstance(). loadValue copies config into widgets and then recomputes which
 * widgets are enabled, isModified compares the two field by field, and saveValue writes each field
 * back. setListener wires the two check boxes that drive enablement, so greying follows clicks as
 * well as loads. The three methods cover the same thirteen options, so a new option must be added
 * to all three and to the form.
 */
package com.fenbelor.aixcoder.config;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.fenbelor.aixcoder.lib.CommonUtil;

import java.awt.Insets;
import java.util.Objects;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.commons.lang3.StringUtils;

/**
 * The form of the settings page: the options of ConfigState that a user edits. Choice values are
 * the localized texts ConfigState keeps.
 */
public class ConfigView {
    private JPanel root;
    private JCheckBox enabled;
    private JCheckBox enableLocalService;
    private JCheckBox isProEnable;
    private JCheckBox typoRepair;
    private JCheckBox tips;
    private JCheckBox longSort;
    private JCheckBox isShowShadeHint;
    private JCheckBox autoRecommendSimilarCode;
    private JCheckBox checkForUpdate;
    private JComboBox<String> theme;
    private JComboBox<String> selectItem;
    private JComboBox<String> longNum;
    /**
     * Compared and stored trimmed; an empty field is treated as equal to a null config value.
     */
    private JTextField fineTune;
    /**
     * Makes setListener add its action listeners on the first call only, so repeated page openings
     * do not stack duplicates.
     */
    private boolean listening;

    public ConfigView() {
        // Must run first: the combo boxes filled below are created there.
        $$$setupUI$$$();
        ResourceBundle bundle = ApplicationConfig.getInstance().getGlobalization();
        // theme, selectItem and longNum all start with this same localized text, and what is
        // stored is the text itself, not a key.
        String automatic = bundle.getString("automatic_value");
        theme.addItem(automatic);
        theme.addItem(bundle.getString("dark_theme_value"));
        // The light theme is stored as the fixed text "Light" in every language.
        theme.addItem("Light");
        selectItem.addItem(automatic);
        selectItem.addItem(bundle.getString("selected_by_default_aixcoder"));
        selectItem.addItem(bundle.getString("selected_by_default_ide"));
        selectItem.addItem(bundle.getString("the_first_one_is_selected_by_default"));
        longNum.addItem(automatic);
        // longNum is editable, so besides these four numbers a typed text can be selected and
        // saved as it is.
        for (String n : new String[]{"0", "1", "2", "3"}) {
            longNum.addItem(n);
        }
        // Outside the enterprise edition the local service is a user choice; the enterprise
        // edition takes it from its build properties.
        enableLocalService.setVisible(!AixAppServiceConfig.getInstance().isEnterprise());
    }

    public JComponent getRoot() {
        return root;
    }

    /**
     * Widgets are set before updateStates, because the greying reads the selected state of enabled
     * and enableLocalService.
     */
    public void loadValue() {
        AiXCoderConfig c = ConfigState.getInstance();
        enabled.setSelected(c.enabled);
        enableLocalService.setSelected(c.enableLocalService);
        isProEnable.setSelected(c.isProEnable);
        typoRepair.setSelected(c.typoRepair);
        tips.setSelected(c.tips);
        longSort.setSelected(c.longSort);
        isShowShadeHint.setSelected(c.isShowShadeHint);
        autoRecommendSimilarCode.setSelected(c.autoRecommendSimilarCode);
        checkForUpdate.setSelected(c.checkForUpdate);
        // With a null stored value select changes nothing, so the combo keeps its current choice
        // and isModified then reports a change until the page is saved.
        select(theme, c.theme);
        select(selectItem, c.selectItem);
        select(longNum, c.longNum);
        // A null fine-tune value shows as an empty field.
        fineTune.setText(StringUtils.defaultString(c.fineTune));
        updateStates();
    }

    /**
     * Typed values are written as they are, with no range or format check here.
     */
    public void saveValue() {
        AiXCoderConfig c = ConfigState.getInstance();
        // Compared before c.isProEnable is assigned below, which would otherwise hide the change.
        if (c.isProEnable != isProEnable.isSelected()) {
            // The pro state is checked again with the new choice.
            AixAppServiceConfig.getInstance().rePro();
        }
        c.enabled = enabled.isSelected();
        c.enableLocalService = enableLocalService.isSelected();
        c.isProEnable = isProEnable.isSelected();
        c.typoRepair = typoRepair.isSelected();
        c.tips = tips.isSelected();
        c.longSort = longSort.isSelected();
        c.isShowShadeHint = isShowShadeHint.isSelected();
        c.autoRecommendSimilarCode = autoRecommendSimilarCode.isSelected();
        c.checkForUpdate = checkForUpdate.isSelected();
        c.theme = (String) theme.getSelectedItem();
        c.selectItem = (String) selectItem.getSelectedItem();
        c.longNum = (String) longNum.getSelectedItem();
        // Only a changed trimmed text is written, so an untouched empty field leaves a null
        // fineTune null instead of turning it into an empty string.
        if (!fineTune.getText().trim().equals(StringUtils.defaultString(c.fineTune))) {
            c.fineTune = fineTune.getText().trim();
        }
    }

    /**
     * Called on every opening of the page; the listeners are added once.
     */
    public void setListener() {
        if (listening) {
            return;
        }
        listening = true;
        enabled.addActionListener(e -> updateStates());
        enableLocalService.addActionListener(e -> updateStates());
    }

    /**
     * Must test the same fields saveValue writes; choices use Objects.equals because a stored
     * value may be null, and fineTune reads null as empty, the same rule saveValue applies.
     */
    public boolean isModified() {
        AiXCoderConfig c = ConfigState.getInstance();
        return c.enabled != enabled.isSelected()
                || c.enableLocalService != enableLocalService.isSelected()
                || c.isProEnable != isProEnable.isSelected()
                || c.typoRepair != typoRepair.isSelected()
                || c.tips != tips.isSelected()
                || c.longSort != longSort.isSelected()
                || c.isShowShadeHint != isShowShadeHint.isSelected()
                || c.autoRecommendSimilarCode != autoRecommendSimilarCode.isSelected()
                || c.checkForUpdate != checkForUpdate.isSelected()
                || !Objects.equals(c.theme, theme.getSelectedItem())
                || !Objects.equals(c.selectItem, selectItem.getSelectedItem())
                || !Objects.equals(c.longNum, longNum.getSelectedItem())
                || !fineTune.getText().trim().equals(StringUtils.defaultString(c.fineTune));
    }

    /**
     * With the plugin off the other options are greyed; typo fixing needs the local service.
     */
    private void updateStates() {
        // Example: unchecking enabled greys the nine widgets listed below and typoRepair whatever
        // the local service state, while enabled, checkForUpdate and fineTune stay editable.
        boolean on = enabled.isSelected();
        for (JComponent c : new JComponent[]{enableLocalService, isProEnable, tips, longSort, isShowShadeHint,
                autoRecommendSimilarCode, theme, selectItem, longNum}) {
            c.setEnabled(on);
        }
        // In the enterprise edition the check box is hidden, so the local service state comes from
        // CommonUtil instead of the widget.
        boolean localService = AixAppServiceConfig.getInstance().isEnterprise()
                ? CommonUtil.isLocalServiceEnabled()
                : enableLocalService.isSelected();
        typoRepair.setEnabled(on && localService);
    }

    /**
     * A stored value missing from the choices (e.g. saved in another language) is added, so it is
     * shown and kept as it is.
     */
    private static void select(JComboBox<String> combo, String value) {
        if (value == null) {
            return;
        }
        // The cast holds because comboBox creates every JComboBox with its default model, which is
        // a DefaultComboBoxModel.
        if (((DefaultComboBoxModel<String>) combo.getModel()).getIndexOf(value) < 0) {
            combo.addItem(value);
        }
        // For the editable longNum this also shows the value in the editor field.
        combo.setSelectedItem(value);
    }

    /**
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        root = new JPanel();
        // Rows 0 to 8 hold check boxes spanning both columns, rows 9 to 11 label and combo pairs,
        // row 12 the fine-tune label and field, and row 13 a spacer; the row count must grow if a
        // row is added.
        root.setLayout(new GridLayoutManager(14, 2, new Insets(10, 10, 10, 10), 10, 6, false, false));
        ResourceBundle bundle = ApplicationConfig.getInstance().getGlobalization();
        enabled = checkBox(0, bundle.getString("settings.enabled"));
        enableLocalService = checkBox(1, bundle.getString("settings.enable_local_service"));
        isProEnable = checkBox(2, bundle.getString("settings.pro_enable"));
        typoRepair = checkBox(3, bundle.getString("settings.typo_repair"));
        tips = checkBox(4, bundle.getString("settings.tips"));
        longSort = checkBox(5, bundle.getString("settings.long_sort"));
        isShowShadeHint = checkBox(6, bundle.getString("settings.show_shade_hint"));
        autoRecommendSimilarCode = checkBox(7, bundle.getString("settings.auto_recommend_similar_code"));
        checkForUpdate = checkBox(8, bundle.getString("settings.check_for_update"));
        theme = comboBox(9, bundle.getString("settings.theme"), false);
        selectItem = comboBox(10, bundle.getString("settings.select_item"), false);
        // Only longNum is editable, so it alone can hold a value outside its list.
        longNum = comboBox(11, bundle.getString("settings.long_num"), true);
        root.add(new JLabel(bundle.getString("settings.fine_tune")), new GridConstraints(12, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        fineTune = new JTextField();
        root.add(fineTune, new GridConstraints(12, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        // The spacer takes the leftover height, keeping the rows packed at the top of the page.
        root.add(new Spacer(), new GridConstraints(13, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
    }

    /**
     * Adds to root at the given row, so root must exist before the first call; the box spans both
     * columns since it has no separate label.
     */
    private JCheckBox checkBox(int row, String text) {
        JCheckBox box = new JCheckBox(text);
        root.add(box, new GridConstraints(row, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        return box;
    }

    /**
     * Label in column 0 and combo in column 1 of the same row; the combo starts empty and the
     * constructor fills it.
     */
    private JComboBox<String> comboBox(int row, String label, boolean editable) {
        root.add(new JLabel(label), new GridConstraints(row, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        JComboBox<String> combo = new JComboBox<>();
        combo.setEditable(editable);
        root.add(combo, new GridConstraints(row, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        return combo;
    }
}
