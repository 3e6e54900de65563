// Stand-in for the IntelliJ Platform API: the IDE's AWT event queue; every event passes its dispatchers first.
package com.intellij.ide;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IdeEventQueue extends EventQueue {
    private static volatile IdeEventQueue instance;
    private final List<EventDispatcher> dispatchers = new CopyOnWriteArrayList<>();
    private volatile long lastActivity = System.currentTimeMillis();

    protected IdeEventQueue() {
    }

    /** The queue; it is pushed onto the system event queue so real input events pass through it. */
    public static IdeEventQueue getInstance() {
        if (instance == null) {
            synchronized (IdeEventQueue.class) {
                if (instance == null) {
                    IdeEventQueue queue = new IdeEventQueue();
                    try {
                        Toolkit.getDefaultToolkit().getSystemEventQueue().push(queue);
                    } catch (RuntimeException | Error e) {
                        // no system event queue: events reach the dispatchers only through dispatch(AWTEvent)
                    }
                    instance = queue;
                }
            }
        }
        return instance;
    }

    public void addDispatcher(EventDispatcher dispatcher, Disposable parent) {
        dispatchers.add(dispatcher);
        if (parent != null) {
            Disposer.register(parent, () -> dispatchers.remove(dispatcher));
        }
    }

    /** Passes the event through the dispatchers; true if one of them consumed it. */
    public boolean dispatch(AWTEvent event) {
        if (event instanceof InputEvent) {
            lastActivity = System.currentTimeMillis();
        }
        for (EventDispatcher dispatcher : dispatchers) {
            try {
                if (dispatcher.dispatch(event)) {
                    return true;
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    protected void dispatchEvent(AWTEvent event) {
        if (!dispatch(event)) {
            super.dispatchEvent(event);
        }
    }

    /** Milliseconds since the last input event. */
    public long getIdleTime() {
        return System.currentTimeMillis() - lastActivity;
    }

    @FunctionalInterface
    public interface EventDispatcher {
        boolean dispatch(AWTEvent e);
    }
}
