// Stand-in for the IntelliJ Platform API: a message-bus topic, identified by its listener interface.
package com.intellij.util.messages;

public class Topic<L> {
    private final String displayName;
    private final Class<L> listenerClass;

    public Topic(String displayName, Class<L> listenerClass) {
        this.displayName = displayName;
        this.listenerClass = listenerClass;
    }

    public Topic(Class<L> listenerClass) {
        this(listenerClass.getSimpleName(), listenerClass);
    }

    public Class<L> getListenerClass() {
        return listenerClass;
    }

    /**
     * Topics are equal here when they share a listener class, so a second Topic object reaches the
     * same subscribers; the platform's Topic keeps identity equality.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Topic && ((Topic<?>) o).listenerClass == listenerClass;
    }

    @Override
    public int hashCode() {
        return listenerClass.hashCode();
    }

    @Override
    public String toString() {
        return displayName;
    }
}
