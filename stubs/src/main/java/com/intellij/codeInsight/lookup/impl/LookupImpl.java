// Stand-in for the IntelliJ Platform API: the completion popup: items kept by its arranger and shown in a JList, the
// current item, LookupListener events, and inserting the chosen item (replacing the typed prefix) with its InsertHandler.
package com.intellij.codeInsight.lookup.impl;

import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.codeInsight.lookup.LookupArranger;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementPresentation;
import com.intellij.codeInsight.lookup.LookupEvent;
import com.intellij.codeInsight.lookup.LookupEx;
import com.intellij.codeInsight.lookup.LookupListener;
import com.intellij.codeInsight.lookup.LookupManager;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.ui.CollectionListModel;
import com.intellij.ui.ExpandedItemListCellRendererWrapper;
import com.intellij.ui.LightweightHint;

import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

public class LookupImpl extends LightweightHint implements LookupEx, Disposable {
    private LookupArranger myArranger;
    private LookupArranger myPresentableArranger;
    private final LookupOffsets myOffsets = new LookupOffsets();
    private final Project myProject;
    private final Editor myEditor;
    private final JList<LookupElement> myList;
    private final List<LookupListener> myListeners = new CopyOnWriteArrayList<>();
    private volatile boolean myShown;
    private volatile boolean myDisposed;
    private volatile boolean myUpdating;
    private volatile LookupElement myLastCurrent;
    private volatile FocusDegree myFocusDegree = FocusDegree.FOCUSED;

