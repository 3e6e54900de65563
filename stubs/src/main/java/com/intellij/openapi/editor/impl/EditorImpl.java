// Stand-in for the IntelliJ Platform API: a plain text editor over a Document: one caret, a selection, inlays with
// their renderers, range highlighters, settings, a colour scheme and a Swing view (fixed-width font, no folding).
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.CaretVisualAttributes;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorCustomElementRenderer;
import com.intellij.openapi.editor.EditorKind;
import com.intellij.openapi.editor.EditorSettings;
import com.intellij.openapi.editor.Inlay;
import com.intellij.openapi.editor.InlayModel;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.editor.ScrollingModel;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.editor.VisualPosition;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.colors.EditorFontType;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.editor.event.SelectionEvent;
import com.intellij.openapi.editor.event.SelectionListener;
import com.intellij.openapi.editor.ex.DocumentEx;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.markup.HighlighterTargetArea;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.JComponent;
import javax.swing.JScrollPane;

public class EditorImpl extends UserDataHolderBase implements EditorEx {
    private final DocumentEx myDocument;
    private final Project myProject;
    private final VirtualFile myFile;
    private final EditorKind myKind;
    private final CaretImpl myCaret = new CaretImpl();
    private final SelectionImpl mySelection = new SelectionImpl();
    private final InlayModelImpl myInlayModel = new InlayModelImpl();
    private final MarkupModelImpl myMarkupModel = new MarkupModelImpl();
    private final SettingsImpl mySettings = new SettingsImpl();
    private final EditorComponentImpl myContentComponent;
    private final JScrollPane myComponent;
    private final DocumentListener myDocumentListener = new DocumentListener() {
        @Override
        public void documentChanged(DocumentEvent event) {
            EditorImpl.this.documentChanged(event);
        }
    };
    private volatile EditorColorsScheme myScheme = EditorColorsManager.getInstance().getGlobalScheme();
    private volatile Color myBackground;
    private volatile boolean myViewer;
    private volatile boolean myCaretVisible = true;
    private volatile boolean myDisposed;
    private final Disposable myDisposable = Disposer.newDisposable("editor");

    public EditorImpl(Document document, Project project, VirtualFile file, EditorKind kind) {
        myDocument = (DocumentEx) document;
        myProject = project;
        myFile = file;
        myKind = kind;
        myContentComponent = new EditorComponentImpl(this);
        myComponent = new JScrollPane(myContentComponent);
        if (document instanceof DocumentImpl) {
            ((DocumentImpl) document).addEditorListener(myDocumentListener);
        } else {
            document.addDocumentListener(myDocumentListener);
        }
    }

    /** Called by EditorFactory.releaseEditor. */
    public void release() {
        myDisposed = true;
        myDocument.removeDocumentListener(myDocumentListener);
        Disposer.dispose(myDisposable);
    }

    /** Disposed when the editor is released. */
    public Disposable getDisposable() {
        return myDisposable;
    }

    private void documentChanged(DocumentEvent event) {
        myCaret.offset = shift(myCaret.offset, event, false);
        mySelection.start = shift(mySelection.start, event, true);
        mySelection.end = Math.max(mySelection.start, shift(mySelection.end, event, false));
        for (InlayImpl<?> inlay : myInlayModel.inlays) {
            inlay.offset = shift(inlay.offset, event, !inlay.relatesToPrecedingText);
        }
        for (HighlighterImpl highlighter : myMarkupModel.highlighters) {
            highlighter.start = shift(highlighter.start, event, true);
            highlighter.end = Math.max(highlighter.start, shift(highlighter.end, event, false));
        }
        repaint();
    }

    /** Where an offset goes after a change; greedyRight: an insertion right at the offset goes before it. */
    private static int shift(int offset, DocumentEvent event, boolean greedyRight) {
        int start = event.getOffset();
        if (offset == start && event.getOldLength() == 0) {
            return greedyRight ? offset + event.getNewLength() : offset;
        }
        if (offset <= start) {
            return offset;
        }
        if (offset < start + event.getOldLength()) {
            return start;
        }
        return offset + event.getNewLength() - event.getOldLength();
    }

    void repaint() {
        myContentComponent.revalidate();
        myContentComponent.repaint();
    }

    @Override
    public DocumentEx getDocument() {
        return myDocument;
    }

    @Override
    public Project getProject() {
        return myProject;
    }

    @Override
    public VirtualFile getVirtualFile() {
        return myFile;
    }

