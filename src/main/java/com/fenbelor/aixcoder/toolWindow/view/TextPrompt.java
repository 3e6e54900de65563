/*
 * Overlays a label on a text component and shows the label only while the component's text is
 * empty. Visibility is checked again on each focus change and on each insert into or removal from
 * the document.
 */
package com.fenbelor.aixcoder.toolWindow.view;

import java.awt.BorderLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * A grey hint shown inside a text field while the field is empty.
 */
public class TextPrompt extends JLabel implements FocusListener, DocumentListener {

    private final JTextComponent component;

    public TextPrompt(String text, JTextComponent component) {
        this.component = component;
        setText(text);
        setFont(component.getFont());
        setForeground(component.getForeground());
        // Using the field's insets as an empty border lines the hint up with typed text.
        setBorder(new EmptyBorder(component.getInsets()));
        setHorizontalAlignment(LEADING);
        component.addFocusListener(this);
        component.getDocument().addDocumentListener(this);
        // Replaces the field's layout with BorderLayout so the added label fills the field.
        component.setLayout(new BorderLayout());
        component.add(this);
        // Sets the first visibility, since no event has fired yet.
        checkForPrompt();
    }

    public void changeStyle(int fontStyle) {
        setFont(getFont().deriveFont(fontStyle));
    }

    private void checkForPrompt() {
        setVisible(component.getText().isEmpty());
    }

    @Override
    public void focusGained(FocusEvent e) {
        checkForPrompt();
    }

    @Override
    public void focusLost(FocusEvent e) {
        checkForPrompt();
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        checkForPrompt();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        checkForPrompt();
    }

    /**
     * Attribute changes leave the text alone, so there is nothing to check again.
     */
    @Override
    public void changedUpdate(DocumentEvent e) {
    }
}
