// Stand-in for the JxBrowser API: receives events of one type.
package com.teamdev.jxbrowser.event;

public interface Observer<E> {
    void on(E event);
}