    @Override
    public EditorKind getEditorKind() {
        return myKind;
    }

    @Override
    public CaretModel getCaretModel() {
        return myCaret;
    }

    @Override
    public SelectionModel getSelectionModel() {
        return mySelection;
    }

    @Override
    public InlayModel getInlayModel() {
        return myInlayModel;
    }

    @Override
    public MarkupModel getMarkupModel() {
        return myMarkupModel;
    }

    @Override
    public ScrollingModel getScrollingModel() {
        // Builds a new model on each call that reads the viewport, whereas the platform editor
        // hands out one shared scrolling model.
        return new ScrollingModel() {
            @Override
            public int getVerticalScrollOffset() {
                return myComponent.getViewport().getViewPosition().y;
            }

            @Override
            public int getHorizontalScrollOffset() {
                return myComponent.getViewport().getViewPosition().x;
            }

            @Override
            public void scrollToCaret() {
                Point p = offsetToXY(myCaret.offset);
                myContentComponent.scrollRectToVisible(new java.awt.Rectangle(p.x, p.y, 2, getLineHeight()));
            }
        };
    }

    @Override
    public EditorSettings getSettings() {
        return mySettings;
    }

    @Override
    public EditorColorsScheme getColorsScheme() {
        return myScheme;
    }

    @Override
    public void setColorsScheme(EditorColorsScheme scheme) {
        myScheme = scheme;
        repaint();
    }

    @Override
    public Color getBackgroundColor() {
        return myBackground != null ? myBackground : myScheme.getDefaultBackground();
    }

    @Override
    public void setBackgroundColor(Color color) {
        myBackground = color;
        repaint();
    }

    @Override
    public JComponent getComponent() {
        return myComponent;
    }

    @Override
    public EditorComponentImpl getContentComponent() {
        return myContentComponent;
    }

    @Override
    public boolean isDisposed() {
        return myDisposed;
    }

    @Override
    public void setViewer(boolean isViewer) {
        // Only stored and never read here, whereas in the platform a viewer editor turns down
        // typing.
        myViewer = isViewer;
    }

    public boolean isCaretVisible() {
        return myCaretVisible;
    }

    @Override
    public void setCaretVisible(boolean visible) {
        myCaretVisible = visible;
        repaint();
    }

    @Override
    public void setCaretEnabled(boolean enabled) {
        setCaretVisible(enabled);
    }

    @Override
    public void setRendererMode(boolean isRendererMode) {
    }

    FontMetrics getFontMetrics() {
        return myContentComponent.getFontMetrics(myScheme.getFont(EditorFontType.PLAIN));
    }

    @Override
    public int getLineHeight() {
        return getFontMetrics().getHeight();
    }

    int getCharWidth() {
        return getFontMetrics().charWidth('m');
    }

    @Override
    public LogicalPosition offsetToLogicalPosition(int offset) {
        offset = Math.max(0, Math.min(offset, myDocument.getTextLength()));
        int line = myDocument.getLineNumber(offset);
        return new LogicalPosition(line, offset - myDocument.getLineStartOffset(line));
    }

    @Override
    public int logicalPositionToOffset(LogicalPosition position) {
        int line = Math.min(position.line, myDocument.getLineCount() - 1);
        return Math.min(myDocument.getLineStartOffset(line) + position.column, myDocument.getLineEndOffset(line));
    }

    @Override
    public VisualPosition logicalToVisualPosition(LogicalPosition position) {
        return new VisualPosition(position.line, position.column);
    }

    @Override
    public LogicalPosition visualToLogicalPosition(VisualPosition position) {
        return new LogicalPosition(position.line, position.column);
    }

    /** Fixed-width layout: column times the char width, plus the inline inlays before the offset on its line. */
    @Override
    public Point offsetToXY(int offset) {
        LogicalPosition position = offsetToLogicalPosition(offset);
        // Every character, a tab included, counts as one column as wide as 'm'; the platform
        // editor measures glyphs in the real font and expands tabs to the tab size.
        int x = position.column * getCharWidth();
        for (Inlay<?> inlay : myInlayModel.getInlineElementsInRange(offset - position.column, offset)) {
            if (inlay.getOffset() < offset || inlay.getOffset() == offset && inlay.isRelatedToPrecedingText()) {
                x += inlay.getWidthInPixels();
            }
        }
        return new Point(x, position.line * getLineHeight());
    }

    @Override
    public Point visualPositionToXY(VisualPosition position) {
        return offsetToXY(logicalPositionToOffset(visualToLogicalPosition(position)));
    }

