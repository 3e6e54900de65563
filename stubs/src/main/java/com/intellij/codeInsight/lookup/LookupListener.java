// Stand-in for the IntelliJ Platform API: told about a lookup's life (shown, current item, chosen item, cancelled).
package com.intellij.codeInsight.lookup;

import java.util.EventListener;

public interface LookupListener extends EventListener {
    default void lookupShown(LookupEvent event) {
    }

    default void currentItemChanged(LookupEvent event) {
    }

    /** Return false to keep the item from being inserted. */
    default boolean beforeItemSelected(LookupEvent event) {
        return true;
    }

    default void itemSelected(LookupEvent event) {
    }

    default void lookupCanceled(LookupEvent event) {
    }

    default void uiRefreshed() {
    }
}
