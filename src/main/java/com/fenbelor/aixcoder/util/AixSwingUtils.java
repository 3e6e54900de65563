/*
 * Shared Swing styling plus helpers that make plain labels act as buttons or hyperlinks, and a
 * clipboard copy. Each JBColor takes its first value for light themes and its second for dark
 * ones. Links show PLAIN_FONT at rest and its underlined copy on hover; both fonts are built once
 * at class load.
 */
package com.fenbelor.aixcoder.util;

import com.intellij.ui.JBColor;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.JLabel;

public class AixSwingUtils {

    private AixSwingUtils() {
        //no instance
    }

    public static final JBColor PLAIN_NOTICE_BG = new JBColor(new Color(230, 238, 247), new Color(69, 73, 74));
    public static final Color PLAIN_LINK_FG = new JBColor(new Color(38, 113, 180), new Color(88, 157, 246));
    public static final Font PLAIN_FONT = new Font(null, Font.PLAIN, 13);
    /**
     * Must stay after PLAIN_FONT, because static fields initialize in textual order; reversing the
     * two lines would pass null to underlineFont.
     */
    public static final Font UNDERLINED_PLAIN_FONT = underlineFont(PLAIN_FONT);

    public static Font underlineFont(Font font) {
        // The attribute map already carries family, size and style, so the derived font differs
        // from the given one only by its underline.
        Map attributes = font.getAttributes();
        attributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
        return font.deriveFont(attributes);
    }

    /**
     * Each call adds another listener, so calling this twice on one label runs the click consumer
     * twice per click. The hand cursor shows only while the pointer is over the label.
     */
    public static void setJLabelAsButton(JLabel jLabel, Consumer<MouseEvent> clickEventConsumer) {
        jLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                clickEventConsumer.accept(e);
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                jLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            }

            @Override
            public void mouseExited(MouseEvent e) {
                jLabel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        });
    }

    /**
     * Also overrides the label's color and font. Exiting always restores PLAIN_FONT, so a font set
     * before this call is not brought back.
     */
    public static void setJLabelAsLink(JLabel jLabel, Consumer<MouseEvent> clickEventConsumer) {
        jLabel.setForeground(PLAIN_LINK_FG);
        jLabel.setFont(PLAIN_FONT);
        jLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                clickEventConsumer.accept(e);
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                jLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                jLabel.setFont(UNDERLINED_PLAIN_FONT);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                jLabel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                jLabel.setFont(PLAIN_FONT);
            }
        });
    }

    public static void copyToClipboard(String content) {
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        // A null owner means no callback when another program later takes over the clipboard.
        clipboard.setContents(new StringSelection(content), null);
    }
}
