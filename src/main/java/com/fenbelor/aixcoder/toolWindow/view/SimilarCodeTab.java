/*
 * Builds and drives the similar-code search tab of a project's tool window, where a query typed
 * into the search bar, or a request passed in from elsewhere, becomes a list of solution panels.
 * Each search stores a SearchCodeRequest, resets the result list and asks the request for its
 * first page; the callback turns each returned data item into a SimilarCodeSolution and adds it to
 * the panel. The refresh action fetches the next page of the same request, and the scope radio
 * buttons save the chosen scope in ConfigState and re-run the first page. clearAll returns the tab
 * to its idle state, with the placeholder shown and no stored request, and switchOnOff swaps the
 * search area for a notice whose link turns the service back on.
 */
package com.fenbelor.aixcoder.toolWindow.view;

import com.intellij.icons.AllIcons;
import com.intellij.lang.Language;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.ui.Gray;
import com.intellij.ui.JBColor;
import com.intellij.ui.components.fields.ExtendableTextComponent;
import com.intellij.ui.components.fields.ExtendableTextComponent.Extension;
import com.intellij.ui.components.fields.ExtendableTextField;
import com.intellij.ui.components.panels.VerticalLayout;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.fenbelor.aixcoder.config.AixAppServiceConfig;
import com.fenbelor.aixcoder.config.ConfigState;
import com.fenbelor.aixcoder.core.SearchCodeRequest;
import com.fenbelor.aixcoder.core.SearchCodeType;
import com.fenbelor.aixcoder.core.SimilarCodeSearchActionType;
import com.fenbelor.aixcoder.core.SupportedSuffix;
import com.fenbelor.aixcoder.lib.CommonUtil;
import com.fenbelor.aixcoder.rpc.http.AixHttpClient;
import com.fenbelor.aixcoder.toolWindow.AiXcoderWindow;
import com.fenbelor.aixcoder.util.AixJson;
import com.fenbelor.aixcoder.util.AixStringUtils;
import com.fenbelor.aixcoder.util.AixSwingUtils;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.utils.URIBuilder;
import org.jetbrains.annotations.NotNull;

/**
 * UI holder for the similar-code tab; the component fields below are created by $$$setupUI$$$, so
 * they are null until the constructor has called it.
 */
public class SimilarCodeTab {
    private JPanel root;
    private JPanel solutionsPane;
    private JScrollPane solutionsScroller;
    private JLabel noResultsIndicator;
    private JLabel adSpace;
    private JLabel placeHolder;
    private ExtendableTextField searchBar;
    private JPanel searchBarSeparator;
    private JRadioButton allScope;
    private JRadioButton externalScope;
    private JRadioButton internalScope;
    private JPanel scopeRadios;
    private JPanel mainPane;
    private JPanel disabledNoticePane;
    private RoundedPanel enablingNoticePane;
    private JLabel enableButton;

    private final Project project;
    private final ToolWindow toolWindow;
    private final AixToolWindowContent content;
    /**
     * The search now on screen; null means no search is active, and then scope changes and refresh
     * have no effect.
     */
    private SearchCodeRequest searchCodeRequest = null;
    /**
     * Solutions in display order; each entry also owns two components in solutionsPane, and every
     * path that clears one clears the other too.
     */
    private final List<SimilarCodeSolution> solutions;

    /**
     * Static, so one lock is shared by all tabs of all projects; the refresh action holds it while
     * it asks for the next page.
     */
    private final static Object PAGING_LOCK = new Object();

    /**
     * Per-tab cache of the enterprise-data check, keyed by language string; it stores both true
     * and false answers, but only those from a successful request.
     */
    private final Map<String, Boolean> enterpriseDataExistenceMap;

    /**
     * Search-bar icons while idle: only the search icon.
     */
    private final List<ExtendableTextComponent.Extension> beforeSearchExtensions;
    /**
     * Search-bar icons once a search has run: search plus clear.
     */
    private final List<ExtendableTextComponent.Extension> afterSearchExtensions;

