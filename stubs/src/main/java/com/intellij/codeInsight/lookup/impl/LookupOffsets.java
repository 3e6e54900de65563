// Stand-in for the IntelliJ Platform API: the text typed since a lookup opened.
package com.intellij.codeInsight.lookup.impl;

/**
 * Text only; the platform class also tracks the lookup's start offset.
 */
public class LookupOffsets {
    private String myAdditionalPrefix = "";

    public String getAdditionalPrefix() {
        return myAdditionalPrefix;
    }

    public void appendPrefix(char c) {
        myAdditionalPrefix += c;
    }

    public boolean truncatePrefix() {
        if (myAdditionalPrefix.isEmpty()) {
            return false;
        }
        myAdditionalPrefix = myAdditionalPrefix.substring(0, myAdditionalPrefix.length() - 1);
        return true;
    }
}
