// Stand-in for the IntelliJ Platform API: an intention that wraps another.
package com.intellij.codeInsight.intention;

public interface IntentionActionDelegate extends IntentionAction {
    IntentionAction getDelegate();

    static IntentionAction unwrap(IntentionAction action) {
        while (action instanceof IntentionActionDelegate) {
            action = ((IntentionActionDelegate) action).getDelegate();
        }
        return action;
    }
}
