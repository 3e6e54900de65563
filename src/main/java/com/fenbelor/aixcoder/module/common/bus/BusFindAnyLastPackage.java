/*
 * Event object that wraps a completion LookupElement, plus a qualified-name slot that a receiver
 * can fill in.
 */
package com.fenbelor.aixcoder.module.common.bus;

import com.intellij.codeInsight.lookup.LookupElement;

public class BusFindAnyLastPackage {

    LookupElement item;


    /**
     * Not set by the constructor, so getQualifiedName returns null until setQualifiedName is
     * called.
     */
    private String qualifiedName;
    public BusFindAnyLastPackage(LookupElement item) {
        this.item = item;
    }

    public LookupElement getItem() {
        return item;
    }

    public void setItem(LookupElement item) {
        this.item = item;
    }

    public String getQualifiedName() {
        return qualifiedName;
    }

    public void setQualifiedName(String qualifiedName) {
        this.qualifiedName = qualifiedName;
    }
}
