// Stand-in for the JxBrowser API: a registered observer that can be removed.
package com.teamdev.jxbrowser.event;

public interface Subscription {
    void unsubscribe();
}
