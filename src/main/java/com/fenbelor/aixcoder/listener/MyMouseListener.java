/*
 * Completes a suggestion when the user clicks an item in the active code-completion popup; the
 * selected item is inserted through AutoHint_local only if it wraps a FillElement of type 0. The
 * other mouse events do nothing, and isSystemShow reports whether a popup is open. One shared
 * instance is created eagerly and returned by build.
 */
package com.fenbelor.aixcoder.listener;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupManager;
import com.intellij.codeInsight.lookup.impl.LookupImpl;
import com.fenbelor.aixcoder.config.ApplicationConfig;
import com.fenbelor.aixcoder.core.AutoHint_local;
import com.fenbelor.aixcoder.core.FillElement;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

public class MyMouseListener implements MouseListener {
    static MyMouseListener kit = new MyMouseListener();

    public static MyMouseListener build() {
        return kit;
    }

    public void mouseClicked(MouseEvent e) {
        LookupManager lookupManager = ApplicationConfig.getInstance().getLookupManager();
        LookupImpl lookup = (LookupImpl) lookupManager.getActiveLookup();
        // Reads whichever item is selected at the moment of the click.
        LookupElement selectedValue = (LookupElement) lookup.getList().getSelectedValue();
        if (!(selectedValue.getObject() instanceof FillElement)) {
            return;
        }
        FillElement object = (FillElement) selectedValue.getObject();
        // Items of any other type are not inserted here.
        if (object.getType() == 0) {
            AutoHint_local.insertStringNew((FillElement) selectedValue.getObject(), lookup);
        }
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }


    public boolean isSystemShow() {
        LookupManager lookupManager = ApplicationConfig.getInstance().getLookupManager();

        LookupImpl activeLookup = (LookupImpl) lookupManager.getActiveLookup();
        // An open popup counts only while it has not been disposed.
        return (activeLookup != null && !activeLookup.isLookupDisposed());
    }
}
