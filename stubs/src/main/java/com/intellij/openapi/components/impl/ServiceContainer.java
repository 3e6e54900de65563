// Stand-in for the IntelliJ Platform API: lazily created singleton services of the application or a project.
package com.intellij.openapi.components.impl;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.diagnostic.Logger;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServiceContainer {
    private static final Logger LOG = Logger.getInstance(ServiceContainer.class);
    private final Object owner;
    private final Map<String, String> registrations;
    private final StateStore store;
    private final Map<String, Object> instances = new ConcurrentHashMap<>();
    private final Map<String, Object> locks = new ConcurrentHashMap<>();
    private final List<Object> created = new CopyOnWriteArrayList<>();
    private final ThreadLocal<Set<String>> creating = ThreadLocal.withInitial(HashSet::new);

    /**
     * @param owner         the project given to service constructors that take one, or null
     * @param registrations interface name to implementation name (read live)
     */
    public ServiceContainer(Object owner, Map<String, String> registrations, StateStore store) {
        this.owner = owner;
        this.registrations = registrations;
        this.store = store;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T> T getService(Class<T> serviceClass) {
        String name = serviceClass.getName();
        Object instance = instances.get(name);
        if (instance != null) {
            return (T) instance;
        }
        String impl = registrations.get(name);
        if (impl == null) {
            return null;
        }
        synchronized (locks.computeIfAbsent(name, n -> new Object())) {
            instance = instances.get(name);
            if (instance != null) {
                return (T) instance;
            }
            if (!creating.get().add(name)) {
                throw new IllegalStateException("Cyclic service initialization: " + name);
            }
            try {
                ClassLoader loader = serviceClass.getClassLoader() != null ? serviceClass.getClassLoader() : ServiceContainer.class.getClassLoader();
                instance = instantiate(Class.forName(impl, true, loader));
                if (instance instanceof PersistentStateComponent && store != null) {
                    store.load((PersistentStateComponent) instance);
                }
                instances.put(name, instance);
                created.add(instance);
                return (T) instance;
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Cannot create service " + impl, e);
            } finally {
                creating.get().remove(name);
            }
        }
    }

    private Object instantiate(Class<?> cls) throws ReflectiveOperationException {
        if (owner != null) {
            for (Constructor<?> ctor : cls.getDeclaredConstructors()) {
                if (ctor.getParameterCount() == 1 && ctor.getParameterTypes()[0].isInstance(owner)) {
                    ctor.setAccessible(true);
                    return ctor.newInstance(owner);
                }
            }
        }
        Constructor<?> ctor = cls.getDeclaredConstructor();
        ctor.setAccessible(true);
        return ctor.newInstance();
    }

    public void save() {
        if (store != null) {
            store.save(new ArrayList<>(created));
        }
    }

    public void dispose() {
        List<Object> list = new ArrayList<>(created);
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i) instanceof Disposable) {
                try {
                    ((Disposable) list.get(i)).dispose();
                } catch (RuntimeException e) {
                    LOG.warn("Error disposing " + list.get(i), e);
                }
            }
        }
        created.clear();
        instances.clear();
    }
}
