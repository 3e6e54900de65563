// Stand-in for the IntelliJ Platform API: how a completion item is shown (icon, text, tail, type).
package com.intellij.codeInsight.lookup;

import javax.swing.Icon;

public class LookupElementPresentation {
    private Icon myIcon;
    private String myItemText;
    private String myTailText;
    private String myTypeText;
    private boolean myItemTextBold;
    /**
     * No setStrikeout here, unlike the platform class, so strikeout is never set.
     */
    private boolean myStrikeout;

    public Icon getIcon() {
        return myIcon;
    }

    public void setIcon(Icon icon) {
        myIcon = icon;
    }

    public String getItemText() {
        return myItemText;
    }

    public void setItemText(String text) {
        myItemText = text;
    }

    public String getTailText() {
        return myTailText;
    }

    public void setTailText(String text) {
        myTailText = text;
    }

    public String getTypeText() {
        return myTypeText;
    }

    public void setTypeText(String text) {
        myTypeText = text;
    }

    public boolean isItemTextBold() {
        return myItemTextBold;
    }

    public void setItemTextBold(boolean bold) {
        myItemTextBold = bold;
    }
}