    @Override
    public String toString() {
        return "EditorImpl[" + (myFile != null ? myFile.getPath() : myDocument) + "]";
    }

    private final class CaretImpl extends UserDataHolderBase implements CaretModel, Caret {
        volatile int offset;
        volatile boolean leansRight;
        volatile CaretVisualAttributes attributes = CaretVisualAttributes.DEFAULT;

        @Override
        public int getOffset() {
            return offset;
        }

        @Override
        public void moveToOffset(int newOffset) {
            offset = Math.max(0, Math.min(newOffset, myDocument.getTextLength()));
            leansRight = false;
            repaint();
        }

        @Override
        public LogicalPosition getLogicalPosition() {
            return offsetToLogicalPosition(offset);
        }

        @Override
        public VisualPosition getVisualPosition() {
            LogicalPosition position = getLogicalPosition();
            return new VisualPosition(position.line, position.column, leansRight);
        }

        @Override
        public void moveToVisualPosition(VisualPosition position) {
            moveToOffset(logicalPositionToOffset(visualToLogicalPosition(position)));
            leansRight = position.leansRight;
        }

        @Override
        public Caret getPrimaryCaret() {
            return this;
        }

        @Override
        public CaretVisualAttributes getVisualAttributes() {
            return attributes;
        }

        @Override
        public void setVisualAttributes(CaretVisualAttributes visualAttributes) {
            attributes = visualAttributes;
            repaint();
        }

        @Override
        public void dispose() {
        }
    }

    private final class SelectionImpl implements SelectionModel {
        volatile int start;
        volatile int end;
        private final List<SelectionListener> listeners = new CopyOnWriteArrayList<>();

        @Override
        public int getSelectionStart() {
            return hasSelection() ? start : myCaret.offset;
        }

        @Override
        public int getSelectionEnd() {
            return hasSelection() ? end : myCaret.offset;
        }

        @Override
        public boolean hasSelection() {
            return start < end;
        }

        @Override
        public String getSelectedText() {
            return hasSelection() ? myDocument.getText(new TextRange(start, end)) : null;
        }

        @Override
        public void setSelection(int startOffset, int endOffset) {
            TextRange old = new TextRange(start, end);
            start = Math.max(0, Math.min(startOffset, endOffset));
            end = Math.min(myDocument.getTextLength(), Math.max(startOffset, endOffset));
            SelectionEvent event = new SelectionEvent(EditorImpl.this, old, new TextRange(start, end));
            for (SelectionListener listener : listeners) {
                listener.selectionChanged(event);
            }
            repaint();
        }

        @Override
        public void removeSelection() {
            if (hasSelection()) {
                setSelection(myCaret.offset, myCaret.offset);
            }
        }
    }

    private final class InlayImpl<T extends EditorCustomElementRenderer> extends UserDataHolderBase implements Inlay<T> {
        final T renderer;
        final Placement placement;
        final boolean relatesToPrecedingText;
        volatile int offset;
        volatile boolean valid = true;

        InlayImpl(int offset, boolean relatesToPrecedingText, Placement placement, T renderer) {
            this.offset = offset;
            this.relatesToPrecedingText = relatesToPrecedingText;
            this.placement = placement;
            this.renderer = renderer;
        }

        @Override
        public Editor getEditor() {
            return EditorImpl.this;
        }

        @Override
        public int getOffset() {
            return offset;
        }

        @Override
        public T getRenderer() {
            return renderer;
        }

        @Override
        public boolean isRelatedToPrecedingText() {
            return relatesToPrecedingText;
        }

        @Override
        public int getWidthInPixels() {
            // Asks the renderer on every call, whereas the platform caches an inlay's width and
            // recomputes it only when Inlay.update() is called.
            return renderer.calcWidthInPixels(this);
        }

        @Override
        public void dispose() {
            if (valid) {
                valid = false;
                myInlayModel.inlays.remove(this);
                repaint();
            }
        }

        @Override
        public String toString() {
            return "Inlay[" + placement + " at " + offset + ", " + renderer + "]";
        }
    }

    private final class InlayModelImpl implements InlayModel {
        final List<InlayImpl<?>> inlays = new CopyOnWriteArrayList<>();

        private <T extends EditorCustomElementRenderer> Inlay<T> add(int offset, boolean relates, Inlay.Placement placement, T renderer) {
            if (offset < 0 || offset > myDocument.getTextLength()) {
                return null;
            }
            InlayImpl<T> inlay = new InlayImpl<>(offset, relates, placement, renderer);
            inlays.add(inlay);
            repaint();
            return inlay;
        }

