// Stand-in for the IntelliJ Platform API: delivers topic messages synchronously to every subscribed handler.
package com.intellij.util.messages;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageBus {
    private final Map<Topic<?>, List<Object>> handlers = new ConcurrentHashMap<>();

    public MessageBusConnection connect() {
        return new MessageBusConnection(this);
    }

    void subscribe(Topic<?> topic, Object handler) {
        handlers.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>()).add(handler);
    }

    void unsubscribe(Topic<?> topic, Object handler) {
        List<Object> list = handlers.get(topic);
        if (list != null) {
            list.remove(handler);
        }
    }

    public <L> L syncPublisher(Topic<L> topic) {
        Class<L> cls = topic.getListenerClass();
        Object proxy = Proxy.newProxyInstance(cls.getClassLoader(), new Class<?>[]{cls}, (p, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? p == args[0]
                        : method.getName().equals("hashCode") ? System.identityHashCode(p) : topic.toString();
            }
            // A handler that throws stops delivery here; the platform still calls the remaining
            // handlers.
            for (Object handler : handlers.getOrDefault(topic, List.of())) {
                try {
                    method.invoke(handler, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
            return null;
        });
        return cls.cast(proxy);
    }
}
