// Stand-in for the IntelliJ Platform API: a parent-child tree of Disposables, disposed children first.
package com.intellij.openapi.util;

import com.intellij.openapi.Disposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Disposer {
    private static final Map<Disposable, List<Disposable>> CHILDREN = new IdentityHashMap<>();
    private static final Set<Disposable> DISPOSED = Collections.newSetFromMap(new IdentityHashMap<>());

    public static Disposable newDisposable(String debugName) {
        return new Disposable() {
            @Override
            public void dispose() {
            }

            @Override
            public String toString() {
                return debugName;
            }
        };
    }

    public static synchronized void register(Disposable parent, Disposable child) {
        // A child registered after its parent was disposed is kept here and never disposed. The
        // platform throws instead.
        CHILDREN.computeIfAbsent(parent, p -> new ArrayList<>()).add(child);
    }

    /** Disposes the children, last registered first, then the disposable itself. */
    public static void dispose(Disposable disposable) {
        List<Disposable> children;
        synchronized (Disposer.class) {
            if (!DISPOSED.add(disposable)) {
                return;
            }
            children = CHILDREN.remove(disposable);
        }
        if (children != null) {
            for (int i = children.size() - 1; i >= 0; i--) {
                dispose(children.get(i));
            }
        }
        disposable.dispose();
    }
}