        @Override
        public <T extends EditorCustomElementRenderer> Inlay<T> addInlineElement(int offset, boolean relatesToPrecedingText, T renderer) {
            return add(offset, relatesToPrecedingText, Inlay.Placement.INLINE, renderer);
        }

        private List<Inlay<?>> inRange(int startOffset, int endOffset, Inlay.Placement... placements) {
            List<Inlay<?>> result = new ArrayList<>();
            for (InlayImpl<?> inlay : inlays) {
                if (inlay.offset >= startOffset && inlay.offset <= endOffset && List.of(placements).contains(inlay.placement)) {
                    result.add(inlay);
                }
            }
            result.sort(Comparator.comparingInt(Inlay::getOffset));
            return result;
        }

        @Override
        public List<Inlay<?>> getInlineElementsInRange(int startOffset, int endOffset) {
            return inRange(startOffset, endOffset, Inlay.Placement.INLINE);
        }
    }

    private final class HighlighterImpl extends UserDataHolderBase implements RangeHighlighter {
        volatile int start;
        volatile int end;
        final int layer;
        final TextAttributes attributes;
        final HighlighterTargetArea targetArea;
        volatile boolean valid = true;

        HighlighterImpl(int start, int end, int layer, TextAttributes attributes, HighlighterTargetArea targetArea) {
            this.start = start;
            this.end = end;
            this.layer = layer;
            this.attributes = attributes;
            this.targetArea = targetArea;
        }

        @Override
        public int getStartOffset() {
            return start;
        }

        @Override
        public int getEndOffset() {
            return end;
        }

        @Override
        public TextAttributes getTextAttributes() {
            return attributes;
        }
    }

    private final class MarkupModelImpl extends UserDataHolderBase implements MarkupModel {
        final List<HighlighterImpl> highlighters = new CopyOnWriteArrayList<>();

        @Override
        public RangeHighlighter addRangeHighlighter(int startOffset, int endOffset, int layer, TextAttributes attributes, HighlighterTargetArea targetArea) {
            // Offsets and their order go unchecked here, whereas the platform's range markers
            // throw IllegalArgumentException for a negative start, an end past the document or a
            // start after the end.
            HighlighterImpl highlighter = new HighlighterImpl(startOffset, endOffset, layer, attributes, targetArea);
            highlighters.add(highlighter);
            repaint();
            return highlighter;
        }

        @Override
        public RangeHighlighter[] getAllHighlighters() {
            return highlighters.toArray(new RangeHighlighter[0]);
        }

        @Override
        public void removeHighlighter(RangeHighlighter highlighter) {
            if (highlighters.remove(highlighter)) {
                ((HighlighterImpl) highlighter).valid = false;
                repaint();
            }
        }
    }

    private static final class SettingsImpl implements EditorSettings {
        private volatile int tabSize = 4;
        private volatile boolean blockCursor;
        private volatile boolean lineNumbersShown = true;
        private volatile boolean useSoftWraps;

        @Override
        public int getTabSize(Project project) {
            // Always 4, and the project is ignored; the platform takes the size from the project's
            // code style settings unless a size was set on the editor.
            return tabSize;
        }

        @Override
        public boolean isBlockCursor() {
            return blockCursor;
        }

        @Override
        public void setLineNumbersShown(boolean value) {
            // Only stored, since this editor has no gutter; the platform editor shows line numbers
            // in its gutter when this is on.
            lineNumbersShown = value;
        }

        @Override
        public void setUseSoftWraps(boolean value) {
            // Only stored, so lines never wrap here; the platform editor wraps long lines when
            // soft wraps are on.
            useSoftWraps = value;
        }

        /**
         * This setter and the five below do nothing here, whereas in the platform editor each one
         * toggles its part of the view: the line marker area, automatic folding, animated
         * scrolling, caret blinking, the right margin and the intention bulb.
         */
        @Override
        public void setLineMarkerAreaShown(boolean value) {
        }

        @Override
        public void setAutoCodeFoldingEnabled(boolean value) {
        }

        @Override
        public void setAnimatedScrolling(boolean value) {
        }

        @Override
        public void setBlinkCaret(boolean value) {
        }

        @Override
        public void setRightMarginShown(boolean value) {
        }

        @Override
        public void setShowIntentionBulb(boolean value) {
        }
    }
}
