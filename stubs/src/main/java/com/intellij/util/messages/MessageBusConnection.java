// Stand-in for the IntelliJ Platform API: a set of subscriptions on a MessageBus, dropped together.
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;

import java.util.ArrayList;
import java.util.List;

public class MessageBusConnection implements Disposable {
    private final MessageBus bus;
    private final List<Object[]> subscriptions = new ArrayList<>();

    MessageBusConnection(MessageBus bus) {
        this.bus = bus;
    }

    public synchronized <L> void subscribe(Topic<L> topic, L handler) {
        bus.subscribe(topic, handler);
        subscriptions.add(new Object[]{topic, handler});
    }

    public synchronized void disconnect() {
        for (Object[] s : subscriptions) {
            bus.unsubscribe((Topic<?>) s[0], s[1]);
        }
        subscriptions.clear();
    }

    @Override
    public void dispose() {
        disconnect();
    }
}