    public SimilarCodeTab(@NotNull Project project, @NotNull ToolWindow toolWindow) {
        // Must run first, because every step below reads the components it creates.
        $$$setupUI$$$();
        this.solutions = new ArrayList<>();
        this.enterpriseDataExistenceMap = new HashMap<>();
        this.project = project;
        this.toolWindow = toolWindow;

        // Both extensions use the same icon gap and placement; clicking them runs the bar search
        // or a full reset.
        Extension searchExtension = createExtension("icons/12.8/codesearch/search.png",
                "similar_code.search_field.search", this::searchFieldText);
        Extension clearExtension = createExtension("icons/12.8/codesearch/cancel.png",
                "similar_code.search_field.clear", this::clearAll);

        this.beforeSearchExtensions = new ArrayList<>();
        this.beforeSearchExtensions.add(searchExtension);

        this.afterSearchExtensions = new ArrayList<>();
        this.afterSearchExtensions.add(searchExtension);
        this.afterSearchExtensions.add(clearExtension);

        searchBar.setExtensions(this.beforeSearchExtensions);
        TextPrompt searchPrompt =
                new TextPrompt(AixStringUtils.getGlobalString("similar_code.search_prompt"), searchBar);
        searchPrompt.changeStyle(Font.BOLD);
        searchPrompt.setForeground(JBColor.GRAY);
        searchPrompt.setHorizontalAlignment(SwingConstants.LEFT);
        JBColor lineColor = new JBColor(Gray._176, Gray._80);
        searchBarSeparator.setBackground(lineColor);

        solutionsScroller.setBorder(BorderFactory.createEmptyBorder());
        noResultsIndicator.setVisible(false);
        solutionsScroller.setVisible(false);

        adSpace.setForeground(JBColor.GRAY);

        // Enter runs a search. A key release that leaves the field empty resets the tab, so
        // deleting the last character also clears the results.
        searchBar.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    searchFieldText();
                }
                // Checked after the Enter handling, so Enter on an empty field resets the tab
                // through both searchFieldText and this branch.
                if (searchBar.getText().length() == 0) {
                    clearAll();
                }
            }
        });

        List<AnAction> anActions = new ArrayList<>();
        // The refresh button pages forward through the current request instead of reloading the
        // same page.
        AnAction refreshAction = new AnAction(AllIcons.Actions.Refresh) {
            @Override
            public void actionPerformed(@NotNull AnActionEvent anActionEvent) {
                synchronized (PAGING_LOCK) {
                    SimilarCodeTab.this.displayNextPage();
                }
            }
        };
        anActions.add(refreshAction);

        ButtonGroup scopeGroup = new ButtonGroup();
        scopeGroup.add(allScope);
        scopeGroup.add(externalScope);
        scopeGroup.add(internalScope);
        // Each scope choice is saved globally before the reload, so the saved value is in place
        // when displayFirstPage runs and when later tabs are built.
        allScope.addActionListener((e)->{
            ConfigState.getInstance().similarCodeSearchScope = SimilarCodeSearchScope.ALL;
            displayFirstPage();
        });
        externalScope.addActionListener((e)->{
            ConfigState.getInstance().similarCodeSearchScope = SimilarCodeSearchScope.EXTERNAL;
            displayFirstPage();
        });
        internalScope.addActionListener((e)->{
            ConfigState.getInstance().similarCodeSearchScope = SimilarCodeSearchScope.INTERNAL;
            displayFirstPage();
        });
        // Restores the saved scope; the ButtonGroup keeps the three radios mutually exclusive.
        switch (ConfigState.getInstance().similarCodeSearchScope) {
            case ALL:
                allScope.setSelected(true);
                break;
            case EXTERNAL:
                externalScope.setSelected(true);
                break;
            case INTERNAL:
                internalScope.setSelected(true);
                break;
        }

        // Replaces the FlowLayout set in $$$setupUI$$$, so solutions stack vertically with a
        // 5-pixel gap.
        solutionsPane.setLayout(new VerticalLayout(5));
        this.content = new AixToolWindowContent(
                AixStringUtils.getGlobalString("similar_code.tab_title"),
                toolWindow,
                root,
                () -> {},
                anActions, true);

        enablingNoticePane.setBackground(AixSwingUtils.PLAIN_NOTICE_BG);
        // The enable link turns the service on in the saved config and asks the window to apply
        // the change to this project.
        AixSwingUtils.setJLabelAsLink(enableButton, e -> {
            ConfigState.getInstance().enabled = true;
            AiXcoderWindow.onConfigApplied(project);
        });
    }

    /**
     * Selects the project's current similar-code tab, if the operator has one available; otherwise
     * it does nothing.
     */
    public static void beSelect(Project project) {
        AiXcoderWindow.Operator operator = AiXcoderWindow.findOperator(project);
        SimilarCodeTab instance = operator.getAvailableSimilarCodeTab();
        if (instance != null) {
            instance.beSelect();
        }
    }

    /**
     * Rebuilds the panel from the current solutions without fetching new data.
     */
    void repaint() {
        solutionsPane.removeAll();
        solutions.forEach(this::addSolutionToPane);
    }

    public void beSelect() {
        // Deferred with invokeLater so the selection runs on the Swing event thread, whichever
        // thread asked for it.
        SwingUtilities.invokeLater(() -> toolWindow.getContentManager().setSelectedContent(content.getToolWindowContent()));
    }

    /**
     * Each solution takes two rows in the vertical panel, its body and then its footer.
     */
    private void addSolutionToPane(SimilarCodeSolution solution) {
        solutionsPane.add(solution.getRoot());
        solutionsPane.add(solution.getFeet());
    }

    public AixToolWindowContent getContent() {
        return content;
    }

    public boolean isDisposed() {
        return content.isDisposed();
    }

    /**
     * A blank query clears the tab instead of searching. Otherwise the trimmed text is sent as a
     * search-bar request for Java covering comments and code; for example "  sort list " is sent
     * as "sort list".
     */
    private void searchFieldText() {
        String searchText = this.searchBar.getText();
        if (StringUtils.isBlank(searchText)) {
            clearAll();
            return;
        }
        searchCodeRequest = new SearchCodeRequest(searchText.trim(),
                SupportedSuffix.JAVA,
                SimilarCodeSearchActionType.SEARCHBAR,
                SearchCodeType.COMMENT_AND_CODE);
        setSolutionsSupplier(searchCodeRequest);
    }

    /**
     * Entry point for any search, whether from the bar or from elsewhere. It copies the request's
     * text into the bar, switches to the icons that include clear, updates the caption and loads
     * the first page.
     */
    public void setSolutionsSupplier(SearchCodeRequest searchCodeRequest) {
        this.searchCodeRequest = searchCodeRequest;
        searchBar.setText(searchCodeRequest.getSelectedTxt());
        // Caret at 0 keeps the start of a long query visible in the field.
        searchBar.setCaretPosition(0);
        searchBar.setExtensions(afterSearchExtensions);

        // This only ever shows the scope radios; they are hidden again only by clearAll, so a
        // later search in a language without enterprise data keeps them on screen.
        if (showSearchScope(searchCodeRequest.getLang())) {
            scopeRadios.setVisible(true);
        }

        // An internal search always gets the selection caption, whatever action type the request
        // carries.
        SimilarCodeSearchActionType actionType = searchCodeRequest.isInternalSearch()
                ? SimilarCodeSearchActionType.SELECTION
                : searchCodeRequest.getActionType();
        switch (actionType) {
            case SELECTION:
                adSpace.setText(AixStringUtils.getGlobalString("similar_code.ad_space.selection_search"));
                break;
            case REFERENCE:
                adSpace.setText(AixStringUtils.getGlobalString("similar_code.ad_space.reference_search"));
                break;
            case SEARCHBAR:
                adSpace.setText(AixStringUtils.getGlobalString("similar_code.ad_space.searchbar_search"));
                break;
            default:
                adSpace.setText("");
        }

        placeHolder.setVisible(false);

        displayFirstPage();
    }

    /**
     * Decides whether to offer the scope radios. Non-enterprise setups always get false. Otherwise
     * the answer is cached per language, so for "java" the first call queries the search service's
     * has_enterprise endpoint and later calls return the stored flag. A failed call returns false
     * without caching, so it is tried again on the next search.
     */
    private boolean showSearchScope(String lang) {
        if (!AixAppServiceConfig.getInstance().isEnterprise()) {
            return false;
        }
        Boolean cache = enterpriseDataExistenceMap.get(lang);
        if (cache != null) {
            return cache;
        }

        String searchUrl = AixAppServiceConfig.getInstance().getCodeSearchUrl();
        try {
            URIBuilder url = new URIBuilder(searchUrl);
            URI uri = url.setPath("/webapi/source/has_enterprise")
                    .addParameter("language", lang)
                    .build();
            // The request passes 100 as the second argument to the client's get method.
            String responseString = AixHttpClient.getInstance().get(uri, 100);
            boolean has = AixJson.boolOf(AixJson.fromTree(responseString), "enterprise_data");
            enterpriseDataExistenceMap.put(lang, has);
            return has;
        } catch (URISyntaxException | IOException | NullPointerException e) {
            // 搜索服务挂了，直接判定为没有企业代码
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Drops the old results before requesting the first page, so the callback starts from an empty
     * panel; with no active request it does nothing.
     */
    private void displayFirstPage() {
        if (searchCodeRequest == null) {
            return;
        }
        solutionsPane.removeAll();
        solutions.clear();
        searchCodeRequest.firstPage(this::displayFirstPage);
    }

    /**
     * First-page callback: it also opens the tool window and selects this tab, which page-forward
     * refreshes do not.
     */
    private void displayFirstPage(List<SimilarCodeSolutionData> dataList) {
        toolWindow.show(null);
        beSelect();
        displayPage(dataList);
    }

    /**
     * Same reset as displayFirstPage, but the request moves to its next page, and the results are
     * shown without opening the window or selecting the tab.
     */
    private void displayNextPage() {
        if (searchCodeRequest == null) {
            return;
        }
        solutionsPane.removeAll();
        solutions.clear();
        searchCodeRequest.nextPage(this::displayPage);
    }

    /**
     * Appends the results to whatever is already in the panel, so the callers must clear first. It
     * then scrolls back to the top and shows the no-results label when the list ends up empty.
     */
    private void displayPage(List<SimilarCodeSolutionData> dataList) {
        dataList.forEach(d -> addNewSolution(project, d, searchCodeRequest.getIjLanguage()));
        solutionsScroller.getVerticalScrollBar().setValue(0);
        // Re-applies the look and feel to the whole tab tree, so the newly added solution panels
        // are redrawn.
        root.updateUI();
        switchContent(solutions.isEmpty());
    }

    /**
     * Keeps the solutions list and the panel in step: each new solution is added to both, in the
     * same order.
     */
    private void addNewSolution(Project project, SimilarCodeSolutionData data, Language language) {
        SimilarCodeSolution solution = new SimilarCodeSolution(project, this, data, language);
        solutions.add(solution);
        addSolutionToPane(solution);
    }

    /**
     * Resets the copy button on every shown solution.
     */
    void resetSolutionIcons() {
        solutions.forEach(SimilarCodeSolution::resetCopyButton);
    }

    /**
     * Exactly one of the two states is visible: the no-results label, or the caption and results
     * scroller.
     */
    private void switchContent(boolean noSolutions) {
        noResultsIndicator.setVisible(noSolutions);
        adSpace.setVisible(!noSolutions);
        solutionsScroller.setVisible(!noSolutions);
    }

    /**
     * True only when a tab exists for the project, its tool window is visible and this tab's
     * content is the selected one.
     */
    public static boolean isVisibleAndSelected(Project project) {
        AiXcoderWindow.Operator operator = AiXcoderWindow.findOperator(project);
        SimilarCodeTab instance = operator.getAvailableSimilarCodeTab();
        return (instance != null) &&
                (instance.toolWindow.isVisible()) &&
                AixToolWindowContent.selected(instance.content);
    }

    /**
     * Returns the tab to its starting state: empty bar with only the search icon, scope radios
     * hidden, no request, no solutions, and only the introduction placeholder visible.
     */
    private void clearAll() {
        searchBar.setText("");
        searchBar.setExtensions(beforeSearchExtensions);
        scopeRadios.setVisible(false);

        // With the request gone, scope changes and refresh become no-ops until the next search.
        searchCodeRequest = null;

        solutionsPane.removeAll();
        solutions.clear();

        noResultsIndicator.setVisible(false);
        adSpace.setVisible(false);
        solutionsScroller.setVisible(false);

        placeHolder.setVisible(true);
    }

    /**
     * Shows the search area when on, and the enable notice when off.
     */
    public void switchOnOff(boolean on) {
        mainPane.setVisible(on);
        disabledNoticePane.setVisible(!on);
    }

    /**
     * Builds a search-bar icon placed after the text with an 8-pixel gap. The icon and tooltip are
     * resolved once, here, and not on each repaint.
     */
    private Extension createExtension(String iconPath, String tooltipId, Runnable action) {
        Icon icon = CommonUtil.findIcon(iconPath);
        String tooltip = AixStringUtils.getGlobalString(tooltipId);
        return new Extension() {
            @Override
            public Icon getIcon(boolean b) {
                return icon;
            }

            @Override
            public int getIconGap() {
                return 8;
            }

            @Override
            public boolean isIconBeforeText() {
                return false;
            }

            @Override
            public Runnable getActionOnClick() {
                return action;
            }

            @Override
            public String getTooltip() {
                return tooltip;
            }
        };
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        // Root grid has 8 rows: mainPane spans rows 0 to 6, and the disabled-service notice sits
        // in row 7.
        root = new JPanel();
        root.setLayout(new GridLayoutManager(8, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        mainPane = new JPanel();
        // mainPane rows, top to bottom: search area, results scroller, spacer, no-results label,
        // placeholder, spacer, caption. The two growing spacers centre the labels vertically when
        // the scroller is hidden.
        mainPane.setLayout(new GridLayoutManager(7, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        root.add(mainPane, new GridConstraints(0, 0, 7, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final Spacer spacer1 = new Spacer();
        mainPane.add(spacer1, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        final Spacer spacer2 = new Spacer();
        mainPane.add(spacer2, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        noResultsIndicator = new JLabel();
        // Text goes through loadLabelText, so an ampersand in the bundle string becomes a mnemonic
        // and not visible text.
        loadLabelText(noResultsIndicator, ResourceBundle.getBundle("locales/content").getString("similar_code.no_results"));
        noResultsIndicator.setVisible(false);
        mainPane.add(noResultsIndicator, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(-1, 20), null));
        placeHolder = new JLabel();
        loadLabelText(placeHolder, ResourceBundle.getBundle("locales/content").getString("similar_code.introduction"));
        placeHolder.setVisible(true);
        mainPane.add(placeHolder, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(-1, 20), null));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 6, 0), -1, -1, false, false));
        mainPane.add(panel1, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, new Dimension(-1, 10), null));
        adSpace = new JLabel();
        // Keeps the current font family and style and sets only the size, to 11.
        Font adSpaceFont = this. $$$getFont$$$(null, -1, 11, adSpace.getFont());
        if (adSpaceFont != null) adSpace.setFont(adSpaceFont);
        // 10 is SwingConstants.LEADING, so the caption aligns to the start of the line.
        adSpace.setHorizontalAlignment(10);
        // Placeholder text, replaced in setSolutionsSupplier before the caption is shown.
        adSpace.setText("Label");
        adSpace.setVisible(false);
        panel1.add(adSpace, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        final JPanel panel2 = new JPanel();
        // Search area rows: the bar, then the scope radios, then a 1-pixel separator line.
        panel2.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        mainPane.add(panel2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        searchBar = new ExtendableTextField();
        panel2.add(searchBar, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        searchBarSeparator = new JPanel();
        searchBarSeparator.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel2.add(searchBarSeparator, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(-1, 1), null));
        scopeRadios = new JPanel();
        // Three radios in columns 0 to 2, with a growing spacer in column 3 that keeps them packed
        // to the left.
        scopeRadios.setLayout(new GridLayoutManager(1, 4, new Insets(0, 0, 7, 0), -1, -1, false, false));
        scopeRadios.setVisible(false);
        panel2.add(scopeRadios, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final Spacer spacer3 = new Spacer();
        scopeRadios.add(spacer3, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null));
        allScope = new JRadioButton();
        loadButtonText(allScope, ResourceBundle.getBundle("locales/content").getString("similar_code.search_scope.all"));
        scopeRadios.add(allScope, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        externalScope = new JRadioButton();
        loadButtonText(externalScope, ResourceBundle.getBundle("locales/content").getString("similar_code.search_scope.external"));
        scopeRadios.add(externalScope, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        internalScope = new JRadioButton();
        loadButtonText(internalScope, ResourceBundle.getBundle("locales/content").getString("similar_code.search_scope.internal"));
        scopeRadios.add(internalScope, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        solutionsScroller = new JScrollPane();
        mainPane.add(solutionsScroller, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(300, -1), null));
        solutionsPane = new JPanel();
        // This FlowLayout is replaced by a VerticalLayout in the constructor.
        solutionsPane.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
        solutionsScroller.setViewportView(solutionsPane);
        disabledNoticePane = new JPanel();
        // Notice pane: the rounded message box in row 0, with a spacer below that pushes it to the
        // top.
        disabledNoticePane.setLayout(new GridLayoutManager(2, 1, new Insets(10, 10, 0, 10), -1, -1, false, false));
        disabledNoticePane.setVisible(true);
        root.add(disabledNoticePane, new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final Spacer spacer4 = new Spacer();
        disabledNoticePane.add(spacer4, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        enablingNoticePane = new RoundedPanel();
        enablingNoticePane.setLayout(new GridLayoutManager(2, 1, new Insets(5, 5, 5, 5), -1, -1, false, false));
        enablingNoticePane.setAutoscrolls(true);
        disabledNoticePane.add(enablingNoticePane, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JLabel label1 = new JLabel();
        label1.setOpaque(false);
        loadLabelText(label1, ResourceBundle.getBundle("locales/content").getString("notice.service_disabled.content"));
        enablingNoticePane.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_FIXED, 0, null, null, null));
        final JPanel panel3 = new JPanel();
        panel3.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel3.setOpaque(false);
        enablingNoticePane.add(panel3, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        // Plain label that the constructor turns into a clickable link.
        enableButton = new JLabel();
        loadLabelText(enableButton, ResourceBundle.getBundle("locales/content").getString("notice.auto_code_refer.enable_now"));
        panel3.add(enableButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    }

    /**
     * @noinspection ALL
     */
    private Font $$$getFont$$$(String fontName, int style, int size, Font currentFont) {
        // Returns null when there is no base font, and the caller then keeps the component's font.
        if (currentFont == null) return null;
        String resultName;
        if (fontName == null) {
            resultName = currentFont.getName();
        } else {
            Font testFont = new Font(fontName, Font.PLAIN, 10);
            // A requested family is used only if it can draw both 'a' and '1'; otherwise the
            // current family is kept.
            if (testFont.canDisplay('a') && testFont.canDisplay('1')) {
                resultName = fontName;
            } else {
                resultName = currentFont.getName();
            }
        }
        // A negative style or size means keep the current value; for example (null, -1, 11, f)
        // gives f's family and style at size 11.
        return new Font(resultName, style >= 0 ? style : currentFont.getStyle(), size >= 0 ? size : currentFont.getSize());
    }

    /**
     * @noinspection ALL
     */
    private void loadLabelText(JLabel component, String text) {
        StringBuffer result = new StringBuffer();
        boolean haveMnemonic = false;
        char mnemonic = '\0';
        int mnemonicIndex = -1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '&') {
                i++;
                if (i == text.length()) break;
                // Only the first marker counts: a later "&y" still loses its ampersand, but y is
                // added as plain text.
                if (!haveMnemonic && text.charAt(i) != '&') {
                    haveMnemonic = true;
                    mnemonic = text.charAt(i);
                    mnemonicIndex = result.length();
                }
            }
            result.append(text.charAt(i));
        }
        component.setText(result.toString());
        if (haveMnemonic) {
            component.setDisplayedMnemonic(mnemonic);
            component.setDisplayedMnemonicIndex(mnemonicIndex);
        }
    }

    /**
     * @noinspection ALL
     */
    private void loadButtonText(AbstractButton component, String text) {
        StringBuffer result = new StringBuffer();
        boolean haveMnemonic = false;
        char mnemonic = '\0';
        int mnemonicIndex = -1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '&') {
                i++;
                if (i == text.length()) break;
                if (!haveMnemonic && text.charAt(i) != '&') {
                    haveMnemonic = true;
                    mnemonic = text.charAt(i);
                    mnemonicIndex = result.length();
                }
            }
            result.append(text.charAt(i));
        }
        component.setText(result.toString());
        if (haveMnemonic) {
            component.setMnemonic(mnemonic);
            component.setDisplayedMnemonicIndex(mnemonicIndex);
        }
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return root;
    }
}
