// Stand-in for the IntelliJ Platform API: the content component of an EditorImpl; paints the text, highlighters,
// inline inlays (through their renderers) and the caret. Key and focus listeners attach here; it takes the focus when
// asked (the editor is in no shown window here) and gets the keys the host passes after the IDE's dispatchers.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Inlay;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.editor.colors.EditorColors;
import com.intellij.openapi.editor.colors.EditorFontType;

import java.awt.Color;
import java.awt.Component;
import java.awt.DefaultKeyboardFocusManager;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.geom.Rectangle2D;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;

public class EditorComponentImpl extends JTextComponent {
    private final EditorImpl myEditor;

    public EditorComponentImpl(EditorImpl editor) {
        myEditor = editor;
        setDocument(new PlainDocument());
        setFocusable(true);
        setFocusTraversalKeysEnabled(false);
        setFont(editor.getColorsScheme().getFont(EditorFontType.PLAIN));
    }

    /** No Swing text UI: this component paints the editor itself. */
    @Override
    public void updateUI() {
    }

    /** Takes the focus as the IDE's focus manager gives it: the component that had it gets focus-lost, this one focus-gained. */
    @Override
    public boolean requestFocusInWindow() {
        Component old = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        if (old != this) {
            FocusOwner.set(this);
            if (old instanceof EditorComponentImpl) {
                ((EditorComponentImpl) old).processFocusEvent(new FocusEvent(old, FocusEvent.FOCUS_LOST, false, this));
            }
            processFocusEvent(new FocusEvent(this, FocusEvent.FOCUS_GAINED, false, old));
        }
        // Always true, even when this component already had the focus; Swing's
        // requestFocusInWindow returns false when the request is sure to fail.
        return true;
    }

    @Override
    public void requestFocus() {
        requestFocusInWindow();
    }

    /** A key event for this editor's key listeners (no Swing text bindings: the IDE's actions edit the editor). */
    @Override
    public void processKeyEvent(KeyEvent e) {
        for (KeyListener listener : getKeyListeners()) {
            switch (e.getID()) {
                case KeyEvent.KEY_PRESSED -> listener.keyPressed(e);
                case KeyEvent.KEY_TYPED -> listener.keyTyped(e);
                default -> listener.keyReleased(e);
            }
        }
    }

    private static final class FocusOwner extends DefaultKeyboardFocusManager {
        static void set(Component c) {
            FocusOwner manager = new FocusOwner();
            manager.setGlobalFocusOwner(c);
            manager.setGlobalPermanentFocusOwner(c);
        }
    }

    public EditorImpl getEditor() {
        return myEditor;
    }

    @Override
    public String getText() {
        return myEditor.getDocument().getText();
    }

    @Override
    public int getCaretPosition() {
        return myEditor.getCaretModel().getOffset();
    }

    @Override
    @SuppressWarnings("deprecation")
    public Rectangle modelToView(int pos) throws BadLocationException {
        if (pos < 0 || pos > myEditor.getDocument().getTextLength()) {
            throw new BadLocationException("No such offset", pos);
        }
        Point p = myEditor.offsetToXY(pos);
        return new Rectangle(p.x, p.y, 1, myEditor.getLineHeight());
    }

    @Override
    public Rectangle2D modelToView2D(int pos) throws BadLocationException {
        return modelToView(pos);
    }

    @Override
    public Dimension getPreferredSize() {
        Document document = myEditor.getDocument();
        int columns = 0;
        for (String line : document.getText().split("\n", -1)) {
            columns = Math.max(columns, line.length());
        }
        return new Dimension((columns + 8) * myEditor.getCharWidth(), (document.getLineCount() + 1) * myEditor.getLineHeight());
    }

    @Override
    protected void paintComponent(Graphics g) {
        g.setColor(myEditor.getBackgroundColor());
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setFont(myEditor.getColorsScheme().getFont(EditorFontType.PLAIN));
        FontMetrics fm = g.getFontMetrics();
        int lineHeight = myEditor.getLineHeight();
        Document document = myEditor.getDocument();
        String text = document.getText();
        // Highlighters only paint a background here, one character at a time and in list order;
        // layer and target area are ignored, and all text is drawn in the scheme's default
        // foreground. The platform editor paints by layer, can cover whole lines and applies the
        // highlighter's foreground, font style and effects too.
        for (RangeHighlighter highlighter : myEditor.getMarkupModel().getAllHighlighters()) {
            Color background = highlighter.getTextAttributes() == null ? null : highlighter.getTextAttributes().getBackgroundColor();
            for (int offset = highlighter.getStartOffset(); background != null && offset < Math.min(highlighter.getEndOffset(), text.length()); offset++) {
                Point p = myEditor.offsetToXY(offset);
                g.setColor(background);
                g.fillRect(p.x, p.y, fm.charWidth(text.charAt(offset)), lineHeight);
            }
        }
        g.setColor(myEditor.getColorsScheme().getDefaultForeground());
        for (int line = 0; line < document.getLineCount(); line++) {
            int start = document.getLineStartOffset(line);
            int end = document.getLineEndOffset(line);
            int x = 0;
            int y = line * lineHeight;
            int pos = start;
            for (Inlay<?> inlay : myEditor.getInlayModel().getInlineElementsInRange(start, end)) {
                String part = text.substring(pos, inlay.getOffset());
                g.drawString(part, x, y + fm.getAscent());
                x += fm.stringWidth(part);
                pos = inlay.getOffset();
                int width = inlay.getWidthInPixels();
                inlay.getRenderer().paint(inlay, g.create(), new Rectangle(x, y, width, lineHeight), new TextAttributes());
                x += width;
            }
            g.drawString(text.substring(pos, end), x, y + fm.getAscent());
        }
        if (myEditor.isCaretVisible()) {
            Point p = myEditor.offsetToXY(myEditor.getCaretModel().getOffset());
            Color color = myEditor.getCaretModel().getPrimaryCaret().getVisualAttributes().getColor();
            g.setColor(color != null ? color : myEditor.getColorsScheme().getColor(EditorColors.CARET_COLOR));
            // Always a 2-pixel bar, whereas the platform editor draws a block caret when
            // EditorSettings.isBlockCursor() is true.
            g.fillRect(p.x, p.y, 2, lineHeight);
        }
    }
}
