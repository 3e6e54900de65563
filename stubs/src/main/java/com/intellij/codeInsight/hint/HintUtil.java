// Stand-in for the IntelliJ Platform API: makes the labels shown in hints.
package com.intellij.codeInsight.hint;

import com.intellij.openapi.util.Ref;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseListener;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkListener;

public class HintUtil {
    public static final Color INFORMATION_COLOR = new Color(0xF7F7F7);

    /** An HTML label; links go to hyperlinkListener, the label itself into labelRef. */
    public static JComponent createInformationLabel(String text, HyperlinkListener hyperlinkListener, MouseListener mouseListener, Ref<? super Component> labelRef) {
        JEditorPane pane = new JEditorPane("text/html", text.startsWith("<html>") ? text : "<html>" + text + "</html>");
        pane.setEditable(false);
        pane.setBackground(INFORMATION_COLOR);
        pane.setBorder(BorderFactory.createLineBorder(Color.GRAY));
        if (hyperlinkListener != null) {
            pane.addHyperlinkListener(hyperlinkListener);
        }
        if (mouseListener != null) {
            pane.addMouseListener(mouseListener);
        }
        if (labelRef != null) {
            labelRef.set(pane);
        }
        return pane;
    }
}