    @SuppressWarnings("unchecked")
    public LookupImpl(Project project, Editor editor, LookupArranger arranger) {
        super(new JScrollPane(new JList<>(new CollectionListModel<LookupElement>())));
        myProject = project;
        myEditor = editor;
        myArranger = arranger;
        myPresentableArranger = arranger;
        myList = (JList<LookupElement>) ((JScrollPane) getComponent()).getViewport().getView();
        myList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        myList.setVisibleRowCount(10);
        myList.setCellRenderer(new ExpandedItemListCellRendererWrapper<>(new Renderer()));
        myList.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting() && !myUpdating) {
                fireCurrentItemChanged();
            }
        });
    }

    public enum FocusDegree {
        FOCUSED, SEMI_FOCUSED, UNFOCUSED
    }

    @SuppressWarnings("unchecked")
    private CollectionListModel<LookupElement> getModel() {
        return (CollectionListModel<LookupElement>) myList.getModel();
    }

    public boolean addItem(LookupElement item, PrefixMatcher matcher) {
        if (!item.isValid()) {
            return false;
        }
        myArranger.addElement(item, matcher);
        return true;
    }

    public LookupArranger getArranger() {
        return myArranger;
    }

    public String getAdditionalPrefix() {
        return myOffsets.getAdditionalPrefix();
    }

    public JList<LookupElement> getList() {
        return myList;
    }

    @Override
    public List<LookupElement> getItems() {
        return getModel().toList();
    }

    public Project getProject() {
        return myProject;
    }

    @Override
    public Editor getEditor() {
        return myEditor;
    }

    @Override
    public LookupElement getCurrentItem() {
        return myList.getSelectedValue();
    }

    public void setCurrentItem(LookupElement item) {
        myList.setSelectedValue(item, true);
    }

    public boolean isShown() {
        return myShown && !myDisposed;
    }

    public boolean isLookupDisposed() {
        return myDisposed;
    }

    /**
     * The degree is only stored here and changes nothing, while IntelliJ uses it to decide whether
     * the lookup takes keys such as Enter.
     */
    public void setFocusDegree(FocusDegree focusDegree) {
        myFocusDegree = focusDegree;
    }

    public void addLookupListener(LookupListener listener) {
        myListeners.add(listener);
    }

    public void removeLookupListener(LookupListener listener) {
        myListeners.remove(listener);
    }

    /** Puts the arranged items into the list, keeping the current item when it is still there. */
    public void refreshUi(boolean mayCheckReused, boolean onExplicitAction) {
        if (myDisposed) {
            return;
        }
        List<LookupElement> items = myArranger.arrangeItems();
        LookupElement current = getCurrentItem();
        myUpdating = true;
        try {
            getModel().replaceAll(items);
            if (!items.isEmpty()) {
                myList.setSelectedIndex(Math.max(0, items.indexOf(current)));
            }
        } finally {
            myUpdating = false;
        }
        if (myShown) {
            getComponent().setSize(getComponent().getPreferredSize());
            getComponent().revalidate();
            getComponent().repaint();
        }
        fireCurrentItemChanged();
        for (LookupListener listener : myListeners) {
            listener.uiRefreshed();
        }
    }

    /**
     * addAgain is ignored here and the call only refreshes the list; in IntelliJ, true makes the
     * lookup add its items to the arranger again before sorting.
     */
    public void resort(boolean addAgain) {
        refreshUi(true, false);
    }

    /** Shows the popup under the caret; false if the lookup is already closed. */
    public boolean showLookup() {
        if (myDisposed) {
            return false;
        }
        refreshUi(false, true);
        myShown = true;
        Point p = myEditor.offsetToXY(myEditor.getCaretModel().getOffset());
        show(myEditor.getContentComponent(), p.x, p.y + myEditor.getLineHeight());
        LookupEvent event = new LookupEvent(this, false);
        for (LookupListener listener : myListeners) {
            listener.lookupShown(event);
        }
        return true;
    }

    /** A character typed into the editor while the lookup is shown narrows the items; the lookup closes when none match. */
    public void appendPrefix(char c) {
        myOffsets.appendPrefix(c);
        myArranger.prefixChanged(myOffsets.getAdditionalPrefix());
        refreshUi(false, true);
        if (getModel().getSize() == 0) {
            hideLookup(false);
        }
    }

    /** A character deleted before the caret: widens the items again, or closes the lookup if none was typed. */
    public boolean truncatePrefix() {
        if (!myOffsets.truncatePrefix()) {
            hideLookup(false);
            return false;
        }
        myArranger.prefixChanged(myOffsets.getAdditionalPrefix());
        refreshUi(false, true);
        return true;
    }

    public void finishLookup(char completionChar) {
        finishLookup(completionChar, getCurrentItem());
    }

    /** Replaces the typed prefix (with Tab also the identifier after the caret) by the item's lookup string, then runs its insert handler. */
    public void finishLookup(char completionChar, LookupElement item) {
        if (myDisposed) {
            return;
        }
        if (item == null) {
            hideLookup(false);
            return;
        }
        LookupEvent event = new LookupEvent(this, item, completionChar);
        for (LookupListener listener : myListeners) {
            if (!listener.beforeItemSelected(event)) {
                return;
            }
        }
        List<LookupElement> items = getItems();
        doHide();
        Document document = myEditor.getDocument();
        String text = document.getText();
        int caret = myEditor.getCaretModel().getOffset();
        int start = Math.max(0, caret - myArranger.itemPattern(item).length());
        int end = caret;
        while (completionChar == REPLACE_SELECT_CHAR && end < text.length() && Character.isJavaIdentifierPart(text.charAt(end))) {
            end++;
        }
        String lookupString = item.getLookupString();
        // This stub changes the document directly, without opening a command or write action as
        // IntelliJ's lookup does.
        document.replaceString(start, end, lookupString);
        myEditor.getCaretModel().moveToOffset(start + lookupString.length());
        item.handleInsert(new InsertionContext(myEditor, completionChar, start, start + lookupString.length(), items.toArray(new LookupElement[0])));
        for (LookupListener listener : myListeners) {
            listener.itemSelected(event);
        }
    }

    @Override
    public void hide() {
        hideLookup(true);
    }

    @Override
    public void hideLookup(boolean explicitly) {
        if (myDisposed) {
            return;
        }
        doHide();
        LookupEvent event = new LookupEvent(this, explicitly);
        for (LookupListener listener : myListeners) {
            listener.lookupCanceled(event);
        }
    }

    private void doHide() {
        myDisposed = true;
        myShown = false;
        super.hide();
        LookupManager.getInstance(myProject).lookupClosed(this);
    }

    @Override
    public void dispose() {
        if (!myDisposed) {
            doHide();
        }
    }

    private void fireCurrentItemChanged() {
        LookupElement current = getCurrentItem();
        if (Objects.equals(current, myLastCurrent)) {
            return;
        }
        myLastCurrent = current;
        LookupEvent event = new LookupEvent(this, current, (char) 0);
        for (LookupListener listener : myListeners) {
            listener.currentItemChanged(event);
        }
    }

    private static final class Renderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (value instanceof LookupElement) {
                LookupElement element = (LookupElement) value;
                LookupElementPresentation presentation = new LookupElementPresentation();
                try {
                    element.renderElement(presentation);
                } catch (RuntimeException e) {
                    presentation.setItemText(element.getLookupString());
                }
                String itemText = presentation.getItemText() != null ? presentation.getItemText() : element.getLookupString();
                String tail = presentation.getTailText() != null ? presentation.getTailText() : "";
                String type = presentation.getTypeText() != null ? "    " + presentation.getTypeText() : "";
                setText(itemText + tail + type);
                setIcon(presentation.getIcon());
                setFont(getFont().deriveFont(presentation.isItemTextBold() ? Font.BOLD : Font.PLAIN));
            }
            return this;
        }
    }
}
